/*
 * Covers three roles of LogBoxHost. As an install-referrer listener, it settles one
 * PlayInstallReferrer promise and ends the client connection. As a LogBox dialog, it shows over
 * the current activity, using a root view that it takes from a DevSupportHost and gives back. As a
 * device-id listener, it runs through an executor built by the host's factory. Each settlement of
 * the promise lands in the settled queue as a pair: resolve or the error code, and the value.
 */
package unnamed

import android.app.Activity
import android.companion.virtual.VirtualDeviceManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.View
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import com.android.vending.PlayReferrerService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.uerceg.play_install_referrer.PlayInstallReferrer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVirtualDeviceManager
import java.lang.ref.Reference
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class ReactJobsTest {
    private val err = "play_install_referrer_error"
    private val settled = LinkedBlockingQueue<Pair<String, Any?>>()
    private val module = PlayInstallReferrer(object : Promise {
        override fun resolve(value: Any?) = settled.put("resolve" to value)
        override fun reject(code: String, map: WritableMap) = settled.put(code to map)
    })

    /**
     * Every host gets a fresh AtomicBoolean but shares the one module and the one queue.
     */
    private fun host(client: InstallReferrerClient) = LogBoxHost(0, client, AtomicBoolean(), module, false)

    @Test fun referrerResolves() {
        val b = Bundle()
        b.putString("install_referrer", "r")
        b.putLong("referrer_click_timestamp_seconds", 1)
        b.putLong("install_begin_timestamp_seconds", 2)
        b.putLong("referrer_click_timestamp_server_seconds", 3)
        b.putLong("install_begin_timestamp_server_seconds", 4)
        b.putString("install_version", "2.0")
        b.putBoolean("google_play_instant", true)
        val client = PlayReferrerService(ReferrerDetails(b))
        // The fake client calls back into the host when it connects.
        client.startConnection(host(client))
        // Long timestamps arrive as doubles, while the other fields keep their types.
        assertEquals("resolve" to mapOf("installReferrer" to "r", "referrerClickTimestampSeconds" to 1.0,
            "installBeginTimestampSeconds" to 2.0, "referrerClickTimestampServerSeconds" to 3.0,
            "installBeginTimestampServerSeconds" to 4.0, "installVersion" to "2.0", "googlePlayInstantParam" to true),
            settled.poll(5, SECONDS))
        // The connection is ended after the promise resolves.
        assertTrue(client.ended.await(5, SECONDS))
    }

    @Test fun referrerRejectsOnce() {
        val real = InstallReferrerClient.newBuilder(RuntimeEnvironment.getApplication()).build()
        // With the real client the setup reports code 2, and the later disconnect on the same host
        // settles nothing more.
        host(real).also { real.startConnection(it) }.onInstallReferrerServiceDisconnected()
        assertEquals(err to mapOf("responseCode" to 2, "message" to "FEATURE_NOT_SUPPORTED"), settled.poll())
        assertNull(settled.poll())
        // Code 0 makes the host read the referrer from the real client; that read fails and
        // rejects asynchronously.
        host(real).onInstallReferrerSetupFinished(0)
        assertEquals(err, settled.poll(5, SECONDS)!!.first)
        // Known codes map to their names, and an unknown code gets a message containing its
        // number.
        for ((code, message) in listOf(-1 to "SERVICE_DISCONNECTED", 1 to "SERVICE_UNAVAILABLE", 3 to "DEVELOPER_ERROR", 4 to "PERMISSION_ERROR", 7 to "Unexpected response code arrived: 7")) {
            val client = PlayReferrerService(ReferrerDetails(Bundle()))
            host(client).onInstallReferrerSetupFinished(code)
            assertEquals(err to mapOf("responseCode" to code, "message" to message), settled.poll())
            // The connection is also ended on each of these errors.
            assertEquals(0L, client.ended.count)
        }
        host(real).onInstallReferrerServiceDisconnected()
        // A lost connection rejects with a message and no responseCode.
        assertEquals(err to mapOf("message" to "Connection to install referrer service was lost"), settled.poll())
    }

    @Test fun logBoxShowsOnce() {
        var activity: Activity? = null
        val built = mutableListOf<View>()
        val released = built.toMutableList()
        val host = LogBoxHost(object : DevSupportHost {
            override fun currentActivity() = activity
            override fun buildRootView() = View(activity).also { built += it }
            override fun releaseRootView(view: View) { released += view }
        })
        host.showLogBox()
        // With no activity, nothing is shown and one error is logged under ReactNative.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ReactNative").single().type)
        assertNull(ShadowDialog.getLatestDialog())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Two calls still show only one dialog, built from a single root view.
        repeat(2) { host.showLogBox() }
        val dialog = ShadowDialog.getLatestDialog() as LogBoxDialog
        assertTrue(dialog.isShowing && shadowOf(dialog).isCancelable && !shadowOf(dialog).isCancelableOnTouchOutside)
        assertSame(dialog.window!!.decorView, built.single().rootView)
        dialog.onBackPressed()
        // After the back press and idling the main looper, the view is detached and the host holds
        // no root view.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(built[0].parent == null && !host.hasRootView())
        host.showLogBox()
        host.dismissLogBox()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Both built views were released, in the order they were built.
        assertTrue(built.size == 2 && built[1].parent == null && built == released)
    }

    @Test fun deviceIdChangeReachesHost() {
        val app = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<Any?>()
        val ctx = ReactApplicationContext(app)
        LogBoxHost(object : DeviceInfoHost {
            // The executor records run and then runs each task inline.
            override val executorFactory = ExecutorFactory { h, n -> seen.add(h); seen.add(n); Executor { seen.add("run"); it.run() } }
            override val handle = "h"
            override fun onDeviceIdChanged(deviceId: Int) { seen.add(deviceId) }
        }, ctx)
        val vdm = Shadow.extract<ShadowVirtualDeviceManager>(app.getSystemService(VirtualDeviceManager::class.java))
        val id = (vdm.createVirtualDevice(7, null) as VirtualDeviceManager.VirtualDevice).deviceId
        // the platform's own (hidden) call on a device change
        app.baseContext.javaClass.getMethod("updateDeviceId", Int::class.java).invoke(app.baseContext, id)
        Reference.reachabilityFence(ctx) // the host holds it weakly and drops changes once it is gone
        // The factory receives the handle and a null name, and then the change arrives through the
        // executor.
        assertEquals(listOf("h", null, "run", id), seen)
    }
}
