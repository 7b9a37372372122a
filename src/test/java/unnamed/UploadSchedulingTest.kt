/*
 * Checks, against Robolectric's JobScheduler, how LogBoxHost.scheduleUpload turns a
 * TransportContext into one pending JobInfo. The job id is an Adler32 checksum of the context, the
 * delay comes from a stored next request time or grows with the attempt number, and the
 * constraints follow the config's flags for the priority. The tests also cover when a later call
 * keeps the pending job and when it replaces it. JUnit makes a new instance for each test, so each
 * test gets fresh fields.
 */
package unnamed

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ContentValues
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import java.nio.ByteBuffer
import java.util.zip.Adler32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadSchedulingTest {
    private val context = RuntimeEnvironment.getApplication()
    private val scheduler = context.getSystemService(JobScheduler::class.java)!!
    private val database = DatabaseProvider(context, null)
    /**
     * Both priorities share ScheduleEntry(1000, 60000, ...) and differ only in flags. The trailing
     * lambda always returns 0.
     */
    private val config = UploadScheduleConfig(
        mapOf(
            Priority.HIGHEST to ScheduleEntry(1000, 60000, setOf(UploadFlag.NETWORK_UNMETERED, UploadFlag.DEVICE_IDLE)),
            Priority.DEFAULT to ScheduleEntry(1000, 60000, setOf(UploadFlag.DEVICE_CHARGING)),
        ),
    ) { 0L }
    private val host = LogBoxHost(0, context, database, config, false)

    private fun transportContext(priority: Priority) =
        TransportContext.builder().setBackendName("cct").setPriority(priority).setExtras(byteArrayOf(1, 2)).build()

    private fun pending(): JobInfo = scheduler.allPendingJobs.single()

    @Test
    fun schedulesUploadJob() {
        // Priority is stored as this int, the same value the checksum and the extras use.
        val priority = PriorityMapping.toValue(Priority.HIGHEST)
        // With this row's next_request_ms of 5000 and the lambda returning 0, the job's latency is
        // 5000 instead of the 3000 that attempt 2 gets with no row.
        database.database().insert("transport_contexts", null, ContentValues().apply {
            put("backend_name", "cct"); put("priority", priority); put("next_request_ms", 5000L)
        })
        host.scheduleUpload(transportContext(Priority.HIGHEST), 2, false)
        // The expected id is Adler32 over the package name, "cct", the priority as 4 big-endian
        // bytes, then the extras, cut to Int.
        val checksum = Adler32()
        for (bytes in listOf(context.packageName.toByteArray(), "cct".toByteArray(), ByteBuffer.allocate(4).putInt(priority).array(), byteArrayOf(1, 2))) {
            checksum.update(bytes)
        }
        val job = pending()
        assertEquals(checksum.value.toInt(), job.id)
        assertEquals(5000L, job.minLatencyMillis)
        // HIGHEST maps NETWORK_UNMETERED and DEVICE_IDLE to these constraints, and charging is not
        // required.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        assertTrue(job.isRequireDeviceIdle)
        assertFalse(job.isRequireCharging)
        // The extras hold the attempt, backend, priority and the extras bytes as Base64, whose
        // default flags add the trailing newline.
        assertEquals(listOf(2, "cct", priority, "AQI=\n"), listOf("attemptNumber", "backendName", "priority", "extras").map { job.extras.get(it) })
    }

    @Test
    fun skipsOrReplacesThePendingJob() {
        val upload = transportContext(Priority.DEFAULT)
        host.scheduleUpload(upload, 2, false)
        // With no stored row, attempt 2 gets 3000 ms.
        assertEquals(3000L, pending().minLatencyMillis)
        // DEFAULT's only flag is DEVICE_CHARGING, so any network is allowed.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending().networkType)
        assertTrue(pending().isRequireCharging)
        // While a job for this context is pending, attempts 1 and 2 with false leave it alone,
        // still at attempt 2.
        host.scheduleUpload(upload, 1, false)
        host.scheduleUpload(upload, 2, false)
        assertEquals(2, pending().extras.getInt("attemptNumber"))
        // A higher attempt replaces the job, and its latency triples to 9000 ms.
        host.scheduleUpload(upload, 3, false)
        assertEquals(9000L, pending().minLatencyMillis)
        // With true, even a lower attempt replaces the pending job.
        host.scheduleUpload(upload, 1, true)
        assertEquals(1, pending().extras.getInt("attemptNumber"))
    }
}
