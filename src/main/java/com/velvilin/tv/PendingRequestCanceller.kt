/*
 * A callback that cancels the client's pending requests and ignores the cause it receives, even
 * null.
 */
package com.velvilin.tv

import com.velvilin.tv.network.StalkerPortalClient

internal class PendingRequestCanceller(
    private val client: StalkerPortalClient,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        client.cancelPendingRequests()
    }
}
