package com.velvilin.tv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.MainActivity.ActivationAuthorizationMode
import com.velvilin.tv.model.ActivationCheckPolicy
import com.velvilin.tv.network.ActivationRequest
import com.velvilin.tv.network.ActivationResponse
import com.velvilin.tv.network.FIRE_TV_PLATFORM
import java.net.NetworkInterface
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val ACTIVATION_TAG = "VelviLinFireTV"

/**
 * Runs the licence check unless one is running (then onComplete waits for it) or, outside Refresh,
 * the stored answer is still fresh for this MAC (ActivationCheckPolicy's startup TTL). A blocked
 * answer enforces the demo portal.
 */
internal fun MainActivity.requestActivationStatusCheck(trigger: String, onComplete: ((Boolean) -> Unit)?) {
    if (activationValidationInProgress) {
        onComplete?.let { pendingActivationValidationCallbacks += it }
        return
    }
    if (trigger != "home_refresh" &&
        ActivationCheckPolicy.isCacheFresh(activationState, resolvedCurrentVirtualMac())
    ) {
        AppLogging.i(ACTIVATION_TAG, "activation_check_skipped_cached trigger=$trigger status=${activationState.normalizedStatus}")
        activationAuthorizationMode = ActivationAuthorizationMode.LICENSED
        updateActivationUi()
        onComplete?.invoke(true)
        return
    }
    activationValidationInProgress = true
    activationBusy = true
    lifecycleScope.launch {
        runActivationStatusCheck(trigger, enforceDemoPortalOnBlocked = true, onComplete = onComplete)
    }
}

/**
 * The device identity the backend checks. The licence code and transfer flag matter only when a
 * code is activated.
 */
internal fun MainActivity.buildActivationRequest(
    sanitizedCode: String = "",
    confirmTransfer: Boolean = false
): ActivationRequest {
    val serial = runCatching {
        @Suppress("DEPRECATION")
        Build.getSerial()
    }.getOrNull().orEmpty().trim().takeUnless { it.equals(Build.UNKNOWN, ignoreCase = true) }.orEmpty()
    val ipAddress = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter(Inet4AddressFilter)
            .firstOrNull { !it.isLinkLocalAddress }
            ?.hostAddress.orEmpty()
    }.getOrDefault("")
    return ActivationRequest(
        deviceId = buildActivationDeviceId(),
        platform = FIRE_TV_PLATFORM,
        virtualMac = resolvedCurrentVirtualMac(),
        deviceVendor = Build.MANUFACTURER.orEmpty().trim().ifBlank { "Amazon" },
        deviceModel = Build.MODEL.orEmpty().trim(),
        firmware = Build.VERSION.RELEASE.orEmpty().trim(),
        serial = serial,
        ipAddress = ipAddress,
        connectionStatus = if (hasActiveNetworkConnection()) "online" else "offline",
        licenseCode = sanitizedCode,
        confirmTransfer = confirmTransfer
    )
}

/**
 * "firetv:<ANDROID_ID>", or "" when the platform gives no id.
 */
internal fun MainActivity.buildActivationDeviceId(): String {
    val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty().trim()
    return if (androidId.isBlank()) "" else "$FIRE_TV_PLATFORM:$androidId"
}

internal fun MainActivity.hasActiveNetworkConnection(): Boolean {
    val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return false) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Reads the licence state from the check's answer, stores it and sets the access mode. An answer
 * without a state (an error page, a failed call) counts as a failed check. True when the licence
 * allows custom portals.
 */
internal fun MainActivity.handleActivationCheckResponse(
    response: ActivationResponse,
    request: ActivationRequest,
    trigger: String
): Boolean {
    val payload = response.payload
    val status = payload?.let { activationPayloadStatus(it) }.orEmpty()
    if (payload == null || status.isBlank()) {
        markActivationValidationFailed(trigger, response.errorMessage.ifBlank { response.rawBody }, false)
        return false
    }
    activationState = activationState.copy(
        status = status,
        expiryDate = activationPayloadText(payload, "expiration_date", "expiry_date", "expires_at").ifBlank { "-" },
        lastCheckedAtMillis = System.currentTimeMillis(),
        backendVirtualMac = activationPayloadText(payload, "virtual_mac").uppercase(Locale.US),
        planType = activationPayloadText(payload, "plan_type", "plan").ifBlank { activationState.planType },
        checkedVirtualMac = request.virtualMac.trim().uppercase(Locale.US)
    )
    activationStorage.save(activationState)
    val allowed = activationState.allowsPaidAccess()
    activationAuthorizationMode =
        if (allowed) ActivationAuthorizationMode.LICENSED else ActivationAuthorizationMode.DEMO_ONLY
    AppLogging.i(ACTIVATION_TAG, "activation_check_handled trigger=$trigger status=${activationState.normalizedStatus}")
    return allowed
}

/**
 * The status, from the answer or its data/device/license/result object. An explicit is_valid
 * false turns any status other than blocked, inactive or expired into expired; with no status, a
 * true is_valid or success reads as active.
 */
