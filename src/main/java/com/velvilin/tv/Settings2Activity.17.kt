package com.velvilin.tv

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.network.PortalPairingService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class Settings2Activity : AppCompatActivity() {
    companion object {
        private const val TAG = "STBAirSettings2"
    }

    lateinit var portalPairingService: PortalPairingService

    private var deviceUpdateQrPairingJob: Job? = null

    private var deviceUpdateQrPairingSeq: Int = 0

    private var deviceUpdateQrPairingStarting: Boolean = false

    private var deviceUpdateQrPairingTerminal: Boolean = false

    private var deviceUpdateQrPairId: String = ""

    private fun stopDeviceUpdateQrPairing(cancelRemote: Boolean) {
        // Captured before clearing, so the remote cancel below still gets the old id.
        val pairIdToCancel = deviceUpdateQrPairId
        deviceUpdateQrPairId = ""
        deviceUpdateQrPairingSeq += 1
        deviceUpdateQrPairingStarting = false
        // Once terminal, the job is left to finish, though its reference is still dropped.
        if (!deviceUpdateQrPairingTerminal) {
            deviceUpdateQrPairingJob?.cancel()
        }
        deviceUpdateQrPairingJob = null
        // The server is asked to cancel only on request, before a terminal state, and with a known
        // id. Failures are logged, not rethrown.
        if (cancelRemote && !deviceUpdateQrPairingTerminal && pairIdToCancel.isNotBlank()) {
            val pairId = pairIdToCancel
            lifecycleScope.launch(Dispatchers.IO) {
                runCatching { portalPairingService.cancelPairing(pairId) }.onFailure { e ->
                    AppLogging.w(TAG, "settings2_device_update_qr_cancel_failed pairId=$pairId", e)
                }
            }
        }
    }
}
