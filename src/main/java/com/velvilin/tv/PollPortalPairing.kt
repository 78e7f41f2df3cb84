/*
 * Fetches a pairing's current state by id from the pairing service.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingResponse

suspend fun MainActivity.pollPortalPairing(pairId: String): PortalPairingResponse =
    portalPairingService.getPairing(pairId)
