/*
 * Sends the activation service an update request pairing the previous MAC label with the updated
 * config's MAC address, and returns the service's response.
 */
package com.velvilin.tv

import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.ActivationResponse
import com.velvilin.tv.network.VirtualMacUpdateRequest

internal suspend fun MainActivity.requestVirtualMacUpdate(
    previousMacLabel: String,
    updatedConfig: PortalConfig
): ActivationResponse {
    // Argument order is the device ID, the literal "firetv", the old label, then the new address.
    return activationService.updateVirtualMac(
        VirtualMacUpdateRequest(
            buildActivationDeviceId(),
            "firetv",
            previousMacLabel,
            updatedConfig.macAddress
        )
    )
}
