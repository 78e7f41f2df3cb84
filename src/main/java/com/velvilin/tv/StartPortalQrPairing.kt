/*
 * Runs a QR pairing flow inside the portal editor dialog. It asks the server to create a pairing
 * for adding or editing a portal, draws the returned URL as a QR code, then polls the pairing
 * until it completes, expires, is cancelled or fails. State is shared with the caller through Ref
 * holders: a sequence number that retires older runs, flags for starting and terminal states, the
 * pair id and the completed payload. Network calls run on the IO dispatcher, and the other steps
 * run on the scope's own dispatcher. On completion the dialog fields are filled and the connect or
 * save button is clicked.
 */
package com.velvilin.tv

import androidx.appcompat.app.AlertDialog
import com.velvilin.tv.databinding.DialogServerPortalEditorBinding
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.network.PortalPairingCreateRequest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun MainActivity.startPortalQrPairing(
    scope: CoroutineScope,
    dialogBinding: DialogServerPortalEditorBinding,
    deviceId: String,
    isAddPortal: Boolean,
    portal: ServerPortal?,
    qrPairingSeq: Ref.IntRef,
    qrPairingStarting: Ref.BooleanRef,
    qrPairingTerminal: Ref.BooleanRef,
    qrPairIdRef: Ref.ObjectRef<String?>,
    pendingQrCompletedPayload: Ref.ObjectRef<MainActivity.CompletedPortalQrPayload?>,
    dialogRef: Ref.ObjectRef<AlertDialog?>,
) {
    // Captured once so every later check can compare it with the live value. If the caller bumps
    // qrPairingSeq to start another pairing, this run quits at its next check and leaves the
    // dialog alone.
    val pairingSeq = qrPairingSeq.element

    // The dialog is assigned after the pairing is wired up; reading it earlier is an error.
    fun currentDialog(): AlertDialog =
        dialogRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")

    scope.launch {
        try {
            setQrLoading(dialogBinding, true)
            dialogBinding.serverPortalDialogQrImage.setImageResource(R.drawable.no_image_available)
            setQrStatus(dialogBinding, getString(R.string.server_portal_qr_loading))

            // An add request sends an empty portalId. An edit request sends the portal's remote
            // id, or an empty string if the portal or its id is null. The name and URL also fall
            // back to empty strings.
            val request = PortalPairingCreateRequest(
                actionType = if (isAddPortal) "add_portal" else "edit_portal",
                deviceId = deviceId,
                portalId = if (isAddPortal) "" else (portal?.remotePortalId ?: ""),
                currentPortalName = portal?.name ?: "",
                currentPortalUrl = portal?.baseUrl ?: "",
            )
            val createResponse = withContext(Dispatchers.IO) {
                createPortalPairing(request)
            }
            // Checked after each suspension: a stale sequence, a cancelled coroutine or a closed
            // dialog ends the run silently. If dialogRef is still null, currentDialog throws, and
            // the catch below shows that as an error status.
            if (pairingSeq != qrPairingSeq.element || !isActive || !currentDialog().isShowing) {
                return@launch
            }
            val payload = createResponse.payload
            if (!createResponse.ok || payload == null) {
                AppLogging.w(
                    "VelviLinFireTV",
                    "portal_qr_pairing_create_failed action=${request.actionType} status=${createResponse.statusCode} error=${createResponse.errorMessage}",
                )
                setQrLoading(dialogBinding, false)
                setQrStatus(
                    dialogBinding,
                    createResponse.errorMessage.ifBlank { getString(R.string.server_portal_qr_error) },
                    true,
                )
                return@launch
            }
            // optString yields an empty string for a missing key, so an absent pair_id or qr_url
            // fails the blank check below instead of producing null.
            val pairId = payload.optString("pair_id").trim()
            val qrUrl = payload.optString("qr_url").trim()
            AppLogging.i(
                "VelviLinFireTV",
                "portal_qr_pairing_create_response action=${request.actionType} pairId=${pairId.ifBlank { "<none>" }} qrUrl=${qrUrl.ifBlank { "<none>" }} payload=$payload",
            )
            if (pairId.isBlank() || qrUrl.isBlank()) {
                setQrLoading(dialogBinding, false)
                setQrStatus(dialogBinding, getString(R.string.server_portal_qr_error), true)
                return@launch
            }
            // Stored in the shared ref before the QR is drawn, so the caller holds the id even if
            // the run stops at the next check.
            qrPairIdRef.element = pairId
            renderPortalQrCode(dialogBinding.serverPortalDialogQrImage, qrUrl)
            if (pairingSeq != qrPairingSeq.element || !isActive || !currentDialog().isShowing) {
                return@launch
            }
            // The starting flag is cleared here only once the QR is shown. For runs that end
            // earlier, the finally block clears it instead.
            qrPairingStarting.element = false
            setQrLoading(dialogBinding, false)
            setQrStatus(dialogBinding, getString(R.string.server_portal_qr_waiting))
            AppLogging.i("VelviLinFireTV", "portal_qr_pairing_poll_start pairId=$pairId")

            // Poll every 2.5 s until the pairing reaches a terminal state.
            while (isActive) {
                // The delay comes before each request, so the first poll happens 2.5 s after the
                // waiting status appears.
                delay(2500L)
                val pollResponse = withContext(Dispatchers.IO) {
                    pollPortalPairing(pairId)
                }
                if (pairingSeq != qrPairingSeq.element || !isActive || !currentDialog().isShowing) {
                    return@launch
                }
                val pairingPayload = pollResponse.payload
                // The status is trimmed and lowercased, so " Completed " matches "completed". A
                // missing payload or status field gives an empty string, which falls to the else
                // branch.
                val status = pairingPayload?.optString("status")?.trim()?.lowercase(Locale.US).orEmpty()
                AppLogging.i(
                    "VelviLinFireTV",
                    "portal_qr_pairing_poll_result pairId=$pairId status=${status.ifBlank { "<none>" }} payload=$pairingPayload",
                )
                when (status) {
                    "completed" -> {
                        // Marked terminal before the nested payload is parsed, so an unparseable
                        // payload still ends pairing for the caller.
                        qrPairingTerminal.element = true
                        val completedPayload = parseCompletedPortalQrPayload(
                            pairingPayload?.optJSONObject("payload"),
                        )
                        if (completedPayload == null) {
                            setQrStatus(dialogBinding, getString(R.string.server_portal_qr_invalid_payload), true)
                            return@launch
                        }
                        // The payload is published before the fields and button are touched, so
                        // the click handlers can read it from pendingQrCompletedPayload.
                        pendingQrCompletedPayload.element = completedPayload
                        dialogBinding.serverPortalDialogNameEdit.setText(completedPayload.portalName)
                        dialogBinding.serverPortalDialogUrlEdit.setText(completedPayload.portalUrl)
                        dialogBinding.serverPortalDialogDefaultCheck.setChecked(completedPayload.isActive)
                        setQrLoading(dialogBinding, false)
                        setQrStatus(dialogBinding, getString(R.string.server_portal_qr_instruction))
                        val completionMode = if (isAddPortal) "add" else "edit"
                        AppLogging.i(
                            "VelviLinFireTV",
                            "portal_qr_completion_received mode=$completionMode action=${completedPayload.actionType.ifBlank { "<none>" }} active=${completedPayload.isActive} name=${completedPayload.portalName} url=${completedPayload.portalUrl}",
                        )
                        // An active portal triggers connect, and any other portal triggers save.
                        // performClick returns false when the button has no click listener
                        // attached, which leads to the invalid-payload status.
                        val completedSubmitted = if (completedPayload.isActive) {
                            dialogBinding.serverPortalDialogConnectButton.performClick()
                        } else {
                            dialogBinding.serverPortalDialogSaveButton.performClick()
                        }
                        if (!completedSubmitted) {
                            setQrStatus(dialogBinding, getString(R.string.server_portal_qr_invalid_payload), true)
                        }
                        return@launch
                    }

                    "expired" -> {
                        qrPairingTerminal.element = true
                        setQrLoading(dialogBinding, false)
                        setQrStatus(dialogBinding, getString(R.string.server_portal_qr_expired), true)
                        return@launch
                    }

                    "cancelled" -> {
                        qrPairingTerminal.element = true
                        setQrLoading(dialogBinding, false)
                        setQrStatus(dialogBinding, getString(R.string.server_portal_qr_cancelled), true)
                        return@launch
                    }

                    "pending" -> {
                        setQrStatus(dialogBinding, getString(R.string.server_portal_qr_waiting))
                    }

                    else -> {
                        // Any other status, including an empty one, keeps polling while the
                        // response is ok. Only a failed response ends the loop, with its error
                        // message or the generic one.
                        if (!pollResponse.ok) {
                            setQrLoading(dialogBinding, false)
                            setQrStatus(
                                dialogBinding,
                                pollResponse.errorMessage.ifBlank { getString(R.string.server_portal_qr_error) },
                                true,
                            )
                            return@launch
                        }
                    }
                }
            }
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so a closed or replaced flow is not reported as a pairing
            // error.
            throw throwable
        } catch (throwable: Exception) {
            AppLogging.e("VelviLinFireTV", "portal_qr_pairing_flow_failed", throwable)
            setQrLoading(dialogBinding, false)
            // The exception message is shown directly. A null or blank message falls back to the
            // generic error string.
            setQrStatus(dialogBinding, throwable.message.orEmpty().ifBlank {
                getString(R.string.server_portal_qr_error)
            }, true)
        } finally {
            // Only the run whose sequence is still current clears the flag. A stale run leaves it
            // for the newer run, which may still be starting.
            if (pairingSeq == qrPairingSeq.element) {
                qrPairingStarting.element = false
            }
        }
    }
}
