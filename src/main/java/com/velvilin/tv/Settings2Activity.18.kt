package com.velvilin.tv

import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Settings2Activity : AppCompatActivity() {
    private lateinit var updateMacQrImage: ImageView

    private var deviceUpdateQrPairId: String = ""
    private var deviceUpdateQrPairingStarting: Boolean = false
    private var deviceUpdateQrPairingTerminal: Boolean = false
    private var deviceUpdateQrPairingSeq: Int = 0
    private var deviceUpdateQrPairingJob: Job? = null
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO

    // A pairing run stops as soon as the sequence number changes or the page is left.
    private fun startInlineDeviceUpdateQrPairing(forceRestart: Boolean) {
        if (currentPage != Settings2Page.UPDATE_MAC) return
        // Unless forced, a run that is already active or still starting is left alone, so repeated
        // calls do not start parallel pairings.
        if (!forceRestart && (deviceUpdateQrPairingJob?.isActive == true || deviceUpdateQrPairingStarting)) return
        stopDeviceUpdateQrPairing(forceRestart)
        deviceUpdateQrPairingTerminal = false
        // Set before launching so a second call made before the job is active is still turned away
        // by the check above.
        deviceUpdateQrPairingStarting = true
        resetInlineDeviceUpdateQrPanel()
        // Read after stopping, so this run's snapshot reflects any change made while stopping.
        // Every later check compares against this snapshot.
        val pairingSeq = deviceUpdateQrPairingSeq
        deviceUpdateQrPairingJob = lifecycleScope.launch {
            try {
                setInlineDeviceUpdateQrLoading(true)
                updateMacQrImage.setImageResource(R.drawable.no_image_available)
                setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_loading))
                val request = withContext(Dispatchers.IO) { createRequest() }
                // Re-checked after each suspension, because the page or sequence can change while
                // the IO work runs. A stale run then exits without touching the UI.
                if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                if (request.deviceId.isBlank()) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_missing_device_id), isError = true)
                    return@launch
                }
                val creation = withContext(Dispatchers.IO) { createResponse(request) }
                if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                val createPayload = creation.payload
                if (!creation.ok || createPayload == null) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(creation.errorMessage.ifBlank { getString(R.string.settings_device_update_qr_error) }, isError = true)
                    return@launch
                }
                // optString yields an empty string for a missing key, so the blank check below
                // also covers absent fields.
                val pairId = createPayload.optString("pair_id").trim()
                val qrUrl = createPayload.optString("qr_url").trim()
                if (pairId.isBlank() || qrUrl.isBlank()) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_error), isError = true)
                    return@launch
                }
                deviceUpdateQrPairId = pairId
                renderPortalQrCode(updateMacQrImage, qrUrl)
                if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                // Cleared only once the QR code is shown. From here on, the active job alone
                // blocks a restart.
                deviceUpdateQrPairingStarting = false
                setInlineDeviceUpdateQrLoading(false)
                setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_waiting))
                while (true) {
                    if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                    // The first poll happens 2.5 s after the QR code appears, and each later poll
                    // waits another 2.5 s.
                    delay(2500)
                    val poll = withContext(Dispatchers.IO) { pollResponse(pairId) }
                    if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                    val pollPayload = poll.payload
                    // A missing payload gives an empty status, which matches no branch and falls
                    // through to the ok check.
                    val status = pollPayload?.optString("status").orEmpty().trim().lowercase(Locale.US)
                    when (status) {
                        "completed" -> {
                            // Marked terminal before parsing, so an unusable payload still ends
                            // the pairing.
                            deviceUpdateQrPairingTerminal = true
                            val payload = parseCompletedDeviceUpdateQrPayload(pollPayload?.optJSONObject("payload"))
                            if (payload == null) {
                                setInlineDeviceUpdateQrLoading(false)
                                setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_invalid_payload), isError = true)
                                return@launch
                            }
                            val result = applyDeviceUpdateQrPayload(payload)
                            setInlineDeviceUpdateQrLoading(false)
                            setInlineDeviceUpdateQrStatus(result.statusMessage, isError = result.isError)
                            setUpdateMacStatus(result.statusMessage, result.isError)
                            return@launch
                        }

                        "expired" -> {
                            deviceUpdateQrPairingTerminal = true
                            setInlineDeviceUpdateQrLoading(false)
                            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_expired), isError = true)
                            return@launch
                        }

                        "cancelled" -> {
                            deviceUpdateQrPairingTerminal = true
                            setInlineDeviceUpdateQrLoading(false)
                            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_cancelled), isError = true)
                            return@launch
                        }

                        "pending" -> {
                            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_waiting))
                            // A pending status keeps polling even when poll.ok is false.
                            continue
                        }
                    }
                    // An unrecognised status on a successful poll loops again.
                    if (!poll.ok) {
                        setInlineDeviceUpdateQrLoading(false)
                        setInlineDeviceUpdateQrStatus(
                            poll.errorMessage.ifBlank { getString(R.string.settings_device_update_qr_error) },
                            isError = true
                        )
                        return@launch
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that leaving or replacing the run is not logged or shown as a
                // failure.
                throw e
            } catch (e: Exception) {
                AppLogging.e("STBAirSettings2", "settings2_device_update_qr_flow_failed", e)
                if (pairingSeq == deviceUpdateQrPairingSeq && currentPage == Settings2Page.UPDATE_MAC) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(e.message?.takeIf { it.isNotBlank() } ?: getString(R.string.settings_device_update_qr_error), isError = true)
                }
            } finally {
                // Only the current run may clear the flag, so a stale run finishing late cannot
                // clear the flag of a newer run.
                if (pairingSeq == deviceUpdateQrPairingSeq) {
                    deviceUpdateQrPairingStarting = false
                }
            }
        }
    }

}
