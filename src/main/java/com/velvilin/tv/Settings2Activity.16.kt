package com.velvilin.tv

import android.content.DialogInterface
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.ServerPortal
import java.util.Locale
import org.json.JSONObject

// This file shows part 16 of 27 of Settings2Activity. This part covers parsing activation
// portal payloads, the activation transfer dialog, friendly activation and error messages,
// recursive payload lookups, and the inline device-update QR panel.
// Used here, declared in other parts:
//   fun resolvedCurrentVirtualMac(): String
//   private fun hasActivationCodeInput(): Boolean
//   private fun restoreActivationPageFocus(preferActivateButton: Boolean)
//   private fun submitActivationCode(confirmTransfer: Boolean, presetCode: String)
//   private fun extractActivationVirtualMac(payload: JSONObject, depth: Int = 0): String
//   private fun extractActivationActivePortalId(payload: JSONObject, depth: Int = 0): String
//   private fun extractActivationPortalsArray(payload: JSONObject, depth: Int = 0): JSONArray?
//   private fun isValidVirtualMac(value: String): Boolean
//   private fun JSONObject.optFlexibleBoolean(key: String): Boolean?
//   private fun resolveThemeColor(attrId: Int): Int
//   private fun formatExpiryDateForDisplay(rawValue: String): String
//   private class ActivationPortalRestoreData(val activePortalId: String, val portals: List<ServerPortal>)
class Settings2Activity : AppCompatActivity() {

    private var activationState = AppActivationState()
    private lateinit var updateMacQrProgress: View
    private lateinit var updateMacQrImage: ImageView
    private lateinit var updateMacQrStatusText: TextView

    private fun extractActivationPortalRestoreData(payload: JSONObject): ActivationPortalRestoreData? {
        // Returns null only when no portals array is found. An array whose items all lack a url
        // still yields data with an empty list.
        val portalsArray = extractActivationPortalsArray(payload) ?: return null
        // One MAC is taken from the payload, uppercased, and applied to every portal. If the
        // payload has none, the device's current virtual MAC is used.
        val fallbackMac = extractActivationVirtualMac(payload).trim().uppercase(Locale.US).ifBlank {
            resolvedCurrentVirtualMac()
        }
        val portals = mutableListOf<ServerPortal>()
        for (index in 0 until portalsArray.length()) {
            val item = portalsArray.optJSONObject(index) ?: continue
            // The url keys are tried in order, and the first non-blank one is used. Items without
            // any of them are dropped.
            val url = item.optString("url").trim().ifBlank {
                item.optString("portal_url").trim()
            }.ifBlank {
                item.optString("baseUrl").trim()
            }.ifBlank {
                item.optString("base_url").trim()
            }
            if (url.isBlank()) {
                continue
            }
            val portalName = item.optString("name").trim().ifBlank {
                item.optString("portal_name").trim()
            }
            val portalId = item.optString("id").trim().ifBlank {
                item.optString("portal_id").trim()
            }.ifBlank {
                item.optString("uuid").trim()
            }
            // An item is active if either key reads true. A missing or unreadable value counts as
            // inactive.
            val isItemActive = item.optFlexibleBoolean("is_active") == true ||
                item.optFlexibleBoolean("isActive") == true
            // Ids are payload positions plus one, so skipped items leave gaps. For example, a
            // blank url at index 1 gives ids 1 and 3.
            portals += ServerPortal(
                id = index + 1,
                portalName = portalName,
                baseUrl = url,
                macAddress = fallbackMac,
                portalId = portalId,
                isActive = isItemActive
            )
        }
        return ActivationPortalRestoreData(
            activePortalId = extractActivationActivePortalId(payload),
            portals = portals
        )
    }

