/*
 * Submits a pairing-creation request, such as one from buildPairingCreateRequest, and returns the
 * service's pairing response.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingCreateRequest
import com.velvilin.tv.network.PortalPairingResponse

internal suspend fun Settings2Activity.requestPairingCreate(createRequest: PortalPairingCreateRequest): PortalPairingResponse {
    return portalPairingService.createPairing(createRequest)
}
