package com.velvilin.tv

import android.os.Build
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.network.ActivationRequest
import com.velvilin.tv.network.ActivationResponse
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Settings2Activity : AppCompatActivity() {
    private lateinit var activationCodeEdit: EditText
    private lateinit var activationStorage: ActivationStorage

    private var activationStatusMessage = ""
    private var activationBusy = false
    private var activationChanged = false
    private var activationStatusIsError = false
    private var activationState = AppActivationState()

    private fun submitActivationCode(confirmTransfer: Boolean = false, presetCode: String? = null) {
        // Drops repeat submits while a request is in flight; the flag is cleared only in the
        // finally block below.
        if (activationBusy) {
            return
        }

        val rawActivationCode = presetCode ?: activationCodeEdit.text?.toString().orEmpty()
        val activationCode = sanitizeActivationCodeText(rawActivationCode)
        // Writes the sanitized code back so the field shows exactly what will be sent.
        activationCodeEdit.setText(activationCode)
        if (activationCode.isBlank()) {
            setActivationMessage(getString(R.string.settings_activation_message_code_required), isError = true)
            updateActivationUi()
            restoreActivationPageFocus(preferActivateButton = false)
            return
        }
        if (!hasActiveNetworkConnection()) {
            setActivationMessage(getString(R.string.portal_connect_error_no_network), isError = true)
            updateActivationUi()
            restoreActivationPageFocus(preferActivateButton = true)
            return
        }
        // On failure this has already set the identity error message, so only the UI refresh is
        // needed here.
        if (!ensureActivationDeviceIdentityAvailable()) {
            updateActivationUi()
            restoreActivationPageFocus(preferActivateButton = true)
            return
        }

        activationBusy = true
        setActivationMessage(getString(R.string.settings_activation_progress_activate), isError = false)
        updateActivationUi()
        restoreActivationPageFocus(preferActivateButton = false)
        lifecycleScope.launch {
            try {
                val request = withContext(Dispatchers.IO) {
                    buildActivationRequest(licenseCode = activationCode, confirmTransfer = confirmTransfer)
                }
                val response = withContext(Dispatchers.IO) {
                    activationClient.activateLicense(request)
                }
                handleActivationSubmitResponse(response, submittedCode = activationCode)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogging.e("STBAirSettings2", "settings2_activation_submit_failed", error)
                setActivationMessage(
                    buildActivationFriendlyErrorMessage(
                        rawMessage = error.message.orEmpty(),
                        status = "",
                        context = "activatelicense"
                    ),
                    isError = true
                )
            } finally {
                // Runs on success, error and cancellation alike, so the busy flag cannot stay set
                // and the entered code is always cleared.
                activationBusy = false
                activationCodeEdit.text?.clear()
                updateActivationUi()
                refreshRelocatedSettingsPanels()
                updateResultState()
                restoreActivationPageFocus(preferActivateButton = false)
            }
        }
    }

    private fun handleActivationCheckResponse(
        response: ActivationResponse,
        request: ActivationRequest,
        trigger: String
    ): Boolean {
        handleAppUpdateInfo(response.appUpdate, trigger)
        val payload = response.payload
        // A response without activation state counts as a failed check, even if the call itself
        // succeeded.
        if (payload != null && payloadContainsActivationState(payload)) {
            syncVirtualMacFromActivationPayload(payload, request.virtualMac)
            updateActivationStateFromPayload(payload)
            restorePortalStateFromActivationPayloadIfNeeded(payload)
            setActivationMessage(
                buildActivationFriendlyStatusMessage(
                    activationState.normalizedStatus,
                    extractActivationMessageRecursive(payload)
                ),
                isError = !activationState.allowsPaidAccess()
            )
            // Returns true only when paid access is allowed and no required app update is pending.
            return activationState.allowsPaidAccess() && !isRequiredAppUpdatePending()
        }

        markActivationValidationFailed(trigger, response.errorMessage.ifBlank { response.rawBody })
        return false
    }

    private fun handleActivationSubmitResponse(
        response: ActivationResponse,
        submittedCode: String
    ) {
        val payload = response.payload
        // Checked before the success test, because a transfer prompt is neither a success nor a
        // plain error.
        if (requiresActivationTransferConfirmation(response)) {
            val confirmationMessage = extractActivationMessageRecursive(payload)
                .ifBlank { response.errorMessage.ifBlank { response.rawBody } }
            showActivationTransferConfirmationDialog(submittedCode, confirmationMessage)
            return
        }

        if (payload == null || !activationSubmitSucceeded(payload)) {
            setActivationMessage(
                buildActivationFriendlyErrorMessage(
                    rawMessage = response.errorMessage.ifBlank { response.rawBody },
                    status = "",
                    context = "activatelicense",
                    statusCode = response.statusCode
                ),
                isError = true
            )
            return
        }

        // The submit path takes the virtual MAC from current state, since no request object is
        // passed in.
        syncVirtualMacFromActivationPayload(payload, requestVirtualMac = resolvedCurrentVirtualMac())
        updateActivationStateFromPayload(payload)
        restorePortalStateFromActivationPayloadIfNeeded(payload)
        val responseMessage = extractActivationMessageRecursive(payload)
        val status = activationState.normalizedStatus
        setActivationMessage(
            if (activationState.allowsPaidAccess()) {
                buildActivationFriendlySuccessMessage(rawMessage = responseMessage, status = status)
            } else {
                buildActivationFriendlyErrorMessage(
                    rawMessage = responseMessage.ifBlank { response.errorMessage },
                    status = status,
                    context = "activatelicense",
                    statusCode = response.statusCode
                )
            },
            isError = !activationState.allowsPaidAccess()
        )
    }

    private fun buildActivationRequest(
        licenseCode: String = "",
        confirmTransfer: Boolean = false
    ): ActivationRequest {
        val deviceVendor = buildActivationDeviceVendor()
        val deviceId = buildActivationDeviceId()
        val virtualMac = resolvedCurrentVirtualMac()
        val deviceModel = buildDeviceModelLabel()
        // Release and build display, trimmed, without blanks or duplicates
        val osVersion = listOf(Build.VERSION.RELEASE, Build.DISPLAY)
            .map { it.orEmpty().trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" / ")
        val serialNumber = buildActivationSerial()
        val ipAddress = buildActivationIpAddress()
        val networkStatus = if (hasActiveNetworkConnection()) "online" else "offline"
        return ActivationRequest(
            deviceId = deviceId,
            platform = "firetv",
            virtualMac = virtualMac,
            deviceVendor = deviceVendor,
            deviceModel = deviceModel,
            osVersion = osVersion,
            serialNumber = serialNumber,
            ipAddress = ipAddress,
            networkStatus = networkStatus,
            licenseCode = licenseCode,
            transferDevice = confirmTransfer
        )
    }

    private fun buildActivationDeviceVendor(): String {
        val manufacturer = Build.MANUFACTURER
        return when {
            // Any manufacturer containing "amazon" in any case is reported as "Amazon", and a
            // blank one falls back to it too.
            manufacturer.contains("amazon", ignoreCase = true) -> "Amazon"
            manufacturer.isNotBlank() -> manufacturer
            else -> "Amazon"
        }
    }

    private fun buildActivationSerial(): String {
        // Build.getSerial() can throw without the phone-state permission; runCatching turns that
        // into an empty serial.
        val serial = runCatching {
            @Suppress("DEPRECATION")
            Build.getSerial()
        }.getOrNull().orEmpty().trim()
        // Build.UNKNOWN is sent as an empty string, the same as a missing serial.
        return if (serial.isBlank() || serial.equals(Build.UNKNOWN, ignoreCase = true)) "" else serial
    }

    private fun ensureActivationDeviceIdentityAvailable(): Boolean {
        if (buildActivationDeviceId().isNotBlank()) {
            return true
        }

        setActivationMessage(getString(R.string.settings_activation_identity_error), isError = true)
        return false
    }

    private fun sanitizeActivationCodeText(value: String): String {
        // Locale.US keeps uppercasing independent of the device locale. Example: " ab-12_cd- "
        // becomes "AB-12CD".
        return value
            .uppercase(Locale.US)
            .filter { it.isLetterOrDigit() || it == '-' }
            .trim('-')
    }

    /**
     * Only stores the message; callers must call updateActivationUi() for it to appear.
     */
    private fun setActivationMessage(message: String, isError: Boolean) {
        activationStatusMessage = message
        activationStatusIsError = isError
    }

    private fun applyActivationState(
        status: String,
        expiryDate: String = activationState.expiryDate,
        backendVirtualMac: String = activationState.backendVirtualMac,
        planType: String = activationState.planType,
        checkedVirtualMac: String = activationState.checkedVirtualMac,
        validationSucceeded: Boolean
    ) {
        // A blank expiry is stored as "-", and the checked MAC is uppercased so later comparisons
        // ignore case.
        activationState = activationState.copy(
            status = status,
            expiryDate = expiryDate.ifBlank { "-" },
            checkedAt = System.currentTimeMillis(),
            backendVirtualMac = backendVirtualMac.trim(),
            planType = planType.trim(),
            checkedVirtualMac = checkedVirtualMac.trim().uppercase(Locale.US)
        )
        // Persisted on every call, including failed checks, so the saved state follows the last
        // result.
        activationStorage.save(activationState)
        activationChanged = true
        // Reads as an error if validation failed, even when the stored state still allows paid
        // access.
        activationStatusIsError = !validationSucceeded || !activationState.allowsPaidAccess()
        updateResultState()
    }

    private fun markActivationValidationFailed(trigger: String, rawMessage: String) {
        // A blocked status is kept, so a failed check never turns a block into "unverified".
        val status = if (activationState.isBlocked()) activationState.normalizedStatus else "unverified"
        // Plan type and checked MAC fall back to their defaults, which keep their current values.
        applyActivationState(
            status = status,
            expiryDate = activationState.expiryDate,
            backendVirtualMac = activationState.backendVirtualMac,
            validationSucceeded = false
        )
        setActivationMessage(
            buildActivationFriendlyErrorMessage(
                rawMessage = rawMessage,
                status = status,
                context = "checklicense"
            ),
            isError = true
        )
        AppLogging.w(
            "STBAirSettings2",
            "settings2_activation_validation_failed trigger=$trigger status=$status summary=$rawMessage"
        )
    }

}
