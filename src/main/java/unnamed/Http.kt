/*
 * Holds the types through which the OkHttp callbacks of LogBoxHost report. Upload outcomes resume
 * a ResumableContinuation, failures become UploadException, and image fetch failures are stored in
 * a LinkedCallback. MixedConverters turns a Content-Range header into a ContentRange and looks up
 * the mutable class of a read-only built-in collection.
 */
package unnamed

import java.io.IOException

// What the OkHttp callbacks of LogBoxHost hand their results to.

/** Kind 8 is a cancelled upload; kind 2 a failed one, with its message. */
class UploadException(message: String, val kind: Int) : IOException(message) {
    /**
     * Keeps the fixed cancellation message and takes only the kind.
     */
    constructor(kind: Int) : this("Upload was cancelled", kind)
}

/** The caller's suspended upload, resumed with an UploadTaskResult or an UploadException. */
fun interface ResumableContinuation {
    fun resumeWith(result: Any?)
}

/** What an image fetch has seen of its response. */
class FetchProgress {
    var fetchCompleteTime = 0L
    var responseRange: ContentRange? = null
    var statusFlags = 0
}

class HttpImageFetcher {
    companion object {
        fun handleFailure(fetcher: HttpImageFetcher, call: HttpCall, e: Throwable, callback: LinkedCallback) {
            // The failure ends up as the callback's value through onFailure.
            callback.onFailure(e)
        }
    }
}

/** The stack of the place that noticed a failure, given as its cause. */
class StackCapture : Throwable("Stack of the failed call")

/** Bytes from..to of a resource; to = Int.MAX_VALUE runs to its end. */
data class ContentRange(val from: Int, val to: Int)

object MixedConverters {
    private val contentRange = Regex("""bytes (\d+)-(\d+)/(\d+|\*)""")

    /** Reads a Content-Range header; a range that reaches the last byte runs to the end. */
    fun parseContentRange(header: String?): ContentRange? {
        // The trimmed header must match as a whole, so a null header, another unit or extra text
        // gives null.
        val match = contentRange.matchEntire(header?.trim() ?: return null) ?: return null
        val (from, to, length) = match.destructured
        // Example: "bytes 0-99/100" has 99 >= 100 - 1, so to becomes Int.MAX_VALUE; "bytes
        // 0-49/100" keeps 49, and an unknown length "*" always keeps to. Numbers beyond the Int
        // range make toInt throw NumberFormatException.
        val last = if (length != "*" && to.toLong() >= length.toLong() - 1) Int.MAX_VALUE else to.toInt()
        return ContentRange(from.toInt(), last)
    }

    /** The mutable collection class of a read-only one. */
    fun toMutableCollection(descriptor: ClassDescriptorModel): ClassDescriptorModel {
        // A class with no entry in readOnlyToMutable, including one that is already mutable,
        // throws IllegalArgumentException.
        val mutableName = CollectionNameMap.readOnlyToMutable[DescriptorNames.fqNameOf(descriptor)]
            ?: ErrorMessages.illegalArgument(descriptor, " is not a read-only collection", "Given class ")
        // The mutable class is looked up in the same module as the read-only one.
        return DescriptorHelpers.moduleOf(descriptor).builtIns().classByFqName(mutableName)
    }
}
