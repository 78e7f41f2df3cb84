package com.velvilin.tv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.ActivationCheckPolicy
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.PortalConfig
import java.util.Locale
import kotlinx.coroutines.launch

// This file shows part 13 of 27 of the Settings2Activity class. This part covers the
// update-MAC action, the activation panel and its status display, the menu visibility
// for an expired activation, and the activation status check. Members used here and
// declared in other parts:
//   private fun isAppearanceChildPage(page: Settings2Page): Boolean
//   fun activePortalConfig(): PortalConfig
//   fun resolvedCurrentVirtualMac(): String
//   private fun ensureActivationDeviceIdentityAvailable(): Boolean
//   private fun setActivationMessage(message: String, isError: Boolean)
//   fun markActivationValidationFailed(trigger: String, rawMessage: String)
//   private fun selectPage(requestedPage: Settings2Page, requestFocus: Boolean)
//   private fun buildActivationDisplayDeviceId(): String
//   private fun hasActiveNetworkConnection(): Boolean
//   private fun resolveThemeColor(attrId: Int): Int
//   private fun formatExpiryDateForDisplay(rawValue: String?): String
//   private enum class Settings2Page
class Settings2Activity : AppCompatActivity() {

    private lateinit var binding: ActivitySettings2Binding
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO
    private var activationState: AppActivationState = AppActivationState()
    private var activationStatusMessage: String = ""
    private var activationStatusIsError: Boolean = false
    var activationValidationInProgress: Boolean = false
    var activationBusy: Boolean = false
    private var updateMacBusy: Boolean = false
    private lateinit var portalStorage: PortalStorage

    private lateinit var macAddressEdit: EditText
    private lateinit var updateMacActionButton: Button
    private lateinit var updateMacStatusText: TextView

    private lateinit var activationDeviceIdValueText: TextView
    private lateinit var activationStatusValueText: TextView
    private lateinit var activationExpiryValueText: TextView
    private lateinit var activationCodeEdit: EditText
    private lateinit var activationActivateButton: Button

    private lateinit var activationQrImage: ImageView
    private lateinit var activationStepsPanel: View
    private lateinit var activationMessageText: TextView
    private lateinit var activationStorage: ActivationStorage
    private lateinit var menuDeviceInfoItem: View
    private lateinit var menuApplicationInfoItem: View
    private lateinit var menuUpdateMacItem: View
    private lateinit var menuAppearanceItem: View
    private lateinit var menuClearCacheItem: View
    private lateinit var menuManageCategoriesItem: View
    private lateinit var menuSupportItem: View

    private fun persistUpdatedVirtualMac(macAddress: String) {
        // Locale.US keeps uppercasing independent of the device locale, so a locale-specific case
        // rule cannot change the MAC.
        val normalizedMac = macAddress.trim().uppercase(Locale.US)
        val existingActivePortal = portalStorage.loadActivePortal()
        val fallbackConfig = activePortalConfig()
        val activePortalId = existingActivePortal?.id ?: portalStorage.loadActivePortalId()
        // With no stored active portal, the base URL comes from the current in-memory config.
        val effectiveBaseUrl = existingActivePortal?.baseUrl ?: fallbackConfig.baseUrl
        val updatedPortalConfig = PortalConfig(
            baseUrl = effectiveBaseUrl,
            macAddress = normalizedMac
        ).normalized()

        portalStorage.updateDefaultMacFromBackend(updatedPortalConfig.macAddress)

        // A locked portal keeps its stored MAC. The active config below still receives the new
        // one.
        if (existingActivePortal != null && !existingActivePortal.locked) {
            portalStorage.saveCustomPortal(
                existingActivePortal.copy(
                    macAddress = updatedPortalConfig.macAddress
                )
            )
        }

        // Each store below receives the normalized MAC, so the portal, activation record and
        // runtime cache agree. If the cache is null, it stays null.
        portalStorage.setActivePortal(activePortalId, updatedPortalConfig)
        activationStorage.save(activationStorage.load().copy(macAddress = updatedPortalConfig.macAddress))
        // The cached runtime state takes the new portal config and clears its second field.
        MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(updatedPortalConfig, null)
    }

    /**
     * While busy, both the button and the MAC field are disabled to block a second update.
     */
    private fun setUpdateMacBusy(isBusy: Boolean) {
        updateMacBusy = isBusy
        updateMacActionButton.isEnabled = !isBusy
        macAddressEdit.isEnabled = !isBusy
    }

    private fun setUpdateMacStatus(message: String, isError: Boolean = false) {
        updateMacStatusText.text = message
        updateMacStatusText.setTextColor(
            resolveThemeColor(
                if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted
            )
        )
    }

