/*
 * Forwards a pairing-creation request to the activity's pairing service and returns its response
 * unchanged.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalPairingCreateRequest
import com.velvilin.tv.network.PortalPairingResponse

suspend fun MainActivity.createPortalPairing(createRequest: PortalPairingCreateRequest): PortalPairingResponse =
    portalPairingService.createPairing(createRequest)
