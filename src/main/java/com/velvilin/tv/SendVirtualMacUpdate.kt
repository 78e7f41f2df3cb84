/*
 * Wraps the device ID and the previous and requested protected virtual MAC values in an update
 * request with a fixed firetv platform and sends it through the activation service.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationResponse
import com.velvilin.tv.network.VirtualMacUpdateRequest

internal suspend fun Settings2Activity.sendVirtualMacUpdate(
    deviceId: String,
    previousVirtualMacProtected: String,
    requestedVirtualMacProtected: String
): ActivationResponse {
    return activationService.updateVirtualMac(
        VirtualMacUpdateRequest(
            deviceId = deviceId,
            platform = "firetv",
            currentVirtualMac = previousVirtualMacProtected,
            newVirtualMac = requestedVirtualMacProtected
        )
    )
}
