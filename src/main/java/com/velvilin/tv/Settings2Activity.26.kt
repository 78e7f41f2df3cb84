package com.velvilin.tv

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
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
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode
import com.velvilin.tv.model.ServerPortal
import java.io.File

class Settings2Activity : AppCompatActivity() {
    companion object {
        private const val EXTRA_START_PAGE = "extra_start_page"
        private const val EXTRA_INITIAL_THEME_MODE = "extra_initial_theme_mode"
        private const val EXTRA_INITIAL_FONT_FAMILY_MODE = "extra_initial_font_family_mode"
        private const val EXTRA_INITIAL_AMOLED_ENABLED = "extra_initial_amoled_enabled"
        private const val EXTRA_INITIAL_AMOLED_SURFACES_ENABLED = "extra_initial_amoled_surfaces_enabled"
        private const val EXTRA_INITIAL_BACKGROUND_MODE = "extra_initial_background_mode"
        private const val EXTRA_INITIAL_TRANSPARENCY_MODE = "extra_initial_transparency_mode"
        private const val EXTRA_INITIAL_HOME_LAYOUT_MODE = "extra_initial_home_layout_mode"
        private const val EXTRA_INITIAL_POSTER_LABELS_ENABLED = "extra_initial_poster_labels_enabled"
        private const val EXTRA_INITIAL_POSTER_SIZE_MODE = "extra_initial_poster_size_mode"
        private const val EXTRA_INITIAL_POSTER_CORNER_STYLE_MODE = "extra_initial_poster_corner_style_mode"
        private const val EXTRA_INITIAL_LOCALE_TAG = "extra_initial_locale_tag"
        private const val EXTRA_INITIAL_PLAYBACK_RESUME_PROMPT_ENABLED = "extra_initial_playback_resume_prompt_enabled"
        private const val EXTRA_INITIAL_PLAYBACK_AUTO_NEXT_EPISODE_ENABLED = "extra_initial_playback_auto_next_episode_enabled"
        private const val EXTRA_INITIAL_PLAYBACK_CLOCK_ENABLED = "extra_initial_playback_clock_enabled"
        private const val EXTRA_INITIAL_PLAYBACK_AUTO_HIDE_CONTROLS_ENABLED = "extra_initial_playback_auto_hide_controls_enabled"
        private const val EXTRA_RETURN_DESTINATION_NAME = "extra_return_destination"
        private const val EXTRA_RETURN_SETTINGS_PAGE_NAME = "extra_return_settings_page"
        private const val EXTRA_RETURN_SERVER_PAGE_NAME = "extra_return_server_page"

        /**
         * startPage and returnDestinationName default to "DEVICE_INFO" and "SETTINGS"; the two
         * return page names default to empty strings, not null.
         */
        fun createIntent(
            context: Context,
            startPage: String = "DEVICE_INFO",
            returnDestinationName: String = "SETTINGS",
            returnSettingsPageName: String = "",
            returnServerPageName: String = ""
        ): Intent {
            // Values are read from storage once, when the intent is built, so the screen starts
            // from a snapshot; later writes to storage do not change these extras.
            // AppAmoledStorage is loaded twice, once per flag.
            return Intent(context, Settings2Activity::class.java)
                .putExtra(EXTRA_START_PAGE, startPage)
                .putExtra(EXTRA_INITIAL_THEME_MODE, AppThemeStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_FONT_FAMILY_MODE, AppFontFamilyStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_AMOLED_ENABLED, AppAmoledStorage.load(context).enabled)
                .putExtra(EXTRA_INITIAL_AMOLED_SURFACES_ENABLED, AppAmoledStorage.load(context).pureBlackSurfaces)
                .putExtra(EXTRA_INITIAL_BACKGROUND_MODE, AppBackgroundStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_TRANSPARENCY_MODE, AppTransparencyStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_LOCALE_TAG, AppLocaleStorage.load(context))
                .putExtra(EXTRA_INITIAL_HOME_LAYOUT_MODE, HomeLayoutStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_POSTER_LABELS_ENABLED, PosterLabelsStorage.load(context))
                .putExtra(EXTRA_INITIAL_POSTER_SIZE_MODE, MoviePosterSizeStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_POSTER_CORNER_STYLE_MODE, PosterCornerStyleStorage.load(context).storageValue)
                .putExtra(EXTRA_INITIAL_PLAYBACK_RESUME_PROMPT_ENABLED, PlaybackResumePromptStorage.load(context))
                .putExtra(
                    EXTRA_INITIAL_PLAYBACK_AUTO_NEXT_EPISODE_ENABLED,
                    PlaybackAutoNextEpisodeStorage.load(context)
                )
                .putExtra(EXTRA_INITIAL_PLAYBACK_CLOCK_ENABLED, PlaybackClockStorage.load(context))
                .putExtra(
                    EXTRA_INITIAL_PLAYBACK_AUTO_HIDE_CONTROLS_ENABLED,
                    PlaybackAutoHideControlsStorage.load(context)
                )
                .putExtra(EXTRA_RETURN_DESTINATION_NAME, returnDestinationName)
                .putExtra(EXTRA_RETURN_SETTINGS_PAGE_NAME, returnSettingsPageName)
                .putExtra(EXTRA_RETURN_SERVER_PAGE_NAME, returnServerPageName)
        }
    }