    private fun showActivationTransferConfirmationDialog(licenseCode: String, rawMessage: String) {
        val transferMessage = rawMessage.ifBlank {
            getString(R.string.settings_activation_transfer_message)
        }
        val dialog = MaterialAlertDialogBuilder(
            ContextThemeWrapper(
                this,
                AppThemeStorage.load(this).dialogThemeResId
            ),
            AppThemeStorage.load(this).dialogThemeResId
        )
            .setTitle(R.string.settings_activation_transfer_title)
            .setMessage(transferMessage)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.settings_activation_transfer_button, null)
            .create()
        // The positive listener is replaced after show so the click can dismiss first and then
        // resubmit the same code with the transfer flag set.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(
                resolveThemeColor(R.attr.stbColorTextSoft)
            )
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                resolveThemeColor(R.attr.stbColorAccent)
            )
            // Focus starts on Cancel, so a stray confirm press on a remote does not move the
            // license.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                dialog.dismiss()
                submitActivationCode(
                    confirmTransfer = true,
                    presetCode = licenseCode
                )
            }
        }
        // This runs on every dismissal, both cancel and the positive path, so focus is restored
        // either way.
        dialog.setOnDismissListener {
            restoreActivationPageFocus(preferActivateButton = hasActivationCodeInput())
        }
        dialog.show()
        // Applied after show() so the dialog's decor view exists.
        dialog.window?.decorView?.let { AppTransparencyHelper.apply(it) }
    }

    private fun buildActivationFriendlySuccessMessage(rawMessage: String, status: String): String {
        val normalizedMessage = rawMessage.trim().lowercase(Locale.US)
        return when {
            normalizedMessage.contains("already active") ||
                normalizedMessage.contains("already activated") ->
                "This device is already activated."
            // When there is no "already" wording and the status is neither active nor trial, the
            // message still reports an already-activated device.
            status == "active" || status == "trial" ->
                "Your device is now activated. You can start watching."
            else ->
                "This device is already activated."
        }
    }

    private fun buildActivationFriendlyStatusMessage(status: String, rawMessage: String): String {
        return when (status.trim().lowercase(Locale.US)) {
            "active" -> "Your device is active."
            "trial" -> {
                val formattedExpiry = formatExpiryDateForDisplay(activationState.expiryDate)
                // A blank or "-" formatted expiry is treated as no date, and the message then
                // omits it.
                if (formattedExpiry.isNotBlank() && formattedExpiry != "-") {
                    "Trial access is active until $formattedExpiry."
                } else {
                    "Trial access is active."
                }
            }
            "unverified" ->
                getString(R.string.settings_activation_demo_only_unverified)
            else -> buildActivationFriendlyErrorMessage(rawMessage, status, "checklicense")
        }
    }

    private fun buildActivationFriendlyErrorMessage(
        rawMessage: String,
        status: String,
        context: String,
        statusCode: Int = 0
    ): String {
        // Locale.US keeps case folding stable, so keyword matches do not depend on the device
        // language.
        val normalizedContext = context.trim().lowercase(Locale.US)
        val normalizedStatus = status.trim().lowercase(Locale.US)
        val normalizedMessage = rawMessage.trim().lowercase(Locale.US)
        // Branch order decides the result because the first match wins. Timeouts are caught before
        // the generic "request failed" check, "already active" before "not active", and 403
        // "transfer limit" before the broader "transfer" match under 409.
        return when {
            // An empty message on a license check with active status is reported as success and is
            // not routed into the failure wording.
            normalizedMessage.isBlank() && normalizedContext == "checklicense" && normalizedStatus == "active" ->
                "Your device is active."
            normalizedMessage.contains("enter a license code") ||
                normalizedMessage.contains("license code is required") ||
                normalizedMessage.contains("license code required") ->
                getString(R.string.settings_activation_message_code_required)
            normalizedMessage.contains("timeout") ||
                normalizedMessage.contains("timed out") ->
                "The request took too long. Check your internet connection and try again."
            normalizedMessage.contains("unable to reach") ||
                normalizedMessage.contains("request start failed") ||
                normalizedMessage.contains("request failed") ||
                normalizedMessage.contains("service unavailable") ||
                normalizedMessage.contains("http 500") ||
                normalizedMessage.contains("http 502") ||
                normalizedMessage.contains("http 503") ||
                normalizedMessage.contains("http 504") ->
                "We could not reach the activation service right now. Please try again in a moment."
            normalizedMessage.contains("already active") ||
                normalizedMessage.contains("already activated") ->
                "This device is already activated."
            normalizedMessage.contains("device not found") ||
                normalizedMessage.contains("open the app on your tv first") ->
                "Device not found. Please open the app on your TV first."
            statusCode == 403 && normalizedMessage.contains("transfer limit") ->
                "Transfer limit reached for this license code."
            normalizedStatus == "blocked" ||
                normalizedMessage.contains("blocked") ||
                normalizedMessage.contains("forbidden") ->
                "This device cannot be activated with this code. Please contact support."
            statusCode == 409 ||
                normalizedMessage.contains("another device") ||
                normalizedMessage.contains("different device") ||
                normalizedMessage.contains("already used") ||
                normalizedMessage.contains("linked to another device") ||
                normalizedMessage.contains("transfer") ||
                normalizedMessage.contains("in use") ->
                "This code is already being used on another device."
            normalizedStatus == "expired" ||
                normalizedMessage.contains("expired") ||
                normalizedMessage.contains("expire") -> {
                if (normalizedContext == "activatelicense") {
                    "This code has expired. Please use a new code."
                } else {
                    "Your access has expired. Enter a new activation code to continue."
                }
            }
            normalizedStatus == "inactive" ||
                normalizedMessage.contains("inactive") ||
                normalizedMessage.contains("not active") ->
                "This device is not activated yet."
            normalizedMessage.contains("invalid") ||
                normalizedMessage.contains("incorrect") ||
                normalizedMessage.contains("wrong") ||
                normalizedMessage.contains("does not exist") ->
                "Invalid license code. Check the code and try again."
            (statusCode in 400..499) ||
                normalizedMessage.contains("http 4") -> {
                if (normalizedContext == "activatelicense") {
                    "We could not activate your device. Please check your code and try again."
                } else {
                    "We could not verify your activation right now. Please try again."
                }
            }
            normalizedContext == "checklicense" ->
                "We could not verify your activation right now. Please try again."
            else ->
                "We could not activate your device right now. Please try again."
        }
    }

    fun buildThrowableMessageSummary(error: Throwable): String {
        // A blank message counts as absent and falls back to the exception's simple class name.
        val message = error.message?.takeIf { it.isNotBlank() }
        return message ?: error.javaClass.simpleName
    }

    /**
     * Direct keys are checked before nested objects, and nested objects depth-first in the listed
     * order. Only a value that passes isValidVirtualMac is returned, otherwise the result is an
     * empty string.
     */
    private fun extractVirtualMacRecursive(payload: JSONObject?): String {
        if (payload == null) {
            return ""
        }
        val directKeys = listOf("virtual_mac", "virtualMac", "mac", "backend_virtual_mac")
        for (directKey in directKeys) {
            // Uppercased before validation, so lowercase hex in the payload is accepted and
            // returned in uppercase.
            val candidate = payload.optString(directKey).trim().uppercase(Locale.US)
            if (isValidVirtualMac(candidate)) {
                return candidate
            }
        }
        val nestedKeys = listOf("data", "device", "result", "js")
        for (nestedKey in nestedKeys) {
            val nestedPayload = payload.optJSONObject(nestedKey) ?: continue
            val nestedCandidate = extractVirtualMacRecursive(nestedPayload)
            if (nestedCandidate.isNotBlank()) {
                return nestedCandidate
            }
        }
        return ""
    }

    private fun extractBooleanRecursive(payload: JSONObject?, key: String): Boolean? {
        if (payload == null) {
            return null
        }
        // A value found at this level wins, even false, so nested objects are searched only when
        // this level has no readable value for the key.
        payload.optFlexibleBoolean(key)?.let { return it }
        val nestedKeys = listOf("data", "device", "result", "js")
        for (nestedKey in nestedKeys) {
            val nestedPayload = payload.optJSONObject(nestedKey) ?: continue
            val nestedValue = extractBooleanRecursive(nestedPayload, key)
            if (nestedValue != null) {
                return nestedValue
            }
        }
        return null
    }

    private fun setInlineDeviceUpdateQrStatus(message: String, isError: Boolean = false) {
        updateMacQrStatusText.text = message
        updateMacQrStatusText.setTextColor(
            resolveThemeColor(
                if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted
            )
        )
    }

    private fun setInlineDeviceUpdateQrLoading(loading: Boolean) {
        updateMacQrProgress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun resetInlineDeviceUpdateQrPanel() {
        // Resetting restores the placeholder image, hides the spinner and shows the instruction in
        // the muted, non-error colour.
        updateMacQrImage.setImageResource(R.drawable.no_image_available)
        setInlineDeviceUpdateQrLoading(false)
        setInlineDeviceUpdateQrStatus(
            getString(R.string.settings_device_update_qr_instruction)
        )
    }

}
