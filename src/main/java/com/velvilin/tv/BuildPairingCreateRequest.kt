/*
 * Builds the pairing-creation payload for a device update from the active server portal, with
 * fallbacks when portal fields are missing or blank.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingCreateRequest

internal fun Settings2Activity.buildPairingCreateRequest(): PortalPairingCreateRequest {
    val currentPortal = currentActiveServerPortal()
    val currentVirtualMac = resolvedCurrentVirtualMac()
    // The label falls back from a non-blank portal name to the host label of its base URL, then to
    // the placeholder string.
    val portalLabel = currentPortal?.name?.takeIf { it.isNotBlank() }
        ?: currentPortal?.baseUrl?.let { extractHostLabel(it) }
        ?: getString(R.string.server_active_portal_placeholder)
    val portalBaseUrl = currentPortal?.baseUrl?.takeIf { it.isNotBlank() } ?: activePortalConfig().baseUrl
    return PortalPairingCreateRequest(
        sessionType = "device_update",
        actionType = "device_update",
        deviceId = buildActivationDeviceId(),
        portalId = currentPortal?.remotePortalId.orEmpty(),
        currentPortalName = portalLabel,
        currentPortalUrl = portalBaseUrl,
        currentVirtualMac = currentVirtualMac
    )
}
