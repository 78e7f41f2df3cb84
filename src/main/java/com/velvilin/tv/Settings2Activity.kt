package com.velvilin.tv

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.network.AppUpdateInfo
import com.velvilin.tv.network.PortalPairingService
import com.velvilin.tv.ui.SettingsCategoryAdapter
import java.io.File
import kotlinx.coroutines.Job

class Settings2Activity : AppCompatActivity() {
    companion object {
        /**
         * Keys for flags the caller reads from this activity's result, telling it which parts of
         * the main screen to reapply, refresh or recreate.
         */
        const val RESULT_APPLY_AMOLED = "result_apply_amoled"
        const val RESULT_APPLY_BACKGROUND = "result_apply_background"
        const val RESULT_APPLY_TRANSPARENCY = "result_apply_transparency"
        const val RESULT_APPLY_POSTER_CORNER = "result_apply_poster_corner"
        const val RESULT_APPLY_POSTER_SIZE = "result_apply_poster_size"
        const val RESULT_APPLY_POSTER_LABELS = "result_apply_poster_labels"
        const val RESULT_APPLY_HOME_LAYOUT = "result_apply_home_layout"
        const val RESULT_APPLY_FONT = "result_apply_font"
        const val RESULT_PLAYBACK_CHANGED = "result_playback_changed"
        const val RESULT_REFRESH_MAIN = "result_refresh_main"
        const val RESULT_RECREATE_MAIN = "result_recreate_main"
        const val RESULT_PERSONAL_DATA_CHANGED = "result_personal_data_changed"
        const val RESULT_PLAYBACK_PROGRESS_CLEARED = "result_playback_progress_cleared"
        const val RESULT_LIVE_FAVORITES_CLEARED = "result_live_favorites_cleared"
        const val RESULT_CATEGORIES_CHANGED = "result_categories_changed"
        const val RESULT_PORTAL_CONFIG_CHANGED = "result_portal_config_changed"
        const val RESULT_ACTIVATION_CHANGED = "result_activation_changed"

        private const val LOG_TAG = "STBAirSettings2"
        /**
         * Keys for extras the launching intent may supply: the start page, initial values of
         * appearance and playback settings, and where to return.
         */
        private const val EXTRA_START_PAGE = "extra_start_page"
        private const val EXTRA_INITIAL_THEME_MODE = "extra_initial_theme_mode"
        private const val EXTRA_INITIAL_BACKGROUND_MODE = "extra_initial_background_mode"
        private const val EXTRA_INITIAL_TRANSPARENCY_MODE = "extra_initial_transparency_mode"
        private const val EXTRA_INITIAL_LOCALE_TAG = "extra_initial_locale_tag"
        private const val EXTRA_INITIAL_AMOLED_ENABLED = "extra_initial_amoled_enabled"
        private const val EXTRA_INITIAL_AMOLED_SURFACES_ENABLED = "extra_initial_amoled_surfaces_enabled"
        private const val EXTRA_INITIAL_HOME_LAYOUT_MODE = "extra_initial_home_layout_mode"
        private const val EXTRA_INITIAL_FONT_FAMILY_MODE = "extra_initial_font_family_mode"
        private const val EXTRA_INITIAL_POSTER_SIZE_MODE = "extra_initial_poster_size_mode"
        private const val EXTRA_INITIAL_POSTER_LABELS_ENABLED = "extra_initial_poster_labels_enabled"
        private const val EXTRA_INITIAL_POSTER_CORNER_STYLE_MODE = "extra_initial_poster_corner_style_mode"
        private const val EXTRA_INITIAL_PLAYBACK_RESUME_PROMPT_ENABLED = "extra_initial_playback_resume_prompt_enabled"
        private const val EXTRA_INITIAL_PLAYBACK_AUTO_NEXT_EPISODE_ENABLED = "extra_initial_playback_auto_next_episode_enabled"
        private const val EXTRA_INITIAL_PLAYBACK_CLOCK_ENABLED = "extra_initial_playback_clock_enabled"
        private const val EXTRA_INITIAL_PLAYBACK_AUTO_HIDE_CONTROLS_ENABLED = "extra_initial_playback_auto_hide_controls_enabled"
        private const val EXTRA_RETURN_SETTINGS_PAGE = "extra_return_settings_page"
        private const val EXTRA_RETURN_SERVER_PAGE = "extra_return_server_page"
        private const val EXTRA_RETURN_DESTINATION = "extra_return_destination"
        /**
         * Holds the Settings2Page enum name of the visible page across recreation.
         */
        private const val STATE_CURRENT_PAGE = "state_current_page"
        /**
         * Number of columns in the theme option grid; each row holds up to 5 cards.
         */
        private const val THEME_GRID_COLUMN_COUNT = 5
        private const val BACKGROUND_GRID_COLUMN_COUNT = 5
        private const val SETTINGS_CATEGORY_KIND_MOVIE = "movie"
        private const val SETTINGS_CATEGORY_KIND_TV = "tv"
        private const val SUPPORT_QR_URL =
            "https://api.qrserver.com/v1/create-qr-code/?size=228x228&data=https%3A%2F%2Fwhatsapp.com%2Fchannel%2FEXAMPLECHANNEL0000"
        /**
         * Interval between download progress polls: 500 ms gives two updates per second while a
         * download runs.
         */
        private const val APP_UPDATE_PROGRESS_POLL_MS = 500L
    }

