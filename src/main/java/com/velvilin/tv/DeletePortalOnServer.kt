/*
 * Asks the activity's activation service to delete the portal described by the sync request.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalActivationSyncRequest

suspend fun MainActivity.deletePortalOnServer(
    request: PortalActivationSyncRequest
) = activationService.deletePortal(request)
