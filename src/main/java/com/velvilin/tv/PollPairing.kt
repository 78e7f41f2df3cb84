/*
 * Fetches the current state of an existing pairing by its identifier.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingResponse

internal suspend fun Settings2Activity.pollPairing(pairId: String): PortalPairingResponse {
    return portalPairingService.getPairing(pairId)
}