    private lateinit var binding: ActivitySettings2Binding
    private lateinit var portalStorage: PortalStorage
    private lateinit var portalPairingService: PortalPairingService
    private lateinit var categoryVisibilityStorage: CategoryVisibilityStorage
    private var suppressSelectionCallbacks = false
    private var clearCacheBusy = false
    private var cacheSizeRefreshJob: Job? = null
    private lateinit var activationStorage: ActivationStorage
    private lateinit var activationService: ActivationService
    private lateinit var menuDeviceInfoItem: View
    private lateinit var menuAppearanceItem: View
    private lateinit var menuLayoutItem: View
    private lateinit var menuPlaybackItem: View
    private lateinit var menuManageCategoriesItem: View
    private lateinit var menuClearCacheItem: View
    private lateinit var menuUpdateMacItem: View
    private lateinit var menuApplicationInfoItem: View
    private lateinit var menuSupportItem: View
    private lateinit var manageCategoriesPanel: View
    private lateinit var clearCachePanel: View
    private lateinit var supportPanel: View
    private lateinit var updateMacPanel: View
    private lateinit var applicationInfoPanel: View
    private lateinit var deviceInfoPanel: View
    private lateinit var appearancePanel: View
    private lateinit var themePanel: View
    private lateinit var backgroundPanel: View
    private lateinit var transparencyPanel: View
    private lateinit var languagePanel: View
    private lateinit var fontFamilyPanel: View
    private lateinit var fontSizePanel: View
    private lateinit var layoutPanel: View
    private lateinit var posterLayoutPanel: View
    private lateinit var posterSizePanel: View
    private lateinit var posterCornerPanel: View
    private lateinit var playbackPanel: View
    private lateinit var amoledModeRow: View
    private lateinit var amoledModeSwitch: SwitchMaterial
    private lateinit var pureBlackSurfacesRow: View
    private lateinit var pureBlackSurfacesSwitch: SwitchMaterial
    private lateinit var manageCategoriesMovieRecycler: RecyclerView
    private lateinit var manageCategoriesTvRecycler: RecyclerView
    private lateinit var updateMacStatusText: TextView
    private lateinit var updateMacActionButton: Button
    private lateinit var updateMacQrStatusText: TextView
    private lateinit var updateMacQrImage: ImageView
    private lateinit var updateMacQrProgress: View
    private lateinit var clearCacheSizeText: TextView
    private lateinit var clearCacheStatusText: TextView
    private lateinit var clearCacheActionButton: Button
    private lateinit var macAddressEdit: EditText
    private lateinit var supportQrImage: ImageView
    private lateinit var deviceInfoVersionValueText: TextView
    private lateinit var deviceInfoVirtualMacValueText: TextView
    private lateinit var deviceInfoPortalValueText: TextView
    private lateinit var deviceInfoWebsiteValueText: TextView
    private lateinit var deviceInfoAppValueText: TextView
    private lateinit var deviceInfoNetworkValueText: TextView
    private lateinit var deviceInfoModelValueText: TextView
    private lateinit var deviceInfoAndroidIdValueText: TextView
    private lateinit var deviceInfoUpdatePanel: View
    private lateinit var deviceInfoUpdateTitleText: TextView
    private lateinit var deviceInfoUpdateMessageText: TextView
    private lateinit var deviceInfoUpdateStatusText: TextView
    private lateinit var deviceInfoUpdateDownloadButton: Button
    private var pendingInstallAfterUnknownSourcesPermission = false
    private var pendingInstallApkFile: File? = null
    /**
     * -1L marks "no update download in progress". The progress runnable stops on any value of zero
     * or below.
     */
    private var appUpdateDownloadId: Long = -1L
    private var appUpdateDownloadFileName: String = ""
    private var appUpdateDownloadReceiverRegistered = false
    /**
     * Empty until an optional update prompt has been shown.
     */
    private var shownOptionalAppUpdateSignature: String = ""
    private var activeAppUpdateDialog: AlertDialog? = null
    private var activeAppUpdateDialogRequired: Boolean = false
    private var activeSingleChoiceDialog: AlertDialog? = null
    /**
     * The handler is bound to the main looper, so progress polling runs on the UI thread and may
     * touch views directly.
     */
    private val appUpdateDownloadProgressHandler = Handler(Looper.getMainLooper())
    // Polls the download progress while an update download is running.
    private val appUpdateDownloadProgressRunnable = object : Runnable {
        override fun run() {
            // A non-positive id means no download is tracked. The runnable then returns without
            // reposting, which ends the polling loop until it is posted again.
            if (appUpdateDownloadId <= 0L) return
            updateAppUpdateDownloadProgress()
            appUpdateDownloadProgressHandler.postDelayed(this, APP_UPDATE_PROGRESS_POLL_MS)
        }
    }
    private var deviceUpdateQrPairingJob: Job? = null
    private var deviceUpdateQrPairingSeq: Int = 0
    private var deviceUpdateQrPairId: String = ""
    private var deviceUpdateQrPairingStarting: Boolean = false
    private var deviceUpdateQrPairingTerminal: Boolean = false
    private var deviceInfoUpdateCheckRequested = false
    private var updateMacBusy = false
    private var latestAppUpdateInfo: AppUpdateInfo? = null
    private lateinit var settingsMovieCategoryAdapter: SettingsCategoryAdapter
    private lateinit var settingsTvCategoryAdapter: SettingsCategoryAdapter
    /**
     * Category ids hidden by the user, kept as sets so adding an id that is already hidden has no
     * effect.
     */
    private var hiddenMovieCategoryIds: Set<String> = emptySet()
    private var hiddenLiveCategoryIds: Set<String> = emptySet()
    /**
     * Set when any category visibility changes, so the caller can reload categories via
     * RESULT_CATEGORIES_CHANGED.
     */
    private var categoriesChanged = false
    private var portalConfigChanged = false
    private var activationChanged = false
    private var returningToMainActivity = false

    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO
    private var activationState = AppActivationState()
    private var activationStatusMessage: String = ""
    private var activationStatusIsError: Boolean = false
    private var activationValidationInProgress: Boolean = false
    private var activationBusy: Boolean = false
    private var resetAppearanceToDefaults: Boolean = false
    /**
     * Defaults until initialization loads the stored values; they are the fallback if nothing is
     * loaded.
     */
    private var committedBackgroundMode: AppBackgroundMode = AppBackgroundMode.DEFAULT
    private var committedTransparencyMode: AppTransparencyMode = AppTransparencyMode.BALANCED

