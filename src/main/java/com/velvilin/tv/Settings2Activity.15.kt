package com.velvilin.tv

import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.network.ActivationResponse
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Applies activation backend responses to local activation and portal storage; portalConfigChanged
 * records that portal settings were changed here.
 */
class Settings2Activity : AppCompatActivity() {
    private lateinit var portalStorage: PortalStorage
    private lateinit var activationStorage: ActivationStorage

    private var activationState: AppActivationState = AppActivationState()
    private var portalConfigChanged = false

    /**
     * A MAC from the backend takes precedence over the one sent in the request. Both are trimmed
     * and upper-cased so the comparison and the stored value share one form.
     */
    private fun syncVirtualMacFromActivationPayload(payload: JSONObject, requestVirtualMac: String) {
        val backendMac = extractActivationVirtualMac(payload)
            .trim()
            .uppercase(Locale.US)
        val activationMac = if (backendMac.isNotBlank()) backendMac else requestVirtualMac.trim().uppercase(Locale.US)
        // An invalid MAC saves nothing and leaves the activation state untouched.
        if (!isValidVirtualMac(activationMac)) return
        if (!activationMac.equals(resolvedCurrentVirtualMac(), ignoreCase = true)) {
            if (backendMac.isNotBlank()) {
                persistUpdatedVirtualMac(activationMac)
            } else {
                // No MAC from the backend: only the default MAC is updated.
                portalStorage.updateDefaultMac(activationMac)
            }
            portalConfigChanged = true
        }
        // Runs even when the MAC is unchanged, so the saved state always carries the normalized
        // MAC.
        activationState = activationState.copy(virtualMac = activationMac)
        activationStorage.save(activationState)
    }

    private fun updateActivationStateFromPayload(payload: JSONObject) {
        val rawStatus = extractActivationStatus(payload)
        // Blank fields get placeholders, so the applied state never has an empty status or expiry.
        // A missing plan type keeps the previous one.
        val status = rawStatus.ifBlank { "unknown" }
        val expiry = extractActivationExpiryLabel(payload).ifBlank { "-" }
        val planType = extractActivationPlanType(payload).ifBlank { activationState.planType }
        val virtualMac = extractActivationVirtualMac(payload).ifBlank { resolvedCurrentVirtualMac() }
        applyActivationState(
            status = status,
            expiryDate = expiry,
            backendVirtualMac = virtualMac,
            planType = planType,
            checkedVirtualMac = resolvedCurrentVirtualMac(),
            validationSucceeded = true
        )
    }

    private fun restorePortalStateFromActivationPayloadIfNeeded(payload: JSONObject) {
        val restoreData = extractActivationPortalRestoreData(payload) ?: return
        // An empty portal list returns early and leaves the stored portals as they are.
        if (restoreData.portals.isEmpty()) {
            return
        }

        val payloadVirtualMac = extractActivationVirtualMac(payload)
            .trim()
            .uppercase(Locale.US)
        val backendVirtualMac = payloadVirtualMac.ifBlank { resolvedCurrentVirtualMac() }
        val savedActivationDeviceId = buildActivationDeviceId().ifBlank { PortalStorage.resolveStableDeviceId(this) }

        // Existing portals are force-replaced only when the payload itself named a MAC, not when
        // the current MAC is used as a fallback.
        val restoredConfig = portalStorage.syncPortalsFromBackend(
            portals = restoreData.portals,
            activePortalId = restoreData.activePortalId,
            virtualMac = backendVirtualMac,
            deviceId = savedActivationDeviceId,
            forceReplaceExisting = payloadVirtualMac.isNotBlank()
        )
        // If no portal sits in the active slot, the demo config for the restored MAC is used
        // instead.
        val activePortal = restoredConfig.portals.firstOrNull { it.slot == restoredConfig.activeSlot }
        val restoredEffectiveConfig = activePortal?.toConfig()
            ?: PortalStorage.buildDemoConfig(this, restoredConfig.virtualMac)

        // Replaces the cached config and clears the field that follows it.
        MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(
            restoredEffectiveConfig,
            null
        )
        portalConfigChanged = true
        loadCategoryVisibilityState(restoredEffectiveConfig.baseUrl)
        updateResultState()
    }

