package com.velvilin.tv

import android.content.ClipData
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import java.util.Locale
import org.json.JSONObject

class Settings2Activity : AppCompatActivity() {

    /**
     * One-shot flag for this activity instance. The device-info status check runs on the first
     * visit only, and later visits reuse the result.
     */
    private var deviceInfoUpdateCheckRequested: Boolean = false
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO

    private lateinit var binding: ActivitySettings2Binding
    private lateinit var deviceInfoUpdateStatusText: TextView

    private lateinit var appearancePanel: View
    private lateinit var applicationInfoPanel: View
    private lateinit var backgroundPanel: View
    private lateinit var clearCachePanel: View
    private lateinit var deviceInfoPanel: View
    private lateinit var fontFamilyPanel: View
    private lateinit var fontSizePanel: View
    private lateinit var languagePanel: View
    private lateinit var layoutPanel: View
    private lateinit var manageCategoriesPanel: View
    private lateinit var menuAppearanceItem: View
    private lateinit var menuApplicationInfoItem: View
    private lateinit var menuClearCacheItem: View
    private lateinit var menuDeviceInfoItem: View
    private lateinit var menuLayoutItem: View
    private lateinit var menuManageCategoriesItem: View
    private lateinit var menuPlaybackItem: View
    private lateinit var menuSupportItem: View
    private lateinit var menuUpdateMacItem: View
    private lateinit var playbackPanel: View
    private lateinit var posterCornerPanel: View
    private lateinit var posterLayoutPanel: View
    private lateinit var posterSizePanel: View
    private lateinit var supportPanel: View
    private lateinit var themePanel: View
    private lateinit var transparencyPanel: View
    private lateinit var updateMacPanel: View

    private fun setDeviceInfoUpdateStatus(message: String, isError: Boolean) {
        deviceInfoUpdateStatusText.text = message
        deviceInfoUpdateStatusText.setTextColor(resolveThemeColor(if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted))
    }