    private lateinit var activationMessageText: TextView
    private lateinit var activationStatusValueText: TextView
    private lateinit var activationExpiryValueText: TextView
    private lateinit var activationDeviceIdValueText: TextView
    private lateinit var activationCodeEdit: EditText
    private lateinit var activationQrImage: ImageView
    private lateinit var activationStepsPanel: View
    private lateinit var activationActivateButton: Button
    private lateinit var themeGrid: GridLayout
    private var clearedPersonalData: Boolean = false
    private var clearedPlaybackProgress: Boolean = false
    private var clearedLiveFavorites: Boolean = false
    private lateinit var resetAppearanceRow: View
    private lateinit var resetAppearanceSwitch: SwitchMaterial
    private lateinit var themeRow: View
    private lateinit var themeBackRow: View
    private lateinit var backgroundRow: View
    private lateinit var backgroundBackRow: View
    private lateinit var backgroundGrid: GridLayout
    private lateinit var transparencyRow: View
    private lateinit var transparencyBackRow: View
    private lateinit var transparencyGrid: GridLayout
    private lateinit var languageRow: View
    private lateinit var languageBackRow: View
    private lateinit var languageGrid: GridLayout
    private lateinit var fontRow: View
    private lateinit var fontFamilyBackRow: View
    private lateinit var fontFamilyGrid: GridLayout
    private lateinit var fontSizeRow: View
    private lateinit var fontSizeBackRow: View
    private lateinit var fontSizeGrid: GridLayout
    private lateinit var posterLayoutBackRow: View
    private lateinit var posterLayoutGrid: GridLayout
    private lateinit var posterSizeRow: View
    private lateinit var posterSizeBackRow: View
    private lateinit var posterSizeGrid: GridLayout
    private lateinit var posterCornerRow: View
    private lateinit var posterCornerBackRow: View
    private lateinit var posterCornerGrid: GridLayout
    private lateinit var playbackResumePromptRow: View
    private lateinit var playbackResumePromptSwitch: SwitchMaterial
    private lateinit var playbackAutoNextRow: View
    private lateinit var playbackAutoNextSwitch: SwitchMaterial
    private lateinit var playbackClockRow: View
    private lateinit var playbackClockSwitch: SwitchMaterial
    private lateinit var playbackAutoHideControlsRow: View
    private lateinit var playbackAutoHideControlsSwitch: SwitchMaterial
    private lateinit var clearTemporaryCacheRow: View
    private lateinit var clearTemporaryCacheSwitch: SwitchMaterial
    private lateinit var clearHistoryRow: View
    private lateinit var clearHistorySwitch: SwitchMaterial
    private lateinit var clearPlaybackProgressRow: View
    private lateinit var clearPlaybackProgressSwitch: SwitchMaterial
    private lateinit var clearLocalFavoritesRow: View
    private lateinit var clearLocalFavoritesSwitch: SwitchMaterial
    private lateinit var clearLiveFavoritesRow: View
    private lateinit var clearLiveFavoritesSwitch: SwitchMaterial
    private lateinit var showRadioRow: View
    private lateinit var showRadioSwitch: SwitchMaterial
    private lateinit var posterLabelsRow: View
    private lateinit var posterLabelsSwitch: SwitchMaterial
    private lateinit var homeLayoutClassicCard: View
    private lateinit var homeLayoutGridCard: View
    private lateinit var themeVioletCard: View
    private lateinit var themeVioletBadge: View
    private lateinit var themeEmeraldCard: View
    private lateinit var themeEmeraldBadge: View
    private lateinit var themeOceanCard: View
    private lateinit var themeOceanBadge: View
    private lateinit var themeCrimsonCard: View
    private lateinit var themeCrimsonBadge: View
    private lateinit var themeWhiteCard: View
    private lateinit var themeWhiteBadge: View
    private lateinit var themeAmberCard: View
    private lateinit var themeAmberBadge: View
    private lateinit var themeRoseCard: View
    private lateinit var themeRoseBadge: View
    private lateinit var backgroundValueText: TextView
    private lateinit var transparencyValueText: TextView
    private lateinit var languageValueText: TextView
    private lateinit var fontValueText: TextView
    private lateinit var fontSizeValueText: TextView
    private lateinit var posterSizeValueText: TextView
    private lateinit var posterCornerValueText: TextView
    private lateinit var themeValueText: TextView
    private lateinit var homeLayoutValueText: TextView
    /**
     * Linked maps keep insertion order, so iterating each option map follows the order in which
     * the cards were added to their grid.
     */
    private val themeOptionCards = linkedMapOf<AppThemeMode, View>()
    private val themeOptionLabels = linkedMapOf<AppThemeMode, TextView>()
    private val backgroundOptionCards = linkedMapOf<AppBackgroundMode, View>()
    private val backgroundOptionLabels = linkedMapOf<AppBackgroundMode, TextView>()
    private val transparencyOptionCards = linkedMapOf<AppTransparencyMode, View>()
    private val transparencyOptionLabels = linkedMapOf<AppTransparencyMode, TextView>()
    private val languageOptionCards = linkedMapOf<String, View>()
    private val languageOptionLabels = linkedMapOf<String, TextView>()
    private val fontFamilyOptionCards = linkedMapOf<AppFontFamilyMode, View>()
    private val fontFamilyOptionLabels = linkedMapOf<AppFontFamilyMode, TextView>()
    private val fontSizeOptionCards = linkedMapOf<AppFontSizeMode, View>()
    private val fontSizeOptionLabels = linkedMapOf<AppFontSizeMode, TextView>()
    private val posterLayoutOptionCards = linkedMapOf<HomeLayoutMode, View>()
    private val posterLayoutOptionLabels = linkedMapOf<HomeLayoutMode, TextView>()
    private val posterSizeOptionCards = linkedMapOf<MoviePosterSizeMode, View>()
    private val posterSizeOptionLabels = linkedMapOf<MoviePosterSizeMode, TextView>()
    private val posterCornerOptionCards = linkedMapOf<PosterCornerStyleMode, View>()
    private val posterCornerOptionLabels = linkedMapOf<PosterCornerStyleMode, TextView>()
    /**
     * Registered only while an update download is tracked; appUpdateDownloadReceiverRegistered
     * records whether it is currently registered.
     */
    private val appUpdateDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the completion of the currently tracked update download is handled. Completions
            // for any other download id are ignored.
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (completedDownloadId != appUpdateDownloadId) return
            handleAppUpdateDownloadComplete(completedDownloadId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Locale and theme must be applied before super.onCreate and inflation, or the views would
        // inflate with the previous configuration and style.
        AppLocaleHelper.applyStoredAppLocale(this)
        setTheme(AppThemeStorage.load(this).activityThemeResId)
        super.onCreate(savedInstanceState)
        binding = ActivitySettings2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        AppBackgroundHelper.apply(binding.root)
        AppTransparencyHelper.apply(binding.root)
        // The header is built from the field's initial value, DEVICE_INFO, because the restored or
        // requested page is resolved further down.
        binding.settings2HeaderTitleText.text = buildSettingsHeader(currentPage)
        // View references are bound before the grids are built, because the builders and the later
        // bind calls read these lateinit fields. Calling them earlier would throw
        // UninitializedPropertyAccessException.
        bindViewReferences()
        buildThemeGrid()
        buildBackgroundGrid()
        buildTransparencyGrid()
        buildLanguageGrid()
        buildFontFamilyGrid()
        buildFontSizeGrid()
        buildPosterLayoutGrid()
        buildPosterSizeGrid()
        buildPosterCornerGrid()
        initializeRelocatedSettingsState()
        // The restored page is matched by enum name, so a saved name with no matching entry falls
        // back to the page requested by the launching intent. Either way, the result then goes
        // through normalizeSettings2Page.
        currentPage = normalizeSettings2Page(
            savedInstanceState
                ?.getString(STATE_CURRENT_PAGE)
                ?.let { raw -> Settings2Page.entries.firstOrNull { it.name == raw } }
                ?: startPageFromIntent()
        )
        // Controls are bound after currentPage is resolved and before syncUiFromStorage, so the
        // values pushed into them come from storage rather than from layout defaults.
        bindMenu()
        bindAppearanceControls()
        bindLayoutControls()
        bindPlaybackControls()
        bindRelocatedSettingsControls()
        syncUiFromStorage()
        refreshRelocatedSettingsPanels()
        // Page selection runs only after storage sync and panel refresh, so the first visible
        // panel already shows current values.
        selectPage(currentPage, false)
        // After a recreation on an appearance child page, focus is restored in a post so it runs
        // after the first layout pass. If the page has no focusable item, the child page's back
        // row gets focus instead.
        if (savedInstanceState != null && isAppearanceChildPage(currentPage)) {
            binding.root.post {
                val focusTarget = firstFocusableForPage(currentPage) ?: appearanceChildBackRow(currentPage)
                focusTarget?.requestFocus()
            }
        }
        // Font scaling runs after every grid and control has been created, so the option cards
        // built above are included in the view tree it walks.
        AppFontScaleHelper.applyToViewTree(binding.root)
        refreshFontChoicePreviews()
        // The result intent is prepared here at creation, so the caller gets a defined result even
        // if the user leaves straight away.
        updateResultState()

        // The callback stays enabled for the whole lifetime of the activity, so every back request
        // is routed through handleSettingsBackNavigation instead of finishing the activity
        // directly.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleSettingsBackNavigation()
                }
            }
        )
    }

    // The back key is always consumed; navigation runs once, on its first release.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back key events are consumed for both down and up. The default key handling therefore
        // never reaches the back dispatcher, and one press cannot navigate twice. Back requests
        // that do not come through this key path still reach the callback registered in onCreate.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP && event.repeatCount == 0) {
                handleSettingsBackNavigation()
            }
            // Returning true for every back action, including repeats, stops the key from falling
            // through to super.dispatchKeyEvent.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * From an appearance child page, back returns to the appearance page with the row for that
     * child. Anywhere else, back leaves settings through returnToMainActivity.
     */
    private fun handleSettingsBackNavigation() {
        val childPage = currentAppearanceChildPage()
        if (childPage != null) {
            returnToAppearancePage(appearanceRowForChildPage(childPage))
        } else {
            returnToMainActivity()
        }
    }

}