    /**
     * Search order is the top-level keys, then the nested objects data, device, license and
     * result, down to depth 2 (three levels). An explicit is_valid false wins. It keeps blocked,
     * inactive or expired and maps any other status, including blank or "active", to "expired".
     */
    private fun extractActivationStatus(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        val explicitStatus = payload.optString("status").trim().lowercase(Locale.US)
        val explicitValidity = extractActivationBooleanRecursive(payload, "is_valid")
        if (explicitValidity == false) {
            return when (explicitStatus) {
                "blocked", "inactive", "expired" -> explicitStatus
                else -> "expired"
            }
        }
        if (explicitStatus.isNotBlank()) return explicitStatus
        // With no status text, a true is_valid or success flag means "active". Nested objects are
        // searched only after that.
        if (explicitValidity == true || extractActivationBooleanRecursive(payload, "success") == true) {
            return "active"
        }
        listOf("data", "device", "license", "result").forEach { key ->
            val nested = payload.optJSONObject(key)
            val nestedStatus = extractActivationStatus(nested, depth + 1)
            if (nestedStatus.isNotBlank()) return nestedStatus
        }
        return ""
    }

    private fun extractActivationBooleanRecursive(payload: JSONObject?, key: String, depth: Int = 0): Boolean? {
        if (payload == null || depth > 2) return null
        // A key at this level beats the same key in nested objects.
        payload.optFlexibleBoolean(key)?.let { return it }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationBooleanRecursive(nested, key, depth + 1)
            if (nestedValue != null) return nestedValue
        }
        return null
    }

    private fun extractActivationExpiryLabel(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("expiration_date", "expiry_date", "expires_at", "expirationDate", "expiryDate")) {
            val value = payload.optString(key).trim()
            // Skips the literal text "null", which optString returns for JSON null values.
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationExpiryLabel(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    private fun extractActivationPlanType(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("plan_type", "planType", "plan", "license_plan", "subscription_type")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationPlanType(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    private fun extractActivationVirtualMac(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("virtual_mac", "backend_virtual_mac", "virtualMac", "mac")) {
            val value = payload.optString(key).trim().uppercase(Locale.US)
            // Invalid MACs are passed over, so a later key or nested object can still supply a
            // valid one.
            if (isValidVirtualMac(value)) return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationVirtualMac(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    private fun extractActivationMessageRecursive(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("message", "error", "detail", "reason", "msg", "block_msg")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationMessageRecursive(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    private fun payloadContainsActivationState(payload: JSONObject): Boolean {
        return extractActivationStatus(payload).isNotBlank() ||
            extractActivationBooleanRecursive(payload, "is_valid") != null ||
            extractActivationBooleanRecursive(payload, "success") != null
    }

    private fun activationSubmitSucceeded(payload: JSONObject): Boolean {
        val activationStatus = extractActivationStatus(payload)
        // "trial" counts as success alongside "active". A true success or is_valid flag counts
        // even when the status text says otherwise.
        return activationStatus == "active" ||
            activationStatus == "trial" ||
            extractActivationBooleanRecursive(payload, "success") == true ||
            extractActivationBooleanRecursive(payload, "is_valid") == true
    }

    private fun requiresActivationTransferConfirmation(response: ActivationResponse): Boolean {
        // The message comes from the payload first, then the error message, then the raw body.
        // Matching is a case-insensitive substring check, so HTTP 409 or any mention of "transfer"
        // qualifies.
        val message = extractActivationMessageRecursive(response.payload)
            .ifBlank { response.errorMessage.ifBlank { response.rawBody } }
            .lowercase(Locale.US)
        return response.statusCode == 409 ||
            message.contains("confirm transfer") ||
            message.contains("transfer") ||
            message.contains("linked to another device") ||
            message.contains("another device")
    }

    private fun extractActivationActivePortalId(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("active_portal_id", "activePortalId", "portal_id")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationActivePortalId(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    private fun extractActivationPortalsArray(payload: JSONObject?, depth: Int = 0): JSONArray? {
        if (payload == null || depth > 2) return null
        // Only a JSON array under "portals" counts, and the first one found is used, top level
        // first.
        payload.optJSONArray("portals")?.let { return it }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationPortalsArray(nested, depth + 1)
            if (nestedValue != null) return nestedValue
        }
        return null
    }

}
