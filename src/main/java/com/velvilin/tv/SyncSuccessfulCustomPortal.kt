/*
 * Sends the portal and its configuration to the backend activation sync, suspending until that
 * call finishes.
 */
package com.velvilin.tv

import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.ServerPortal

suspend fun MainActivity.syncSuccessfulCustomPortal(
    portal: ServerPortal,
    portalConfig: PortalConfig
) {
    syncConnectedPortalActivationToBackend(portal, portalConfig)
}
