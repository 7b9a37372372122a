/*
 * Drives LogBoxHost as an OkHttp callback through real calls, either to MockWebServer or to a
 * refused loopback port. It is set up in two ways: as an upload, which resumes a
 * ResumableContinuation with a result or an UploadException, and as an image fetch, which fills a
 * FetchProgress and a LinkedCallback. send passes each callback to the host before it queues the
 * same object, so by the time send returns the host has already handled the outcome.
 */
package unnamed

import expo.modules.filesystem.FileSystemUploadTask
import expo.modules.filesystem.UploadTaskResult
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.*
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpCallbacksTest {
    private val server = MockWebServer()
    /**
     * Nothing is expected to listen on port 1, so a call here ends in onFailure with an
     * IOException.
     */
    private val refused = Request.Builder().url("http://127.0.0.1:1/").build()

    @After fun stop() = server.shutdown()

    // A real call (refused if r is null) reaching host; gives its Response or IOException.
    private fun send(host: LogBoxHost, r: MockResponse? = null): Any? {
        val request = r?.let { server.enqueue(it); Request.Builder().url(server.url("/")).build() } ?: refused
        val seen = LinkedBlockingQueue<Any>()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { host.onFailure(call, e); seen.put(e) }
            override fun onResponse(call: Call, response: Response) { host.onResponse(call, response); seen.put(response) }
        })
        // Returns null if neither callback arrives within 10 seconds.
        return seen.poll(10, SECONDS)
    }

    /**
     * Reading from a closed body throws, so a failure here shows the host closed the response
     * body.
     */
    private fun closed(r: Any?) = runCatching { (r as Response).body!!.source().exhausted() }.isFailure

    /**
     * The continuation appends every value it is resumed with, so the size of the list shows how
     * often a host resumed.
     */
    private fun upload(task: FileSystemUploadTask, results: MutableList<Any>) =
        LogBoxHost(4, task, AtomicBoolean(), ResumableContinuation { results.add(it!!) }, false)

    private fun image(progress: FetchProgress, callback: LinkedCallback) =
        LogBoxHost(0, progress, HttpImageFetcher(), callback, false)

    @Test fun uploadResponseResumesWithResult() {
        val results = mutableListOf<Any>()
        send(upload(FileSystemUploadTask(), results),
            MockResponse().setResponseCode(201).setBody("ok").addHeader("X-A", "1").addHeader("X-A", "2"))
        val result = results.single() as UploadTaskResult
        // Header names are looked up in lower case, and of the two X-A values the first one is
        // kept.
        assertEquals(listOf("ok", 201, "1"), result.run { listOf(getBody(), getStatus(), getHeaders()["x-a"]) })
    }

    @Test fun uploadWithoutBodyFailureOrCancelResumesOnce() {
        val results = mutableListOf<Any>()
        val task = FileSystemUploadTask()
        val e = send(upload(task, results)) as IOException
        val call = OkHttpClient().newCall(refused)
        // An IOException with no message resumes with the fallback text Upload failed.
        upload(task, results).onFailure(call, IOException())
        // This host gets a body-less response twice and then a failure, yet it adds only one
        // result, and that result has an empty body.
        val bodyless = upload(task, results)
        val noBody = Response.Builder().request(refused).protocol(Protocol.HTTP_1_1).code(200).message("").build()
        repeat(2) { bodyless.onResponse(call, noBody) }
        bodyless.onFailure(call, e)
        // Once the task is cancelled, a failure resumes with kind 8 instead of 2.
        task.isCancelled = true
        upload(task, results).onFailure(call, e)
        val seen = results.map { if (it is UploadException) "${it.kind} ${it.message}" else (it as UploadTaskResult).getBody() }
        assertEquals(listOf("2 ${e.message}", "2 Upload failed", "", "8 Upload was cancelled"), seen)
    }

    @Test fun partialImageResponseIsRecordedAndDelivered() {
        val progress = FetchProgress()
        val callback = LinkedCallback(0, false)
        send(image(progress, callback),
            MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 0-9/100").setBody("0123456789"))
        assertTrue(progress.fetchCompleteTime > 0)
        // A 206 that covers bytes 0 to 9 of 100 records that range, with status flags 8.
        assertEquals(ContentRange(0, 9) to 8, progress.responseRange to progress.statusFlags)
        assertEquals("0123456789", String(callback.value as ByteArray))
    }

    @Test fun wholeRangeRecordsNothingAndFailuresReachCallback() {
        val whole = MockResponse().setHeader("Content-Range", "bytes 0-1/2").setBody("ab")
        val seen = listOf(whole, MockResponse().setResponseCode(404), null).map {
            val progress = FetchProgress()
            val callback = LinkedCallback(0, false)
            val r = send(image(progress, callback), it)
            // Neither a range covering the whole two-byte body, nor a 404, nor a refused call
            // records any range or flags.
            assertEquals(null to 0, progress.responseRange to progress.statusFlags)
            if (r is Response) assertTrue(closed(r))
            // A transport failure reaches the callback as the very same exception. A 404 reaches
            // it as an error whose message starts with the text of the response.
            if (r is IOException) assertSame(r, callback.value)
            (callback.value as? ByteArray)?.let(::String) ?: (callback.value as Throwable).message
        }
        assertEquals("ab", seen[0])
        assertTrue(seen[1]!!.startsWith("Unexpected HTTP code Response{protocol=http/1.1, code=404"))
    }
}
