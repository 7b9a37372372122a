/*
 * Tests two parts of LogBoxHost: a pool of objects and a set of image readers. The pool host makes
 * items through ObjectFactory, resets them through ResetCallback, and keeps at most as many items
 * as BasePool allows. The image readers take their bytes from a ByteBuffer, an InputStream or a
 * ParcelFileDescriptor. They ask a list of HeaderParsers for the image type and for an MPF marker,
 * and borrow scratch arrays from a BufferPool.
 */
package unnamed

import android.graphics.BitmapFactory
import android.os.ParcelFileDescriptor
import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoolAndImagesTest {
    /**
     * Its StateVerifier lets the test see the released flag, which the pool sets on release and
     * clears on acquire.
     */
    class Item : PooledItem {
        val verifier = StateVerifier()
        var resets = 0
        override fun stateVerifier() = verifier
    }

    @Test
    fun objectPool() {
        // BasePool(1) keeps one item. The first release is kept and reset, a second release is
        // refused, and acquiring hands back the kept item, no longer marked as released.
        val host = LogBoxHost(0, ObjectFactory { Item() }, ResetCallback { (it as Item).resets++ }, BasePool(1), false)
        val item = host.acquireFromPool() as Item
        assertTrue(host.releaseToPool(item))
        assertTrue(item.verifier.released)
        assertEquals(1, item.resets)
        assertFalse(host.releaseToPool(Item()))
        assertSame(item, host.acquireFromPool())
        assertFalse(item.verifier.released)
    }

    private fun image(format: String) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()
    private val png = image("png")
    /**
     * Splices in, after the first two bytes, a segment carrying MPF and a zero byte, which is what
     * mpf's pattern matches.
     */
    private val mpfJpeg = image("jpeg").let { it.copyOf(2) + byteArrayOf(-1, -30, 0, 6) + "MPF".toByteArray() + 0 + it.copyOfRange(2, it.size) }

    private val parser = object : HeaderParser {
        val glide = DefaultImageHeaderParser()
        // ISO_8859_1 maps every byte to exactly one char, so the pattern sees the raw bytes.
        // DOT_MATCHES_ALL lets the two bytes in between take any value.
        fun mpf(bytes: ByteArray) = Regex("\u00ff\u00e2..MPF\u0000", RegexOption.DOT_MATCHES_ALL).containsMatchIn(String(bytes, Charsets.ISO_8859_1))
        override fun typeOf(stream: InputStream): ImageType = glide.getType(stream)
        override fun hasMarker(stream: InputStream, pool: BufferPool) = mpf(stream.readBytes())
        // Copying out the remaining bytes moves the buffer's position to its limit.
        override fun hasMarkerIn(buffer: ByteBuffer, pool: BufferPool) = mpf(ByteArray(buffer.remaining()).also { buffer.get(it) })
    }

    /**
     * The temporary file is removed when the JVM exits.
     */
    private fun descriptor(bytes: ByteArray) = ParcelFileDescriptor.open(
        File.createTempFile("image", null).apply { writeBytes(bytes); deleteOnExit() }, ParcelFileDescriptor.MODE_READ_ONLY,
    )

    @Test
    fun imageReaders() {
        val readers = listOf<(ByteArray, ArrayList<HeaderParser>) -> LogBoxHost>(
            { bytes, parsers -> LogBoxHost(8, ByteBuffer.wrap(bytes), parsers, BufferPool(2), false) },
            { bytes, parsers -> LogBoxHost(ByteArrayInputStream(bytes), parsers, BufferPool(2)) },
        )
        for (reader in readers) {
            val host = reader(png, arrayListOf(parser))
            assertEquals(ImageType.PNG, host.detectImageType())
            assertFalse(host.detectMarker())
            assertEquals(3, host.decodeBitmap(BitmapFactory.Options())!!.width)
            // Detecting the type still works after the data has been read for decoding.
            assertEquals(ImageType.PNG, host.detectImageType())
            // With no parsers the type is UNKNOWN.
            assertEquals(ImageType.UNKNOWN, reader(png, arrayListOf()).detectImageType())
            assertTrue(reader(mpfJpeg, arrayListOf(parser)).detectMarker())
        }
        assertEquals(ImageType.PNG, LogBoxHost(descriptor(png), arrayListOf(parser), BufferPool(2)).detectImageType())
        assertEquals(2, LogBoxHost(descriptor(png), arrayListOf(parser), BufferPool(2)).decodeBitmap(null)!!.height)
        assertFalse(LogBoxHost(descriptor(png), arrayListOf(parser), BufferPool(2)).detectMarker())
        assertTrue(LogBoxHost(descriptor(mpfJpeg), arrayListOf(parser), BufferPool(2)).detectMarker())
    }

    @Test
    fun failingParserStillReleasesTheStream() {
        val failing = object : HeaderParser by parser {
            override fun typeOf(stream: InputStream): ImageType = throw IOException("bad header")
        }
        val pool = BufferPool(2)
        assertThrows(IOException::class.java) { LogBoxHost(descriptor(png), arrayListOf(failing), pool).detectImageType() }
        // Even though the parser threw, the pool still hands out a 65536-byte array afterwards.
        assertEquals(65536, (pool.acquire() as ByteArray).size)
    }
}