    fun updateActivationUi() {
        updateExpiredSettingsVisibility()
        activationDeviceIdValueText.text = buildActivationDisplayDeviceId()
        activationStatusValueText.text = activationState.statusLabel()
        activationExpiryValueText.text = formatExpiryDateForDisplay(activationState.expiryDate)

        val canActivate = !activationBusy && hasActivationCodeInput()
        // While a request runs, a focused Activate button stays enabled and focusable but not
        // clickable, so D-pad focus does not jump away mid-check and a second press does nothing.
        val keepBusyButtonFocusable = activationBusy && activationActivateButton.hasFocus()
        val shouldKeepInteractable = canActivate || keepBusyButtonFocusable

        activationActivateButton.isEnabled = shouldKeepInteractable
        activationActivateButton.isClickable = canActivate
        activationActivateButton.isFocusable = shouldKeepInteractable
        activationActivateButton.alpha = when {
            canActivate -> 1f
            keepBusyButtonFocusable -> 0.85f
            else -> 0.55f
        }

        // A button that is neither usable nor holding busy focus must not keep focus, so focus
        // moves to the code field.
        if (!canActivate && !keepBusyButtonFocusable && activationActivateButton.hasFocus()) {
            activationCodeEdit.requestFocus()
        }

        // The code field stays editable even while busy. It is only dimmed slightly so a code can
        // still be typed.
        activationCodeEdit.isEnabled = true
        activationCodeEdit.isFocusable = true
        activationCodeEdit.isFocusableInTouchMode = true
        activationCodeEdit.alpha = if (activationBusy) 0.92f else 1f

        activationMessageText.text = activationStatusMessage
        // The message is hidden only for a quiet trial, meaning no error and no running request.
        // Every other state shows it, always in the danger colour.
        activationMessageText.visibility = if (activationState.normalizedStatus == "trial" && !activationStatusIsError && !activationBusy) View.GONE else View.VISIBLE
        activationMessageText.setTextColor(resolveThemeColor(R.attr.stbColorDanger))
        activationStepsPanel.visibility = View.VISIBLE
    }

    private fun hasActivationCodeInput(): Boolean {
        // A code that is only whitespace does not count as input.
        return activationCodeEdit.text?.toString().orEmpty().trim().isNotEmpty()
    }

    private fun restoreActivationPageFocus(preferActivateButton: Boolean = false) {
        // Focus is restored only on the activation page.
        if (currentPage != Settings2Page.APPLICATION_INFO) return
        // Posted so the request runs after the enabled and focusable changes made in this pass.
        binding.root.post {
            when {
                // The button is preferred only when it can actually act. Otherwise focus goes to
                // the code field.
                preferActivateButton && !activationBusy && hasActivationCodeInput() && activationActivateButton.isEnabled -> {
                    activationActivateButton.requestFocus()
                }
                else -> {
                    activationCodeEdit.requestFocus()
                }
            }
        }
    }

    private fun loadActivationQrCode() {
        VelviLinInfoQr.show(activationQrImage)
    }

    /**
     * Covers more pages than the menu items hidden below, including layout and the appearance
     * child pages, so each of these is left once the status is expired.
     */
    private fun isExpiredSettingsPage(page: Settings2Page): Boolean {
        return activationState.normalizedStatus == "expired" && (
            page == Settings2Page.UPDATE_MAC ||
                page == Settings2Page.APPEARANCE ||
                page == Settings2Page.LAYOUT ||
                isAppearanceChildPage(page) ||
                page == Settings2Page.CLEAR_CACHE ||
                page == Settings2Page.MANAGE_CATEGORIES
            )
    }

    private fun updateExpiredSettingsVisibility() {
        val isExpired = activationState.normalizedStatus == "expired"
        listOf(menuUpdateMacItem, menuAppearanceItem, menuClearCacheItem, menuManageCategoriesItem).forEach { item ->
            item.visibility = if (isExpired) View.GONE else View.VISIBLE
        }

        val visibleMenuItems = listOf(
            menuDeviceInfoItem,
            menuApplicationInfoItem,
            menuUpdateMacItem,
            menuAppearanceItem,
            menuClearCacheItem,
            menuManageCategoriesItem,
            menuSupportItem
        ).filter { it.visibility == View.VISIBLE }

        // Links only the visible items, so up and down skip hidden entries. The ends are clamped
        // to themselves: with three visible items, index 0 goes up to itself and index 2 goes down
        // to itself.
        visibleMenuItems.forEachIndexed { index, item ->
            item.nextFocusUpId = visibleMenuItems[(index - 1).coerceAtLeast(0)].id
            item.nextFocusDownId = visibleMenuItems[(index + 1).coerceAtMost(visibleMenuItems.lastIndex)].id
        }

        // Runs after the menu is rebuilt, so an expired activation never leaves a hidden page
        // open.
        if (isExpiredSettingsPage(currentPage)) {
            selectPage(Settings2Page.APPLICATION_INFO, true)
        }
    }

