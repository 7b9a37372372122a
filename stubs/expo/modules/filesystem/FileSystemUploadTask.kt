// Stand-in for the upload task of Expo's file-system module, which no registry here serves as a
// usable build: only the members LogBoxHost calls.
package expo.modules.filesystem

import java.util.concurrent.atomic.AtomicBoolean
import unnamed.ResumableContinuation

class FileSystemUploadTask {
    /** Set when the task was cancelled. */
    @JvmField var isCancelled = false

    companion object {
        /** Resumes the continuation with the error, unless something resumed it already. */
        @JvmStatic
        fun resumeWithError(done: AtomicBoolean, continuation: ResumableContinuation, error: Throwable) {
            if (done.compareAndSet(false, true)) continuation.resumeWith(error)
        }
    }
}

class UploadTaskResult {
    private var body: String? = null
    private var status = 0
    private var headers: Map<String, String> = emptyMap()

    fun setBody(body: String) { this.body = body }
    fun setStatus(status: Int) { this.status = status }
    fun setHeaders(headers: Map<String, String>) { this.headers = headers }
    fun getBody() = body
    fun getStatus() = status
    fun getHeaders() = headers
}
