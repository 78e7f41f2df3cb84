package com.velvilin.tv

import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.model.AppThemeMode

class Settings2Activity : AppCompatActivity() {
    /**
     * hasPortalData is a separate flag from the portal fields themselves.
     */
    private data class CompletedDeviceUpdateQrPayload(
        val actionType: String,
        val remotePortalId: String,
        val portalName: String,
        val portalUrl: String,
        val isActive: Boolean,
        val virtualMac: String,
        val hasPortalData: Boolean
    )

    /**
     * Portal and MAC outcomes are tracked separately, so one can be applied while the other is
     * not; isError marks how statusMessage should be read.
     */
    private data class DeviceUpdateApplyResult(
        val portalApplied: Boolean,
        val macApplied: Boolean,
        val statusMessage: String,
        val isError: Boolean
    )

    /**
     * Each settings page carries the string resource used as its title.
     */
    private enum class Settings2Page(val titleResId: Int) {
        APPEARANCE(R.string.settings2_appearance_title),
        THEME(R.string.settings2_theme_title),
        BACKGROUND(R.string.settings2_background_title),
        TRANSPARENCY(R.string.settings2_transparency_title),
        LANGUAGE(R.string.settings2_language_title),
        FONT_FAMILY(R.string.settings2_font_title),
        FONT_SIZE(R.string.settings2_font_size_title),
        POSTER_LAYOUT(R.string.settings2_home_layout_title),
        POSTER_SIZE(R.string.settings2_poster_size_title),
        POSTER_CORNER(R.string.settings2_corner_title),
        LAYOUT(R.string.settings2_layout_title),
        PLAYBACK(R.string.settings2_playback_title),
        DEVICE_INFO(R.string.settings_page_title_device_info),
        APPLICATION_INFO(R.string.settings_page_title_application_info),
        UPDATE_MAC(R.string.settings_page_title_update_mac),
        CLEAR_CACHE(R.string.settings_page_title_clear_cache),
        MANAGE_CATEGORIES(R.string.settings_page_title_manage_categories),
        SUPPORT(R.string.settings_page_title_support)
    }

    /**
     * The three colors are plain Int values, as Android color ints are.
     */
    private data class ThemeChoice(
        val mode: AppThemeMode,
        val labelResId: Int,
        val backgroundColor: Int,
        val panelColor: Int,
        val accentColor: Int
    )
}