    /**
     * Reports what a clear-data run did: failedLabels names the parts that failed, and the flags
     * record which kinds of stored state were changed.
     */
    internal data class ClearDataResult(
        val failedLabels: List<String>,
        val localDataChanged: Boolean,
        val playbackProgressCleared: Boolean,
        val liveFavoritesCleared: Boolean,
        val appearanceReset: Boolean
    )

    internal data class ClearDataSelection(
        val temporaryCache: Boolean,
        val history: Boolean,
        val playbackProgress: Boolean,
        val localFavorites: Boolean,
        val liveProviderFavorites: Boolean,
        val resetAppearance: Boolean
    ) {
        /**
         * True when at least one category is chosen; if all six flags are false this is false.
         */
        val hasSelection: Boolean
            get() {
                return temporaryCache ||
                    history ||
                    playbackProgress ||
                    localFavorites ||
                    liveProviderFavorites ||
                    resetAppearance
            }
    }

    /**
     * Keeps the active portal id together with the portal list so both can be restored as one
     * unit.
     */
    private data class ActivationPortalRestoreData(
        val activePortalId: String,
        val portals: List<ServerPortal>
    )

    /**
     * When the extra is missing this falls back to false, unlike the poster label and playback
     * flags, which fall back to true.
     */
    private fun initialAmoledSurfacesEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_AMOLED_SURFACES_ENABLED, false)

    /**
     * getStringExtra returns null when the extra is absent, so each fromStorage here is handed a
     * nullable value and chooses its own fallback.
     */
    private fun initialBackgroundMode(): AppBackgroundMode =
        AppBackgroundMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_BACKGROUND_MODE))

    private fun initialTransparencyMode(): AppTransparencyMode =
        AppTransparencyMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_TRANSPARENCY_MODE))

    private fun initialHomeLayoutMode(): HomeLayoutMode =
        HomeLayoutMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_HOME_LAYOUT_MODE))

    private fun initialPosterSizeMode(): MoviePosterSizeMode =
        MoviePosterSizeMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_POSTER_SIZE_MODE))

    private fun initialPosterCornerStyleMode(): PosterCornerStyleMode =
        PosterCornerStyleMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_POSTER_CORNER_STYLE_MODE))

    /**
     * Null here comes from a missing extra or a blank stored tag, and both are treated the same.
     */
    private fun initialLocaleTag(): String? =
        normalizeLocaleTag(intent.getStringExtra(EXTRA_INITIAL_LOCALE_TAG))

    /**
     * Defaults to true when the extra is absent, for example when the activity is started without
     * createIntent.
     */
    private fun initialPosterLabelsEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_POSTER_LABELS_ENABLED, true)

    private fun initialPlaybackResumePromptEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_PLAYBACK_RESUME_PROMPT_ENABLED, true)

    private fun initialPlaybackAutoNextEpisodeEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_PLAYBACK_AUTO_NEXT_EPISODE_ENABLED, true)

    private fun initialPlaybackClockEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_PLAYBACK_CLOCK_ENABLED, true)

    private fun initialPlaybackAutoHideControlsEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_PLAYBACK_AUTO_HIDE_CONTROLS_ENABLED, true)

    /**
     * Turns null, empty or whitespace-only input into null and trims the rest, so " en-US "
     * becomes "en-US" and "  " becomes null.
     */
    private fun normalizeLocaleTag(localeTag: String?): String? {
        return localeTag?.trim().orEmpty().ifBlank { null }
    }

    @androidx.annotation.StringRes
    private fun themeLabelResId(themeMode: AppThemeMode): Int {
        // The when has no else branch, so adding an AppThemeMode constant fails compilation until
        // it gets a label here. Label names need not match constant names, for example
        // FIRE_TV_NATIVE_DARK shows the slate label.
        return when (themeMode) {
            AppThemeMode.FIRE_TV_NATIVE_DARK -> R.string.settings2_color_slate
            AppThemeMode.CINEMATIC_PLAYER -> R.string.settings2_color_cinema
            AppThemeMode.SIMPLE_BOTTOM -> R.string.settings2_color_ocean
            AppThemeMode.WHITE -> R.string.settings2_color_white
            AppThemeMode.CRIMSON -> R.string.settings2_color_crimson
            AppThemeMode.EMERALD -> R.string.settings2_color_emerald
            AppThemeMode.ROSE -> R.string.settings2_color_rose
            AppThemeMode.PERFORMANCE -> R.string.settings2_color_performance
            AppThemeMode.ICE -> R.string.settings2_color_ice
            AppThemeMode.BLUE_HAZE -> R.string.settings2_color_blue_haze
            AppThemeMode.DEEP_FJORD -> R.string.settings2_color_deep_fjord
            AppThemeMode.MIST_GRAPHITE -> R.string.settings2_color_mist_graphite
            AppThemeMode.ARCTIC_VEIL -> R.string.settings2_color_arctic_veil
            AppThemeMode.SILENT_TEAL -> R.string.settings2_color_silent_teal
            AppThemeMode.VIOLET_FOG -> R.string.settings2_color_violet_fog
        }
    }

    private fun openDownloadedAppUpdateInstaller(apkFile: File) {}
}
