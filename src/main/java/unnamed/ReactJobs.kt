/*
 * Runs jobs that read their state from a LogBoxHost's fields. IndexedTask reads install referrer
 * details from a connected client, resolves or rejects the React Native module with them, and ends
 * the connection either way. CancelListener dismisses the LogBox when its dialog is cancelled.
 * DeviceIdListener forwards device id changes only while a weakly held reference survives.
 * DeviceIdExecutor hands tasks to another executor.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.util.Log
import android.view.View
import com.android.installreferrer.api.InstallReferrerClient
import com.facebook.react.bridge.Arguments
import com.uerceg.play_install_referrer.PlayInstallReferrer
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.function.IntConsumer

// The install referrer task, the LogBox surface and the device id listener.

/** Kind 20 reads the install referrer of the host's client and settles the host's module with it. */
class IndexedTask(val kind: Int, private val host: LogBoxHost) : Runnable {
    override fun run() {
        // The casts run before try, so a host whose fields hold other types throws
        // ClassCastException without ending the connection.
        val client = host.first as InstallReferrerClient
        val settled = host.second as AtomicBoolean
        val module = host.third as PlayInstallReferrer
        try {
            val details = client.installReferrer
            val map = Arguments.createMap()
            map.putString("installReferrer", details.installReferrer)
            // Timestamps are long seconds and are stored as doubles in the map.
            map.putDouble("referrerClickTimestampSeconds", details.referrerClickTimestampSeconds.toDouble())
            map.putDouble("installBeginTimestampSeconds", details.installBeginTimestampSeconds.toDouble())
            map.putDouble("referrerClickTimestampServerSeconds", details.referrerClickTimestampServerSeconds.toDouble())
            map.putDouble("installBeginTimestampServerSeconds", details.installBeginTimestampServerSeconds.toDouble())
            map.putString("installVersion", details.installVersion)
            map.putBoolean("googlePlayInstantParam", details.googlePlayInstantParam)
            module.resolve(settled, map)
        } catch (e: Exception) {
            val map = Arguments.createMap()
            map.putString("message", e.message)
            PlayInstallReferrer.reject(module, settled, "play_install_referrer_error", map)
        } finally {
            // Ends the connection after success and after failure alike.
            client.endConnection()
        }
    }
}

/** The caller's development host: it owns the activity and the LogBox root view. */
interface DevSupportHost {
    fun currentActivity(): Activity?
    fun buildRootView(): View?
    fun releaseRootView(view: View)
}

class LogBoxDialog(activity: Activity, view: View) : Dialog(activity) {
    init {
        setContentView(view)
    }
}

/** Kind 1: cancelling the LogBox dialog dismisses the LogBox of its host. */
class CancelListener(val kind: Int, private val host: SurfaceDelegate) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        // Every cancel of the dialog, such as a back press, goes to the host's dismissLogBox.
        host.dismissLogBox()
    }
}

object ReactLog {
    fun error(tag: String, message: String) {
        Log.e(tag, message)
    }
}

/** Makes the executor that device id changes are delivered on. */
fun interface ExecutorFactory {
    fun create(handle: Any?, name: String?): Executor
}

/** The caller's device info module: it takes the device id changes. */
interface DeviceInfoHost {
    val executorFactory: ExecutorFactory
    val handle: Any?
    fun onDeviceIdChanged(deviceId: Int)
}

/** Hands a device id change on to the host of a kind-2 LogBoxHost while its context is alive. */
class DeviceIdListener(private val host: LogBoxHost) : IntConsumer {
    override fun accept(deviceId: Int) {
        // Once the referenced object is collected, changes are dropped without notice; first must
        // be a WeakReference and third a DeviceInfoHost.
        if ((host.first as WeakReference<*>).get() != null) {
            (host.third as DeviceInfoHost).onDeviceIdChanged(deviceId)
        }
    }
}

/** Kind 0 runs each task on the executor it wraps. */
class DeviceIdExecutor(val kind: Int, private val executor: Executor) : Executor {
    override fun execute(command: Runnable) {
        // Delegates unchanged, so ordering and threads are those of the wrapped executor.
        executor.execute(command)
    }
}
