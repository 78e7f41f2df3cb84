/*
 * Cancels a pairing best-effort: any failure is logged as a warning with the pair id, never
 * rethrown.
 */
package com.velvilin.tv

suspend fun MainActivity.stopPortalQrPairing(pairIdToCancel: String) {
    runCatching {
        portalPairingService.cancelPairing(pairIdToCancel)
    }.onFailure { error ->
        AppLogging.w(
            "VelviLinFireTV",
            "portal_qr_pairing_cancel_failed pairId=$pairIdToCancel",
            error
        )
    }
}
