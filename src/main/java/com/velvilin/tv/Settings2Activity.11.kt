package com.velvilin.tv

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.data.PlaybackAutoNextEpisodeStorage
import com.velvilin.tv.data.PlaybackClockStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.data.RadioVisibilityStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.PortalConfig
import java.util.Locale

class Settings2Activity : AppCompatActivity() {

    private lateinit var binding: ActivitySettings2Binding

    private lateinit var backgroundRow: View
    private lateinit var backgroundValueText: TextView
    private lateinit var themeValueText: TextView
    private lateinit var amoledModeSwitch: SwitchMaterial
    private lateinit var amoledModeRow: View
    private lateinit var pureBlackSurfacesSwitch: SwitchMaterial
    private lateinit var pureBlackSurfacesRow: View
    private lateinit var transparencyRow: View
    private lateinit var transparencyValueText: TextView
    private lateinit var fontValueText: TextView
    private lateinit var fontSizeValueText: TextView
    private lateinit var languageValueText: TextView

    private var suppressSelectionCallbacks: Boolean = false

    private lateinit var posterLabelsSwitch: SwitchMaterial
    private lateinit var posterSizeValueText: TextView
    private lateinit var posterCornerValueText: TextView

    private lateinit var playbackResumePromptSwitch: SwitchMaterial
    private lateinit var playbackAutoNextSwitch: SwitchMaterial
    private lateinit var playbackClockSwitch: SwitchMaterial
    private lateinit var playbackAutoHideControlsSwitch: SwitchMaterial

    private lateinit var showRadioSwitch: SwitchMaterial

    private lateinit var deviceInfoAppValueText: TextView
    private lateinit var deviceInfoModelValueText: TextView
    private lateinit var deviceInfoVersionValueText: TextView
    private lateinit var deviceInfoAndroidIdValueText: TextView
    private lateinit var deviceInfoNetworkValueText: TextView
    private lateinit var deviceInfoPortalValueText: TextView
    private lateinit var deviceInfoWebsiteValueText: TextView
    private lateinit var deviceInfoVirtualMacValueText: TextView

    private lateinit var macAddressEdit: EditText

    private lateinit var portalStorage: PortalStorage

    private fun refreshAppearanceRows() {
        val amoledSettings = AppAmoledStorage.load(this)
        themeValueText.setText(themeLabelResId(AppThemeStorage.load(this)))
        // Programmatic isChecked changes must not run the switch listeners as if the user toggled
        // them. The previous flag value is restored rather than false so that an outer caller that
        // already suppressed callbacks stays suppressed.
        val previous = suppressSelectionCallbacks
        suppressSelectionCallbacks = true
        amoledModeSwitch.isChecked = amoledSettings.enabled
        pureBlackSurfacesSwitch.isChecked = amoledSettings.pureBlackSurfaces
        suppressSelectionCallbacks = previous
        pureBlackSurfacesRow.isEnabled = amoledSettings.enabled
        pureBlackSurfacesRow.isFocusable = amoledSettings.enabled
        pureBlackSurfacesRow.alpha = if (amoledSettings.enabled) 1f else 0.42f
        // With AMOLED off, the pure-black row is disabled, so D-pad right points back at this row
        // and focus cannot land on it.
        amoledModeRow.nextFocusRightId = if (amoledSettings.enabled) {
            pureBlackSurfacesRow.id
        } else {
            amoledModeRow.id
        }
        // AMOLED mode overrides background and transparency. Their rows are greyed out and show
        // the disabled label instead of the stored choice. The stored values are only read here,
        // never changed.
        backgroundRow.isEnabled = !amoledSettings.enabled
        backgroundRow.isFocusable = !amoledSettings.enabled
        backgroundRow.alpha = if (amoledSettings.enabled) 0.42f else 1f
        if (amoledSettings.enabled) {
            backgroundValueText.setText(R.string.settings2_amoled_background_disabled)
        } else {
            backgroundValueText.setText(AppBackgroundStorage.load(this).labelResId)
        }
        transparencyRow.isEnabled = !amoledSettings.enabled
        transparencyRow.isFocusable = !amoledSettings.enabled
        transparencyRow.alpha = if (amoledSettings.enabled) 0.42f else 1f
        transparencyValueText.setText(
            if (amoledSettings.enabled) {
                R.string.settings2_amoled_background_disabled
            } else {
                AppTransparencyStorage.load(this).labelResId
            }
        )
        fontValueText.setText(AppFontFamilyStorage.load(this).labelResId)
        fontSizeValueText.setText(AppFontSizeStorage.load(this).labelResId)
        languageValueText.setText(currentLanguageLabel())
    }