private fun activationPayloadStatus(payload: JSONObject): String {
    val status = activationPayloadText(payload, "status").lowercase(Locale.US)
    val valid = activationPayloadText(payload, "is_valid", "success").lowercase(Locale.US)
    return when {
        valid == "false" && status !in setOf("blocked", "inactive", "expired") -> "expired"
        status.isNotBlank() -> status
        valid == "true" -> "active"
        else -> ""
    }
}

/**
 * The first non-blank value of the keys, at the top level first, then in the nested objects.
 */
private fun activationPayloadText(payload: JSONObject, vararg keys: String): String {
    val levels = listOf(payload) + listOf("data", "device", "license", "result").mapNotNull { payload.optJSONObject(it) }
    for (level in levels) {
        for (key in keys) {
            val value = level.opt(key)?.toString()?.trim().orEmpty()
            if (value.isNotBlank() && value != "null") return value
        }
    }
    return ""
}

/**
 * A check that got no usable answer. After a plain network failure a licensed device keeps its
 * access for ActivationCheckPolicy's grace period; otherwise the state becomes unverified (a
 * blocked state stays blocked) and only the demo portal remains.
 */
internal fun MainActivity.markActivationValidationFailed(trigger: String, summary: String, transient: Boolean) {
    val grace = transient &&
        ActivationCheckPolicy.canUseTemporaryFailureGrace(activationState, resolvedCurrentVirtualMac())
    if (grace) {
        activationAuthorizationMode = ActivationAuthorizationMode.GRACE
        updateStatus(getString(R.string.status_device_check_grace))
    } else {
        val status = if (activationState.isBlocked()) activationState.normalizedStatus else "unverified"
        activationState = activationState.copy(status = status)
        activationStorage.save(activationState)
        activationAuthorizationMode = ActivationAuthorizationMode.DEMO_ONLY
        updateStatus(getString(R.string.status_device_check_failed, summary), isError = true)
    }
    AppLogging.w(ACTIVATION_TAG, "activation_validation_failed trigger=$trigger grace=$grace summary=$summary")
}

internal fun MainActivity.buildThrowableMessageSummary(error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName

internal fun MainActivity.isCustomPortalAccessAllowed(): Boolean =
    activationAuthorizationMode == ActivationAuthorizationMode.LICENSED ||
        activationAuthorizationMode == ActivationAuthorizationMode.GRACE

/**
 * A custom portal is stored as the active one, but the licence does not allow it.
 */
internal fun MainActivity.isCustomPortalAccessRestricted(): Boolean =
    !isCustomPortalAccessAllowed() && portalStorage.loadActivePortal() != null

internal fun MainActivity.buildActivationRestrictionStatusMessage(): String =
    getString(R.string.settings_activation_blocked_demo_only, activationState.statusLabel())

/**
 * Tells the callers that waited for the check its outcome, each once.
 */
internal fun MainActivity.flushPendingActivationValidationCallbacks(allowed: Boolean) {
    val callbacks = pendingActivationValidationCallbacks.toList()
    pendingActivationValidationCallbacks.clear()
    callbacks.forEach { it(allowed) }
}

/**
 * Moves a blocked device to the demo portal: a custom portal in use is dropped and the demo
 * portal connected, unless it is already the one connected or connecting (on the MAC in use).
 */
internal fun MainActivity.enforceDemoPortalForBlockedActivation(
    hasPriorAccess: Boolean,
    reason: String,
    message: String
) {
    AppLogging.i(ACTIVATION_TAG, "demo_portal_enforced reason=$reason hadAccess=$hasPriorAccess")
    val demoConfig = demoPortalConfig().let { demo -> currentPortalConfig?.takeIf { it.baseUrl == demo.baseUrl } ?: demo }
    if (hasPriorAccess) updateStatus(message, isError = true)
    if (currentPortalConfig != demoConfig || (verifiedConnectedPortalConfig == null && portalConnectJob?.isActive != true)) {
        connectPortal(demoConfig)
    }
}

/**
 * Shows the licence state: the in-screen activation rows, the demo notice on home and the
 * restriction banner with its QR code on the server page.
 */
internal fun MainActivity.updateActivationUi() {
    binding.settingsActivationStatusValueText.text = activationState.statusLabel()
    binding.settingsActivationExpiryValueText.text = activationState.expiryDate
    binding.settingsActivationDeviceIdValueText.text = buildActivationDeviceId().ifBlank { "-" }
    val restricted = activationAuthorizationMode == ActivationAuthorizationMode.DEMO_ONLY
    binding.homeDemoPortalNoticePanel.isVisible = restricted
    binding.serverActivationExpiredBanner.isVisible = restricted
    if (restricted) {
        binding.serverActivationExpiredText.text = buildActivationRestrictionStatusMessage()
        VelviLinInfoQr.show(binding.serverActivationQrImage)
    }
    refreshServerPage()
}
