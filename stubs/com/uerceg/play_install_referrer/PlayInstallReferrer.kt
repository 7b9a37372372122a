// Stand-in for the React Native install-referrer module, which no registry here serves as a
// usable build: it settles the promise handed to it from JavaScript, once.
package com.uerceg.play_install_referrer

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.atomic.AtomicBoolean

class PlayInstallReferrer(private val promise: Promise) {
    /** Resolves the promise with the referrer details, unless it was settled already. */
    fun resolve(settled: AtomicBoolean, map: WritableMap) {
        if (settled.compareAndSet(false, true)) promise.resolve(map)
    }

    companion object {
        /** Rejects the module's promise with code and map, unless it was settled already. */
        @JvmStatic
        fun reject(module: PlayInstallReferrer, settled: AtomicBoolean, code: String, map: WritableMap) {
            if (settled.compareAndSet(false, true)) module.promise.reject(code, map)
        }
    }
}
