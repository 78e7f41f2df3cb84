package com.velvilin.tv

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.network.AppUpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Settings2Activity : AppCompatActivity() {

    // region Fields
    private lateinit var portalStorage: PortalStorage
    private lateinit var deviceInfoUpdatePanel: View
    private lateinit var deviceInfoUpdateStatusText: TextView
    private lateinit var deviceInfoUpdateDownloadButton: Button
    private var latestAppUpdateInfo: AppUpdateInfo? = null
    private var activationState: AppActivationState = AppActivationState()
    private var portalConfigChanged: Boolean = false
    private var activeAppUpdateDialog: AlertDialog? = null
    private var activeAppUpdateDialogRequired: Boolean = false
    // end region Fields

    private suspend fun renderPortalQrCode(target: ImageView, qrUrl: String) {
        // Generate the QR bitmap off the main thread.
        val bitmap = withContext(Dispatchers.Default) {
            createPortalQrBitmap(qrUrl, this@Settings2Activity)
        }

        // The bitmap is set after withContext returns to the caller's dispatcher, so callers must
        // run on the main thread.
        target.setImageBitmap(bitmap)
    }

    private fun parseCompletedDeviceUpdateQrPayload(payload: JSONObject?): CompletedDeviceUpdateQrPayload? {
        if (payload == null) {
            return null
        }

        val portalJson = payload.optJSONObject("portal")
        // Fields in the nested "portal" object win; the flat "portal_*" keys are used only when
        // those are blank.
        val portalId = portalJson.optStringOrBlank("id").ifBlank { payload.optStringOrBlank("portal_id") }
        val portalName = portalJson.optStringOrBlank("name").ifBlank { payload.optStringOrBlank("portal_name") }
        val portalUrl = portalJson.optStringOrBlank("url").ifBlank { payload.optStringOrBlank("portal_url") }
        val actionType = payload.optStringOrBlank("action_type")
        // A missing "is_active" in both places counts as active.
        val isActive = portalJson.optBooleanFlexibleOrNull("is_active")
            ?: payload.optBooleanFlexibleOrNull("is_active")
            ?: true
        val virtualMac = normalizeVirtualMacValue(payload.optStringOrBlank("virtual_mac"))
        val hasPortalData = portalName.isNotBlank() && portalUrl.isNotBlank()

        // A payload needs either both portal name and URL, or a MAC. The MAC is only normalized
        // here and is validated when applied.
        if (!hasPortalData && virtualMac.isBlank()) {
            return null
        }

        return CompletedDeviceUpdateQrPayload(
            actionType,
            portalId,
            portalName,
            portalUrl,
            isActive,
            virtualMac,
            hasPortalData
        )
    }

    private fun applyDeviceUpdateQrPayload(payload: CompletedDeviceUpdateQrPayload): DeviceUpdateApplyResult {
        val currentPortal = currentActiveServerPortal()
        val currentConfig = activePortalConfig()
        val currentVirtualMac = resolvedCurrentVirtualMac()
        val requestedVirtualMac = normalizeVirtualMacValue(payload.virtualMac)
        val hasValidRequestedVirtualMac = requestedVirtualMac.isNotBlank() && isValidVirtualMac(requestedVirtualMac)
        val effectiveVirtualMac = if (hasValidRequestedVirtualMac) {
            requestedVirtualMac
        } else {
            currentVirtualMac
        }
        var savedPortal: ServerPortal? = null
        var statusMessage: String? = null
        var changed = false

        // A requested MAC is persisted only when it is valid and differs from the current one
        // ignoring case. This runs before the portal checks, so a MAC change still applies when
        // custom portal updates are blocked.
        if (hasValidRequestedVirtualMac && !effectiveVirtualMac.equals(currentVirtualMac, ignoreCase = true)) {
            persistUpdatedVirtualMac(effectiveVirtualMac)
            portalConfigChanged = true
            changed = true
        }

        if (payload.hasPortalData) {
            if (isCustomPortalUpdatesBlocked()) {
                statusMessage = buildActivationRestrictionStatusMessage()
            } else {
                val nextConfig = PortalConfig(
                    baseUrl = payload.portalUrl,
                    virtualMac = effectiveVirtualMac
                ).normalized()
                // A locked active portal is never overwritten; the payload is added as a new
                // custom portal instead.
                val preferredPortal = currentPortal?.takeUnless { it.locked }

                savedPortal = if (preferredPortal != null) {
                    portalStorage.saveCustomPortal(
                        preferredPortal.copy(
                            name = payload.portalName.ifBlank { extractHostLabel(payload.portalUrl) },
                            baseUrl = nextConfig.baseUrl,
                            virtualMac = effectiveVirtualMac,
                            remotePortalId = payload.remotePortalId.takeIf { it.isNotBlank() } ?: preferredPortal.remotePortalId
                        )
                    )
                } else {
                    val added = portalStorage.addCustomPortal(
                        ServerPortal(
                            name = payload.portalName.ifBlank { extractHostLabel(payload.portalUrl) },
                            baseUrl = nextConfig.baseUrl,
                            virtualMac = effectiveVirtualMac,
                            remotePortalId = payload.remotePortalId
                        )
                    )

                    // A null result means the portal list is full; the MAC change, if any, still
                    // stands.
                    if (added == null) {
                        statusMessage = getString(R.string.server_portals_limit_warning)
                    }
                    added
                }

                // The saved portal becomes default and active only when the payload marks it
                // active. Otherwise the current active portal keeps its base URL and only picks up
                // the new MAC.
                if (payload.isActive && savedPortal != null) {
                    portalStorage.setDefaultPortalId(savedPortal.id)
                    portalStorage.setActivePortal(savedPortal.id, nextConfig)
                } else if (changed) {
                    portalStorage.setActivePortal(
                        portalStorage.loadActivePortalId(),
                        PortalConfig(currentConfig.baseUrl, effectiveVirtualMac).normalized()
                    )
                }
            }
        } else if (changed) {
            portalStorage.setActivePortal(
                portalStorage.loadActivePortalId(),
                PortalConfig(currentConfig.baseUrl, effectiveVirtualMac).normalized()
            )
        }

        // Nothing was saved and no MAC changed. A restriction message comes first, then a rejected
        // MAC, then the generic invalid-payload text.
        if (savedPortal == null && !changed) {
            return DeviceUpdateApplyResult(
                false,
                false,
                statusMessage
                    ?: if (requestedVirtualMac.isNotBlank() && !hasValidRequestedVirtualMac) {
                        getString(R.string.settings_device_update_mac_invalid)
                    } else {
                        getString(R.string.settings_device_update_qr_invalid_payload)
                    },
                true
            )
        }

        val activePortal = portalStorage.loadActivePortal()
        // With no active portal, the demo config is built around the current MAC.
        val updatedActiveConfig = activePortal?.toConfig() ?: PortalStorage.buildDemoConfig(this, resolvedCurrentVirtualMac())
        // The cached main-screen state gets the new config and its second field cleared, so a
        // cached copy does not keep the old portal.
        MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(updatedActiveConfig, null)
        portalConfigChanged = true

        refreshRelocatedSettingsPanels()
        updateResultState()

        // A portal can be saved while the requested MAC was rejected. In that case the invalid-MAC
        // text replaces the applied status. The last flag is set only when a restriction or limit
        // message exists.
        return DeviceUpdateApplyResult(
            savedPortal != null,
            changed,
            statusMessage ?: if (requestedVirtualMac.isNotBlank() && !hasValidRequestedVirtualMac && savedPortal != null) {
                getString(R.string.settings_device_update_mac_invalid)
            } else {
                getString(R.string.settings_device_update_applied_status)
            },
            statusMessage != null
        )
    }

    internal fun currentActiveServerPortal(): ServerPortal? {
        val currentVirtualMac = resolvedCurrentVirtualMac()
        // The stored MAC of the active portal is replaced by the currently resolved one, so
        // callers see the MAC in effect.
        return portalStorage.loadActivePortal()?.copy(virtualMac = currentVirtualMac)
    }

    private fun isCustomPortalUpdatesBlocked(): Boolean {
        // Custom portal changes need paid access and no pending required app update.
        return !activationState.allowsPaidAccess() || isRequiredAppUpdatePending()
    }

    private fun isRequiredAppUpdatePending(): Boolean {
        return latestAppUpdateInfo?.required == true
    }

    private fun buildActivationRestrictionStatusMessage(): String {
        return when {
            // The update message is used only when access is paid and a required update blocks it.
            // "inactive" reuses the blocked text.
            activationState.allowsPaidAccess() && isRequiredAppUpdatePending() ->
                latestAppUpdateInfo?.message?.takeIf { it.isNotBlank() }
                    ?: "Please update VelviLin to continue using custom portals."
            activationState.normalizedStatus == "blocked" -> getString(R.string.settings_activation_demo_only_blocked)
            activationState.normalizedStatus == "expired" -> getString(R.string.settings_activation_demo_only_expired)
            activationState.normalizedStatus == "inactive" -> getString(R.string.settings_activation_demo_only_blocked)
            else -> getString(R.string.settings_activation_demo_only_unverified)
        }
    }

    private fun handleAppUpdateInfo(updateInfo: AppUpdateInfo, trigger: String) {
        // Update info is not kept here; the device info update panel stays hidden.
        latestAppUpdateInfo = null

        // With the update info cleared, a required update never blocks portal changes from this
        // screen.
        updateDeviceInfoAppUpdatePanel()
    }

    private fun showAppUpdateDialog(
        update: AppUpdateInfo,
        required: Boolean,
        trigger: String
    ) {
        if (isFinishing || isDestroyed) {
            return
        }

        // At most one update dialog is tracked. An optional dialog gives way to a required one;
        // any other showing dialog stays and this call returns.
        val activeDialog = activeAppUpdateDialog?.takeIf { it.isShowing }

        activeDialog?.let { existingDialog ->
            if (!activeAppUpdateDialogRequired && required) {
                existingDialog.dismiss()
            } else {
                return
            }
        }

        AppLogging.i(
            "STBAirSettings2",
            "app_update_dialog_show trigger=$trigger required=$required update_available=${update.updateAvailable} download_url=${update.downloadUrl.orEmpty().ifBlank { "<none>" }}"
        )

        val themedContext = ContextThemeWrapper(
            this,
            AppThemeStorage.load(this).dialogThemeResId
        )

        val title = update.title.ifBlank {
            if (required) "VelviLin update required" else "VelviLin update available"
        }

        val builder = MaterialAlertDialogBuilder(themedContext, AppThemeStorage.load(this).dialogThemeResId)
            .setTitle(title)
            .setMessage(buildAppUpdateDialogMessage(update, required))
            .setPositiveButton("Update Now", null)

        if (!required) {
            builder.setNegativeButton("Later", null)
        }

        val dialog = builder.create()

        // A required dialog can be left only by updating: no back, no outside tap and no "Later"
        // button.
        dialog.setCancelable(!required)
        dialog.setCanceledOnTouchOutside(!required)

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))

            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            // The click listener is replaced after show, so tapping does not close the dialog on
            // its own. A required dialog stays open after the download starts.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                openAppUpdateDownload(update)

                if (!required) {
                    dialog.dismiss()
                }
            }
        }

        dialog.setOnDismissListener {
            // The identity check keeps a dismissed, replaced dialog from clearing the state of the
            // dialog that replaced it.
            if (activeAppUpdateDialog === dialog) {
                activeAppUpdateDialog = null
                activeAppUpdateDialogRequired = false
            }
        }

        activeAppUpdateDialog = dialog
        activeAppUpdateDialogRequired = required

        dialog.show()
        // Font scale and transparency are applied after show, once the dialog's views are
        // populated.
        dialog.window?.decorView?.let { decorView ->
            AppFontScaleHelper.applyToViewTree(decorView)
            AppTransparencyHelper.apply(decorView)
        }
    }

    private fun buildAppUpdateDialogMessage(update: AppUpdateInfo, required: Boolean): String {
        val baseMessage = update.message?.takeIf { it.isNotBlank() }
            ?: if (required) {
                "Please update VelviLin to continue using the app."
            } else {
                "A new VelviLin version is available."
            }

        // Version "2.1" with a download URL gives "message\n\nLatest version: 2.1\n\n" followed by
        // the URL. Blank parts are left out.
        return buildString {
            append(baseMessage)

            if (!update.latestVersion.isNullOrBlank()) {
                append("\n\nLatest version: ")
                append(update.latestVersion)
            }

            if (!update.downloadUrl.isNullOrBlank()) {
                append("\n\n")
                append(update.downloadUrl)
            }
        }
    }

    private fun openAppUpdateDownload(update: AppUpdateInfo) {
        startAppUpdateApkDownload(update)
    }

    private fun updateDeviceInfoAppUpdatePanel() {
        // The app update notice panel in Settings 2 is always kept hidden.
        deviceInfoUpdatePanel.visibility = View.GONE
        deviceInfoUpdateDownloadButton.visibility = View.GONE
        deviceInfoUpdateDownloadButton.isEnabled = false
        deviceInfoUpdateStatusText.text = ""
    }

    private fun buildDeviceInfoUpdateMessage(update: AppUpdateInfo): String {
        val fallbackMessage = if (update.required) {
            getString(R.string.settings2_update_notice_required_message)
        } else {
            getString(R.string.settings2_update_notice_default_message)
        }

        // Version "2.1" gives "title: 2.1\nmessage". Without a version the title stands alone.
        return buildString {
            append(getString(R.string.settings2_update_notice_title))
            if (!update.latestVersion.isNullOrBlank()) {
                append(": ")
                append(update.latestVersion)
            }
            append("\n")
            append(update.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
        }
    }
}
