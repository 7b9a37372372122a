// Stand-in for Google Play's install referrer service, which no Robolectric device has: a client
// that connects at once and answers with the referrer details it was given.
package com.android.vending

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import java.util.concurrent.CountDownLatch

class PlayReferrerService(private val details: ReferrerDetails) : InstallReferrerClient() {
    val ended = CountDownLatch(1)
    /**
     * Reports ready even before startConnection, unlike the library client, which is ready only
     * once connected.
     */
    override fun isReady() = ended.count > 0
    override fun startConnection(listener: InstallReferrerStateListener) =
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    override fun endConnection() = ended.countDown()
    override fun getInstallReferrer() = details
}
