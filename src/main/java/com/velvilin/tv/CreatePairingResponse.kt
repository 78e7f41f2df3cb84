package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingCreateRequest
import com.velvilin.tv.network.PortalPairingResponse

/**
 * Suspends until portalPairingService creates the pairing, returning its response as is.
 */
internal suspend fun MainActivity.createPairingResponse(createRequest: PortalPairingCreateRequest): PortalPairingResponse {
    return portalPairingService.createPairing(createRequest)
}
