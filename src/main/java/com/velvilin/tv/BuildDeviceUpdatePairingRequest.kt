/*
 * Builds a "device_update" pairing request describing the active portal and current virtual MAC,
 * filling each missing value from fallbacks.
 */
package com.velvilin.tv

import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.network.PortalPairingCreateRequest

private fun MainActivity.buildDeviceUpdatePairingRequest(
    activePortalPlaceholder: String
): PortalPairingCreateRequest {
    val activePortal = currentActiveServerPortal()
    val currentVirtualMac = resolvedCurrentVirtualMac()
    // A blank name counts as missing, so the label falls back to the host from the base URL, then
    // to the placeholder.
    val displayName = activePortal?.name?.takeUnless { it.isBlank() }
        ?: activePortal?.baseUrl?.let(::extractHostLabel)
        ?: activePortalPlaceholder
    // Without a usable active URL, the current config is used, else a demo config built for this
    // virtual MAC.
    val baseUrl = activePortal?.baseUrl?.takeUnless { it.isBlank() }
        ?: (currentPortalConfig?.baseUrl ?: PortalStorage.buildDemoConfig(this, currentVirtualMac).baseUrl)
    return PortalPairingCreateRequest(
        sessionType = "device_update",
        actionType = "device_update",
        deviceId = buildActivationDeviceId(),
        portalId = activePortal?.remotePortalId.orEmpty(),
        currentPortalName = displayName,
        currentPortalUrl = baseUrl,
        currentVirtualMac = currentVirtualMac
    )
}
