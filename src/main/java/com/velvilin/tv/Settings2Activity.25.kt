package com.velvilin.tv

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.data.PlaybackAutoNextEpisodeStorage
import com.velvilin.tv.data.PlaybackClockStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppThemeMode
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import org.json.JSONObject

class Settings2Activity : AppCompatActivity() {
    private var returningToMainActivity: Boolean = false
    /**
     * These flags are set by actions on this screen and only reach the caller through the result
     * payload.
     */
    private var categoriesChanged: Boolean = false
    private var portalConfigChanged: Boolean = false
    private var activationChanged: Boolean = false
    private var clearedPersonalData: Boolean = false
    private var clearedPlaybackProgress: Boolean = false
    private var clearedLiveFavorites: Boolean = false
    private var resetAppearanceToDefaults: Boolean = false

    private lateinit var macAddressEdit: EditText
    private lateinit var updateMacActionButton: Button
    /**
     * While true, the confirmation dialog cannot be opened, and dismissing it does not move focus
     * back to the button.
     */
    private var updateMacBusy: Boolean = false

    private fun buildActivationIpAddress(): String {
        return runCatching {
            // Returns the first IPv4 address on an up, non-loopback interface that is not
            // link-local, in enumeration order. Returns "" if there is none or if listing the
            // interfaces throws.
            NetworkInterface.getNetworkInterfaces()
                .toList()
                .asSequence()
                .filter { networkInterface ->
                    networkInterface.isUp && !networkInterface.isLoopback
                }
                .flatMap { networkInterface ->
                    networkInterface.inetAddresses.toList().asSequence()
                }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { address ->
                    !address.isLoopbackAddress && !address.isLinkLocalAddress
                }
                ?.hostAddress.orEmpty()
        }.getOrDefault("")
    }

    /**
     * Throws if the id is not in the current layout. The cast is unchecked, so a wrong type fails
     * where the caller uses the result.
     */
    private fun <T : View> view(@IdRes id: Int): T {
        val resolved = findViewById<View?>(id)
            ?: throw IllegalStateException("Missing required view id=$id")
        @Suppress("UNCHECKED_CAST")
        return resolved as T
    }

    /**
     * Missing keys and JSON null give null. Numbers are truncated, so 2 gives true and 0.5 gives
     * false. Strings are trimmed and lowercased, so " Yes" gives true and "maybe" gives null.
     */
    private fun JSONObject.optFlexibleBoolean(key: String): Boolean? {
        val rawValue = opt(key) ?: return null
        if (rawValue == JSONObject.NULL) return null
        return when (rawValue) {
            is Boolean -> rawValue
            is Number -> rawValue.toInt() != 0
            else -> {
                when (rawValue.toString().trim().lowercase(Locale.US)) {
                    "1", "true", "yes", "on" -> true
                    "0", "false", "no", "off" -> false
                    else -> null
                }
            }
        }
    }

    private fun resolveThemeColor(attrId: Int): Int {
        val value = TypedValue()
        // If the attribute is not in the theme, data stays 0, which is a fully transparent color.
        theme.resolveAttribute(attrId, value, true)
        return value.data
    }

