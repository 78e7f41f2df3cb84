package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingResponse

/**
 * Fetches the current state of pairId; any repeated polling happens in callers.
 */
internal suspend fun MainActivity.pollPairingResponse(pairId: String): PortalPairingResponse {
    return portalPairingService.getPairing(pairId)
}