    private fun applyStoredSurfaceAppearance() {
        AppBackgroundHelper.apply(binding.root)
        AppTransparencyHelper.apply(binding.root)
    }

    private fun refreshLayoutRows() {
        posterLabelsSwitch.isChecked = PosterLabelsStorage.load(this)
        posterSizeValueText.setText(MoviePosterSizeStorage.load(this).labelResId)
        posterCornerValueText.setText(PosterCornerStyleStorage.load(this).labelResId)
    }

    private fun refreshPlaybackRows() {
        playbackResumePromptSwitch.isChecked = PlaybackResumePromptStorage.load(this)
        playbackAutoNextSwitch.isChecked = PlaybackAutoNextEpisodeStorage.load(this)
        playbackClockSwitch.isChecked = PlaybackClockStorage.load(this)
        playbackAutoHideControlsSwitch.isChecked = PlaybackAutoHideControlsStorage.load(this)
    }

    private fun refreshManageCategoriesRows() {
        showRadioSwitch.isChecked = RadioVisibilityStorage.load(this)
    }

    internal fun refreshRelocatedSettingsPanels() {
        val config = activePortalConfig()
        val macAddress = resolvedCurrentVirtualMac()
        refreshDeviceInfoRows(config = config, macAddress = macAddress)
        updateDeviceInfoAppUpdatePanel()

        // Skip while the field has focus so a MAC the user is typing is not overwritten by the
        // refresh.
        if (!macAddressEdit.hasFocus()) {
            macAddressEdit.setText(macAddress)
        }

        updateActivationUi()
        refreshManageCategoriesRows()
        refreshManagedCategoryAdapters()
    }

    /**
     * Precedence is the runtime cache's portal first, then the stored active portal, then a demo
     * config built with the default MAC. This never returns null.
     */
    internal fun activePortalConfig(): PortalConfig {
        MainActivityRuntimeCache.state?.portalConfig
            ?.normalized()
            ?.let { return it }

        return portalStorage.loadActivePortal()
            ?.toConfig()
            ?: PortalStorage.buildDemoConfig(this, portalStorage.loadDefaultMac())
                .normalized()
    }

    /**
     * Trimmed and uppercased with Locale.US so the device locale cannot change letter casing. For
     * example, " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF". If the result fails
     * isValidVirtualMac, the stored default MAC is used instead.
     */
    internal fun resolvedCurrentVirtualMac(): String {
        val fromPortal = activePortalConfig().macAddress
            .trim()
            .uppercase(Locale.US)
            .takeIf { isValidVirtualMac(it) }

        return fromPortal ?: portalStorage.loadDefaultMac()
    }

    private fun refreshDeviceInfoRows(
        config: PortalConfig,
        macAddress: String
    ) {
        deviceInfoAppValueText.text =
            getString(R.string.app_name)
        deviceInfoVersionValueText.text = versionLabel()
        deviceInfoModelValueText.text = buildDeviceModelLabel()
        deviceInfoAndroidIdValueText.text = buildActivationDisplayDeviceId()
        // Reports "online" or "offline" as plain, untranslated text.
        deviceInfoNetworkValueText.text =
            if (hasActiveNetworkConnection()) "online" else "offline"
        deviceInfoVirtualMacValueText.text = buildVirtualMacInfoValue(macAddress)
        // A blank base URL shows "-" rather than an empty row.
        deviceInfoPortalValueText.text = config.baseUrl.ifBlank { "-" }
        deviceInfoWebsiteValueText.text =
            getString(R.string.settings_activation_qr_body)
    }

    /**
     * Builds "<mac> <hint>" with only the hint tinted in the accent color. A blank MAC shows as
     * "-".
     */
    private fun buildVirtualMacInfoValue(macAddress: String): CharSequence {
        return SpannableStringBuilder().apply {
            append(macAddress.ifBlank { "-" })
            append(" ")

            // The span starts after the MAC and the separating space, so neither is colored.
            val hintStart = length
            append(getString(R.string.settings_virtual_mac_provider_hint))
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps any text later inserted at either edge of the hint
            // from taking on the color.
            setSpan(
                ForegroundColorSpan(resolveThemeColor(R.attr.stbColorAccent)),
                hintStart,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

}
