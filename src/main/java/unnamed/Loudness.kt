/*
 * Creates the platform loudness controller for an audio session, running its callbacks directly on
 * the thread that delivers them. Each update is forwarded to the listener kept in the host's
 * second.
 */
package unnamed

import android.media.LoudnessCodecController
import android.media.MediaCodec
import android.os.Bundle

// The platform loudness controller of a kind-15 LogBoxHost.

object LoudnessCodecs {
    fun createController(sessionId: Int, listener: LoudnessCodecController.OnLoudnessCodecUpdateListener): LoudnessCodecController =
        LoudnessCodecController.create(sessionId, Runnable::run, listener)
}

/** Passes each loudness update through the host's updater, its second. */
class LoudnessParameterListener(private val host: LogBoxHost) : LoudnessCodecController.OnLoudnessCodecUpdateListener {
    /**
     * The updater's Bundle is returned as is; a second of another type throws ClassCastException.
     */
    override fun onLoudnessCodecUpdate(codec: MediaCodec, parameters: Bundle): Bundle =
        (host.second as LoudnessCodecController.OnLoudnessCodecUpdateListener).onLoudnessCodecUpdate(codec, parameters)
}