    private fun showOrCopyAppUpdateUrl(downloadUrl: String) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        // Without a clipboard service, the URL is shown in the status text instead. Either way it
        // is reported as a non-error.
        val message = if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("VelviLin update URL", downloadUrl))
            getString(R.string.settings2_update_notice_url_copied, downloadUrl)
        } else {
            getString(R.string.settings2_update_notice_url_visible, downloadUrl)
        }
        setDeviceInfoUpdateStatus(message, isError = false)
    }

    /**
     * Locale.US keeps the case mapping the same on every device locale.
     */
    private fun normalizeVirtualMacValue(value: String): String = value.trim().uppercase(Locale.US)

    private fun JSONObject?.optStringOrBlank(key: String): String {
        // A missing key, JSON null and the text "null" in any case all give "". For example, "
        // NULL " becomes "". Other values come back trimmed.
        val value = this?.opt(key) ?: return ""
        if (value == JSONObject.NULL) return ""
        return value.toString().trim().takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
    }

    // Accepts booleans, numbers and common textual flags; anything else yields null.
    private fun JSONObject?.optBooleanFlexibleOrNull(key: String): Boolean? {
        // A number is truncated first, so 0.5 becomes 0 and reads as false.
        val value = this?.opt(key) ?: return null
        return when (value) {
            JSONObject.NULL -> null
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> when (value.toString().trim().lowercase(Locale.US)) {
                "1", "true", "yes", "on" -> true
                "0", "false", "no", "off" -> false
                else -> null
            }
        }
    }

    internal fun extractHostLabel(url: String): String {
        // The trailing slash is removed before the check, so a bare "/" counts as blank. Any port
        // is kept, because only the scheme and the path are cut.
        val trimmed = url.trim().removeSuffix("/")
        if (trimmed.isBlank()) return "Custom Portal"
        return trimmed
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .ifBlank { "Custom Portal" }
    }

    private fun currentLanguageLabel(): String {
        // Any tag outside this list, including an empty one, shows the system-language label.
        return when (normalizeLocaleTag(AppLocaleStorage.load(this))) {
            "en" -> getString(R.string.settings2_language_english)
            "hi" -> getString(R.string.settings2_language_hindi)
            "es" -> getString(R.string.settings2_language_spanish)
            "ur" -> getString(R.string.settings2_language_urdu)
            "pa" -> getString(R.string.settings2_language_punjabi)
            "gu" -> getString(R.string.settings2_language_gujarati)
            else -> getString(R.string.settings2_language_system)
        }
    }

    private fun updateSelectableCard(card: View, badge: View, selected: Boolean) {
        // The card itself never stays selected, and selection shows only through the badge.
        // INVISIBLE keeps the badge's space, so cards do not shift when it toggles.
        card.isSelected = false
        badge.isActivated = selected
        badge.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    private fun selectPage(requestedPage: Settings2Page, requestFocus: Boolean) {
        // Expired pages are redirected to application info before normalization, so they are never
        // shown.
        val page = if (isExpiredSettingsPage(requestedPage)) {
            Settings2Page.APPLICATION_INFO
        } else {
            normalizeSettings2Page(requestedPage)
        }
        val previousPage = currentPage
        // Compare against previousPage before currentPage is overwritten. Leaving the background
        // or transparency page re-applies the stored value to the root, so whatever that page
        // showed is replaced by what was saved.
        if (previousPage == Settings2Page.BACKGROUND && page != Settings2Page.BACKGROUND) {
            AppBackgroundHelper.apply(binding.root, AppBackgroundStorage.load(this))
        }
        if (previousPage == Settings2Page.TRANSPARENCY && page != Settings2Page.TRANSPARENCY) {
            AppTransparencyHelper.apply(binding.root, AppTransparencyStorage.load(this))
        }
        currentPage = page
        binding.settings2HeaderTitleText.text = buildSettingsHeader(page)
        // Child pages keep the appearance menu item highlighted.
        menuAppearanceItem.isSelected = page == Settings2Page.APPEARANCE || isAppearanceChildPage(page)
        menuLayoutItem.isSelected = page == Settings2Page.LAYOUT
        menuPlaybackItem.isSelected = page == Settings2Page.PLAYBACK
        menuDeviceInfoItem.isSelected = page == Settings2Page.DEVICE_INFO
        menuApplicationInfoItem.isSelected = page == Settings2Page.APPLICATION_INFO
        menuUpdateMacItem.isSelected = page == Settings2Page.UPDATE_MAC
        menuClearCacheItem.isSelected = page == Settings2Page.CLEAR_CACHE
        menuManageCategoriesItem.isSelected = page == Settings2Page.MANAGE_CATEGORIES
        menuSupportItem.isSelected = page == Settings2Page.SUPPORT

        appearancePanel.visibility = if (page == Settings2Page.APPEARANCE) View.VISIBLE else View.GONE
        themePanel.visibility = if (page == Settings2Page.THEME) View.VISIBLE else View.GONE
        backgroundPanel.visibility = if (page == Settings2Page.BACKGROUND) View.VISIBLE else View.GONE
        transparencyPanel.visibility = if (page == Settings2Page.TRANSPARENCY) View.VISIBLE else View.GONE
        languagePanel.visibility = if (page == Settings2Page.LANGUAGE) View.VISIBLE else View.GONE
        fontFamilyPanel.visibility = if (page == Settings2Page.FONT_FAMILY) View.VISIBLE else View.GONE
        fontSizePanel.visibility = if (page == Settings2Page.FONT_SIZE) View.VISIBLE else View.GONE
        posterLayoutPanel.visibility = if (page == Settings2Page.POSTER_LAYOUT) View.VISIBLE else View.GONE
        posterSizePanel.visibility = if (page == Settings2Page.POSTER_SIZE) View.VISIBLE else View.GONE
        posterCornerPanel.visibility = if (page == Settings2Page.POSTER_CORNER) View.VISIBLE else View.GONE
        layoutPanel.visibility = if (page == Settings2Page.LAYOUT) View.VISIBLE else View.GONE
        playbackPanel.visibility = if (page == Settings2Page.PLAYBACK) View.VISIBLE else View.GONE
        deviceInfoPanel.visibility = if (page == Settings2Page.DEVICE_INFO) View.VISIBLE else View.GONE
        applicationInfoPanel.visibility = if (page == Settings2Page.APPLICATION_INFO) View.VISIBLE else View.GONE
        updateMacPanel.visibility = if (page == Settings2Page.UPDATE_MAC) View.VISIBLE else View.GONE
        clearCachePanel.visibility = if (page == Settings2Page.CLEAR_CACHE) View.VISIBLE else View.GONE
        manageCategoriesPanel.visibility = if (page == Settings2Page.MANAGE_CATEGORIES) View.VISIBLE else View.GONE
        supportPanel.visibility = if (page == Settings2Page.SUPPORT) View.VISIBLE else View.GONE

        binding.settings2PageTitleText.visibility = if (
            page == Settings2Page.DEVICE_INFO ||
            page == Settings2Page.APPLICATION_INFO ||
            page == Settings2Page.UPDATE_MAC ||
            page == Settings2Page.APPEARANCE ||
            isAppearanceChildPage(page)
        ) View.GONE else View.VISIBLE
        // The title text is set only while visible. Hidden pages keep whatever text was there
        // before.
        if (binding.settings2PageTitleText.visibility == View.VISIBLE) {
            binding.settings2PageTitleText.setText(page.titleResId)
        }

        // Pressing left from the page's first focusable view returns to its menu item. Appearance
        // child pages are skipped.
        if (!isAppearanceChildPage(page)) {
            firstFocusableForPage(page)?.nextFocusLeftId = menuViewForPage(page).id
        }

        if (page == Settings2Page.DEVICE_INFO) {
            refreshRelocatedSettingsPanels()
            if (!deviceInfoUpdateCheckRequested) {
                deviceInfoUpdateCheckRequested = true
                ensureActivationStatusLoaded(
                    force = false,
                    showProgressMessage = false,
                    trigger = "settings2_device_info",
                    cacheTtlOverrideMillis = 24L * 60L * 60L * 1000L
                )
            }
        }

        if (page == Settings2Page.SUPPORT) {
            loadSupportQrCode()
        }

        if (page == Settings2Page.APPLICATION_INFO) {
            updateActivationUi()
            loadActivationQrCode()
            // Unlike device info, this check is requested on every visit to the page and shows a
            // progress message.
            ensureActivationStatusLoaded(
                force = false,
                showProgressMessage = true,
                trigger = "settings2_application_info",
                cacheTtlOverrideMillis = 24L * 60L * 60L * 1000L
            )
        }

        if (page == Settings2Page.UPDATE_MAC) {
            // Entering from another page resets the panel and forces a fresh pairing. Reselecting
            // the same page keeps any pairing already running.
            if (previousPage != Settings2Page.UPDATE_MAC) {
                resetInlineDeviceUpdateQrPanel()
                startInlineDeviceUpdateQrPairing(forceRestart = true)
            } else {
                startInlineDeviceUpdateQrPairing(forceRestart = false)
            }
        } else if (previousPage == Settings2Page.UPDATE_MAC) {
            stopDeviceUpdateQrPairing(cancelRemote = true)
            resetInlineDeviceUpdateQrPanel()
        }

        if (page == Settings2Page.CLEAR_CACHE) {
            refreshCacheSize()
        }

        // Focus moves last, after the page's panel has been made visible.
        if (requestFocus) {
            menuViewForPage(page).requestFocus()
        }
    }
}
