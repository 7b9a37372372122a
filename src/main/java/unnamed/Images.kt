/*
 * Reads image types and bitmaps. HeaderParserUtils asks each HeaderParser in turn, rewinding a
 * ByteBuffer or resetting a marked stream after every parser so the next one starts from the same
 * bytes. RecyclableStream takes its read buffer from a BufferPool and gives it back only when
 * releaseResources is called. DataHolder wraps a kind-9 source in one and marks it, and when built
 * from a ResolverContext it caches Java class descriptors instead. BitmapDecoding routes an API 34
 * hardware request through a software decode and a copy when the host's detectMarker says so.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import com.bumptech.glide.load.ImageHeaderParser.ImageType
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

// The image readers of kinds 8, 9 and 10.

/** The source of a kind-9 reader. */
typealias StreamSource = InputStream

/** One of the caller's image header parsers. */
interface HeaderParser {
    fun typeOf(stream: InputStream): ImageType
    fun hasMarker(stream: InputStream, pool: BufferPool): Boolean
    fun hasMarkerIn(buffer: ByteBuffer, pool: BufferPool): Boolean
}

class HeaderReadException(message: String) : IOException(message)

/** Byte arrays for stream buffers, kept for reuse once released. */
class BufferPool(maxSize: Int) : BasePool(maxSize) {
    /**
     * A pooled array shorter than size is dropped rather than returned to the pool, and a new one
     * is made: a pooled 1024-byte array asked for 65536 bytes gives a fresh 65536-byte array.
     */
    fun buffer(size: Int): ByteArray = (acquire() as ByteArray?)?.takeIf { it.size >= size } ?: ByteArray(size)
}

object ByteBuffers {
    fun rewind(buffer: ByteBuffer): ByteBuffer = buffer.apply { position(0) }
}

/** Reads a ByteBuffer from its position on. */
class ByteBufferStream(private val buffer: ByteBuffer) : InputStream() {
    /**
     * Masking maps a byte to 0..255, so 0xFF reads as 255 and is not mistaken for the
     * end-of-stream value -1.
     */
    override fun read() = if (buffer.hasRemaining()) buffer.get().toInt() and 0xFF else -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (!buffer.hasRemaining()) return -1
        // Copies at most what remains and advances the buffer's position, so a short buffer gives
        // a short read.
        val n = minOf(len, buffer.remaining())
        buffer.get(b, off, n)
        return n
    }

    override fun available() = buffer.remaining()
}

/** A buffered stream whose buffer comes from a BufferPool and goes back on releaseResources. */
class RecyclableStream(input: InputStream, private val pool: BufferPool) : BufferedInputStream(input, 1) {
    init {
        // Replaces the one-byte buffer set up by the super constructor, so reads are filled from
        // the source in large chunks.
        buf = pool.buffer(65536)
    }

    @Synchronized
    fun releaseResources() {
        buf?.let { pool.release(it) }
        buf = null
    }
}

/** Kind 9 reads its source through one stream, marked at the start so each reader can reset to it. */
class DataHolder private constructor(val stream: Any?, private val context: ResolverContext?) {
    private val classes = HashMap<Class<*>, ClassDescriptorModel>()

    /**
     * Marking at construction lets each reader reset to the first byte as long as it reads no
     * further than the mark limit.
     */
    constructor(source: StreamSource, pool: BufferPool) : this(RecyclableStream(source, pool).apply { mark(5242880) }, null)

    /** Resolves any Java class that is no built-in, with its own type parameters. */
    constructor(context: ResolverContext) : this(null, context)

    /**
     * Each Java class is resolved at most once, under the map's lock; context!! throws
     * NullPointerException on a holder built from a stream.
     */
    fun resolveClass(classifier: JavaClassRef): ClassDescriptorModel? = synchronized(classes) {
        classes.getOrPut(classifier.klass) { javaClassDescriptor(classifier, context!!) }
    }
}

object HeaderParserUtils {
    fun typeFromBuffer(buffer: ByteBuffer, parsers: List<*>): ImageType = firstKnown(parsers) {
        try {
            it.typeOf(ByteBufferStream(buffer))
        } finally {
            // The finally puts the position back at 0 even when a parser throws, so the next
            // parser reads from the start of the buffer, not from where it stood when passed in.
            ByteBuffers.rewind(buffer)
        }
    }

    fun typeFromStream(parsers: List<*>, stream: InputStream, pool: BufferPool): ImageType {
        // The mark is set before any parser reads, so each reset returns to where the stream stood
        // on entry.
        stream.mark(5242880)
        return firstKnown(parsers) {
            try {
                it.typeOf(stream)
            } finally {
                stream.reset()
            }
        }
    }

    /**
     * The first parser that knows the type wins, so list order decides; an empty list gives
     * UNKNOWN, and an element that is no HeaderParser throws ClassCastException.
     */
    private fun firstKnown(parsers: List<*>, typeOf: (HeaderParser) -> ImageType): ImageType {
        for (parser in parsers) {
            val type = typeOf(parser as HeaderParser)
            if (type != ImageType.UNKNOWN) return type
        }
        return ImageType.UNKNOWN
    }
}

object BitmapDecoding {
    /** Decodes the stream; on API 34 a hardware request for an image with a marker goes the software way. */
    fun decode(stream: InputStream, options: BitmapFactory.Options?, reader: LogBoxHost): Bitmap? {
        // Any one of three tests sends the stream to a plain decode: another SDK level, no
        // hardware request, or no marker; detectMarker runs only when the first two pass.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !MiscUtils.isHardwareRequested(options) || !needsSoftwareFallback(reader)) {
            return BitmapFactory.decodeStream(stream, null, options)
        }
        // options is not null here, because isHardwareRequested was true.
        options!!.inPreferredConfig = Bitmap.Config.ARGB_8888
        try {
            val decoded = BitmapFactory.decodeStream(stream, null, options) ?: return null
            // The ARGB_8888 bitmap is recycled once copied; a failed copy returns null.
            return convertBitmap(decoded).also { decoded.recycle() }
        } finally {
            // Restores the caller's options even when decoding throws, so the switch to ARGB_8888
            // does not carry into later decodes.
            options.inPreferredConfig = Bitmap.Config.HARDWARE
        }
    }

    /** An image with a marker (a JPEG gain map) cannot be decoded straight to HARDWARE on API 34. */
    fun needsSoftwareFallback(reader: LogBoxHost) = reader.detectMarker()

    fun convertBitmap(bitmap: Bitmap): Bitmap? = bitmap.copy(Bitmap.Config.HARDWARE, false)
}
