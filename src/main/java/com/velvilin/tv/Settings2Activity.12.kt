package com.velvilin.tv

import android.text.SpannableStringBuilder
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.SettingsCategoryEntry
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.ui.SettingsCategoryAdapter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Settings2Activity : AppCompatActivity() {
    private lateinit var activationStorage: ActivationStorage
    private lateinit var categoryVisibilityStorage: CategoryVisibilityStorage
    private lateinit var macAddressEdit: EditText
    private lateinit var updateMacActionButton: Button

    private var updateMacBusy: Boolean = false
    private lateinit var settingsTvCategoryAdapter: SettingsCategoryAdapter
    private lateinit var settingsMovieCategoryAdapter: SettingsCategoryAdapter
    private var hiddenLiveCategoryIds: Set<String> = emptySet()
    private var hiddenMovieCategoryIds: Set<String> = emptySet()

    private var categoriesChanged: Boolean = false
    private var portalConfigChanged: Boolean = false

    private fun buildApplicationInfoText(config: PortalConfig, macLabel: String): CharSequence {
        val state = activationStorage.load()
        return SpannableStringBuilder().apply {
            appendInfoLine(this, "App", getString(R.string.app_name))
            appendInfoLine(this, "Package", packageName)
            appendInfoLine(this, "Version", versionLabel())
            appendInfoLine(this, "Device ID", buildActivationDeviceId().ifBlank { "-" })
            appendInfoLine(this, "License Status", state.statusLabel())
            appendInfoLine(this, "Expiry", state.expiryDate.orEmpty().ifBlank { "-" })
            appendInfoLine(this, "Backend MAC", state.backendVirtualMac.orEmpty().ifBlank { "-" })
            appendInfoLine(this, "Current MAC", macLabel)
            appendInfoLine(this, "Portal", config.baseUrl)
            // The final line has no trailing newline, so the text ends without an empty line.
            appendInfoLine(this, "Backend", ActivationService.apiBaseUrl(), addTrailingLineBreak = false)
        }
    }

    private fun appendInfoLine(
        builder: SpannableStringBuilder,
        label: String,
        value: String,
        addTrailingLineBreak: Boolean = true
    ) {
        // Labels are padded to 14 characters so the colons line up. For example, "App" gets 11
        // trailing spaces, and "License Status" is exactly 14. Longer labels are not cut.
        builder.append(label.padEnd(14))
        builder.append(": ")
        // Blank values are shown as "-" so no line ends after the colon.
        builder.append(value.ifBlank { "-" })
        if (addTrailingLineBreak) {
            builder.append('\n')
        }
    }

    private fun refreshManagedCategoryAdapters() {
        settingsTvCategoryAdapter.submitItems(buildSettingsLiveCategoryEntries())
        settingsMovieCategoryAdapter.submitItems(buildSettingsMovieCategoryEntries())
    }

    /**
     * Hidden ids are stored per portal URL, so each portal keeps its own visibility choices.
     */
    private fun loadCategoryVisibilityState(portalUrl: String = activePortalConfig().baseUrl) {
        hiddenLiveCategoryIds = categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, portalUrl)
        hiddenMovieCategoryIds = categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, portalUrl)
    }

    private fun buildSettingsLiveCategoryEntries(
        items: List<LiveCategory> = MainActivityRuntimeCache.state?.portalLiveCategories.orEmpty(),
        parentTitle: String = ""
    ): List<SettingsCategoryEntry> {
        val entries = mutableListOf<SettingsCategoryEntry>()
        items.forEach { category ->
            if (category.isGroup && category.children.isNotEmpty()) {
                entries += buildSettingsLiveCategoryEntries(category.children, category.title)
            } else if (category.id.isNotBlank() && !category.id.startsWith("__")) {
                entries += SettingsCategoryEntry(
                    id = category.id,
                    label = category.title,
                    displayTitle = if (parentTitle.isBlank()) {
                        CategoryLabelTranslator.translate(this, category.title)
                    } else {
                        CategoryLabelTranslator.translatePath(this, parentTitle, category.title)
                    },
                    kind = "tv",
                    enabled = !hiddenLiveCategoryIds.contains(category.id),
                    count = category.channelCount
                )
            }
        }
        return entries
    }

    private fun buildSettingsMovieCategoryEntries(
        items: List<MovieCategory> = MainActivityRuntimeCache.state?.portalMovieCategories.orEmpty(),
        parentTitle: String = ""
    ): List<SettingsCategoryEntry> {
        val entries = mutableListOf<SettingsCategoryEntry>()
        items.forEach { category ->
            if (category.isGroup && category.children.isNotEmpty()) {
                entries += buildSettingsMovieCategoryEntries(category.children, category.title)
            } else if (category.id.isNotBlank() && !category.id.startsWith("__")) {
                entries += SettingsCategoryEntry(
                    id = category.id,
                    label = category.title,
                    displayTitle = if (parentTitle.isBlank()) {
                        CategoryLabelTranslator.translate(this, category.title)
                    } else {
                        CategoryLabelTranslator.translatePath(this, parentTitle, category.title)
                    },
                    kind = "movie",
                    enabled = !hiddenMovieCategoryIds.contains(category.id),
                    count = category.movieCount
                )
            }
        }
        return entries
    }

    internal fun toggleManagedCategoryVisibility(entry: SettingsCategoryEntry) {
        val portalUrl = activePortalConfig().baseUrl
        // An enabled entry becomes hidden, a hidden one becomes visible again.
        val hidden = entry.enabled
        // An unknown kind stores nothing, yet the entry is still marked changed and the lists are
        // refreshed.
        when (entry.kind) {
            "tv" -> categoryVisibilityStorage.setHidden(CategoryVisibilityStorage.Kind.TV, portalUrl, entry.id, hidden)
            "movie" -> categoryVisibilityStorage.setHidden(CategoryVisibilityStorage.Kind.MOVIE, portalUrl, entry.id, hidden)
        }
        categoriesChanged = true
        // State is reloaded from storage after the write, so the lists show what was actually
        // saved.
        loadCategoryVisibilityState(portalUrl)
        refreshManagedCategoryAdapters()
        updateResultState()
    }

    private fun updateVirtualMacFromSettings() {
        // This guard blocks a second request while one is in flight. The flag is cleared in the
        // finally block, so every outcome of the coroutine releases it.
        if (updateMacBusy) return
        // Input is trimmed and upper-cased with Locale.US, so comparison and validation do not
        // depend on the device locale.
        val requestedMac = macAddressEdit.text?.toString().orEmpty().trim().uppercase(Locale.US)
        if (requestedMac.isBlank()) {
            setUpdateMacStatus(getString(R.string.settings_update_mac_blank), isError = true)
            return
        }
        if (!isValidVirtualMac(requestedMac)) {
            setUpdateMacStatus(getString(R.string.settings_update_mac_invalid), isError = true)
            return
        }
        if (!hasActiveNetworkConnection()) {
            setUpdateMacStatus(getString(R.string.portal_connect_error_no_network), isError = true)
            return
        }

        val deviceId = buildActivationDeviceId()
        if (deviceId.isBlank()) {
            setUpdateMacStatus(getString(R.string.settings_activation_identity_error), isError = true)
            return
        }

        val previousMac = resolvedCurrentVirtualMac()
        // Resubmitting the current MAC, in any letter case, needs no network call.
        if (requestedMac.equals(previousMac, ignoreCase = true)) {
            setUpdateMacStatus(getString(R.string.settings_update_mac_already_synced))
            updateMacActionButton.requestFocus()
            return
        }

        setUpdateMacBusy(true)
        setUpdateMacStatus(getString(R.string.settings_update_mac_progress_sync))
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    requestVirtualMacUpdate(deviceId, previousMac, requestedMac)
                }
                val payload = response.payload
                // A payload without a "success" field does not count as failure. Only an
                // HTTP-level failure or an explicit false rejects the update.
                if (!response.ok || extractBooleanRecursive(payload, "success") == false) {
                    // Error text falls back in order: service message, raw response body, generic
                    // string. Blank values are skipped at each step.
                    val errorMessage = response.errorMessage?.takeIf { it.isNotBlank() }
                        ?: response.rawBody.takeIf { it.isNotBlank() }
                        ?: getString(R.string.settings_update_mac_server_error)
                    setUpdateMacStatus(errorMessage, isError = true)
                    return@launch
                }

                // If the response carries no MAC, the requested one is assumed. It is still
                // validated below, so a malformed server value is rejected rather than stored.
                val newVirtualMac = extractVirtualMacRecursive(payload)
                    ?.takeIf { it.isNotBlank() }
                    ?: requestedMac
                if (!isValidVirtualMac(newVirtualMac)) {
                    setUpdateMacStatus(getString(R.string.settings_update_mac_missing_response), isError = true)
                    return@launch
                }

                // The MAC is stored before the change flag and panels are updated, so the
                // refreshed panels read the new value.
                persistUpdatedVirtualMac(newVirtualMac)
                portalConfigChanged = true
                setUpdateMacStatus(getString(R.string.settings_update_mac_saved))
                refreshRelocatedSettingsPanels()
                updateResultState()
                updateMacActionButton.requestFocus()
            } catch (error: Exception) {
                setUpdateMacStatus(
                    message = error.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.settings_update_mac_server_error),
                    isError = true
                )
            } finally {
                setUpdateMacBusy(false)
            }
        }
    }

}