    private fun ensureActivationStatusLoaded(
        force: Boolean,
        showProgressMessage: Boolean,
        trigger: String = "manual",
        cacheTtlOverrideMillis: Long? = null
    ) {
        val now = System.currentTimeMillis()
        // A fresh cache for the current virtual MAC skips the network, and force bypasses it. This
        // check comes before the busy guard, so a cached hit still refreshes the UI.
        if (!force && ActivationCheckPolicy.isCacheFresh(activationState, resolvedCurrentVirtualMac(), cacheTtlOverrideMillis, now)) {
            AppLogging.i(
                "STBAirSettings2",
                "activation_check_skipped_cached trigger=$trigger status=${activationState.normalizedStatus} ageMs=${now - activationState.lastCheckedAtMillis}"
            )
            updateActivationUi()
            return
        }
        // Only one check runs at a time. Both flags are set before the launch and cleared first
        // thing in each outcome.
        if (activationValidationInProgress || activationBusy) return
        if (!hasActiveNetworkConnection()) {
            markActivationValidationFailed(trigger, "no_network")
            updateActivationUi()
            return
        }

        if (!ensureActivationDeviceIdentityAvailable()) {
            markActivationValidationFailed(trigger, "missing_device_identity")
            updateActivationUi()
            return
        }

        activationValidationInProgress = true
        activationBusy = true

        if (showProgressMessage) {
            setActivationMessage(getString(R.string.settings_activation_progress_check), false)
        }
        updateActivationUi()

        lifecycleScope.launch {
            runCatching {
            VelviLinActivationClient.checkStatus(activationState.deviceId)
            }.onSuccess { result ->
                activationValidationInProgress = false
                activationBusy = false
                activationState = result
                activationStorage.save(result)
                updateActivationUi()

                if (result.isActive()) {
                    val message = buildString {
                        append("Activated")
                        result.expiryDate?.let { append(": ").append(formatExpiryDateForDisplay(it)) }
                    }
                    setActivationMessage(message, false)
                } else {
                    // A successful trial result clears the message, cancels any pending
                    // auto-register retry, and returns before the fallback text is chosen.
                    if (activationState.normalizedStatus == AppActivationState.STATUS_TRIAL) {
                        activationStatusMessage = ""
                        activationStatusIsError = false
                        activationYearTelemetry.cancelPendingAutoRegisterRetry()
                        updateActivationUi()
                        return@onSuccess
                    }
                    val fallbackMessage = when (result.normalizedStatus) {
                        AppActivationState.STATUS_EXPIRED -> "Expired"
                        AppActivationState.STATUS_TRIAL -> "Trial"
                        AppActivationState.STATUS_DISABLED -> "Disabled"
                        AppActivationState.STATUS_INVALID -> "Invalid"
                        else -> "Not activated"
                    }
                    // A null or blank errorMessage falls back to a status word and is shown as
                    // non-error. Only a server message with text counts as an error.
                    setActivationMessage(result.errorMessage?.ifBlank { fallbackMessage } ?: fallbackMessage, !result.errorMessage.isNullOrBlank())
                }
            }.onFailure { exception ->
                activationValidationInProgress = false
                activationBusy = false
                VelviLinActivationClient.markNetworkUnreachable(exception.message)
                AppLogging.errorThrowable("STBAirSettings2", "activation_check_failed trigger=$trigger deviceId=${activationState.deviceId}", exception)
                // Read after markNetworkUnreachable. A null or blank value falls back to the
                // generic verification-failed string.
                val failureMessage = VelviLinActivationClient.lastNetworkError?.ifBlank { getString(R.string.settings_activation_verification_failed) } ?: getString(R.string.settings_activation_verification_failed)
                // A package-not-found failure is not shown as an error. It drops the saved code,
                // sets the state to inactive with an empty code, persists it, and starts
                // auto-registration.
                val packageNotFoundMessage = com.velvilin.tv.model.ActivationErrorPolicy.packageNotFoundMessage(failureMessage)
                if (packageNotFoundMessage != null) {
                    VelviLinActivationClient.clearSavedActivationCode()
                    activationStatusMessage = packageNotFoundMessage
                    activationStatusIsError = false
                    activationState = activationState.copy(status = AppActivationState.STATUS_INACTIVE, activationCode = "", errorMessage = "")
                    activationStorage.save(activationState)
                    activationYearTelemetry.sendAutoRegisterIfNeeded(this@Settings2Activity, trigger)
                    updateActivationUi()
                    return@onFailure
                }
                // A trial stays a trial when the check fails, and its message is cleared.
                if (activationState.normalizedStatus == AppActivationState.STATUS_TRIAL) {
                    activationStatusMessage = ""
                    activationStatusIsError = false
                    updateActivationUi()
                    return@onFailure
                }
                // An active state turns expired on failure. The next UI refresh then hides the
                // expired-only menu items.
                if (activationState.normalizedStatus == AppActivationState.STATUS_ACTIVE) {
                    activationState = activationState.markExpiredDueToNetwork(failureMessage)
                    activationStorage.save(activationState)
                    updateActivationUi()
                    AppLogging.warnText(
                        "STBAirSettings2",
                        "activation_check_marked_expired trigger=$trigger reason=${failureMessage.ifBlank { "network_unavailable" }}"
                    )
                } else {
                    // Any other status becomes inactive, with the failure text and the current
                    // time as its check time.
                    activationState = activationState.copy(
                        status = AppActivationState.STATUS_INACTIVE,
                        errorMessage = failureMessage,
                        lastCheckedAtMillis = System.currentTimeMillis()
                    )
                    activationStorage.save(activationState)
                    updateActivationUi()
                }
                setActivationMessage(failureMessage, true)
            }
        }
    }

}
