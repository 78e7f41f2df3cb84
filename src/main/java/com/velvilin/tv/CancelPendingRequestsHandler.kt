package com.velvilin.tv

import com.velvilin.tv.network.StalkerPortalClient

/**
 * The cause is ignored; every invocation cancels all pending client requests.
 */
private class CancelPendingRequestsHandler(
    private val client: StalkerPortalClient,
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        client.cancelPendingRequests()
    }
}