    private fun showUpdateMacConfirmationDialog() {
        if (updateMacBusy) return
        // Locale.US keeps uppercasing from depending on the device language.
        val requestedMac = macAddressEdit.text?.toString().orEmpty().trim().uppercase(Locale.US)
        if (requestedMac.isBlank()) {
            setUpdateMacStatus(getString(R.string.settings_update_mac_blank), true)
            return
        }
        if (!isValidVirtualMac(requestedMac)) {
            setUpdateMacStatus(getString(R.string.settings_update_mac_invalid), true)
            return
        }
        if (requestedMac.equals(resolvedCurrentVirtualMac(), ignoreCase = true)) {
            setUpdateMacStatus(getString(R.string.settings_update_mac_already_synced))
            updateMacActionButton.requestFocus()
            return
        }
        val themedContext = ContextThemeWrapper(this, AppThemeStorage.load(this).dialogThemeResId)
        // Set only when the user confirms, so a dismissal otherwise restores the current MAC.
        var confirmed = false
        val dialog: AlertDialog = MaterialAlertDialogBuilder(themedContext, AppThemeStorage.load(this).dialogThemeResId)
            .setTitle(R.string.settings_update_mac_confirmation_title)
            .setMessage(R.string.settings_update_mac_confirmation_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, null)
            .create()
        // Button listeners are replaced here because getButton returns the buttons only once the
        // dialog is shown. Replacing them also stops the automatic dismiss, so each click
        // dismisses explicitly.
        dialog.setOnShowListener {
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(resolveThemeColor(R.attr.stbColorDanger))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
                // Focus starts on Cancel, so pressing select right away on a remote does not
                // confirm the change.
                requestFocus()
                setOnClickListener { dialog.dismiss() }
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorAccent))
                setOnClickListener {
                    // This must be set before dismiss() so the dismiss listener does not put the
                    // old MAC back.
                    confirmed = true
                    dialog.dismiss()
                    updateVirtualMacFromSettings()
                }
            }
        }
        dialog.setOnDismissListener {
            if (!confirmed) {
                val currentMac = resolvedCurrentVirtualMac()
                macAddressEdit.setText(currentMac)
                macAddressEdit.setSelection(currentMac.length)
            }
            if (!updateMacBusy) {
                updateMacActionButton.requestFocus()
            }
        }
        dialog.show()
        // The decor view exists only after show(), so font scale and transparency are applied to
        // the dialog here.
        dialog.window?.decorView?.let { decorView ->
            AppFontScaleHelper.applyToViewTree(decorView)
            AppTransparencyHelper.apply(decorView)
        }
    }

    /**
     * Pages not listed here show only "VelviLin > Setting". The three spans color "STB", "Air" and
     * the rest.
     */
    private fun buildSettingsHeader(page: Settings2Page): CharSequence {
        return SpannableStringBuilder().apply {
            val start = length
            append("STB")
            setSpan(ForegroundColorSpan(resolveThemeColor(R.attr.stbColorText)), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val airStart = length
            append("Air")
            setSpan(ForegroundColorSpan(resolveThemeColor(R.attr.stbColorAccent)), airStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val restStart = length
            append(" > Setting")
            when (page) {
                Settings2Page.APPLICATION_INFO -> append(" > Application Info")
                Settings2Page.UPDATE_MAC -> append(" > Update MAC Address")
                Settings2Page.CLEAR_CACHE -> append(" > Clear Cache")
                Settings2Page.APPEARANCE -> append(" > Appearance")
                Settings2Page.THEME -> append(" > Appearance > Theme")
                Settings2Page.BACKGROUND -> append(" > Appearance > Background")
                Settings2Page.TRANSPARENCY -> append(" > Appearance > Transparency")
                Settings2Page.LANGUAGE -> append(" > Appearance > Language")
                Settings2Page.FONT_FAMILY -> append(" > Appearance > Font Family")
                Settings2Page.FONT_SIZE -> append(" > Appearance > Font Size")
                Settings2Page.POSTER_LAYOUT -> append(" > Appearance > Video Poster Layout")
                Settings2Page.POSTER_SIZE -> append(" > Appearance > Poster Size")
                Settings2Page.POSTER_CORNER -> append(" > Appearance > Card Corner Style")
                else -> Unit
            }
            setSpan(ForegroundColorSpan(resolveThemeColor(R.attr.stbColorTextSoft)), restStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Blank input and a lone "-" both show as "-". The first yyyy-MM-dd match wins; without one,
     * only the text before the first 'T' or space is kept, so "abc 10:00" gives "abc".
     */
    private fun formatExpiryDateForDisplay(rawValue: String): String {
        val normalized = rawValue.trim()
        if (normalized.isBlank() || normalized == "-") return "-"
        return Regex("\\d{4}-\\d{2}-\\d{2}").find(normalized)?.value
            ?: normalized.substringBefore('T').substringBefore(' ')
    }

    /**
     * This truncates rather than rounds: 3 at density 1.5 gives 4.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Keeps the result current, so leaving by Back reports the same flags as returnToMainActivity.
     */
    private fun updateResultState() {
        val payload = buildResultPayload()
        setResult(payload.first, payload.second)
    }

    private fun buildResultPayload(): Pair<Int, Intent> {
        val appliedTheme = AppThemeStorage.load(this)
        val appliedLocaleTag = normalizeLocaleTag(AppLocaleStorage.load(this))
        // Both tags are normalized before comparing, so two spellings of the same locale do not
        // count as a change.
        val localeChanged = normalizeLocaleTag(initialLocaleTag()) != appliedLocaleTag
        // A locale change or a reset to defaults also counts as a theme change, so either one sets
        // result_recreate_main.
        val themeChanged = resetAppearanceToDefaults || appliedTheme != initialThemeMode() || localeChanged
        val appliedFontFamily = AppFontFamilyStorage.load(this)
        val fontFamilyChanged = appliedFontFamily != initialFontFamilyMode()
        // AMOLED counts as changed when either the enabled flag or the pure-black-surfaces flag
        // differs from its starting value.
        val applyAmoled = AppAmoledStorage.load(this).enabled != initialAmoledEnabled() ||
            AppAmoledStorage.load(this).pureBlackSurfaces != initialAmoledSurfacesEnabled()
        val applyBackground = AppBackgroundStorage.load(this) != initialBackgroundMode()
        val applyTransparency = AppTransparencyStorage.load(this) != initialTransparencyMode()
        val applyHomeLayout = HomeLayoutStorage.load(this) != initialHomeLayoutMode()
        val applyPosterLabels = PosterLabelsStorage.load(this) != initialPosterLabelsEnabled()
        val applyPosterSize = MoviePosterSizeStorage.load(this) != initialPosterSizeMode()
        val applyPosterCorner = PosterCornerStyleStorage.load(this) != initialPosterCornerStyleMode()
        val playbackChanged = PlaybackResumePromptStorage.load(this) != initialPlaybackResumePromptEnabled() ||
            PlaybackAutoNextEpisodeStorage.load(this) != initialPlaybackAutoNextEpisodeEnabled() ||
            PlaybackClockStorage.load(this) != initialPlaybackClockEnabled() ||
            PlaybackAutoHideControlsStorage.load(this) != initialPlaybackAutoHideControlsEnabled()
        // Playback changes are left out of anyChanged on purpose. A playback-only change still
        // returns RESULT_OK, but with result_refresh_main false.
        val anyChanged = themeChanged ||
            fontFamilyChanged ||
            applyAmoled ||
            applyBackground ||
            applyTransparency ||
            applyHomeLayout ||
            applyPosterLabels ||
            applyPosterSize ||
            applyPosterCorner ||
            categoriesChanged ||
            portalConfigChanged ||
            activationChanged ||
            clearedPersonalData ||
            clearedLiveFavorites

        // When nothing differs from the starting values, the result is RESULT_CANCELED with no
        // flags at all.
        if (!anyChanged && !playbackChanged) {
            return Activity.RESULT_CANCELED to Intent()
        }

        return Activity.RESULT_OK to Intent()
            .putExtra("result_recreate_main", themeChanged)
            .putExtra("result_refresh_main", anyChanged)
            .putExtra("result_apply_font", fontFamilyChanged)
            .putExtra("result_apply_amoled", applyAmoled)
            .putExtra("result_apply_background", applyBackground)
            .putExtra("result_apply_transparency", applyTransparency)
            .putExtra("result_apply_home_layout", applyHomeLayout)
            .putExtra("result_apply_poster_labels", applyPosterLabels)
            .putExtra("result_apply_poster_size", applyPosterSize)
            .putExtra("result_apply_poster_corner", applyPosterCorner)
            .putExtra("result_playback_changed", playbackChanged)
            .putExtra("result_categories_changed", categoriesChanged)
            .putExtra("result_portal_config_changed", portalConfigChanged)
            .putExtra("result_activation_changed", activationChanged)
            .putExtra("result_personal_data_changed", clearedPersonalData)
            .putExtra("result_playback_progress_cleared", clearedPlaybackProgress)
            .putExtra("result_live_favorites_cleared", clearedLiveFavorites)
    }

    private fun returnToMainActivity(
        destinationName: String? = intent.getStringExtra("extra_return_destination"),
        settingsPageName: String? = intent.getStringExtra("extra_return_settings_page"),
        serverPageName: String? = intent.getStringExtra("extra_return_server_page")
    ) {
        // A second call, or one made while the activity is being recreated for a configuration
        // change, only finishes. This keeps MainActivity from being launched twice or relaunched
        // by a recreation.
        if (returningToMainActivity || isChangingConfigurations) {
            finish()
            return
        }
        returningToMainActivity = true
        val payload = buildResultPayload()
        setResult(payload.first, payload.second)
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and closes the
        // activities above it. The same result extras are copied onto this intent, so MainActivity
        // gets them whether it reads the activity result or the new intent.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("extra_return_from_settings2", true)
                .putExtra("extra_return_destination", destinationName)
                .putExtra("extra_return_settings_page", settingsPageName)
                .putExtra("extra_return_server_page", serverPageName)
                .putExtras(payload.second)
        )
        finish()
    }

    private fun initialThemeMode(): AppThemeMode {
        return AppThemeMode.fromStorage(intent.getStringExtra("extra_initial_theme_mode"))
    }

    private fun initialFontFamilyMode(): AppFontFamilyMode {
        return AppFontFamilyMode.fromStorage(intent.getStringExtra("extra_initial_font_family_mode"))
    }

    private fun initialAmoledEnabled(): Boolean {
        // A missing extra is treated as AMOLED having been off.
        return intent.getBooleanExtra("extra_initial_amoled_enabled", false)
    }
}
