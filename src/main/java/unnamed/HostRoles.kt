/*
 * Collects the interfaces that callers reach a LogBoxHost through, along with small helpers that
 * throw. The fail helpers return Nothing, so they can end an expression such as the right side of
 * ?:. Kotlin then treats the code after them as unreachable. CommonUtils builds the
 * SimpleTypeModel and FlexibleTypeModel values of the type model. It also closes streams so that
 * the first error is the one that surfaces.
 */
package unnamed

import android.content.ClipDescription
import android.net.Uri
import java.io.EOFException
import java.io.Closeable

// The roles LogBoxHost plays for its callers, and the small helpers that its kinds share.

typealias HttpCallback = okhttp3.Callback
typealias HttpCall = okhttp3.Call
typealias HttpResponse = okhttp3.Response

interface ObjectPool {
    fun acquireFromPool(): Any?
    fun releaseToPool(o: Any?): Boolean
}

interface SurfaceDelegate {
    fun createRootView(name: String?)
    fun showLogBox()
    fun dismissLogBox()
    fun hasRootView(): Boolean
    fun detachRootView()
}

interface ContentInfo {
    fun getUri(): Uri?
    fun getDescription(): ClipDescription?
    fun getNextUri(): Uri?
    fun requestPermission()
    fun getPendingKey(): Any?
}

interface SeiPayloadReader {
    fun initializeOutput(adjuster: TimestampAligner, sink: ExtractorSink, ids: TrackIds)
    fun consume(payload: ParsableBytes)
}

// Parameter types of the constructor-only kinds 0, 1, 18, 21, 26 and 29.
interface OwnerModel
interface KeyModel
interface RecordModel
interface EnumHost
interface EntryMapper
interface HandlerOwner
interface HandlerFunction
interface HandlerGroup
interface SourceModel
interface DeclarationOwner
class Api33Handler
class Api34Handler

object Checks {
    // The loudness listener's default: every codec update passes through unchanged.
    @JvmField val shared = object : android.media.LoudnessCodecController.OnLoudnessCodecUpdateListener {}

    /**
     * The message is prefix followed by the string form of x: prefix "Unexpected: " with x 3 gives
     * "Unexpected: 3", and a null x prints as null.
     */
    fun failWith(x: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + x)

    fun fail(message: String): Nothing = throw AssertionError(message)
}

object TypeErrors {
    fun unexpected(x: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + x)
}

object ErrorMessages {
    /**
     * The message puts x between prefix and suffix, which is why
     * MixedConverters.toMutableCollection passes the suffix before the prefix.
     */
    fun illegalArgument(x: Any?, suffix: String, prefix: String): Nothing =
        throw IllegalArgumentException(prefix + x + suffix)
}

object ReaderErrors {
    fun endOfInput(): Nothing = throw EOFException("End of input")
}

object ArgumentChecks {
    fun check(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }

    /**
     * Unlike check, a failure here is a NullPointerException rather than an
     * IllegalArgumentException.
     */
    fun checkNotNull(value: Any?, message: String) {
        if (value == null) throw NullPointerException(message)
    }
}

object CommonUtils {
    /** Closes [closeable]; an error on close is added to [cause], which stays the error. */
    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        if (closeable == null) return
        // With no earlier error, an exception from close propagates unchanged.
        if (cause == null) {
            closeable.close()
            return
        }
        try {
            closeable.close()
        } catch (e: Throwable) {
            // The close error is attached to cause and swallowed; this method never throws cause
            // itself, so the caller must rethrow it.
            cause.addSuppressed(e)
        }
    }

    fun flexibleType(lower: SimpleTypeModel, upper: SimpleTypeModel): ResolvedType = FlexibleTypeModel(lower, upper)

    /**
     * Annotations come first here but last in the SimpleTypeModel constructor; each argument is
     * cast to TypeProjectionModel, so any other element throws ClassCastException.
     */
    fun simpleType(annotations: AnnotationSet, constructor: TypeConstructorModel, arguments: List<*>, nullable: Boolean) =
        SimpleTypeModel(constructor, arguments.map { it as TypeProjectionModel }, nullable, annotations)
}

object MiscUtils {
    /**
     * A null options means no hardware request.
     */
    fun isHardwareRequested(options: android.graphics.BitmapFactory.Options?) =
        options != null && options.inPreferredConfig == android.graphics.Bitmap.Config.HARDWARE

    fun capitalizeFirst(s: String) = s.replaceFirstChar { it.uppercaseChar() }
}
