/*
 * Runs a two-pane settings screen: menu items on the left and one panel per page on the right,
 * switched by selectPage, which also starts page work such as activation checks, QR pairing polls
 * or cache sizing. Controls save straight to their storage objects and then call
 * updateResultState, which compares stored values with the snapshot createIntent put in the launch
 * intent and sets the activity result. Network calls run in lifecycleScope on the IO dispatcher,
 * and their results update activationState and portal storage back on the main thread. Back leaves
 * an appearance sub-page first, then returns to MainActivity with the result extras.
 */
package com.velvilin.tv

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.Formatter
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.LiveTvStateStorage
import com.velvilin.tv.data.MovieFavoriteStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.MovieResumeStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.data.PlaybackAutoNextEpisodeStorage
import com.velvilin.tv.data.PlaybackClockStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.data.RadioStateStorage
import com.velvilin.tv.data.RadioVisibilityStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.ActivationCheckPolicy
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PosterCornerStyleMode
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.model.SettingsCategoryEntry
import com.velvilin.tv.network.ActivationRequest
import com.velvilin.tv.network.ActivationResponse
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.network.AppUpdateInfo
import com.velvilin.tv.network.PortalClientFactory
import com.velvilin.tv.network.PortalCompatibility
import com.velvilin.tv.network.PortalPairingService
import com.velvilin.tv.ui.SettingsCategoryAdapter
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * All page state lives in fields of this activity. The lateinit view references are filled by
 * bindViewReferences early in onCreate, so no method that touches a view field may run before that
 * call, including grid builders and focus wiring.
 */
class Settings2Activity : AppCompatActivity() {
    /**
     * Result keys are public so the caller can read the returned intent. The EXTRA_* keys stay
     * private: createIntent writes them, the initial* helpers read the snapshot back, and
     * returnToMainActivity forwards the return-target extras.
     */
    companion object {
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
         * Saved-instance key holding the current page's enum name, so a recreate after a theme
         * change or a configuration change reopens the same page instead of the intent's start
         * page.
         */
        private const val STATE_CURRENT_PAGE = "state_current_page"
        /**
         * wireThemeFocusGraph derives each card's row and column from this value, so D-pad moves
         * match the screen only while the theme grid lays its cards out in the same number of
         * columns.
         */
        private const val THEME_GRID_COLUMN_COUNT = 5
        /**
         * Only the first this-many background cards get their up-focus pointed at the back row;
         * buildBackgroundGrid treats them as the top row.
         */
        private const val BACKGROUND_GRID_COLUMN_COUNT = 5
        /**
         * Kind tags stamped on each SettingsCategoryEntry. toggleManagedCategoryVisibility maps
         * them back to CategoryVisibilityStorage.Kind; an entry with any other kind writes nothing
         * to storage there, although it still sets the change flag.
         */
        private const val SETTINGS_CATEGORY_KIND_MOVIE = "movie"
        private const val SETTINGS_CATEGORY_KIND_TV = "tv"
        private const val SUPPORT_QR_URL =
            "https://api.qrserver.com/v1/create-qr-code/?size=228x228&data=https%3A%2F%2Fwhatsapp.com%2Fchannel%2FEXAMPLECHANNEL0000"
        /**
         * Delay for the first post in startAppUpdateDownloadProgressPolling and for every re-post
         * from the progress runnable, so progress text refreshes twice a second while a download
         * runs.
         */
        private const val APP_UPDATE_PROGRESS_POLL_MS = 500L
        private const val TAG = "STBAirSettings2"
        /**
         * Loaded by loadSupportQrCode through Glide each time the support page is selected; with
         * the AUTOMATIC disk cache strategy Glide may serve repeat visits from its cache.
         */
        private const val SUPPORT_QR_IMAGE_URL = "https://api.qrserver.com/v1/create-qr-code/?size=228x228&data=https%3A%2F%2Fwhatsapp.com%2Fchannel%2FEXAMPLE_CHANNEL_ID"
        /**
         * Six colon-joined pairs of uppercase hex digits, 17 characters in all. isValidVirtualMac
         * trims and uppercases before matching, so lower case passes, but dashes, inner spaces or
         * any extra text fail the anchored match.
         */
        private val MAC_ADDRESS_REGEX = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")

        /**
         * Snapshots every stored appearance and playback setting into the launch intent so
         * buildResultPayload can later tell which ones changed while this screen was open.
         * startPage must be a Settings2Page name; an unknown or missing name falls back to
         * DEVICE_INFO in startPageFromIntent. The three return names are not used here and are
         * passed on unchanged to MainActivity by returnToMainActivity.
         */
        fun createIntent(
            context: Context,
            startPage: String = "DEVICE_INFO",
            returnDestinationName: String = "SETTINGS",
            returnSettingsPageName: String = "",
            returnServerPageName: String = ""
        ): Intent {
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
                .putExtra(EXTRA_RETURN_DESTINATION, returnDestinationName)
                .putExtra(EXTRA_RETURN_SETTINGS_PAGE, returnSettingsPageName)
                .putExtra(EXTRA_RETURN_SERVER_PAGE, returnServerPageName)
        }
    }

    // region Fields
    private lateinit var binding: ActivitySettings2Binding
    /**
     * Created in initializeRelocatedSettingsState, which onCreate calls after the grids are built;
     * activePortalConfig and resolvedCurrentVirtualMac read it, so neither may run before that
     * point.
     */
    private lateinit var portalStorage: PortalStorage
    /**
     * Both services are created in initializeRelocatedSettingsState; the pairing service serves
     * the QR pairing loop and its remote cancel, the activation service the licence submit.
     */
    internal lateinit var portalPairingService: PortalPairingService
    private lateinit var categoryVisibilityStorage: CategoryVisibilityStorage
    // When set, switch changes made in code are not treated as user toggles.
    private var suppressSelectionCallbacks = false
    /**
     * True from the start of clearSelectedData until its coroutine finishes. It blocks a second
     * clear, stops the confirmation dialog from opening, keeps refreshCacheSize from scanning
     * mid-clear and stops the dialog's dismiss listener from moving focus.
     */
    private var clearCacheBusy = false
    /**
     * Latest cache-size scan. It is cancelled before a new scan starts and when a clear begins, so
     * an older scan cannot overwrite the size text after the directories change.
     */
    private var cacheSizeRefreshJob: Job? = null
    private lateinit var activationStorage: ActivationStorage
    internal lateinit var activationService: ActivationService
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
    /**
     * Set when installation is requested while the unknown-sources permission is missing. onResume
     * checks it after the user comes back from system settings and, once the permission is
     * granted, clears it and reopens the install dialog for pendingInstallApkFile.
     */
    private var pendingInstallAfterUnknownSourcesPermission = false
    private var pendingInstallApkFile: File? = null
    /**
     * Id of the running DownloadManager request, or -1 when none. The completion receiver ignores
     * broadcasts for any other id, and the progress runnable stops re-posting once the value is
     * not positive.
     */
    private var appUpdateDownloadId: Long = -1L
    /**
     * File name used by resolveDownloadedAppUpdateFile when the download's local URI is not a
     * file: URI; the file is then looked for in the public Downloads folder.
     */
    private var appUpdateDownloadFileName: String = ""
    private var appUpdateDownloadReceiverRegistered = false
    private var shownOptionalAppUpdateSignature: String = ""
    /**
     * The update dialog on screen, paired with activeAppUpdateDialogRequired. showAppUpdateDialog
     * uses the pair so a required update can replace an optional dialog, while any other
     * combination keeps the dialog already shown.
     */
    private var activeAppUpdateDialog: AlertDialog? = null
    private var activeAppUpdateDialogRequired: Boolean = false
    /**
     * Tracked so an option row can dismiss its own dialog after reporting the choice, and so
     * onDestroy can dismiss it before the window goes away.
     */
    private var activeSingleChoiceDialog: AlertDialog? = null
    /**
     * Bound to the main looper so the progress runnable reads the download state and writes status
     * text on the UI thread.
     */
    private val appUpdateDownloadProgressHandler = Handler(Looper.getMainLooper())
    // Polls the download progress while an update download is running.
    private val appUpdateDownloadProgressRunnable = object : Runnable {
        override fun run() {
            // Once a completion or failure resets the id, this guard ends the loop: the re-post
            // below only happens when the guard passes.
            if (appUpdateDownloadId <= 0L) return
            updateAppUpdateDownloadProgress()
            appUpdateDownloadProgressHandler.postDelayed(this, APP_UPDATE_PROGRESS_POLL_MS)
        }
    }
    private var deviceUpdateQrPairingJob: Job? = null
    /**
     * Bumped by every stopDeviceUpdateQrPairing. A pairing coroutine captures the value at launch
     * and quits at its next check once the two differ, so only the newest run may touch the QR
     * panel.
     */
    private var deviceUpdateQrPairingSeq: Int = 0
    /**
     * Pair id from the latest successful create call, kept so stopDeviceUpdateQrPairing can ask
     * the server to cancel that pairing.
     */
    private var deviceUpdateQrPairId: String = ""
    /**
     * True between launch and the moment a run shows its QR code, so a non-forced start does not
     * launch a second run during that window.
     */
    private var deviceUpdateQrPairingStarting: Boolean = false
    /**
     * Set when the server reports completed, expired or cancelled. After that, stopping neither
     * cancels the finished job nor asks the server to cancel the pair.
     */
    private var deviceUpdateQrPairingTerminal: Boolean = false
    /**
     * Makes the device-info page trigger its activation check only on the first visit in each
     * activity instance, since focus moves through the menu select that page often.
     */
    private var deviceInfoUpdateCheckRequested = false
    /**
     * True while the MAC update request runs; it blocks re-entry from the button, the Enter key
     * and the confirmation dialog, and setUpdateMacBusy disables the field and button to match.
     */
    private var updateMacBusy = false
    /**
     * Read by the download button, isRequiredAppUpdatePending, the restriction message and the
     * install dialog; handleAppUpdateInfo resets it to null on every activation check.
     */
    private var latestAppUpdateInfo: AppUpdateInfo? = null
    private lateinit var settingsMovieCategoryAdapter: SettingsCategoryAdapter
    private lateinit var settingsTvCategoryAdapter: SettingsCategoryAdapter
    /**
     * Ids hidden for the active portal's URL, reloaded by loadCategoryVisibilityState. The entry
     * builders mark an entry enabled exactly when its id is absent from the matching set.
     */
    private var hiddenMovieCategoryIds: Set<String> = emptySet()
    private var hiddenLiveCategoryIds: Set<String> = emptySet()
    /**
     * These flags are set by actions on this screen and only reach the caller through the result
     * payload.
     *
     * Set when any category visibility changes, so the caller can reload categories via
     * RESULT_CATEGORIES_CHANGED.
     */
    private var categoriesChanged = false
    /**
     * Raised by every MAC or portal write made on this screen and reported as
     * RESULT_PORTAL_CONFIG_CHANGED so the caller reloads its portal.
     */
    private var portalConfigChanged = false
    /**
     * Raised whenever applyActivationState stores a new licence state, and reported as
     * RESULT_ACTIVATION_CHANGED.
     */
    private var activationChanged = false
    /**
     * Guards returnToMainActivity so a second back event only finishes the activity instead of
     * starting MainActivity again.
     */
    private var returningToMainActivity = false

    /**
     * Page whose panel is visible. onCreate sets it once and selectPage changes it afterwards;
     * several async callbacks compare against it to drop results that arrive after the user left a
     * page.
     */
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO
    /**
     * In-memory copy of the stored licence state. Most activation paths change it and then save it
     * through activationStorage; onResume reloads it from storage.
     */
    private var activationState = AppActivationState()
    /**
     * Text and error flag that updateActivationUi shows in the activation message view;
     * setActivationMessage writes both without redrawing anything.
     */
    private var activationStatusMessage: String = ""
    private var activationStatusIsError: Boolean = false
    /**
     * activationValidationInProgress covers only the background status check, while activationBusy
     * also covers a code submission; either flag makes ensureActivationStatusLoaded skip a new
     * check.
     */
    var activationValidationInProgress: Boolean = false
    var activationBusy: Boolean = false
    /**
     * Set after a successful appearance reset so buildResultPayload reports a theme change and the
     * caller recreates, even if every stored value now matches the launch snapshot.
     */
    private var resetAppearanceToDefaults: Boolean = false
    /**
     * Mode last saved on the background page (and, below, the transparency page). Focus previews
     * repaint the screen without touching these fields, and the selection highlight follows them
     * rather than focus.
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
    /**
     * Set once a clear of history, progress or local favourites has been attempted, whether or not
     * it succeeded; the next two flags track progress and live favourites separately.
     */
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
    // Theme card and badge references.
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
     *
     * Linked maps keep the order of themeChoices(), which is the order the cards are added to the
     * grid.
     *
     * Insertion-ordered maps keep cards in the same order as the choices and entries they were
     * built from.
     *
     * Each map keeps its cards in the order they were added.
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
     * Registered only through registerAppUpdateDownloadReceiver. Completions of unrelated
     * downloads pass the intent filter but are dropped by the id comparison before any handling.
     */
    private val appUpdateDownloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (completedDownloadId != appUpdateDownloadId) return
            handleAppUpdateDownloadComplete(completedDownloadId)
        }
    }
    // end region Fields

    override fun onCreate(savedInstanceState: Bundle?) {
        // Locale and theme are applied before super.onCreate so the views inflated next use the
        // stored language and theme attributes.
        AppLocaleHelper.applyStoredAppLocale(this)
        setTheme(AppThemeStorage.load(this).activityThemeResId)
        super.onCreate(savedInstanceState)
        binding = ActivitySettings2Binding.inflate(layoutInflater)
        setContentView(binding.root)
        // Paint the stored background and transparency on the root; the background and
        // transparency pages later preview other modes on this same root.
        AppBackgroundHelper.apply(binding.root)
        AppTransparencyHelper.apply(binding.root)
        // The header is set before currentPage is restored, so it briefly shows the default page's
        // title until selectPage rewrites it below.
        binding.settings2HeaderTitleText.text = buildSettingsHeader(currentPage)
        // Every grid build and binding below reads lateinit view fields, so the references must be
        // cached first or the first access throws.
        bindViewReferences()
        // Grids are built before the page is chosen so firstFocusableForPage and the restore-focus
        // post can find option cards for a restored child page.
        buildThemeGrid()
        buildBackgroundGrid()
        buildTransparencyGrid()
        buildLanguageGrid()
        buildFontFamilyGrid()
        buildFontSizeGrid()
        buildPosterLayoutGrid()
        buildPosterSizeGrid()
        buildPosterCornerGrid()
        // Creates storages and services and loads activation and category state;
        // activePortalConfig and the category adapters depend on it, so it must precede binding
        // and panel refresh.
        initializeRelocatedSettingsState()
        // A saved page wins over the intent's start page. A saved name that no longer matches any
        // entry falls back to the intent page, and LAYOUT is mapped to APPEARANCE either way.
        currentPage = normalizeSettings2Page(
            savedInstanceState
                ?.getString(STATE_CURRENT_PAGE)
                ?.let { raw -> Settings2Page.entries.firstOrNull { it.name == raw } }
                ?: startPageFromIntent()
        )
        bindMenu()
        bindAppearanceControls()
        bindLayoutControls()
        bindPlaybackControls()
        bindRelocatedSettingsControls()
        // Fills switches and value texts from storage with callbacks suppressed, so this initial
        // sync neither counts as user changes nor writes storage.
        syncUiFromStorage()
        refreshRelocatedSettingsPanels()
        // Shows the panel without moving focus. For DEVICE_INFO and APPLICATION_INFO this also
        // starts the cached activation check, and for UPDATE_MAC the pairing loop.
        selectPage(currentPage, false)
        // After a recreate on an appearance sub-page, focus goes to the stored option's card, or
        // the back row when there is none, once layout has run.
        if (savedInstanceState != null && isAppearanceChildPage(currentPage)) {
            binding.root.post {
                val focusTarget = firstFocusableForPage(currentPage) ?: appearanceChildBackRow(currentPage)
                focusTarget?.requestFocus()
            }
        }
        // Font scaling runs after every generated card exists so those cards are scaled too;
        // refreshFontChoicePreviews then sets the preview labels' own typeface and sizes again.
        AppFontScaleHelper.applyToViewTree(binding.root)
        refreshFontChoicePreviews()
        // Sets the result at once, so a recreate that happened after a change (theme or language)
        // still reports it even if the user leaves without touching anything else.
        updateResultState()

        // Back events that do not pass through dispatchKeyEvent, such as gestures, arrive here and
        // use the same navigation.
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
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // The down press and repeats are consumed too, so holding back does not climb several
            // levels; only the first release navigates.
            if (event.action == KeyEvent.ACTION_UP && event.repeatCount == 0) {
                handleSettingsBackNavigation()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back from a child page returns to the appearance page with focus on the row that opened it;
     * from any other page it leaves the screen.
     */
    private fun handleSettingsBackNavigation() {
        val childPage = currentAppearanceChildPage()
        if (childPage != null) {
            returnToAppearancePage(appearanceRowForChildPage(childPage))
        } else {
            returnToMainActivity()
        }
    }

    /**
     * Prefers currentPage but falls back to panel visibility, checked in a fixed order, in case a
     * child panel is showing while currentPage says otherwise; returns null on top-level pages.
     */
    private fun currentAppearanceChildPage(): Settings2Page? {
        if (isAppearanceChildPage(currentPage)) return currentPage
        return when {
            themePanel.visibility == View.VISIBLE -> Settings2Page.THEME
            backgroundPanel.visibility == View.VISIBLE -> Settings2Page.BACKGROUND
            transparencyPanel.visibility == View.VISIBLE -> Settings2Page.TRANSPARENCY
            languagePanel.visibility == View.VISIBLE -> Settings2Page.LANGUAGE
            fontFamilyPanel.visibility == View.VISIBLE -> Settings2Page.FONT_FAMILY
            fontSizePanel.visibility == View.VISIBLE -> Settings2Page.FONT_SIZE
            posterLayoutPanel.visibility == View.VISIBLE -> Settings2Page.POSTER_LAYOUT
            posterSizePanel.visibility == View.VISIBLE -> Settings2Page.POSTER_SIZE
            posterCornerPanel.visibility == View.VISIBLE -> Settings2Page.POSTER_CORNER
            else -> null
        }
    }

    /**
     * Reloads the stored activation state every time the screen comes to the foreground. An
     * install waiting on the unknown-sources permission resumes here only once the permission is
     * granted; otherwise the pending flag stays set.
     */
    override fun onResume() {
        super.onResume()
        activationState = activationStorage.load()
        updateActivationUi()
        if (pendingInstallAfterUnknownSourcesPermission && canRequestUnknownAppInstalls()) {
            pendingInstallAfterUnknownSourcesPermission = false
            pendingInstallApkFile?.let { showAppUpdateInstallDialog(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_CURRENT_PAGE, currentPage.name)
        super.onSaveInstanceState(outState)
    }

    /**
     * Remote pairing is cancelled only when the activity is really going away. On a configuration
     * change the local job still stops, and the recreated activity starts a new run when it shows
     * UPDATE_MAC again.
     */
    override fun onDestroy() {
        stopDeviceUpdateQrPairing(cancelRemote = !isChangingConfigurations)
        stopAppUpdateDownloadProgressPolling()
        unregisterAppUpdateDownloadReceiver()
        activeSingleChoiceDialog?.dismiss()
        activeSingleChoiceDialog = null
        super.onDestroy()
    }

    /**
     * An absent extra becomes an empty name, for which valueOf throws like for any unknown name;
     * runCatching turns both into DEVICE_INFO.
     */
    private fun startPageFromIntent(): Settings2Page {
        val requestedPage = runCatching {
            Settings2Page.valueOf(intent.getStringExtra(EXTRA_START_PAGE).orEmpty())
        }.getOrDefault(Settings2Page.DEVICE_INFO)
        return normalizeSettings2Page(requestedPage)
    }

    /**
     * Every LAYOUT request is routed to APPEARANCE, so selectPage never shows the layout panel,
     * its menu highlight or its header on its own.
     */
    private fun normalizeSettings2Page(page: Settings2Page): Settings2Page {
        return if (page == Settings2Page.LAYOUT) Settings2Page.APPEARANCE else page
    }

    /**
     * The nine sub-pages opened from appearance rows. They share the appearance menu item, hide
     * the page title and take back navigation to the appearance page.
     */
    private fun isAppearanceChildPage(page: Settings2Page): Boolean {
        return page == Settings2Page.THEME ||
            page == Settings2Page.BACKGROUND ||
            page == Settings2Page.TRANSPARENCY ||
            page == Settings2Page.LANGUAGE ||
            page == Settings2Page.FONT_FAMILY ||
            page == Settings2Page.FONT_SIZE ||
            page == Settings2Page.POSTER_LAYOUT ||
            page == Settings2Page.POSTER_SIZE ||
            page == Settings2Page.POSTER_CORNER
    }

    /**
     * Row that takes focus when leaving a child page: POSTER_LAYOUT returns to the classic layout
     * card, and BACKGROUND, like any unlisted page, to the background row.
     */
    private fun appearanceRowForChildPage(page: Settings2Page): View {
        return when (page) {
            Settings2Page.THEME -> themeRow
            Settings2Page.TRANSPARENCY -> transparencyRow
            Settings2Page.LANGUAGE -> languageRow
            Settings2Page.FONT_FAMILY -> fontRow
            Settings2Page.FONT_SIZE -> fontSizeRow
            Settings2Page.POSTER_LAYOUT -> homeLayoutClassicCard
            Settings2Page.POSTER_SIZE -> posterSizeRow
            Settings2Page.POSTER_CORNER -> posterCornerRow
            else -> backgroundRow
        }
    }

    /**
     * Back row of each child page; top-level pages have none and get null, which the restore-focus
     * post in onCreate then skips.
     */
    private fun appearanceChildBackRow(page: Settings2Page): View? {
        return when (page) {
            Settings2Page.THEME -> themeBackRow
            Settings2Page.TRANSPARENCY -> transparencyBackRow
            Settings2Page.LANGUAGE -> languageBackRow
            Settings2Page.FONT_FAMILY -> fontFamilyBackRow
            Settings2Page.FONT_SIZE -> fontSizeBackRow
            Settings2Page.POSTER_LAYOUT -> posterLayoutBackRow
            Settings2Page.POSTER_SIZE -> posterSizeBackRow
            Settings2Page.POSTER_CORNER -> posterCornerBackRow
            Settings2Page.BACKGROUND -> backgroundBackRow
            else -> null
        }
    }

    // Looks up every settings view once and caches it in its field.
    private fun bindViewReferences() {
        // Each view() call throws IllegalStateException when the id is missing, so a layout
        // lacking one of these views fails here on startup rather than later on first use.
        menuAppearanceItem = view(R.id.settings2MenuAppearanceItem)
        menuLayoutItem = view(R.id.settings2MenuLayoutItem)
        menuPlaybackItem = view(R.id.settings2MenuPlaybackItem)
        menuDeviceInfoItem = view(R.id.settings2MenuDeviceInfoItem)
        menuApplicationInfoItem = view(R.id.settings2MenuApplicationInfoItem)
        menuUpdateMacItem = view(R.id.settings2MenuUpdateMacItem)
        menuClearCacheItem = view(R.id.settings2MenuClearCacheItem)
        menuManageCategoriesItem = view(R.id.settings2MenuManageCategoriesItem)
        menuSupportItem = view(R.id.settings2MenuSupportItem)
        appearancePanel = view(R.id.settings2AppearancePanel)
        themePanel = view(R.id.settings2ThemePanel)
        backgroundPanel = view(R.id.settings2BackgroundPanel)
        transparencyPanel = view(R.id.settings2TransparencyPanel)
        languagePanel = view(R.id.settings2LanguagePanel)
        fontFamilyPanel = view(R.id.settings2FontFamilyPanel)
        fontSizePanel = view(R.id.settings2FontSizePanel)
        posterLayoutPanel = view(R.id.settings2PosterLayoutPanel)
        posterSizePanel = view(R.id.settings2PosterSizePanel)
        posterCornerPanel = view(R.id.settings2PosterCornerPanel)
        amoledModeRow = view(R.id.settings2AmoledModeRow)
        amoledModeSwitch = view(R.id.settings2AmoledModeSwitch)
        pureBlackSurfacesRow = view(R.id.settings2PureBlackSurfacesRow)
        pureBlackSurfacesSwitch = view(R.id.settings2PureBlackSurfacesSwitch)
        themeRow = view(R.id.settings2ThemeRow)
        themeValueText = view(R.id.settings2ThemeValueText)
        themeBackRow = view(R.id.settings2ThemeBackRow)
        themeGrid = view(R.id.settings2ThemeGrid)
        backgroundRow = view(R.id.settings2BackgroundRow)
        backgroundValueText = view(R.id.settings2BackgroundValueText)
        transparencyRow = view(R.id.settings2TransparencyRow)
        transparencyValueText = view(R.id.settings2TransparencyValueText)
        backgroundBackRow = view(R.id.settings2BackgroundBackRow)
        backgroundGrid = view(R.id.settings2BackgroundGrid)
        transparencyBackRow = view(R.id.settings2TransparencyBackRow)
        transparencyGrid = view(R.id.settings2TransparencyGrid)
        languageBackRow = view(R.id.settings2LanguageBackRow)
        languageGrid = view(R.id.settings2LanguageGrid)
        fontFamilyBackRow = view(R.id.settings2FontFamilyBackRow)
        fontFamilyGrid = view(R.id.settings2FontFamilyGrid)
        fontSizeBackRow = view(R.id.settings2FontSizeBackRow)
        fontSizeGrid = view(R.id.settings2FontSizeGrid)
        posterLayoutBackRow = view(R.id.settings2PosterLayoutBackRow)
        posterLayoutGrid = view(R.id.settings2PosterLayoutGrid)
        posterSizeBackRow = view(R.id.settings2PosterSizeBackRow)
        posterSizeGrid = view(R.id.settings2PosterSizeGrid)
        posterCornerBackRow = view(R.id.settings2PosterCornerBackRow)
        posterCornerGrid = view(R.id.settings2PosterCornerGrid)
        layoutPanel = view(R.id.settings2LayoutPanel)
        playbackPanel = view(R.id.settings2PlaybackPanel)
        deviceInfoPanel = view(R.id.settings2DeviceInfoPanel)
        applicationInfoPanel = view(R.id.settings2ApplicationInfoPanel)
        updateMacPanel = view(R.id.settings2UpdateMacPanel)
        clearCachePanel = view(R.id.settings2ClearCachePanel)
        manageCategoriesPanel = view(R.id.settings2ManageCategoriesPanel)
        supportPanel = view(R.id.settings2SupportPanel)
        deviceInfoAppValueText = view(R.id.settings2DeviceInfoAppValueText)
        deviceInfoVersionValueText = view(R.id.settings2DeviceInfoVersionValueText)
        deviceInfoModelValueText = view(R.id.settings2DeviceInfoModelValueText)
        deviceInfoAndroidIdValueText = view(R.id.settings2DeviceInfoAndroidIdValueText)
        deviceInfoNetworkValueText = view(R.id.settings2DeviceInfoNetworkValueText)
        deviceInfoVirtualMacValueText = view(R.id.settings2DeviceInfoVirtualMacValueText)
        deviceInfoPortalValueText = view(R.id.settings2DeviceInfoPortalValueText)
        deviceInfoWebsiteValueText = view(R.id.settings2DeviceInfoWebsiteValueText)
        themeWhiteCard = view(R.id.settings2ThemeWhiteCard)
        themeWhiteBadge = view(R.id.settings2ThemeWhiteBadge)
        themeCrimsonCard = view(R.id.settings2ThemeCrimsonCard)
        themeCrimsonBadge = view(R.id.settings2ThemeCrimsonBadge)
        themeOceanCard = view(R.id.settings2ThemeOceanCard)
        themeOceanBadge = view(R.id.settings2ThemeOceanBadge)
        themeVioletCard = view(R.id.settings2ThemeVioletCard)
        themeVioletBadge = view(R.id.settings2ThemeVioletBadge)
        themeEmeraldCard = view(R.id.settings2ThemeEmeraldCard)
        themeEmeraldBadge = view(R.id.settings2ThemeEmeraldBadge)
        themeAmberCard = view(R.id.settings2ThemeAmberCard)
        themeAmberBadge = view(R.id.settings2ThemeAmberBadge)
        themeRoseCard = view(R.id.settings2ThemeRoseCard)
        themeRoseBadge = view(R.id.settings2ThemeRoseBadge)
        fontRow = view(R.id.settings2FontRow)
        fontValueText = view(R.id.settings2FontValueText)
        fontSizeRow = view(R.id.settings2FontSizeRow)
        fontSizeValueText = view(R.id.settings2FontSizeValueText)
        languageRow = view(R.id.settings2LanguageRow)
        languageValueText = view(R.id.settings2LanguageValueText)
        homeLayoutClassicCard = view(R.id.settings2HomeLayoutClassicCard)
        homeLayoutGridCard = view(R.id.settings2HomeLayoutGridCard)
        homeLayoutValueText = view(R.id.settings2HomeLayoutValueText)
        posterLabelsRow = view(R.id.settings2PosterLabelsRow)
        posterLabelsSwitch = view(R.id.settings2PosterLabelsSwitch)
        posterSizeRow = view(R.id.settings2PosterSizeRow)
        posterSizeValueText = view(R.id.settings2PosterSizeValueText)
        posterCornerRow = view(R.id.settings2PosterCornerRow)
        posterCornerValueText = view(R.id.settings2PosterCornerValueText)
        playbackResumePromptRow = view(R.id.settings2PlaybackResumePromptRow)
        playbackResumePromptSwitch = view(R.id.settings2PlaybackResumePromptSwitch)
        playbackAutoNextRow = view(R.id.settings2PlaybackAutoNextRow)
        playbackAutoNextSwitch = view(R.id.settings2PlaybackAutoNextSwitch)
        playbackClockRow = view(R.id.settings2PlaybackClockRow)
        playbackClockSwitch = view(R.id.settings2PlaybackClockSwitch)
        playbackAutoHideControlsRow = view(R.id.settings2PlaybackAutoHideControlsRow)
        playbackAutoHideControlsSwitch = view(R.id.settings2PlaybackAutoHideControlsSwitch)
        deviceInfoUpdatePanel = view(R.id.settings2DeviceInfoUpdatePanel)
        deviceInfoUpdateTitleText = view(R.id.settings2DeviceInfoUpdateTitleText)
        deviceInfoUpdateMessageText = view(R.id.settings2DeviceInfoUpdateMessageText)
        deviceInfoUpdateDownloadButton = view(R.id.settings2DeviceInfoUpdateDownloadButton)
        deviceInfoUpdateStatusText = view(R.id.settings2DeviceInfoUpdateStatusText)
        activationDeviceIdValueText = view(R.id.settings2ActivationDeviceIdValueText)
        activationStatusValueText = view(R.id.settings2ActivationStatusValueText)
        activationExpiryValueText = view(R.id.settings2ActivationExpiryValueText)
        activationCodeEdit = view(R.id.settings2ActivationCodeEdit)
        activationActivateButton = view(R.id.settings2ActivationActivateButton)
        activationMessageText = view(R.id.settings2ActivationMessageText)
        activationStepsPanel = view(R.id.settings2ActivationStepsPanel)
        activationQrImage = view(R.id.settings2ActivationQrImage)
        macAddressEdit = view(R.id.settings2MacAddressEdit)
        updateMacActionButton = view(R.id.settings2UpdateMacActionButton)
        updateMacStatusText = view(R.id.settings2UpdateMacStatusText)
        updateMacQrProgress = view(R.id.settings2UpdateMacQrProgress)
        updateMacQrImage = view(R.id.settings2UpdateMacQrImage)
        updateMacQrStatusText = view(R.id.settings2UpdateMacQrStatusText)
        clearCacheSizeText = view(R.id.settings2ClearCacheSizeText)
        clearTemporaryCacheRow = view(R.id.settings2ClearTemporaryCacheRow)
        clearTemporaryCacheSwitch = view(R.id.settings2ClearTemporaryCacheSwitch)
        clearHistoryRow = view(R.id.settings2ClearHistoryRow)
        clearHistorySwitch = view(R.id.settings2ClearHistorySwitch)
        clearPlaybackProgressRow = view(R.id.settings2ClearPlaybackProgressRow)
        clearPlaybackProgressSwitch = view(R.id.settings2ClearPlaybackProgressSwitch)
        clearLocalFavoritesRow = view(R.id.settings2ClearLocalFavoritesRow)
        clearLocalFavoritesSwitch = view(R.id.settings2ClearLocalFavoritesSwitch)
        clearLiveFavoritesRow = view(R.id.settings2ClearLiveFavoritesRow)
        clearLiveFavoritesSwitch = view(R.id.settings2ClearLiveFavoritesSwitch)
        resetAppearanceRow = view(R.id.settings2ResetAppearanceRow)
        resetAppearanceSwitch = view(R.id.settings2ResetAppearanceSwitch)
        clearCacheActionButton = view(R.id.settings2ClearCacheActionButton)
        clearCacheStatusText = view(R.id.settings2ClearCacheStatusText)
        showRadioRow = view(R.id.settings2ShowRadioRow)
        showRadioSwitch = view(R.id.settings2ShowRadioSwitch)
        manageCategoriesTvRecycler = view(R.id.settings2ManageCategoriesTvRecycler)
        manageCategoriesMovieRecycler = view(R.id.settings2ManageCategoriesMovieRecycler)
        supportQrImage = view(R.id.settings2SupportQrImage)
    }

    /**
     * Layout and playback items are bound too, though selecting LAYOUT shows the appearance page
     * because selectPage normalises it.
     */
    private fun bindMenu() {
        bindMenuItem(menuAppearanceItem, Settings2Page.APPEARANCE)
        bindMenuItem(menuLayoutItem, Settings2Page.LAYOUT)
        bindMenuItem(menuPlaybackItem, Settings2Page.PLAYBACK)
        bindMenuItem(menuDeviceInfoItem, Settings2Page.DEVICE_INFO)
        bindMenuItem(menuApplicationInfoItem, Settings2Page.APPLICATION_INFO)
        bindMenuItem(menuUpdateMacItem, Settings2Page.UPDATE_MAC)
        bindMenuItem(menuClearCacheItem, Settings2Page.CLEAR_CACHE)
        bindMenuItem(menuManageCategoriesItem, Settings2Page.MANAGE_CATEGORIES)
        bindMenuItem(menuSupportItem, Settings2Page.SUPPORT)
    }

    /**
     * Clicking selects the page and focuses its menu item; focusing an item also selects its page
     * without stealing focus, so moving through the menu previews each panel.
     */
    private fun bindMenuItem(item: View, page: Settings2Page) {
        item.setOnClickListener { selectPage(page, requestFocus = true) }
        // Selecting on focus means an expired licence redirect in selectPage also fires as the
        // user merely moves over a barred item.
        item.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                selectPage(page, requestFocus = false)
            } else if (menuViewForPage(currentPage).id != item.id) {
                // On focus loss only an item that is not the current page's item is deselected, so
                // the current page stays highlighted while focus moves into the panel.
                item.isSelected = false
            }
        }
        // D-pad right moves focus from the menu into the page content.
        item.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                false
            } else {
                // Focus goes to the page's first control; returning true consumes the key even
                // when that control cannot take focus, so focus then stays on the menu.
                firstFocusableForPage(page)?.requestFocus()
                true
            }
        }
    }

    private fun initializeRelocatedSettingsState() {
        portalStorage = PortalStorage(this)
        activationStorage = ActivationStorage(this)
        categoryVisibilityStorage = CategoryVisibilityStorage(this)
        activationService = ActivationService()
        portalPairingService = PortalPairingService()
        activationState = activationStorage.load()
        // A message is prebuilt only when a check happened before; lastCheckedAtMillis of zero
        // means never checked, so the message stays empty. activationState is loaded above because
        // the trial text reads its expiry.
        activationStatusMessage = if (activationState.lastCheckedAtMillis > 0L) {
            buildActivationFriendlyStatusMessage(activationState.normalizedStatus, "")
        } else {
            ""
        }
        // Error colouring applies only to a state that was checked and denies paid access; an
        // unchecked state is not an error.
        activationStatusIsError =
            activationState.lastCheckedAtMillis > 0L && !activationState.allowsPaidAccess()
        loadCategoryVisibilityState()
        // Both adapters get a callback object bound to this activity;
        // toggleManagedCategoryVisibility is the method that then changes storage.
        settingsTvCategoryAdapter = SettingsCategoryAdapter(ToggleManagedCategoryVisibilityFunction(this))
        settingsMovieCategoryAdapter = SettingsCategoryAdapter(ToggleManagedCategoryVisibilityFunction(this))
    }

    private fun bindRelocatedSettingsControls() {
        manageCategoriesTvRecycler.layoutManager = LinearLayoutManager(this)
        manageCategoriesTvRecycler.adapter = settingsTvCategoryAdapter
        // Animations off and a fixed size let submitItems redraw rows in place during toggles
        // without item animations.
        manageCategoriesTvRecycler.itemAnimator = null
        manageCategoriesTvRecycler.setHasFixedSize(true)
        manageCategoriesTvRecycler.setItemViewCacheSize(24)
        manageCategoriesMovieRecycler.layoutManager = LinearLayoutManager(this)
        manageCategoriesMovieRecycler.adapter = settingsMovieCategoryAdapter
        manageCategoriesMovieRecycler.itemAnimator = null
        manageCategoriesMovieRecycler.setHasFixedSize(true)
        manageCategoriesMovieRecycler.setItemViewCacheSize(24)

        // Writes only when the value differs, so reapplying the stored value neither saves nor
        // marks categories changed.
        bindSwitchRow(showRadioRow, showRadioSwitch) { enabled ->
            if (enabled != RadioVisibilityStorage.load(this)) {
                RadioVisibilityStorage.save(this, enabled)
                categoriesChanged = true
                updateResultState()
            }
        }

        updateMacActionButton.setOnClickListener { showUpdateMacConfirmationDialog() }

        // Toggling any clear option wipes the previous result line, which would no longer describe
        // the current selection.
        listOf(
            clearTemporaryCacheRow to clearTemporaryCacheSwitch,
            clearHistoryRow to clearHistorySwitch,
            clearPlaybackProgressRow to clearPlaybackProgressSwitch,
            clearLocalFavoritesRow to clearLocalFavoritesSwitch,
            clearLiveFavoritesRow to clearLiveFavoritesSwitch,
            resetAppearanceRow to resetAppearanceSwitch
        ).forEach { (row, switchView) ->
            bindSwitchRow(row, switchView) { setClearCacheStatus("", isError = false) }
        }

        clearCacheActionButton.setOnClickListener { showClearCacheConfirmationDialog() }
        // Without update info the button only shows an error; with it, the download path is asked
        // to start.
        deviceInfoUpdateDownloadButton.setOnClickListener {
            val update = latestAppUpdateInfo
            if (update == null) {
                setDeviceInfoUpdateStatus(
                    getString(R.string.settings2_update_notice_download_unavailable),
                    isError = true
                )
            } else {
                startAppUpdateApkDownload(update)
            }
        }
        macAddressEdit.setOnEditorActionListener { view, actionId, event ->
            onMacAddressEditorAction(view, actionId, event)
        }
        activationActivateButton.setOnClickListener { view -> onActivationActivateClick(view) }
        activationCodeEdit.setOnEditorActionListener { view, actionId, event ->
            onActivationCodeEditorAction(view, actionId, event)
        }
        // Every keystroke re-evaluates the Activate button, which is only enabled while the field
        // holds non-blank text.
        activationCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = updateActivationUi()

            override fun afterTextChanged(editable: Editable?) = Unit
        })
        // Sets the initial Activate button state and puts the QR panel in its idle placeholder
        // until pairing starts.
        updateActivationUi()
        resetInlineDeviceUpdateQrPanel()
    }

    /**
     * Done, go or Enter on the MAC field asks to confirm the update, as the action button does.
     */
    private fun onMacAddressEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (!isEditorSubmitAction(actionId, event)) return false
        showUpdateMacConfirmationDialog()
        return true
    }

    private fun onActivationActivateClick(view: View) {
        submitActivationCode()
    }

    /**
     * Done, go or Enter on the code field submits the code, as the Activate button does.
     */
    private fun onActivationCodeEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (!isEditorSubmitAction(actionId, event)) return false
        submitActivationCode()
        return true
    }

    /**
     * An Enter key counts on its down press only, so one press submits once.
     */
    private fun isEditorSubmitAction(actionId: Int, event: KeyEvent?): Boolean {
        // Done and Go count regardless of event; a key event counts only as Enter on ACTION_DOWN,
        // so a null event, as editor actions often deliver, relies on actionId alone.
        return actionId == EditorInfo.IME_ACTION_DONE ||
            actionId == EditorInfo.IME_ACTION_GO ||
            (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
    }

    private fun bindAppearanceControls() {
        // Explicit focus links keep up and down moving between theme, AMOLED and background rows;
        // the pure-black row, reached with right from the AMOLED row, links up and down to the
        // same neighbours.
        themeRow.nextFocusDownId = amoledModeRow.id
        amoledModeRow.nextFocusUpId = themeRow.id
        amoledModeRow.nextFocusDownId = backgroundRow.id
        pureBlackSurfacesRow.nextFocusUpId = themeRow.id
        pureBlackSurfacesRow.nextFocusDownId = backgroundRow.id
        backgroundRow.nextFocusUpId = amoledModeRow.id

        themeRow.setOnClickListener { openThemePage() }
        themeBackRow.setOnClickListener { returnToAppearancePage(themeRow) }
        // Static theme cards from the layout. Card names do not match the mode names they select;
        // refreshThemeCards highlights using the same card-to-mode pairs.
        themeWhiteCard.setOnClickListener { updateThemeMode(AppThemeMode.WHITE) }
        themeCrimsonCard.setOnClickListener { updateThemeMode(AppThemeMode.CRIMSON) }
        themeOceanCard.setOnClickListener { updateThemeMode(AppThemeMode.FIRE_TV_NATIVE_DARK) }
        themeVioletCard.setOnClickListener { updateThemeMode(AppThemeMode.SIMPLE_BOTTOM) }
        themeEmeraldCard.setOnClickListener { updateThemeMode(AppThemeMode.EMERALD) }
        themeAmberCard.setOnClickListener { updateThemeMode(AppThemeMode.CINEMATIC_PLAYER) }
        themeRoseCard.setOnClickListener { updateThemeMode(AppThemeMode.ROSE) }

        // An AMOLED change takes effect at once: surfaces are re-applied, dependent rows enabled
        // or dimmed, and focus re-requested after layout because the rows' focusability may have
        // just changed.
        bindSwitchRow(amoledModeRow, amoledModeSwitch) { enabled ->
            val current = AppAmoledStorage.load(this)
            if (enabled != current.enabled) {
                AppAmoledStorage.saveEnabled(this, enabled)
                applyStoredSurfaceAppearance()
                refreshAppearanceRows()
                updateResultState()
                binding.root.post {
                    amoledModeRow.requestFocus()
                }
            }
        }
        bindSwitchRow(pureBlackSurfacesRow, pureBlackSurfacesSwitch) { enabled ->
            val current = AppAmoledStorage.load(this)
            if (enabled != current.pureBlackSurfaces) {
                AppAmoledStorage.savePureBlackSurfaces(this, enabled)
                applyStoredSurfaceAppearance()
                refreshAppearanceRows()
                updateResultState()
                binding.root.post { pureBlackSurfacesRow.requestFocus() }
            }
        }
        // The background page is only reachable while AMOLED mode is off.
        backgroundRow.setOnClickListener {
            if (!AppAmoledStorage.load(this).enabled) {
                openBackgroundPage()
            }
        }
        backgroundBackRow.setOnClickListener { returnToAppearancePage(backgroundRow) }
        transparencyRow.setOnClickListener { openTransparencyPage() }
        transparencyBackRow.setOnClickListener { returnToAppearancePage(transparencyRow) }
        fontRow.setOnClickListener { openFontFamilyPage() }
        fontFamilyBackRow.setOnClickListener { returnToAppearancePage(fontRow) }
        fontSizeRow.setOnClickListener { openFontSizePage() }
        fontSizeBackRow.setOnClickListener { returnToAppearancePage(fontSizeRow) }
        languageRow.setOnClickListener { openLanguagePage() }
        languageBackRow.setOnClickListener { returnToAppearancePage(languageRow) }
    }

    /**
     * Rebuilds from scratch and clears both maps, so a repeat call leaves no stale cards; the maps
     * keep themeChoices() order, which wireThemeFocusGraph relies on.
     */
    private fun buildThemeGrid() {
        themeGrid.removeAllViews()
        themeOptionCards.clear()
        themeOptionLabels.clear()
        themeChoices().forEach { choice ->
            val (card, labelView) = createThemeChoiceCard(choice)
            card.setOnClickListener { updateThemeMode(choice.mode) }
            themeGrid.addView(card)
            themeOptionCards[choice.mode] = card
            themeOptionLabels[choice.mode] = labelView
        }
        wireThemeFocusGraph()
        refreshThemeSelection()
    }

    /**
     * Builds a fixed 124 by 92 dp card with a colour sample above the label. In the sample the
     * panel colour has weight 1 and the accent 0.36 of the width left after the 8 dp gap, so with
     * 100 px to share the panel gets about 74 px and the accent about 26 px.
     */
    private fun createThemeChoiceCard(choice: ThemeChoice): Pair<View, TextView> {
        val card = LinearLayout(this).apply {
            // A generated id lets the focus graph and the back row reference this card through
            // nextFocus*Id.
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            // Removes the default state-change animation, so focus and selection show only through
            // the list-item background.
            stateListAnimator = null
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(124)
                height = dp(92)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
        }

        // Sample strip with rounded corners, filled with the choice's background colour and
        // stroked in its accent.
        val sample = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(42)
            )
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(choice.backgroundColor)
                setStroke(dp(1), choice.accentColor)
            }
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        sample.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            setBackgroundColor(choice.panelColor)
        })
        sample.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(8), ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(choice.backgroundColor)
        })
        sample.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.36f)
            setBackgroundColor(choice.accentColor)
        })

        val label = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(6)
            }
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setText(choice.labelResId)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(sample)
        card.addView(label)
        return card to label
    }

    // Theme cards sit in a five-column grid; link each card to its neighbours for D-pad navigation.
    private fun wireThemeFocusGraph() {
        // Cards are collected in themeChoices() order; mapNotNull drops any choice without a built
        // card, which would shift every later index.
        val cards = themeChoices().mapNotNull { themeOptionCards[it.mode] }
        // With 15 cards in 5 columns, index 7 is in column 2: left 6, right 8, up 2, down 12.
        // Index 14 has no right neighbour and 19 is past the end, so right and down stay on
        // itself; first-row cards go up to the back row.
        cards.forEachIndexed { index, card ->
            val column = index % THEME_GRID_COLUMN_COUNT
            card.nextFocusLeftId = if (column > 0) cards[index - 1].id else card.id
            card.nextFocusRightId = if (column < THEME_GRID_COLUMN_COUNT - 1 && index + 1 < cards.size) cards[index + 1].id else card.id
            card.nextFocusUpId = when {
                index >= THEME_GRID_COLUMN_COUNT -> cards[index - THEME_GRID_COLUMN_COUNT].id
                else -> themeBackRow.id
            }
            card.nextFocusDownId = if (index + THEME_GRID_COLUMN_COUNT < cards.size) cards[index + THEME_GRID_COLUMN_COUNT].id else card.id
        }
    }

    /**
     * Focus waits for a post because selectPage just made the panel visible. The back row's down
     * link is pointed at the stored theme's card, and focus falls back to the back row when none
     * matches.
     */
    private fun openThemePage() {
        selectPage(Settings2Page.THEME, requestFocus = false)
        binding.root.post {
            val current = themeOptionCards[AppThemeStorage.load(this)]
            themeBackRow.nextFocusDownId = current?.id ?: View.NO_ID
            (current ?: themeBackRow).requestFocus()
        }
    }

    /**
     * Fifteen choices whose order sets both grid order and focus graph. Colours are background,
     * panel and accent; Color.parseColor throws on malformed text, so each must stay a valid hex
     * colour.
     */
    private fun themeChoices(): List<ThemeChoice> = listOf(
        themeChoice(AppThemeMode.PERFORMANCE, R.string.settings2_color_performance, "#08090B", "#171A20", "#AAB7C4"),
        themeChoice(AppThemeMode.FIRE_TV_NATIVE_DARK, R.string.settings2_color_slate, "#0D0D0F", "#1A1F24", "#1E88E5"),
        themeChoice(AppThemeMode.CINEMATIC_PLAYER, R.string.settings2_color_cinema, "#0F0D0D", "#24201A", "#FB8C00"),
        themeChoice(AppThemeMode.SIMPLE_BOTTOM, R.string.settings2_color_ocean, "#0D0D0F", "#1F1A24", "#8E24AA"),
        themeChoice(AppThemeMode.CRIMSON, R.string.settings2_color_crimson, "#0D0D0D", "#241A1A", "#E53935"),
        themeChoice(AppThemeMode.EMERALD, R.string.settings2_color_emerald, "#0D0D0D", "#1A241A", "#43A047"),
        themeChoice(AppThemeMode.WHITE, R.string.settings2_color_white, "#0D0D0D", "#222222", "#F5F5F5"),
        themeChoice(AppThemeMode.ROSE, R.string.settings2_color_rose, "#0D0D0D", "#241A1F", "#D81B60"),
        themeChoice(AppThemeMode.ICE, R.string.settings2_color_ice, "#071017", "#122733", "#54CBEF"),
        themeChoice(AppThemeMode.BLUE_HAZE, R.string.settings2_color_blue_haze, "#0B1018", "#1A2635", "#4E86C6"),
        themeChoice(AppThemeMode.DEEP_FJORD, R.string.settings2_color_deep_fjord, "#071213", "#10292D", "#258F91"),
        themeChoice(AppThemeMode.MIST_GRAPHITE, R.string.settings2_color_mist_graphite, "#0E1012", "#22262B", "#8493A3"),
        themeChoice(AppThemeMode.ARCTIC_VEIL, R.string.settings2_color_arctic_veil, "#091117", "#172833", "#8ADCEA"),
        themeChoice(AppThemeMode.SILENT_TEAL, R.string.settings2_color_silent_teal, "#081110", "#142A27", "#2A837A"),
        themeChoice(AppThemeMode.VIOLET_FOG, R.string.settings2_color_violet_fog, "#100D14", "#28202F", "#8C6E9E")
    )

    /**
     * Parses the three hex strings once when the list is built; an invalid string throws
     * IllegalArgumentException while buildThemeGrid runs.
     */
    private fun themeChoice(
        mode: AppThemeMode,
        @StringRes labelResId: Int,
        background: String,
        panel: String,
        accent: String
    ) = ThemeChoice(
        mode,
        labelResId,
        Color.parseColor(background),
        Color.parseColor(panel),
        Color.parseColor(accent)
    )

    /**
     * Only the stored mode's card is selected and its label drawn in the accent colour. A stored
     * mode with no card leaves the back row's down link at NO_ID, so down uses default focus
     * search.
     */
    private fun refreshThemeSelection() {
        val active = AppThemeStorage.load(this)
        val current = themeOptionCards[active]
        themeBackRow.nextFocusDownId = current?.id ?: View.NO_ID
        themeOptionCards.forEach { (mode, card) ->
            val selected = mode == active
            card.isSelected = selected
            themeOptionLabels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
            )
        }
    }

    /**
     * Reloads committedBackgroundMode first so highlights reflect storage, then builds one card
     * per AppBackgroundMode entry in enum order.
     */
    private fun buildBackgroundGrid() {
        committedBackgroundMode = AppBackgroundStorage.load(this)
        backgroundGrid.removeAllViews()
        backgroundOptionCards.clear()
        backgroundOptionLabels.clear()

        AppBackgroundMode.entries.forEach { mode ->
            val card = LinearLayout(this).apply {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundResource(R.drawable.bg_list_item)
                setPadding(dp(6), dp(6), dp(6), dp(6))
                stateListAnimator = null
                layoutParams = GridLayout.LayoutParams().apply {
                    width = dp(124)
                    height = dp(100)
                    setMargins(dp(4), dp(4), dp(4), dp(4))
                }
            }

            val thumb = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(60)
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A preview resource id of zero means no image, so the thumbnail shows the theme
                // background colour instead.
                if (mode.previewResId != 0) {
                    setImageResource(mode.previewResId)
                } else {
                    setBackgroundColor(resolveThemeColor(R.attr.stbColorBg))
                }
            }

            val label = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(5) }
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setText(mode.labelResId)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTypeface(typeface, Typeface.BOLD)
            }

            card.addView(thumb)
            card.addView(label)
            // Focusing a card previews its background without saving it.
            card.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus && currentPage == Settings2Page.BACKGROUND) {
                    AppBackgroundHelper.apply(binding.root, mode)
                    AppTransparencyHelper.apply(binding.root, backgroundMode = mode)
                }
            }
            // Clicking commits: the mode is saved and painted, and transparency is re-applied
            // without the preview's mode argument, replacing whatever the focus preview last
            // applied.
            card.setOnClickListener {
                committedBackgroundMode = mode
                AppBackgroundStorage.save(this, committedBackgroundMode)
                AppBackgroundHelper.apply(binding.root, committedBackgroundMode)
                AppTransparencyHelper.apply(binding.root)
                refreshBackgroundSelection()
                refreshAppearanceRows()
                updateResultState()
                // Refocusing after layout keeps the clicked card focused through the refreshes
                // above.
                binding.root.post { card.requestFocus() }
            }
            backgroundGrid.addView(card)
            backgroundOptionCards[mode] = card
            backgroundOptionLabels[mode] = label
        }

        // Only the first BACKGROUND_GRID_COLUMN_COUNT cards, the top row, link up to the back row;
        // other directions use the framework's default focus search.
        backgroundOptionCards.values.take(BACKGROUND_GRID_COLUMN_COUNT).forEach { card ->
            card.nextFocusUpId = backgroundBackRow.id
        }
        refreshBackgroundSelection()
    }

    /**
     * Applies the stored background before the page appears so previews start from the saved
     * state; focus then goes to the stored card or the back row.
     */
    private fun openBackgroundPage() {
        committedBackgroundMode = AppBackgroundStorage.load(this)
        AppBackgroundHelper.apply(binding.root, committedBackgroundMode)
        selectPage(Settings2Page.BACKGROUND, requestFocus = false)
        binding.root.post {
            val current = backgroundOptionCards[committedBackgroundMode]
            backgroundBackRow.nextFocusDownId = current?.id ?: View.NO_ID
            (current ?: backgroundBackRow).requestFocus()
        }
    }

    /**
     * Undoes any focus preview by re-applying the stored background and transparency, then shows
     * the appearance page. Focus is requested at once and again after layout; the posted block
     * also re-selects the page if something changed it in between.
     */
    private fun returnToAppearancePage(focusTarget: View) {
        AppBackgroundHelper.apply(binding.root, AppBackgroundStorage.load(this))
        AppTransparencyHelper.apply(binding.root)
        refreshAppearanceRows()
        selectPage(Settings2Page.APPEARANCE, requestFocus = false)
        focusTarget.requestFocus()
        binding.root.post {
            if (currentPage != Settings2Page.APPEARANCE || appearancePanel.visibility != View.VISIBLE) {
                selectPage(Settings2Page.APPEARANCE, requestFocus = false)
            }
            focusTarget.requestFocus()
        }
    }

    private fun refreshBackgroundSelection() {
        backgroundOptionCards.forEach { (mode, card) ->
            val selected = mode == committedBackgroundMode
            card.isSelected = selected
            backgroundOptionLabels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
            )
        }
    }

    /**
     * Reloads committedTransparencyMode and builds one card per mode, each with its percentage as
     * subtitle; focusing previews, clicking commits.
     */
    private fun buildTransparencyGrid() {
        committedTransparencyMode = AppTransparencyStorage.load(this)
        transparencyGrid.removeAllViews()
        transparencyOptionCards.clear()
        transparencyOptionLabels.clear()
        AppTransparencyMode.entries.forEach { mode ->
            val (card, label) = createAppearanceChoiceCard(
                labelResId = mode.labelResId,
                subtitle = transparencyPercentageLabel(mode),
            )
            // Previews only while the transparency page is current, so focus changes during
            // rebuilds or on other pages do not alter the screen.
            card.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && currentPage == Settings2Page.TRANSPARENCY) {
                    AppTransparencyHelper.apply(binding.root, mode)
                }
            }
            card.setOnClickListener {
                committedTransparencyMode = mode
                AppTransparencyStorage.save(this, mode)
                AppTransparencyHelper.apply(binding.root, mode)
                refreshTransparencySelection()
                refreshAppearanceRows()
                updateResultState()
                binding.root.post { card.requestFocus() }
            }
            transparencyGrid.addView(card)
            transparencyOptionCards[mode] = card
            transparencyOptionLabels[mode] = label
        }
        wireTransparencyFocusGraph()
        refreshTransparencySelection()
    }

    // Cards sit in two rows: three on top, two below.
    private fun wireTransparencyFocusGraph() {
        val cards = AppTransparencyMode.entries.mapNotNull { transparencyOptionCards[it] }
        // Skips wiring unless every mode has a card, since the code below indexes exactly five
        // positions.
        if (cards.size != AppTransparencyMode.entries.size) return
        // Cards are taken by position in entries; the names below follow positions 0 to 4, laid
        // out as three on top and two below.
        val solid = cards[0]
        val comfort = cards[1]
        val balanced = cards[2]
        val glass = cards[3]
        val auto = cards[4]

        solid.nextFocusLeftId = solid.id
        solid.nextFocusRightId = comfort.id
        solid.nextFocusUpId = transparencyBackRow.id
        solid.nextFocusDownId = glass.id
        comfort.nextFocusLeftId = solid.id
        comfort.nextFocusRightId = balanced.id
        comfort.nextFocusUpId = transparencyBackRow.id
        comfort.nextFocusDownId = auto.id
        balanced.nextFocusLeftId = comfort.id
        balanced.nextFocusRightId = balanced.id
        balanced.nextFocusUpId = transparencyBackRow.id
        balanced.nextFocusDownId = auto.id

        // Bottom row: glass sits under solid and auto under comfort; down and the outer sides keep
        // focus in place, and balanced also drops down to auto.
        glass.nextFocusLeftId = glass.id
        glass.nextFocusRightId = auto.id
        glass.nextFocusUpId = solid.id
        glass.nextFocusDownId = glass.id
        auto.nextFocusLeftId = glass.id
        auto.nextFocusRightId = auto.id
        auto.nextFocusUpId = comfort.id
        auto.nextFocusDownId = auto.id
    }

    /**
     * Fixed percentage text for each card, inserted into the format string. The when lists every
     * mode, so adding one to the enum makes this stop compiling until it gets a label.
     */
    private fun transparencyPercentageLabel(mode: AppTransparencyMode): String {
        val value = when (mode) {
            AppTransparencyMode.SOLID -> "0%"
            AppTransparencyMode.COMFORT -> "28%"
            AppTransparencyMode.BALANCED -> "50%"
            AppTransparencyMode.GLASS -> "60%"
            AppTransparencyMode.AUTO -> "0-20%"
        }
        return getString(R.string.settings2_transparency_percentage, value)
    }

    /**
     * Does nothing while AMOLED is on, matching the disabled transparency row; otherwise applies
     * the stored mode before showing the page so previews start from it.
     */
    private fun openTransparencyPage() {
        if (AppAmoledStorage.load(this).enabled) return
        committedTransparencyMode = AppTransparencyStorage.load(this)
        AppTransparencyHelper.apply(binding.root, committedTransparencyMode)
        selectPage(Settings2Page.TRANSPARENCY, requestFocus = false)
        binding.root.post {
            val target = transparencyOptionCards[committedTransparencyMode]
            transparencyBackRow.nextFocusDownId = target?.id ?: View.NO_ID
            (target ?: transparencyBackRow).requestFocus()
        }
    }

    private fun refreshTransparencySelection() {
        transparencyOptionCards.forEach { (mode, view) ->
            val selected = mode == committedTransparencyMode
            view.isSelected = selected
            transparencyOptionLabels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText),
            )
        }
    }

    /**
     * One card per language option in languageOptions() order, keyed by normalised tag; three
     * columns with links to the back row above.
     */
    private fun buildLanguageGrid() {
        languageGrid.removeAllViews()
        languageOptionCards.clear()
        languageOptionLabels.clear()
        // Keys are normalised tags, so the system option's null tag becomes a blank key; every
        // lookup must go through languageOptionKey to match.
        languageOptions().forEach { (localeTag, labelResId) ->
            val optionKey = languageOptionKey(localeTag)
            val (card, label) = createAppearanceChoiceCard(labelResId)
            card.setOnClickListener {
                val currentTag = normalizeLocaleTag(AppLocaleStorage.load(this))
                val nextTag = normalizeLocaleTag(localeTag)
                // Only a real change saves and applies the locale; AppLocaleHelper.applyLocaleTag
                // runs last, after storage and rows are updated. Focus is restored in either case.
                if (nextTag != currentTag) {
                    AppLocaleStorage.save(this, localeTag)
                    refreshLanguageSelection()
                    refreshAppearanceRows()
                    updateResultState()
                    AppLocaleHelper.applyLocaleTag(localeTag)
                }
                binding.root.post { languageOptionCards[optionKey]?.requestFocus() }
            }
            languageGrid.addView(card)
            languageOptionCards[optionKey] = card
            languageOptionLabels[optionKey] = label
        }
        val languageCards = languageOptionCards.values.toList()
        // Seven language cards in three columns: index 6 is alone in the last row, so its left,
        // right and down stay on itself and up goes to index 3.
        wireClosedChoiceGridFocus(languageCards, columnCount = 3, backRow = languageBackRow)
        refreshLanguageSelection()
    }

    /**
     * Links cards in row-major order. Edges point a card at itself instead of leaving the grid,
     * except the top row, which goes up to backRow. With 5 cards in 3 columns, index 4 gets left
     * 3, right 4, up 1 and down 4.
     */
    private fun wireClosedChoiceGridFocus(
        cards: List<View>,
        columnCount: Int,
        backRow: View,
    ) {
        cards.forEachIndexed { index, card ->
            val currentColumn = index % columnCount
            val leftIndex = if (currentColumn > 0) index - 1 else index
            val rightIndex = if (currentColumn < columnCount - 1 && index + 1 < cards.size) {
                index + 1
            } else {
                index
            }
            val upIndex = index - columnCount
            val downIndex = index + columnCount
            card.nextFocusLeftId = cards[leftIndex].id
            card.nextFocusRightId = cards[rightIndex].id
            card.nextFocusUpId = if (upIndex >= 0) cards[upIndex].id else backRow.id
            card.nextFocusDownId = if (downIndex < cards.size) cards[downIndex].id else card.id
        }
    }

    /**
     * Refreshes highlights before showing the page, then focuses the stored language's card after
     * layout, or the back row when none matches.
     */
    private fun openLanguagePage() {
        refreshLanguageSelection()
        selectPage(Settings2Page.LANGUAGE, requestFocus = false)
        binding.root.post {
            val target = languageOptionCards[languageOptionKey(AppLocaleStorage.load(this))]
            languageBackRow.nextFocusDownId = target?.id ?: View.NO_ID
            (target ?: languageBackRow).requestFocus()
        }
    }

    private fun refreshLanguageSelection() {
        val selectedTag = languageOptionKey(AppLocaleStorage.load(this))
        languageOptionCards.forEach { (localeTag, view) ->
            val selected = localeTag == selectedTag
            view.isSelected = selected
            languageOptionLabels[localeTag]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText),
            )
        }
    }

    /**
     * One card per font family in enum order; a change rescales the whole tree immediately, unlike
     * language, which calls the locale helper.
     */
    private fun buildFontFamilyGrid() {
        fontFamilyGrid.removeAllViews()
        fontFamilyOptionCards.clear()
        fontFamilyOptionLabels.clear()
        AppFontFamilyMode.entries.forEach { mode ->
            val (card, label) = createAppearanceChoiceCard(mode.labelResId)
            card.setOnClickListener {
                val currentMode = AppFontFamilyStorage.load(this)
                // After a change the view tree is rescaled at once; previews are refreshed
                // afterwards so each card keeps its own typeface and size.
                if (mode != currentMode) {
                    AppFontFamilyStorage.save(this, mode)
                    refreshFontFamilySelection()
                    refreshAppearanceRows()
                    AppFontScaleHelper.applyToViewTree(binding.root)
                    refreshFontChoicePreviews()
                    updateResultState()
                }
                binding.root.post { fontFamilyOptionCards[mode]?.requestFocus() }
            }
            fontFamilyGrid.addView(card)
            fontFamilyOptionCards[mode] = card
            fontFamilyOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(
            cards = fontFamilyOptionCards.values.toList(),
            columnCount = 3,
            backRow = fontFamilyBackRow,
        )
        refreshFontFamilySelection()
    }

    private fun openFontFamilyPage() {
        refreshFontFamilySelection()
        selectPage(Settings2Page.FONT_FAMILY, requestFocus = false)
        binding.root.post {
            val target = fontFamilyOptionCards[AppFontFamilyStorage.load(this)]
            fontFamilyBackRow.nextFocusDownId = target?.id ?: View.NO_ID
            (target ?: fontFamilyBackRow).requestFocus()
        }
    }

    /**
     * Each card label is drawn in its own family in bold, so the card previews the font; textSize
     * here is in scaled pixels.
     */
    private fun refreshFontFamilySelection() {
        val selectedMode = AppFontFamilyStorage.load(this)
        fontFamilyOptionCards.forEach { (mode, view) ->
            val selected = mode == selectedMode
            view.isSelected = selected
            // createTypeface is called on every refresh, once per card, rather than cached.
            fontFamilyOptionLabels[mode]?.let { label ->
                label.typeface = mode.createTypeface(this, Typeface.BOLD)
                label.textSize = 15f
                label.setTextColor(
                    resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText),
                )
            }
        }
    }

    private fun buildFontSizeGrid() {
        fontSizeGrid.removeAllViews()
        fontSizeOptionCards.clear()
        fontSizeOptionLabels.clear()
        AppFontSizeMode.entries.forEach { mode ->
            val (card, label) = createAppearanceChoiceCard(mode.labelResId)
            card.setOnClickListener {
                if (mode != AppFontSizeStorage.load(this)) {
                    AppFontSizeStorage.save(this, mode)
                    refreshFontSizeSelection()
                    refreshAppearanceRows()
                    AppFontScaleHelper.applyToViewTree(binding.root)
                    refreshFontChoicePreviews()
                    updateResultState()
                }
                binding.root.post { fontSizeOptionCards[mode]?.requestFocus() }
            }
            fontSizeGrid.addView(card)
            fontSizeOptionCards[mode] = card
            fontSizeOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(fontSizeOptionCards.values.toList(), 3, fontSizeBackRow)
        refreshFontSizeSelection()
    }

    private fun openFontSizePage() {
        refreshFontSizeSelection()
        selectPage(Settings2Page.FONT_SIZE, false)
        binding.root.post {
            // Focus the card of the stored mode, or the back row when none matches.
            val selectedCard = fontSizeOptionCards[AppFontSizeStorage.load(this)]
            fontSizeBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: fontSizeBackRow).requestFocus()
        }
    }

    private fun refreshFontSizeSelection() {
        val selectedMode = AppFontSizeStorage.load(this)
        for ((mode, card) in fontSizeOptionCards) {
            val selected = mode == selectedMode
            card.isSelected = selected
            fontSizeOptionLabels[mode]?.let { label ->
                // Each label is shown at the size it stands for.
                val textSizeSp = when (mode) {
                    AppFontSizeMode.COMPACT -> 12f
                    AppFontSizeMode.STANDARD -> 15f
                    AppFontSizeMode.LARGE -> 20f
                }
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
                label.setTextColor(
                    resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
                )
            }
        }
    }

    /**
     * Called after each scaling pass so preview labels keep their own family and size instead of
     * the app-wide ones.
     */
    private fun refreshFontChoicePreviews() {
        refreshFontFamilySelection()
        refreshFontSizeSelection()
    }

    /**
     * Builds two visual cards, classic and grid, whose previews are drawn from plain views instead
     * of images.
     */
    private fun buildPosterLayoutGrid() {
        posterLayoutGrid.removeAllViews()
        posterLayoutOptionCards.clear()
        posterLayoutOptionLabels.clear()
        // Only CLASSIC and GRID get cards, in this order, which also sets their left-to-right
        // focus order.
        listOf(HomeLayoutMode.CLASSIC, HomeLayoutMode.GRID).forEach { mode ->
            val (card, label) = createPosterVisualChoiceCard(mode.labelResId) { preview ->
                if (mode == HomeLayoutMode.CLASSIC) {
                    // Classic preview: one poster, a 10 dp gap, then three detail lines, the first
                    // wider and in accent colour.
                    preview.addView(createPosterSample(dp(48), dp(78), dp(10)))
                    preview.addView(createPreviewSpacer(dp(10)))
                    val details = LinearLayout(this)
                    details.orientation = LinearLayout.VERTICAL
                    details.gravity = Gravity.CENTER_VERTICAL
                    repeat(3) { index ->
                        details.addView(createDetailLine(if (index == 0) dp(70) else dp(54), index == 0))
                    }
                    preview.addView(details)
                } else {
                    // Grid preview: three equal posters separated by 7 dp spacers.
                    repeat(3) { index ->
                        if (index > 0) {
                            preview.addView(createPreviewSpacer(dp(7)))
                        }
                        preview.addView(createPosterSample(dp(42), dp(70), dp(8)))
                    }
                }
            }
            // updateHomeLayoutMode saves only on change; highlight and rows are refreshed either
            // way, then focus returns to the clicked card.
            card.setOnClickListener {
                updateHomeLayoutMode(mode)
                refreshPosterLayoutSelection()
                refreshAppearanceRows()
                binding.root.post { posterLayoutOptionCards[mode]?.requestFocus() }
            }
            posterLayoutGrid.addView(card)
            posterLayoutOptionCards[mode] = card
            posterLayoutOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(posterLayoutOptionCards.values.toList(), 2, posterLayoutBackRow)
        refreshPosterLayoutSelection()
    }

    private fun buildPosterSizeGrid() {
        posterSizeGrid.removeAllViews()
        posterSizeOptionCards.clear()
        posterSizeOptionLabels.clear()
        // Preview sizes grow with the mode and stay close to a 2:3 poster shape: 42 by 66, 52 by
        // 80 and 64 by 96 dp.
        MoviePosterSizeMode.entries.forEach { mode ->
            val sampleSize = when (mode) {
                MoviePosterSizeMode.COMPACT -> dp(42) to dp(66)
                MoviePosterSizeMode.STANDARD -> dp(52) to dp(80)
                MoviePosterSizeMode.LARGE -> dp(64) to dp(96)
            }
            val (card, label) = createPosterVisualChoiceCard(mode.labelResId) { preview ->
                preview.addView(createPosterSample(sampleSize.first, sampleSize.second, dp(10)))
            }
            // Saving only on change keeps a repeat click from writing or updating the result; the
            // highlight is refreshed regardless.
            card.setOnClickListener {
                if (mode != MoviePosterSizeStorage.load(this)) {
                    MoviePosterSizeStorage.save(this, mode)
                    refreshLayoutRows()
                    updateResultState()
                }
                refreshPosterSizeSelection()
                binding.root.post { posterSizeOptionCards[mode]?.requestFocus() }
            }
            posterSizeGrid.addView(card)
            posterSizeOptionCards[mode] = card
            posterSizeOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(posterSizeOptionCards.values.toList(), 3, posterSizeBackRow)
        refreshPosterSizeSelection()
    }

    private fun buildPosterCornerGrid() {
        posterCornerGrid.removeAllViews()
        posterCornerOptionCards.clear()
        posterCornerOptionLabels.clear()
        // Each preview uses the mode's own radiusDp, converted with dp(), so the card shows the
        // actual corner shape.
        PosterCornerStyleMode.entries.forEach { mode ->
            val (card, label) = createPosterVisualChoiceCard(mode.labelResId) { preview ->
                preview.addView(createPosterSample(dp(62), dp(92), dp(mode.radiusDp)))
            }
            card.setOnClickListener {
                if (mode != PosterCornerStyleStorage.load(this)) {
                    PosterCornerStyleStorage.save(this, mode)
                    refreshLayoutRows()
                    updateResultState()
                }
                refreshPosterCornerSelection()
                binding.root.post { posterCornerOptionCards[mode]?.requestFocus() }
            }
            posterCornerGrid.addView(card)
            posterCornerOptionCards[mode] = card
            posterCornerOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(posterCornerOptionCards.values.toList(), 3, posterCornerBackRow)
        refreshPosterCornerSelection()
    }

    /**
     * All three poster openers follow the same steps: refresh highlight, show page, then after
     * layout point the back row at the stored card and focus it.
     */
    private fun openPosterLayoutPage() {
        refreshPosterLayoutSelection()
        selectPage(Settings2Page.POSTER_LAYOUT, false)
        binding.root.post {
            val selectedCard = posterLayoutOptionCards[HomeLayoutStorage.load(this)]
            posterLayoutBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: posterLayoutBackRow).requestFocus()
        }
    }

    private fun openPosterSizePage() {
        refreshPosterSizeSelection()
        selectPage(Settings2Page.POSTER_SIZE, false)
        binding.root.post {
            val selectedCard = posterSizeOptionCards[MoviePosterSizeStorage.load(this)]
            posterSizeBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: posterSizeBackRow).requestFocus()
        }
    }

    private fun openPosterCornerPage() {
        refreshPosterCornerSelection()
        selectPage(Settings2Page.POSTER_CORNER, false)
        binding.root.post {
            val selectedCard = posterCornerOptionCards[PosterCornerStyleStorage.load(this)]
            posterCornerBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: posterCornerBackRow).requestFocus()
        }
    }

    private fun refreshPosterLayoutSelection() {
        refreshPosterVisualSelection(
            cards = posterLayoutOptionCards,
            labels = posterLayoutOptionLabels,
            selectedMode = HomeLayoutStorage.load(this)
        )
    }

    private fun refreshPosterSizeSelection() {
        refreshPosterVisualSelection(
            cards = posterSizeOptionCards,
            labels = posterSizeOptionLabels,
            selectedMode = MoviePosterSizeStorage.load(this)
        )
    }

    private fun refreshPosterCornerSelection() {
        refreshPosterVisualSelection(
            cards = posterCornerOptionCards,
            labels = posterCornerOptionLabels,
            selectedMode = PosterCornerStyleStorage.load(this)
        )
    }

    /**
     * Generic over the mode type so the three poster maps share one highlight routine; equality
     * decides which single card is selected.
     */
    private fun <T> refreshPosterVisualSelection(
        cards: Map<T, View>,
        labels: Map<T, TextView>,
        selectedMode: T
    ) {
        cards.forEach { (mode, card) ->
            val selected = mode == selectedMode
            card.isSelected = selected
            labels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
            )
        }
    }

    /**
     * Builds a 210 by 154 dp card. buildPreview fills the 108 dp preview row before the label is
     * added, so preview content always sits above the label.
     */
    private fun createPosterVisualChoiceCard(
        labelResId: Int,
        buildPreview: (LinearLayout) -> Unit
    ): Pair<View, TextView> {
        val card = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            stateListAnimator = null
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(210)
                height = dp(154)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
        }
        val preview = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(108)
            )
        }
        // The caller adds its sample views here; the preview row centres them horizontally.
        buildPreview(preview)
        val label = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(5) }
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setText(labelResId)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(preview)
        card.addView(label)
        return card to label
    }

    /**
     * Diagonal gradient from accent to background with a thin soft-text border. Width, height and
     * radius are in pixels, so callers pass dp() values.
     */
    private fun createPosterSample(width: Int, height: Int, radius: Int): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(width, height)
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    resolveThemeColor(R.attr.stbColorAccent),
                    resolveThemeColor(R.attr.stbColorBg)
                )
            ).apply {
                cornerRadius = radius.toFloat()
                setStroke(dp(1), resolveThemeColor(R.attr.stbColorTextSoft))
            }
        }
    }

    private fun createPreviewSpacer(width: Int): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(width, dp(1))
        }
    }

    /**
     * Emphasized lines are 8 dp tall and accent-coloured, others 5 dp and muted; each is followed
     * by a 7 dp gap.
     */
    private fun createDetailLine(width: Int, emphasized: Boolean): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(width, dp(if (emphasized) 8 else 5)).apply {
                bottomMargin = dp(7)
            }
            background = GradientDrawable().apply {
                cornerRadius = dp(3).toFloat()
                setColor(
                    resolveThemeColor(
                        if (emphasized) R.attr.stbColorAccent else R.attr.stbColorTextMuted
                    )
                )
            }
        }
    }

    /**
     * Builds a 210 by 72 dp text card whose label may wrap to two lines.
     */
    private fun createAppearanceChoiceCard(labelResId: Int, subtitle: CharSequence? = null): Pair<View, TextView> {
        val card = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            stateListAnimator = null
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(210)
                height = dp(72)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
        }
        val label = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setText(labelResId)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(label)
        // The subtitle row is added only for non-blank text; among the grids, only transparency
        // passes one.
        if (!subtitle.isNullOrBlank()) {
            val hint = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(3) }
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                text = subtitle
                setTextColor(resolveThemeColor(R.attr.stbColorTextMuted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            }
            card.addView(hint)
        }
        return card to label
    }

    /**
     * null stands for the system language. The order sets card order and focus; showLanguageDialog
     * keeps its own copy of the same pairs.
     */
    private fun languageOptions(): List<Pair<String?, Int>> {
        return listOf(
            null to R.string.settings2_language_system,
            "en" to R.string.settings2_language_english,
            "es" to R.string.settings2_language_spanish,
            "hi" to R.string.settings2_language_hindi,
            "ur" to R.string.settings2_language_urdu,
            "pa" to R.string.settings2_language_punjabi,
            "gu" to R.string.settings2_language_gujarati,
        )
    }

    /**
     * Blank and null tags map to the same key, so the system option matches either stored form.
     */
    private fun languageOptionKey(localeTag: String?): String = normalizeLocaleTag(localeTag).orEmpty()

    private fun bindLayoutControls() {
        // Both home layout cards open the same sub-page, and back from that sub-page focuses the
        // classic card.
        homeLayoutClassicCard.setOnClickListener { openPosterLayoutPage() }
        homeLayoutGridCard.setOnClickListener { openPosterLayoutPage() }
        posterLayoutBackRow.setOnClickListener { returnToAppearancePage(homeLayoutClassicCard) }

        bindSwitchRow(posterLabelsRow, posterLabelsSwitch) { enabled ->
            if (enabled != PosterLabelsStorage.load(this)) {
                PosterLabelsStorage.save(this, enabled)
                updateResultState()
            }
        }
        posterSizeRow.setOnClickListener { openPosterSizePage() }
        posterSizeBackRow.setOnClickListener { returnToAppearancePage(posterSizeRow) }
        posterCornerRow.setOnClickListener { openPosterCornerPage() }
        posterCornerBackRow.setOnClickListener { returnToAppearancePage(posterCornerRow) }
    }

    /**
     * Each switch saves only when it differs from storage; playback changes feed
     * RESULT_PLAYBACK_CHANGED but not RESULT_REFRESH_MAIN.
     */
    private fun bindPlaybackControls() {
        bindSwitchRow(playbackResumePromptRow, playbackResumePromptSwitch) { enabled ->
            if (enabled != PlaybackResumePromptStorage.load(this)) {
                PlaybackResumePromptStorage.save(this, enabled)
                updateResultState()
            }
        }
        bindSwitchRow(playbackAutoNextRow, playbackAutoNextSwitch) { enabled ->
            if (enabled != PlaybackAutoNextEpisodeStorage.load(this)) {
                PlaybackAutoNextEpisodeStorage.save(this, enabled)
                updateResultState()
            }
        }
        bindSwitchRow(playbackClockRow, playbackClockSwitch) { enabled ->
            if (enabled != PlaybackClockStorage.load(this)) {
                PlaybackClockStorage.save(this, enabled)
                updateResultState()
            }
        }
        bindSwitchRow(playbackAutoHideControlsRow, playbackAutoHideControlsSwitch) { enabled ->
            if (enabled != PlaybackAutoHideControlsStorage.load(this)) {
                PlaybackAutoHideControlsStorage.save(this, enabled)
                updateResultState()
            }
        }
    }

    /**
     * Shared wiring for every switch row, so clicks on the row and on the switch take one path.
     */
    private fun bindSwitchRow(
        row: View,
        switchView: SwitchMaterial,
        onToggle: (Boolean) -> Unit
    ) {
        // Clicking the row flips the switch, whose listener below does the work; the row itself
        // never calls onToggle.
        row.setOnClickListener {
            switchView.isChecked = !switchView.isChecked
        }
        // The switch still changes while suppressSelectionCallbacks is true, but onToggle is
        // skipped, so code-driven syncs write nothing.
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSelectionCallbacks) return@setOnCheckedChangeListener
            onToggle(isChecked)
        }
    }

    /**
     * The same mode only refocuses its card. A new mode is saved and the activity recreated,
     * because the theme is applied only in onCreate; the saved page brings the user back to THEME.
     */
    private fun updateThemeMode(themeMode: AppThemeMode) {
        if (themeMode == AppThemeStorage.load(this)) {
            themeOptionCards[themeMode]?.requestFocus()
            return
        }
        AppThemeStorage.save(this, themeMode)
        refreshThemeCards()
        updateResultState()
        recreate()
    }

    /**
     * Saves only on change and refreshes the layout value text; the caller refreshes card
     * highlights.
     */
    private fun updateHomeLayoutMode(layoutMode: HomeLayoutMode) {
        if (layoutMode == HomeLayoutStorage.load(this)) return
        HomeLayoutStorage.save(this, layoutMode)
        refreshLayoutCards()
        updateResultState()
    }

    /**
     * Dialog alternative to the transparency grid. indexOf gives -1 for a stored mode missing from
     * entries, leaving no row marked.
     */
    private fun showTransparencyDialog() {
        val modes = AppTransparencyMode.entries.toList()
        val labels = modes.map { getString(it.labelResId) }

        // The chosen mode is applied without the preview path, and storage is re-read here in case
        // it changed while the dialog was open.
        showSingleChoiceDialog(R.string.settings2_transparency_title, labels, modes.indexOf(AppTransparencyStorage.load(this))) { index ->
            val selected = modes[index]
            if (selected != AppTransparencyStorage.load(this)) {
                AppTransparencyStorage.save(this, selected)
                AppTransparencyHelper.apply(binding.root, selected)
                refreshAppearanceRows()
                updateResultState()
            }
        }
    }

    /**
     * Dialog alternative to the layout grid; coerceAtLeast keeps the first row marked when the
     * stored mode is not one of the two.
     */
    private fun showHomeLayoutDialog() {
        val modes = listOf(
            HomeLayoutMode.CLASSIC,
            HomeLayoutMode.GRID
        )
        val labels = modes.map { getString(it.labelResId) }
        val currentMode = HomeLayoutStorage.load(this)
        showSingleChoiceDialog(
            titleResId = R.string.settings2_home_layout_title,
            options = labels,
            checkedIndex = modes.indexOf(currentMode).coerceAtLeast(0)
        ) { index ->
            modes.getOrNull(index)?.let { updateHomeLayoutMode(it) }
        }
    }

    /**
     * Unlike the language grid, this path recreates the activity after a change so all strings
     * reload.
     */
    private fun showLanguageDialog() {
        val languageOptions = listOf(
            null to R.string.settings2_language_system,
            "en" to R.string.settings2_language_english,
            "es" to R.string.settings2_language_spanish,
            "hi" to R.string.settings2_language_hindi,
            "ur" to R.string.settings2_language_urdu,
            "pa" to R.string.settings2_language_punjabi,
            "gu" to R.string.settings2_language_gujarati
        )
        val savedLanguageTag = normalizeLocaleTag(AppLocaleStorage.load(this))
        // A stored tag not in the list falls back to the first option, the system language,
        // through coerceAtLeast(0).
        val checkedIndex = languageOptions.indexOfFirst { normalizeLocaleTag(it.first) == savedLanguageTag }.coerceAtLeast(0)
        val labels = languageOptions.map { getString(it.second) }
        showSingleChoiceDialog(
            titleResId = R.string.settings2_language_title,
            options = labels,
            checkedIndex = checkedIndex
        ) { index ->
            val selectedLanguageTag = languageOptions.getOrNull(index)?.first
            if (normalizeLocaleTag(selectedLanguageTag) != savedLanguageTag) {
                AppLocaleStorage.save(this, selectedLanguageTag)
                AppLocaleHelper.applyLocaleTag(selectedLanguageTag)
                refreshAppearanceRows()
                updateResultState()
                recreate()
            }
        }
    }

    private fun showPosterSizeDialog() {
        val modes = MoviePosterSizeMode.entries.toList()
        val labels = modes.map { getString(it.labelResId) }

        showSingleChoiceDialog(R.string.settings2_poster_size_title, labels, modes.indexOf(MoviePosterSizeStorage.load(this))) { index ->
            val selected = modes[index]
            if (selected != MoviePosterSizeStorage.load(this)) {
                MoviePosterSizeStorage.save(this, selected)
                refreshLayoutRows()
                updateResultState()
            }
        }
    }

    private fun showPosterCornerDialog() {
        val modes = PosterCornerStyleMode.entries.toList()
        val labels = modes.map { getString(it.labelResId) }

        showSingleChoiceDialog(R.string.settings2_corner_title, labels, modes.indexOf(PosterCornerStyleStorage.load(this))) { index ->
            val selected = modes[index]
            if (selected != PosterCornerStyleStorage.load(this)) {
                PosterCornerStyleStorage.save(this, selected)
                refreshLayoutRows()
                updateResultState()
            }
        }
    }

    /**
     * Builds its own focusable option rows inside a scroll view, sized for D-pad use, instead of a
     * stock list. A row click passes its index to onSelected before the dialog is dismissed.
     */
    private fun showSingleChoiceDialog(
        titleResId: Int,
        options: List<String>,
        checkedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        val dialogThemeResId = AppThemeStorage.load(this).dialogThemeResId
        val themedContext = ContextThemeWrapper(this, dialogThemeResId)
        val listContainer = LinearLayout(themedContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(2), dp(4), dp(2))
        }
        // Row that receives focus when the dialog opens: the checked one, else the first.
        var preferredFocusView: View? = null

        options.forEachIndexed { index, label ->
            val optionRow = LinearLayout(themedContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = getDrawable(R.drawable.bg_list_item)
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                minimumHeight = dp(60)
                setPadding(dp(16), dp(14), dp(16), dp(14))
            }

            val optionLabel = TextView(themedContext).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = label
                setTextColor(resolveThemeColor(if (index == checkedIndex) R.attr.stbColorAccent else R.attr.stbColorText))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTypeface(typeface, if (index == checkedIndex) Typeface.BOLD else Typeface.NORMAL)
            }

            val checkedBadge = TextView(themedContext).apply {
                text = getString(R.string.settings2_selected_badge)
                visibility = if (index == checkedIndex) View.VISIBLE else View.GONE
                background = getDrawable(R.drawable.bg_badge)
                setTextColor(resolveThemeColor(R.attr.stbColorText))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(10), dp(4), dp(10), dp(4))
            }

            optionRow.addView(optionLabel)
            optionRow.addView(checkedBadge)
            optionRow.setOnClickListener {
                onSelected(index)
                activeSingleChoiceDialog?.dismiss()
            }

            val rowParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                if (index > 0) topMargin = dp(10)
            }

            listContainer.addView(optionRow, rowParams)
            // The first row is taken while nothing is chosen, then the checked row replaces it;
            // with checkedIndex -1 the first row keeps the focus.
            if (index == checkedIndex || preferredFocusView == null) {
                preferredFocusView = optionRow
            }
        }

        val scrollContainer = ScrollView(themedContext).apply {
            isFillViewport = true
            addView(
                listContainer,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // Scaled before the dialog is built, so option rows match the app font size.
        AppFontScaleHelper.applyToViewTree(scrollContainer)

        val dialog = MaterialAlertDialogBuilder(themedContext, dialogThemeResId)
            .setTitle(titleResId)
            .setView(scrollContainer)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Stored before show so row clicks and onDestroy can dismiss it.
        activeSingleChoiceDialog = dialog
        dialog.setOnShowListener {
            preferredFocusView?.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                resolveThemeColor(R.attr.stbColorAccent)
            )
        }
        // Clears the field only if no newer dialog has replaced this one in the meantime.
        dialog.setOnDismissListener {
            if (activeSingleChoiceDialog == dialog) {
                activeSingleChoiceDialog = null
            }
        }
        dialog.show()
        // Transparency is applied to the decor view after show, once the window exists.
        dialog.window?.decorView?.let { AppTransparencyHelper.apply(it) }
    }

    /**
     * Refreshes every row from storage with callbacks suppressed, so switches set here never
     * trigger saves or result changes.
     */
    private fun syncUiFromStorage() {
        suppressSelectionCallbacks = true
        refreshThemeCards()
        refreshLayoutCards()
        refreshAppearanceRows()
        refreshLayoutRows()
        refreshPlaybackRows()
        refreshManageCategoriesRows()
        suppressSelectionCallbacks = false
    }

    /**
     * Updates the value text, the static theme cards through their badges and, through
     * refreshThemeSelection, the generated grid cards.
     */
    private fun refreshThemeCards() {
        val currentMode = AppThemeStorage.load(this)
        themeValueText.setText(themeLabelResId(currentMode))
        updateSelectableCard(themeWhiteCard, themeWhiteBadge, currentMode == AppThemeMode.WHITE)
        updateSelectableCard(themeCrimsonCard, themeCrimsonBadge, currentMode == AppThemeMode.CRIMSON)
        updateSelectableCard(themeOceanCard, themeOceanBadge, currentMode == AppThemeMode.FIRE_TV_NATIVE_DARK)
        updateSelectableCard(themeVioletCard, themeVioletBadge, currentMode == AppThemeMode.SIMPLE_BOTTOM)
        updateSelectableCard(themeEmeraldCard, themeEmeraldBadge, currentMode == AppThemeMode.EMERALD)
        updateSelectableCard(themeAmberCard, themeAmberBadge, currentMode == AppThemeMode.CINEMATIC_PLAYER)
        updateSelectableCard(themeRoseCard, themeRoseBadge, currentMode == AppThemeMode.ROSE)
        refreshThemeSelection()
    }

    private fun refreshLayoutCards() {
        homeLayoutValueText.setText(HomeLayoutStorage.load(this).labelResId)
    }

    /**
     * Mirrors AMOLED settings into both switches and the rows that depend on them, and refreshes
     * every appearance value text.
     */
    private fun refreshAppearanceRows() {
        val amoledSettings = AppAmoledStorage.load(this)
        themeValueText.setText(themeLabelResId(AppThemeStorage.load(this)))
        // Saves and restores the previous flag, so a call nested inside syncUiFromStorage keeps
        // suppression on afterwards.
        val previous = suppressSelectionCallbacks
        suppressSelectionCallbacks = true
        amoledModeSwitch.isChecked = amoledSettings.enabled
        pureBlackSurfacesSwitch.isChecked = amoledSettings.pureBlackSurfaces
        suppressSelectionCallbacks = previous
        // Pure-black surfaces only apply with AMOLED on; otherwise the row is disabled,
        // unfocusable and dimmed, and right from the AMOLED row stays in place.
        pureBlackSurfacesRow.isEnabled = amoledSettings.enabled
        pureBlackSurfacesRow.isFocusable = amoledSettings.enabled
        pureBlackSurfacesRow.alpha = if (amoledSettings.enabled) 1f else 0.42f
        amoledModeRow.nextFocusRightId = if (amoledSettings.enabled) {
            pureBlackSurfacesRow.id
        } else {
            amoledModeRow.id
        }
        // AMOLED on disables both the background and the transparency row and shows the disabled
        // text instead of their values.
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

    /**
     * Setting the stored value either leaves the switch unchanged or, if it differs, fires the
     * listener, which then finds it equal to storage and writes nothing.
     */
    private fun refreshLayoutRows() {
        posterLabelsSwitch.isChecked = PosterLabelsStorage.load(this)
        posterSizeValueText.setText(MoviePosterSizeStorage.load(this).labelResId)
        posterCornerValueText.setText(PosterCornerStyleStorage.load(this).labelResId)
    }

    /**
     * The same holds for the four playback switches: their listeners compare with storage before
     * saving.
     */
    private fun refreshPlaybackRows() {
        playbackResumePromptSwitch.isChecked = PlaybackResumePromptStorage.load(this)
        playbackAutoNextSwitch.isChecked = PlaybackAutoNextEpisodeStorage.load(this)
        playbackClockSwitch.isChecked = PlaybackClockStorage.load(this)
        playbackAutoHideControlsSwitch.isChecked = PlaybackAutoHideControlsStorage.load(this)
    }

    private fun refreshManageCategoriesRows() {
        showRadioSwitch.isChecked = RadioVisibilityStorage.load(this)
    }

    /**
     * Refreshes device info, the update panel, the MAC field, activation and category lists from
     * the current portal; called after MAC, activation and portal changes.
     */
    internal fun refreshRelocatedSettingsPanels() {
        val config = activePortalConfig()
        val macAddress = resolvedCurrentVirtualMac()
        refreshDeviceInfoRows(config = config, macAddress = macAddress)
        updateDeviceInfoAppUpdatePanel()

        // The MAC field is left alone while focused, so a refresh does not wipe what the user is
        // typing.
        if (!macAddressEdit.hasFocus()) {
            macAddressEdit.setText(macAddress)
        }

        updateActivationUi()
        refreshManageCategoriesRows()
        refreshManagedCategoryAdapters()
    }

    /**
     * Precedence: the main screen's cached runtime config, then the stored active portal, then a
     * demo config built from the default MAC.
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
     * Uses the active portal's MAC when it is valid after trimming and uppercasing; otherwise
     * returns the stored default MAC as it is, without checking it.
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
        // Online means the active network advertises internet capability; the text is fixed
        // English rather than a string resource.
        deviceInfoNetworkValueText.text =
            if (hasActiveNetworkConnection()) "online" else "offline"
        deviceInfoVirtualMacValueText.text = buildVirtualMacInfoValue(macAddress)
        deviceInfoPortalValueText.text = config.baseUrl.ifBlank { "-" }
        deviceInfoWebsiteValueText.text =
            getString(R.string.settings_activation_qr_body)
    }

    /**
     * MAC, or "-" when blank, followed by a provider hint; the accent span covers only the hint.
     */
    private fun buildVirtualMacInfoValue(macAddress: String): CharSequence {
        return SpannableStringBuilder().apply {
            append(macAddress.ifBlank { "-" })
            append(" ")

            // Span start is taken after the space, so the MAC keeps the default text colour.
            val hintStart = length
            append(getString(R.string.settings_virtual_mac_provider_hint))
            setSpan(
                ForegroundColorSpan(resolveThemeColor(R.attr.stbColorAccent)),
                hintStart,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Builds a fixed-width text block of app, licence and portal details from the freshly loaded
     * activation state.
     */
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
            appendInfoLine(this, "Backend", ActivationService.apiBaseUrl(), addTrailingLineBreak = false)
        }
    }

    private fun appendInfoLine(
        builder: SpannableStringBuilder,
        label: String,
        value: String,
        addTrailingLineBreak: Boolean = true
    ) {
        // Labels are padded to 14 characters and followed by ": ", so values start at column 16 on
        // every line; "Device ID", 9 characters, gets 5 spaces.
        builder.append(label.padEnd(14))
        builder.append(": ")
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
     * The default argument is evaluated at each call, so it reads the portal active at that
     * moment; hidden ids are stored per portal URL.
     */
    private fun loadCategoryVisibilityState(portalUrl: String = activePortalConfig().baseUrl) {
        hiddenLiveCategoryIds = categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, portalUrl)
        hiddenMovieCategoryIds = categoryVisibilityStorage.loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, portalUrl)
    }

    /**
     * Flattens groups depth-first. A group's children get the group title as parent for a path
     * label, while the group itself adds no row. Blank ids and ids starting with "__" are skipped;
     * a group with no children is treated as an ordinary category.
     */
    private fun buildSettingsLiveCategoryEntries(
        items: List<LiveCategory> = MainActivityRuntimeCache.state?.portalLiveCategories.orEmpty(),
        parentTitle: String = ""
    ): List<SettingsCategoryEntry> {
        val entries = mutableListOf<SettingsCategoryEntry>()
        // Only one level of title is passed down: a nested group's children get that nested
        // group's title, not the full path.
        items.forEach { category ->
            if (category.isGroup && category.children.isNotEmpty()) {
                entries += buildSettingsLiveCategoryEntries(category.children, category.title)
            } else if (category.id.isNotBlank() && !category.id.startsWith("__")) {
                entries += SettingsCategoryEntry(
                    id = category.id,
                    title = category.title,
                    displayTitle = if (parentTitle.isBlank()) {
                        CategoryLabelTranslator.translate(this, category.title)
                    } else {
                        CategoryLabelTranslator.translatePath(this, parentTitle, category.title)
                    },
                    kind = SETTINGS_CATEGORY_KIND_TV,
                    enabled = !hiddenLiveCategoryIds.contains(category.id),
                    itemCount = category.channelCount
                )
            }
        }
        return entries
    }

    /**
     * Same flattening as the live builder, using movie counts and the movie hidden set.
     */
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
                    title = category.title,
                    displayTitle = if (parentTitle.isBlank()) {
                        CategoryLabelTranslator.translate(this, category.title)
                    } else {
                        CategoryLabelTranslator.translatePath(this, parentTitle, category.title)
                    },
                    kind = SETTINGS_CATEGORY_KIND_MOVIE,
                    enabled = !hiddenMovieCategoryIds.contains(category.id),
                    itemCount = category.movieCount
                )
            }
        }
        return entries
    }

    internal fun toggleManagedCategoryVisibility(entry: SettingsCategoryEntry) {
        val portalUrl = activePortalConfig().baseUrl
        // An enabled entry becomes hidden, a hidden one becomes visible again.
        val hidden = entry.enabled
        when (entry.kind) {
            SETTINGS_CATEGORY_KIND_TV -> categoryVisibilityStorage.setHidden(CategoryVisibilityStorage.Kind.TV, portalUrl, entry.id, hidden)
            SETTINGS_CATEGORY_KIND_MOVIE -> categoryVisibilityStorage.setHidden(CategoryVisibilityStorage.Kind.MOVIE, portalUrl, entry.id, hidden)
        }
        // Storage is reloaded rather than edited in memory, so the adapters show exactly what was
        // saved.
        categoriesChanged = true
        loadCategoryVisibilityState(portalUrl)
        refreshManagedCategoryAdapters()
        updateResultState()
    }

    /**
     * Checks in order: not busy, non-blank, valid format, network, device identity, and different
     * from the current MAC; each failure stops with a status line and no request.
     */
    private fun updateVirtualMacFromSettings() {
        if (updateMacBusy) return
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

        // An equal MAC, compared without case, needs no request; the status says it is already in
        // sync.
        val previousMac = resolvedCurrentVirtualMac()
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
                    sendVirtualMacUpdate(deviceId, previousMac, requestedMac)
                }
                val payload = response.payload
                // A response fails when not ok or when a success flag, at any depth searched, is
                // false; a missing flag is not a failure.
                if (!response.ok || extractBooleanRecursive(payload, "success") == false) {
                    val errorMessage = response.errorMessage?.takeIf { it.isNotBlank() }
                        ?: response.rawBody.takeIf { it.isNotBlank() }
                        ?: getString(R.string.settings_update_mac_server_error)
                    setUpdateMacStatus(errorMessage, isError = true)
                    return@launch
                }

                // The server's MAC wins when present, else the requested one is used; either must
                // pass the format check before anything is saved.
                val newVirtualMac = extractVirtualMacRecursive(payload)
                    ?.takeIf { it.isNotBlank() }
                    ?: requestedMac
                if (!isValidVirtualMac(newVirtualMac)) {
                    setUpdateMacStatus(getString(R.string.settings_update_mac_missing_response), isError = true)
                    return@launch
                }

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

    // The update-MAC action, the activation panel and its status display, the menu visibility
    // for an expired activation, and the activation status check.

    private fun persistUpdatedVirtualMac(macAddress: String) {
        val normalizedMac = macAddress.trim().uppercase(Locale.US)
        val existingActivePortal = portalStorage.loadActivePortal()
        val fallbackConfig = activePortalConfig()
        // Falls back to the stored active id and the current base URL when no active portal record
        // exists.
        val activePortalId = existingActivePortal?.id ?: portalStorage.loadActivePortalId()
        val effectiveBaseUrl = existingActivePortal?.baseUrl ?: fallbackConfig.baseUrl
        val updatedPortalConfig = PortalConfig(
            baseUrl = effectiveBaseUrl,
            macAddress = normalizedMac
        ).normalized()

        portalStorage.updateDefaultMacFromBackend(updatedPortalConfig.macAddress)

        // A locked portal keeps its own stored MAC, but the active config written below still gets
        // the new one.
        if (existingActivePortal != null && !existingActivePortal.locked) {
            portalStorage.saveCustomPortal(
                existingActivePortal.copy(
                    macAddress = updatedPortalConfig.macAddress
                )
            )
        }

        // Must run after saveCustomPortal so the active config and the saved portal record agree.
        portalStorage.setActivePortal(activePortalId, updatedPortalConfig)
        activationStorage.save(activationStorage.load().copy(backendVirtualMac = updatedPortalConfig.macAddress))
        // The cached runtime state takes the new portal config and clears its second field.
        MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(updatedPortalConfig, null)
    }

    /**
     * The busy flag and the disabled field and button always change together, so the UI shows
     * exactly when a request runs.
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

    /**
     * Redraws the whole activation panel from activationState, the busy flag and the stored
     * message; also re-hides menu items for an expired licence.
     */
    fun updateActivationUi() {
        updateExpiredSettingsVisibility()
        activationDeviceIdValueText.text = buildActivationDisplayDeviceId()
        activationStatusValueText.text = activationState.statusLabel()
        activationExpiryValueText.text = formatExpiryDateForDisplay(activationState.expiryDate)

        // A busy button that already has focus stays enabled and focusable but not clickable, so
        // focus does not jump away while a request runs. Alpha marks the three states: 1, 0.85 and
        // 0.55.
        val canActivate = !activationBusy && hasActivationCodeInput()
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

        // When the button loses every reason to stay focusable while holding focus, focus moves to
        // the code field so it is not lost.
        if (!canActivate && !keepBusyButtonFocusable && activationActivateButton.hasFocus()) {
            activationCodeEdit.requestFocus()
        }

        activationCodeEdit.isEnabled = true
        activationCodeEdit.isFocusable = true
        activationCodeEdit.isFocusableInTouchMode = true
        activationCodeEdit.alpha = if (activationBusy) 0.92f else 1f

        activationMessageText.text = activationStatusMessage
        // The message is hidden only for a quiet trial state and always drawn in the danger
        // colour.
        activationMessageText.visibility = if (activationState.normalizedStatus == "trial" && !activationStatusIsError && !activationBusy) View.GONE else View.VISIBLE
        activationMessageText.setTextColor(resolveThemeColor(R.attr.stbColorDanger))
        activationStepsPanel.visibility = View.VISIBLE
    }

    private fun hasActivationCodeInput(): Boolean {
        return activationCodeEdit.text?.toString().orEmpty().trim().isNotEmpty()
    }

    /**
     * Posted so it runs after enabled states settle; does nothing off the application-info page.
     * The button is only preferred when it can really be used.
     */
    private fun restoreActivationPageFocus(preferActivateButton: Boolean = false) {
        if (currentPage != Settings2Page.APPLICATION_INFO) return
        binding.root.post {
            when {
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
     * Pages barred while the licence is expired; selectPage sends any of them to APPLICATION_INFO.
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
        // Hides the four pages an expired licence may not open and shows them again otherwise.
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

        // Relinks up and down over visible items only, in this order; the ends point at
        // themselves, so with three visible items the first goes up to itself and the last down to
        // itself.
        visibleMenuItems.forEachIndexed { index, item ->
            item.nextFocusUpId = visibleMenuItems[(index - 1).coerceAtLeast(0)].id
            item.nextFocusDownId = visibleMenuItems[(index + 1).coerceAtMost(visibleMenuItems.lastIndex)].id
        }

        // If the current page has just become barred, jump to activation with focus on its menu
        // item.
        if (isExpiredSettingsPage(currentPage)) {
            selectPage(Settings2Page.APPLICATION_INFO, true)
        }
    }

    /**
     * Skips the network when force is false and the cached state is fresh. Otherwise it refuses
     * while a check or submit runs, and marks validation failed without network or device
     * identity. The check itself runs in lifecycleScope; success stores the returned state and
     * picks a message, failure picks a path by message and current status.
     */
    private fun ensureActivationStatusLoaded(
        force: Boolean,
        showProgressMessage: Boolean,
        trigger: String = "manual",
        cacheTtlOverrideMillis: Long? = null
    ) {
        val now = System.currentTimeMillis()
        // cacheTtlOverrideMillis and the current MAC are passed to
        // ActivationCheckPolicy.isCacheFresh; the skip is logged with the state's age in
        // milliseconds.
        if (!force && ActivationCheckPolicy.isCacheFresh(activationState, resolvedCurrentVirtualMac(), cacheTtlOverrideMillis, now)) {
            AppLogging.i(
                "STBAirSettings2",
                "activation_check_skipped_cached trigger=$trigger status=${activationState.normalizedStatus} ageMs=${now - activationState.lastCheckedAtMillis}"
            )
            updateActivationUi()
            return
        }
        // Checked after the cache test, so a fresh cache still redraws even while a request is
        // running.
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

        // Both flags are raised before launch and cleared in onSuccess and onFailure, so every
        // exit re-enables the panel.
        activationValidationInProgress = true
        activationBusy = true

        if (showProgressMessage) {
            setActivationMessage(getString(R.string.settings_activation_progress_check), false)
        }
        updateActivationUi()

        lifecycleScope.launch {
            runCatching {
            // The device check through ActivationService; handleActivationCheckResponse updates
            // activationState, and its message goes with the result.
            val request = activationRequestForCheck()
            if (handleActivationCheckResponse(activationLicenseResponse(request), request, trigger)) refreshRelocatedSettingsPanels()
            // handleActivationCheckResponse has already updated activationState; the copy adds the
            // request's device id and the message it set, so errorMessage here is usually
            // non-blank.
            activationState.copy(deviceId = request.deviceId, errorMessage = activationStatusMessage)
            }.onSuccess { result ->
                activationValidationInProgress = false
                activationBusy = false
                activationState = result
                activationStorage.save(result)
                updateActivationUi()

                // An active result gets an "Activated" line, with the formatted expiry appended
                // when present.
                if (result.isActive()) {
                    val message = buildString {
                        append("Activated")
                        result.expiryDate?.let { append(": ").append(formatExpiryDateForDisplay(it)) }
                    }
                    setActivationMessage(message, false)
                } else {
                    // A successful trial result clears the message and returns before the fallback
                    // text is chosen.
                    if (activationState.normalizedStatus == AppActivationState.STATUS_TRIAL) {
                        activationStatusMessage = ""
                        activationStatusIsError = false
                        // No auto-register exists, so no pending retry is cancelled here.
                        updateActivationUi()
                        return@onSuccess
                    }
                    // Fallback words for each non-active status; the trial entry cannot be reached
                    // here because trial returned above.
                    val fallbackMessage = when (result.normalizedStatus) {
                        AppActivationState.STATUS_EXPIRED -> "Expired"
                        AppActivationState.STATUS_TRIAL -> "Trial"
                        AppActivationState.STATUS_DISABLED -> "Disabled"
                        AppActivationState.STATUS_INVALID -> "Invalid"
                        else -> "Not activated"
                    }
                    // A blank stored message uses the fallback word and counts as no error; a
                    // non-blank one is shown as an error.
                    setActivationMessage(result.errorMessage?.ifBlank { fallbackMessage } ?: fallbackMessage, !result.errorMessage.isNullOrBlank())
                }
            }.onFailure { exception ->
                activationValidationInProgress = false
                activationBusy = false
                AppLogging.e("STBAirSettings2", "activation_check_failed trigger=$trigger deviceId=${activationState.deviceId}", exception)
                // The exception's message. A null or blank value falls back to the generic
                // verification-failed string, which R.java lacks, so it is found by name.
                val verificationFailed = getString(resources.getIdentifier("settings_activation_verification_failed", "string", packageName))
                val failureMessage = exception.message?.ifBlank { verificationFailed } ?: verificationFailed
                // A package-not-found failure is not shown as an error. It drops the saved code,
                // sets the state to inactive with an empty code, and persists it.
                val packageNotFoundMessage = com.velvilin.tv.model.ActivationErrorPolicy.packageNotFoundMessage(failureMessage)
                if (packageNotFoundMessage != null) {
                    activationStatusMessage = packageNotFoundMessage
                    activationStatusIsError = false
                    activationState = activationState.copy(status = AppActivationState.STATUS_INACTIVE, activationCode = "", errorMessage = "")
                    activationStorage.save(activationState)
                    // No auto-registration: a trial it obtained would pass the licence gate.
                    updateActivationUi()
                    return@onFailure
                }
                // A trial state stays quiet on failure and keeps its status.
                if (activationState.normalizedStatus == AppActivationState.STATUS_TRIAL) {
                    activationStatusMessage = ""
                    activationStatusIsError = false
                    updateActivationUi()
                    return@onFailure
                }
                // An active licence that cannot be re-checked is marked expired by
                // markExpiredDueToNetwork and saved; any other status becomes inactive with the
                // failure text and a new check time.
                if (activationState.normalizedStatus == AppActivationState.STATUS_ACTIVE) {
                    activationState = activationState.markExpiredDueToNetwork(failureMessage)
                    activationStorage.save(activationState)
                    updateActivationUi()
                    AppLogging.w(
                        "STBAirSettings2",
                        "activation_check_marked_expired trigger=$trigger reason=${failureMessage.ifBlank { "network_unavailable" }}"
                    )
                } else {
                    activationState = activationState.copy(
                        status = AppActivationState.STATUS_INACTIVE,
                        errorMessage = failureMessage,
                        lastCheckedAtMillis = System.currentTimeMillis()
                    )
                    activationStorage.save(activationState)
                    updateActivationUi()
                }
                setActivationMessage(failureMessage, true)
                // setActivationMessage only stores the text: shown here, not left behind the
                // progress message.
                updateActivationUi()
            }
        }
    }

    /**
     * confirmTransfer and presetCode are used when the transfer dialog resubmits the same code;
     * the sanitised code is written back to the field before checks.
     */
    private fun submitActivationCode(confirmTransfer: Boolean = false, presetCode: String? = null) {
        if (activationBusy) {
            return
        }

        val rawActivationCode = presetCode ?: activationCodeEdit.text?.toString().orEmpty()
        val activationCode = sanitizeActivationCodeText(rawActivationCode)
        // Example: " ab-12 c!-" becomes "AB-12C" after sanitising, and that is what the field
        // shows.
        activationCodeEdit.setText(activationCode)
        if (activationCode.isBlank()) {
            setActivationMessage(getString(R.string.settings_activation_message_code_required), isError = true)
            updateActivationUi()
            restoreActivationPageFocus(preferActivateButton = false)
            return
        }
        if (!hasActiveNetworkConnection()) {
            setActivationMessage(getString(R.string.portal_connect_error_no_network), isError = true)
            updateActivationUi()
            restoreActivationPageFocus(preferActivateButton = true)
            return
        }
        if (!ensureActivationDeviceIdentityAvailable()) {
            updateActivationUi()
            restoreActivationPageFocus(preferActivateButton = true)
            return
        }

        // busy is raised before launch; finally clears it, empties the code field and refreshes
        // the panels on success, failure and cancellation alike.
        activationBusy = true
        setActivationMessage(getString(R.string.settings_activation_progress_activate), isError = false)
        updateActivationUi()
        restoreActivationPageFocus(preferActivateButton = false)
        lifecycleScope.launch {
            try {
                val request = withContext(Dispatchers.IO) {
                    buildActivationRequest(licenseCode = activationCode, confirmTransfer = confirmTransfer)
                }
                val response = withContext(Dispatchers.IO) {
                    activationService.activateLicense(request)
                }
                handleActivationSubmitResponse(response, submittedCode = activationCode)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogging.e("STBAirSettings2", "settings2_activation_submit_failed", error)
                setActivationMessage(
                    buildActivationFriendlyErrorMessage(
                        rawMessage = error.message.orEmpty(),
                        status = "",
                        context = "activatelicense"
                    ),
                    isError = true
                )
            } finally {
                activationBusy = false
                activationCodeEdit.text?.clear()
                updateActivationUi()
                refreshRelocatedSettingsPanels()
                updateResultState()
                restoreActivationPageFocus(preferActivateButton = false)
            }
        }
    }

    /**
     * Update info is handled first on every response. The return value is true only when paid
     * access is allowed and no required update is pending; the caller refreshes the panels then.
     */
    internal fun handleActivationCheckResponse(
        response: ActivationResponse,
        request: ActivationRequest,
        trigger: String
    ): Boolean {
        handleAppUpdateInfo(response.appUpdate, trigger)
        val payload = response.payload
        // A payload counts only if it carries a status, is_valid or success at a searched depth;
        // MAC, state and portals are then synced from it in that order.
        if (payload != null && payloadContainsActivationState(payload)) {
            syncVirtualMacFromActivationPayload(payload, request.virtualMac)
            updateActivationStateFromPayload(payload)
            restorePortalStateFromActivationPayloadIfNeeded(payload)
            setActivationMessage(
                buildActivationFriendlyStatusMessage(
                    activationState.normalizedStatus,
                    extractActivationMessageRecursive(payload)
                ),
                isError = !activationState.allowsPaidAccess()
            )
            // A usable payload that denies access returns false without marking validation failed;
            // the message already shows why.
            return activationState.allowsPaidAccess() && !isRequiredAppUpdatePending()
        }

        // An unusable payload marks validation failed with the error text, or the raw body when
        // that is blank.
        markActivationValidationFailed(trigger, response.errorMessage.ifBlank { response.rawBody })
        return false
    }

    private fun handleActivationSubmitResponse(
        response: ActivationResponse,
        submittedCode: String
    ) {
        val payload = response.payload
        // Transfer confirmation is tested before success, so a 409 or transfer wording opens the
        // dialog even when a payload exists.
        if (requiresActivationTransferConfirmation(response)) {
            val confirmationMessage = extractActivationMessageRecursive(payload)
                .ifBlank { response.errorMessage.ifBlank { response.rawBody } }
            showActivationTransferConfirmationDialog(submittedCode, confirmationMessage)
            return
        }

        // No payload or no success signal: only an error message is set, and state, MAC and
        // portals stay untouched.
        if (payload == null || !activationSubmitSucceeded(payload)) {
            setActivationMessage(
                buildActivationFriendlyErrorMessage(
                    rawMessage = response.errorMessage.ifBlank { response.rawBody },
                    status = "",
                    context = "activatelicense",
                    statusCode = response.statusCode
                ),
                isError = true
            )
            return
        }

        // The current MAC is the fallback when the payload names none.
        syncVirtualMacFromActivationPayload(payload, requestVirtualMac = resolvedCurrentVirtualMac())
        updateActivationStateFromPayload(payload)
        restorePortalStateFromActivationPayloadIfNeeded(payload)
        val responseMessage = extractActivationMessageRecursive(payload)
        val status = activationState.normalizedStatus
        setActivationMessage(
            if (activationState.allowsPaidAccess()) {
                buildActivationFriendlySuccessMessage(rawMessage = responseMessage, status = status)
            } else {
                buildActivationFriendlyErrorMessage(
                    rawMessage = responseMessage.ifBlank { response.errorMessage },
                    status = status,
                    context = "activatelicense",
                    statusCode = response.statusCode
                )
            },
            isError = !activationState.allowsPaidAccess()
        )
    }

    /**
     * Gathers device facts for a licence request; submitActivationCode calls it on the IO
     * dispatcher. Blank code and false transfer are the defaults for a status check.
     */
    internal fun buildActivationRequest(
        licenseCode: String = "",
        confirmTransfer: Boolean = false
    ): ActivationRequest {
        val deviceVendor = buildActivationDeviceVendor()
        val deviceId = buildActivationDeviceId()
        val virtualMac = resolvedCurrentVirtualMac()
        val deviceModel = buildDeviceModelLabel()
        // Release and build display, trimmed, without blanks or duplicates
        val osVersion = listOf(Build.VERSION.RELEASE, Build.DISPLAY)
            .map { it.orEmpty().trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" / ")
        val serialNumber = buildActivationSerial()
        val ipAddress = buildActivationIpAddress()
        val networkStatus = if (hasActiveNetworkConnection()) "online" else "offline"
        return ActivationRequest(
            deviceId = deviceId,
            platform = "firetv",
            virtualMac = virtualMac,
            deviceVendor = deviceVendor,
            deviceModel = deviceModel,
            firmware = osVersion,
            serial = serialNumber,
            ipAddress = ipAddress,
            connectionStatus = networkStatus,
            licenseCode = licenseCode,
            confirmTransfer = confirmTransfer
        )
    }

    /**
     * Any manufacturer containing the fixed vendor word, in any case, is reported under that
     * single spelling; a blank manufacturer maps to it as well.
     */
    private fun buildActivationDeviceVendor(): String {
        val manufacturer = Build.MANUFACTURER
        return when {
            manufacturer.contains("amazon", ignoreCase = true) -> "Amazon"
            manufacturer.isNotBlank() -> manufacturer
            else -> "Amazon"
        }
    }

    /**
     * getSerial can throw without the needed permission, which runCatching turns into blank; the
     * Build.UNKNOWN placeholder is reported as blank too.
     */
    private fun buildActivationSerial(): String {
        val serial = runCatching {
            @Suppress("DEPRECATION")
            Build.getSerial()
        }.getOrNull().orEmpty().trim()
        return if (serial.isBlank() || serial.equals(Build.UNKNOWN, ignoreCase = true)) "" else serial
    }

    /**
     * Sets an error message when the device id is blank, so callers only need to redraw and
     * return.
     */
    private fun ensureActivationDeviceIdentityAvailable(): Boolean {
        if (buildActivationDeviceId().isNotBlank()) {
            return true
        }

        setActivationMessage(getString(R.string.settings_activation_identity_error), isError = true)
        return false
    }

    /**
     * Uppercases, keeps letters, digits and dashes, then trims dashes from both ends: "-x-1-"
     * becomes "X-1".
     */
    private fun sanitizeActivationCodeText(value: String): String {
        return value
            .uppercase(Locale.US)
            .filter { it.isLetterOrDigit() || it == '-' }
            .trim('-')
    }

    /**
     * Stores only; callers must call updateActivationUi to show the new text.
     */
    private fun setActivationMessage(message: String, isError: Boolean) {
        activationStatusMessage = message
        activationStatusIsError = isError
    }

    /**
     * Every call stamps lastCheckedAtMillis with now, saves, raises activationChanged and
     * refreshes the result. A blank expiry becomes "-", MACs are trimmed and the checked MAC
     * uppercased. The error flag is set when validation failed or paid access is denied.
     */
    private fun applyActivationState(
        status: String,
        expiryDate: String = activationState.expiryDate,
        backendVirtualMac: String = activationState.backendVirtualMac,
        planType: String = activationState.planType,
        checkedVirtualMac: String = activationState.checkedVirtualMac,
        validationSucceeded: Boolean
    ) {
        activationState = activationState.copy(
            status = status,
            expiryDate = expiryDate.ifBlank { "-" },
            lastCheckedAtMillis = System.currentTimeMillis(),
            backendVirtualMac = backendVirtualMac.trim(),
            planType = planType.trim(),
            checkedVirtualMac = checkedVirtualMac.trim().uppercase(Locale.US)
        )
        activationStorage.save(activationState)
        activationChanged = true
        activationStatusIsError = !validationSucceeded || !activationState.allowsPaidAccess()
        updateResultState()
    }

    /**
     * Blocked statuses are kept; anything else becomes "unverified", so a failed check never
     * upgrades access. The friendly message uses the checklicense context.
     */
    internal fun markActivationValidationFailed(trigger: String, rawMessage: String) {
        val status = if (activationState.isBlocked()) activationState.normalizedStatus else "unverified"
        applyActivationState(
            status = status,
            expiryDate = activationState.expiryDate,
            backendVirtualMac = activationState.backendVirtualMac,
            validationSucceeded = false
        )
        setActivationMessage(
            buildActivationFriendlyErrorMessage(
                rawMessage = rawMessage,
                status = status,
                context = "checklicense"
            ),
            isError = true
        )
        AppLogging.w(
            "STBAirSettings2",
            "settings2_activation_validation_failed trigger=$trigger status=$status summary=$rawMessage"
        )
    }


    /**
     * The backend MAC takes precedence over the request's MAC. Only a backend MAC is written
     * everywhere through persistUpdatedVirtualMac; invalid MACs stop here without touching state.
     */
    private fun syncVirtualMacFromActivationPayload(payload: JSONObject, requestVirtualMac: String) {
        val backendMac = extractActivationVirtualMac(payload)
            .trim()
            .uppercase(Locale.US)
        val activationMac = if (backendMac.isNotBlank()) backendMac else requestVirtualMac.trim().uppercase(Locale.US)
        // Neither MAC valid: nothing is saved, not even activation state.
        if (!isValidVirtualMac(activationMac)) return
        if (!activationMac.equals(resolvedCurrentVirtualMac(), ignoreCase = true)) {
            // Only a change from the current MAC writes storage and raises portalConfigChanged;
            // activation state takes the MAC either way.
            if (backendMac.isNotBlank()) {
                persistUpdatedVirtualMac(activationMac)
            } else {
                // No MAC from the backend: only the default MAC is updated.
                portalStorage.updateDefaultMac(activationMac)
            }
            portalConfigChanged = true
        }
        activationState = activationState.copy(backendVirtualMac = activationMac)
        activationStorage.save(activationState)
    }

    /**
     * Missing status becomes "unknown", missing expiry "-", a missing plan keeps the old plan and
     * a missing MAC uses the current one.
     */
    private fun updateActivationStateFromPayload(payload: JSONObject) {
        val rawStatus = extractActivationStatus(payload)
        val status = rawStatus.ifBlank { "unknown" }
        val expiry = extractActivationExpiryLabel(payload).ifBlank { "-" }
        val planType = extractActivationPlanType(payload).ifBlank { activationState.planType }
        val virtualMac = extractActivationVirtualMac(payload).ifBlank { resolvedCurrentVirtualMac() }
        applyActivationState(
            status = status,
            expiryDate = expiry,
            backendVirtualMac = virtualMac,
            planType = planType,
            checkedVirtualMac = resolvedCurrentVirtualMac(),
            validationSucceeded = true
        )
    }

    /**
     * Runs only when the payload has a non-empty portals array. A MAC in the payload forces
     * existing portals to be replaced; without one the current MAC is used and existing portals
     * are not forced. The runtime cache then points at the restored active portal, or a demo
     * config when no slot matches.
     */
    private fun restorePortalStateFromActivationPayloadIfNeeded(payload: JSONObject) {
        val restoreData = extractActivationPortalRestoreData(payload) ?: return
        if (restoreData.portals.isEmpty()) {
            return
        }

        val payloadVirtualMac = extractActivationVirtualMac(payload)
            .trim()
            .uppercase(Locale.US)
        val backendVirtualMac = payloadVirtualMac.ifBlank { resolvedCurrentVirtualMac() }
        val savedActivationDeviceId = buildActivationDeviceId().ifBlank { PortalStorage.resolveStableDeviceId(this) }

        // Device id falls back to the stable id from PortalStorage when the activation id is
        // blank.
        val restoredConfig = portalStorage.syncPortalsFromBackend(
            portals = restoreData.portals,
            activePortalId = restoreData.activePortalId,
            virtualMac = backendVirtualMac,
            deviceId = savedActivationDeviceId,
            forceReplaceExisting = payloadVirtualMac.isNotBlank()
        )
        // The active portal is the one whose slot equals the restored active slot.
        val activePortal = restoredConfig.portals.firstOrNull { it.slot == restoredConfig.activeSlot }
        val restoredEffectiveConfig = activePortal?.toConfig()
            ?: PortalStorage.buildDemoConfig(this, restoredConfig.virtualMac)

        // Replaces the cached config and clears the field that follows it.
        MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(
            restoredEffectiveConfig,
            null
        )
        portalConfigChanged = true
        loadCategoryVisibilityState(restoredEffectiveConfig.baseUrl)
        updateResultState()
    }

    /**
     * Searches up to three levels, depths 0 to 2, through data, device, license and result. A
     * false is_valid found at any of those depths forces a blocked-type status.
     */
    private fun extractActivationStatus(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        val explicitStatus = payload.optString("status").trim().lowercase(Locale.US)
        val explicitValidity = extractActivationBooleanRecursive(payload, "is_valid")
        // blocked, inactive or expired pass through; any other status, even "trial" or "active",
        // becomes "expired".
        if (explicitValidity == false) {
            return when (explicitStatus) {
                "blocked", "inactive", "expired" -> explicitStatus
                else -> "expired"
            }
        }
        // An explicit status wins next; otherwise a true is_valid or success means "active", and
        // only then are nested objects searched.
        if (explicitStatus.isNotBlank()) return explicitStatus
        if (explicitValidity == true || extractActivationBooleanRecursive(payload, "success") == true) {
            return "active"
        }
        // The first nested object that yields a status wins, in this key order.
        listOf("data", "device", "license", "result").forEach { key ->
            val nested = payload.optJSONObject(key)
            val nestedStatus = extractActivationStatus(nested, depth + 1)
            if (nestedStatus.isNotBlank()) return nestedStatus
        }
        return ""
    }

    /**
     * The first non-null value wins, checking this object's key before the nested objects in data,
     * device, license, result order.
     */
    private fun extractActivationBooleanRecursive(payload: JSONObject?, key: String, depth: Int = 0): Boolean? {
        if (payload == null || depth > 2) return null
        payload.optFlexibleBoolean(key)?.let { return it }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationBooleanRecursive(nested, key, depth + 1)
            if (nestedValue != null) return nestedValue
        }
        return null
    }

    /**
     * Returns the first expiry key found at the shallowest depth; the text "null" counts as
     * absent, as optString yields it for JSON null.
     */
    private fun extractActivationExpiryLabel(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("expiration_date", "expiry_date", "expires_at", "expirationDate", "expiryDate")) {
            val value = payload.optString(key).trim()
            // Values are returned raw; formatExpiryDateForDisplay shortens them for display.
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationExpiryLabel(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    private fun extractActivationPlanType(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("plan_type", "planType", "plan", "license_plan", "subscription_type")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationPlanType(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    /**
     * Only a value that passes the MAC format counts, so a malformed key is skipped and the search
     * goes on.
     */
    private fun extractActivationVirtualMac(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("virtual_mac", "backend_virtual_mac", "virtualMac", "mac")) {
            val value = payload.optString(key).trim().uppercase(Locale.US)
            if (isValidVirtualMac(value)) return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationVirtualMac(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    /**
     * Message keys are tried in this order, so a "message" beats an "error" in the same object.
     */
    private fun extractActivationMessageRecursive(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("message", "error", "detail", "reason", "msg", "block_msg")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationMessageRecursive(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    /**
     * True when any of the three signals exists, even if the signal says the licence is invalid.
     */
    private fun payloadContainsActivationState(payload: JSONObject): Boolean {
        return extractActivationStatus(payload).isNotBlank() ||
            extractActivationBooleanRecursive(payload, "is_valid") != null ||
            extractActivationBooleanRecursive(payload, "success") != null
    }

    /**
     * Any of active or trial status, success true or is_valid true counts as a successful submit.
     */
    private fun activationSubmitSucceeded(payload: JSONObject): Boolean {
        val activationStatus = extractActivationStatus(payload)
        return activationStatus == "active" ||
            activationStatus == "trial" ||
            extractActivationBooleanRecursive(payload, "success") == true ||
            extractActivationBooleanRecursive(payload, "is_valid") == true
    }

    /**
     * Status 409, or a message containing "transfer" or "another device" in any case; the message
     * comes from the payload, then the error text, then the raw body.
     */
    private fun requiresActivationTransferConfirmation(response: ActivationResponse): Boolean {
        val message = extractActivationMessageRecursive(response.payload)
            .ifBlank { response.errorMessage.ifBlank { response.rawBody } }
            .lowercase(Locale.US)
        return response.statusCode == 409 ||
            message.contains("confirm transfer") ||
            message.contains("transfer") ||
            message.contains("linked to another device") ||
            message.contains("another device")
    }

    /**
     * Active portal id from the first matching key at the shallowest depth; blank when none.
     */
    private fun extractActivationActivePortalId(payload: JSONObject?, depth: Int = 0): String {
        if (payload == null || depth > 2) return ""
        for (key in listOf("active_portal_id", "activePortalId", "portal_id")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank() && value != "null") return value
        }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationActivePortalId(nested, depth + 1)
            if (nestedValue.isNotBlank()) return nestedValue
        }
        return ""
    }

    /**
     * First "portals" array found, searched the same way as the other lookups.
     */
    private fun extractActivationPortalsArray(payload: JSONObject?, depth: Int = 0): JSONArray? {
        if (payload == null || depth > 2) return null
        payload.optJSONArray("portals")?.let { return it }
        listOf("data", "device", "license", "result").forEach { nestedKey ->
            val nested = payload.optJSONObject(nestedKey)
            val nestedValue = extractActivationPortalsArray(nested, depth + 1)
            if (nestedValue != null) return nestedValue
        }
        return null
    }

    // Parsing activation portal payloads, the activation transfer dialog, friendly activation and
    // error messages, recursive payload lookups, and the inline device-update QR panel.

    private fun extractActivationPortalRestoreData(payload: JSONObject): ActivationPortalRestoreData? {
        // Returns null when no portals array exists; every portal gets the payload MAC, or the
        // current MAC when the payload has none.
        val portalsArray = extractActivationPortalsArray(payload) ?: return null
        val fallbackMac = extractActivationVirtualMac(payload).trim().uppercase(Locale.US).ifBlank {
            resolvedCurrentVirtualMac()
        }
        val portals = mutableListOf<ServerPortal>()
        // slot is index + 1 even across skipped entries: with items 0 and 2 valid and item 1
        // lacking a URL, the slots are 1 and 3.
        for (index in 0 until portalsArray.length()) {
            val item = portalsArray.optJSONObject(index) ?: continue
            // The URL is tried under four keys in turn; an item with none is skipped.
            val url = item.optString("url").trim().ifBlank {
                item.optString("portal_url").trim()
            }.ifBlank {
                item.optString("baseUrl").trim()
            }.ifBlank {
                item.optString("base_url").trim()
            }
            if (url.isBlank()) {
                continue
            }
            // Name and id fall back through alternate keys and may stay blank.
            val portalName = item.optString("name").trim().ifBlank {
                item.optString("portal_name").trim()
            }
            val portalId = item.optString("id").trim().ifBlank {
                item.optString("portal_id").trim()
            }.ifBlank {
                item.optString("uuid").trim()
            }
            // is_active or isActive being true in any flexible form marks the item active.
            val isItemActive = item.optFlexibleBoolean("is_active") == true ||
                item.optFlexibleBoolean("isActive") == true
            portals += ServerPortal(
                slot = index + 1,
                name = portalName,
                baseUrl = url,
                macAddress = fallbackMac,
                remotePortalId = portalId,
                isActive = isItemActive
            )
        }
        // Returns data even when every item was skipped; the caller checks for an empty list.
        return ActivationPortalRestoreData(
            activePortalId = extractActivationActivePortalId(payload),
            portals = portals
        )
    }

    /**
     * Cancel takes focus first. Confirming dismisses and resubmits the same code with
     * confirmTransfer set; any dismissal restores focus on the activation page.
     */
    private fun showActivationTransferConfirmationDialog(licenseCode: String, rawMessage: String) {
        val transferMessage = rawMessage.ifBlank {
            getString(R.string.settings_activation_transfer_message)
        }
        val dialog = MaterialAlertDialogBuilder(
            ContextThemeWrapper(
                this,
                AppThemeStorage.load(this).dialogThemeResId
            ),
            AppThemeStorage.load(this).dialogThemeResId
        )
            .setTitle(R.string.settings_activation_transfer_title)
            .setMessage(transferMessage)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.settings_activation_transfer_button, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(
                resolveThemeColor(R.attr.stbColorTextSoft)
            )
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(
                resolveThemeColor(R.attr.stbColorAccent)
            )
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.requestFocus()
            // A custom click listener replaces the default dismiss, so dismissal happens here
            // before the resubmit.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                dialog.dismiss()
                submitActivationCode(
                    confirmTransfer = true,
                    presetCode = licenseCode
                )
            }
        }
        // The dismiss listener also runs after the confirm click, before the resubmit sets busy.
        dialog.setOnDismissListener {
            restoreActivationPageFocus(preferActivateButton = hasActivationCodeInput())
        }
        dialog.show()
        dialog.window?.decorView?.let { AppTransparencyHelper.apply(it) }
    }

    /**
     * Any already-active wording wins; an active or trial status gives the new-activation text;
     * anything else falls back to the already-activated text.
     */
    private fun buildActivationFriendlySuccessMessage(rawMessage: String, status: String): String {
        val normalizedMessage = rawMessage.trim().lowercase(Locale.US)
        return when {
            normalizedMessage.contains("already active") ||
                normalizedMessage.contains("already activated") ->
                "This device is already activated."
            status == "active" || status == "trial" ->
                "Your device is now activated. You can start watching."
            else ->
                "This device is already activated."
        }
    }

    /**
     * Trial text includes the formatted expiry when it is known; unknown statuses go through the
     * error mapping.
     */
    private fun buildActivationFriendlyStatusMessage(status: String, rawMessage: String): String {
        return when (status.trim().lowercase(Locale.US)) {
            "active" -> "Your device is active."
            "trial" -> {
                val formattedExpiry = formatExpiryDateForDisplay(activationState.expiryDate)
                if (formattedExpiry.isNotBlank() && formattedExpiry != "-") {
                    "Trial access is active until $formattedExpiry."
                } else {
                    "Trial access is active."
                }
            }
            "unverified" ->
                getString(R.string.settings_activation_demo_only_unverified)
            else -> buildActivationFriendlyErrorMessage(rawMessage, status, "checklicense")
        }
    }

    /**
     * Branches are tried top to bottom and the first match wins, so order sets meaning: a 403 with
     * "transfer limit" gets the limit text before the later transfer branch, and "blocked" beats
     * "expired" when both appear.
     */
    private fun buildActivationFriendlyErrorMessage(
        rawMessage: String,
        status: String,
        context: String,
        statusCode: Int = 0
    ): String {
        val normalizedContext = context.trim().lowercase(Locale.US)
        val normalizedStatus = status.trim().lowercase(Locale.US)
        val normalizedMessage = rawMessage.trim().lowercase(Locale.US)
        return when {
            normalizedMessage.isBlank() && normalizedContext == "checklicense" && normalizedStatus == "active" ->
                "Your device is active."
            normalizedMessage.contains("enter a license code") ||
                normalizedMessage.contains("license code is required") ||
                normalizedMessage.contains("license code required") ->
                getString(R.string.settings_activation_message_code_required)
            normalizedMessage.contains("timeout") ||
                normalizedMessage.contains("timed out") ->
                "The request took too long. Check your internet connection and try again."
            normalizedMessage.contains("unable to reach") ||
                normalizedMessage.contains("request start failed") ||
                normalizedMessage.contains("request failed") ||
                normalizedMessage.contains("service unavailable") ||
                normalizedMessage.contains("http 500") ||
                normalizedMessage.contains("http 502") ||
                normalizedMessage.contains("http 503") ||
                normalizedMessage.contains("http 504") ->
                "We could not reach the activation service right now. Please try again in a moment."
            normalizedMessage.contains("already active") ||
                normalizedMessage.contains("already activated") ->
                "This device is already activated."
            normalizedMessage.contains("device not found") ||
                normalizedMessage.contains("open the app on your tv first") ->
                "Device not found. Please open the app on your TV first."
            // Only a 403 status together with that wording reaches the limit text.
            statusCode == 403 && normalizedMessage.contains("transfer limit") ->
                "Transfer limit reached for this license code."
            // "forbidden" wording is treated like a blocked status.
            normalizedStatus == "blocked" ||
                normalizedMessage.contains("blocked") ||
                normalizedMessage.contains("forbidden") ->
                "This device cannot be activated with this code. Please contact support."
            statusCode == 409 ||
                normalizedMessage.contains("another device") ||
                normalizedMessage.contains("different device") ||
                normalizedMessage.contains("already used") ||
                normalizedMessage.contains("linked to another device") ||
                normalizedMessage.contains("transfer") ||
                normalizedMessage.contains("in use") ->
                "This code is already being used on another device."
            normalizedStatus == "expired" ||
                normalizedMessage.contains("expired") ||
                normalizedMessage.contains("expire") -> {
                if (normalizedContext == "activatelicense") {
                    "This code has expired. Please use a new code."
                } else {
                    "Your access has expired. Enter a new activation code to continue."
                }
            }
            normalizedStatus == "inactive" ||
                normalizedMessage.contains("inactive") ||
                normalizedMessage.contains("not active") ->
                "This device is not activated yet."
            normalizedMessage.contains("invalid") ||
                normalizedMessage.contains("incorrect") ||
                normalizedMessage.contains("wrong") ||
                normalizedMessage.contains("does not exist") ->
                "Invalid license code. Check the code and try again."
            (statusCode in 400..499) ||
                normalizedMessage.contains("http 4") -> {
                // A 404 with a blank message in the activatelicense context reaches this branch
                // and gets the check-your-code text.
                if (normalizedContext == "activatelicense") {
                    "We could not activate your device. Please check your code and try again."
                } else {
                    "We could not verify your activation right now. Please try again."
                }
            }
            normalizedContext == "checklicense" ->
                "We could not verify your activation right now. Please try again."
            else ->
                "We could not activate your device right now. Please try again."
        }
    }

    /**
     * Falls back to the exception's class simple name when the message is null or blank.
     */
    fun buildThrowableMessageSummary(error: Throwable): String {
        val message = error.message?.takeIf { it.isNotBlank() }
        return message ?: error.javaClass.simpleName
    }

    /**
     * Unlike extractActivationVirtualMac, this follows data, device, result and js with no depth
     * cap, and tries its keys in a different order.
     */
    private fun extractVirtualMacRecursive(payload: JSONObject?): String {
        if (payload == null) {
            return ""
        }
        val directKeys = listOf("virtual_mac", "virtualMac", "mac", "backend_virtual_mac")
        for (directKey in directKeys) {
            val candidate = payload.optString(directKey).trim().uppercase(Locale.US)
            if (isValidVirtualMac(candidate)) {
                return candidate
            }
        }
        val nestedKeys = listOf("data", "device", "result", "js")
        for (nestedKey in nestedKeys) {
            val nestedPayload = payload.optJSONObject(nestedKey) ?: continue
            val nestedCandidate = extractVirtualMacRecursive(nestedPayload)
            if (nestedCandidate.isNotBlank()) {
                return nestedCandidate
            }
        }
        return ""
    }

    /**
     * Same shape as extractVirtualMacRecursive, returning the first flexible boolean for key.
     */
    private fun extractBooleanRecursive(payload: JSONObject?, key: String): Boolean? {
        if (payload == null) {
            return null
        }
        payload.optFlexibleBoolean(key)?.let { return it }
        val nestedKeys = listOf("data", "device", "result", "js")
        for (nestedKey in nestedKeys) {
            val nestedPayload = payload.optJSONObject(nestedKey) ?: continue
            val nestedValue = extractBooleanRecursive(nestedPayload, key)
            if (nestedValue != null) {
                return nestedValue
            }
        }
        return null
    }

    private fun setInlineDeviceUpdateQrStatus(message: String, isError: Boolean = false) {
        updateMacQrStatusText.text = message
        updateMacQrStatusText.setTextColor(
            resolveThemeColor(
                if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted
            )
        )
    }

    private fun setInlineDeviceUpdateQrLoading(loading: Boolean) {
        updateMacQrProgress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Placeholder image, spinner hidden and the instruction text: the panel's idle state.
     */
    private fun resetInlineDeviceUpdateQrPanel() {
        updateMacQrImage.setImageResource(R.drawable.no_image_available)
        setInlineDeviceUpdateQrLoading(false)
        setInlineDeviceUpdateQrStatus(
            getString(R.string.settings_device_update_qr_instruction)
        )
    }

    /**
     * Clears the pair id and bumps the sequence first, so a running coroutine quits at its next
     * check even when its job is not cancelled. A remote cancel runs on IO only when requested,
     * not terminal, and a pair id existed; failures are only logged.
     */
    private fun stopDeviceUpdateQrPairing(cancelRemote: Boolean) {
        // The id is copied before being cleared so the remote cancel still knows which pair to
        // cancel.
        val pairIdToCancel = deviceUpdateQrPairId
        deviceUpdateQrPairId = ""
        deviceUpdateQrPairingSeq += 1
        deviceUpdateQrPairingStarting = false
        if (!deviceUpdateQrPairingTerminal) {
            deviceUpdateQrPairingJob?.cancel()
        }
        deviceUpdateQrPairingJob = null
        // A terminal pairing was already ended by the server, so no cancel is sent.
        if (cancelRemote && !deviceUpdateQrPairingTerminal && pairIdToCancel.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                runCatching { portalPairingService.cancelPairing(pairIdToCancel) }.onFailure { e ->
                    AppLogging.w(TAG, "settings2_device_update_qr_cancel_failed pairId=$pairIdToCancel", e)
                }
            }
        }
    }

    // A pairing run stops as soon as the sequence number changes or the page is left.
    private fun startInlineDeviceUpdateQrPairing(forceRestart: Boolean) {
        if (currentPage != Settings2Page.UPDATE_MAC) return
        // A non-forced call returns while a run is active or starting; forceRestart also asks the
        // server to cancel the previous pair.
        if (!forceRestart && (deviceUpdateQrPairingJob?.isActive == true || deviceUpdateQrPairingStarting)) return
        stopDeviceUpdateQrPairing(forceRestart)
        deviceUpdateQrPairingTerminal = false
        deviceUpdateQrPairingStarting = true
        resetInlineDeviceUpdateQrPanel()
        // Captures the sequence after the stop above bumped it, so this run is the current one.
        val pairingSeq = deviceUpdateQrPairingSeq
        deviceUpdateQrPairingJob = lifecycleScope.launch {
            try {
                setInlineDeviceUpdateQrLoading(true)
                updateMacQrImage.setImageResource(R.drawable.no_image_available)
                setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_loading))
                val request = withContext(Dispatchers.IO) { buildPairingCreateRequest() }
                // Re-checked after every suspension, since the user may have left the page or
                // restarted pairing in the meantime.
                if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                if (request.deviceId.isBlank()) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_missing_device_id), isError = true)
                    return@launch
                }
                val creation = withContext(Dispatchers.IO) { requestPairingCreate(request) }
                if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                val createPayload = creation.payload
                if (!creation.ok || createPayload == null) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(creation.errorMessage.ifBlank { getString(R.string.settings_device_update_qr_error) }, isError = true)
                    return@launch
                }
                val pairId = createPayload.optString("pair_id").trim()
                val qrUrl = createPayload.optString("qr_url").trim()
                if (pairId.isBlank() || qrUrl.isBlank()) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_error), isError = true)
                    return@launch
                }
                deviceUpdateQrPairId = pairId
                // The pair id is stored before the QR renders, so a stop during rendering can
                // still cancel it remotely.
                renderPortalQrCode(updateMacQrImage, qrUrl)
                if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                deviceUpdateQrPairingStarting = false
                setInlineDeviceUpdateQrLoading(false)
                setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_waiting))
                // Polls every 2.5 seconds until a terminal status, a failed poll, leaving the page
                // or a newer run; an unknown status on an ok poll just waits for the next round.
                while (true) {
                    if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                    delay(2500)
                    val poll = withContext(Dispatchers.IO) { pollPairing(pairId) }
                    if (pairingSeq != deviceUpdateQrPairingSeq || currentPage != Settings2Page.UPDATE_MAC) return@launch
                    val pollPayload = poll.payload
                    val status = pollPayload?.optString("status").orEmpty().trim().lowercase(Locale.US)
                    when (status) {
                        "completed" -> {
                            // Terminal is set before parsing, so a later stop will not cancel a
                            // pairing the server already finished.
                            deviceUpdateQrPairingTerminal = true
                            val payload = parseCompletedDeviceUpdateQrPayload(pollPayload?.optJSONObject("payload"))
                            if (payload == null) {
                                setInlineDeviceUpdateQrLoading(false)
                                setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_invalid_payload), isError = true)
                                return@launch
                            }
                            val result = applyDeviceUpdateQrPayload(payload)
                            setInlineDeviceUpdateQrLoading(false)
                            setInlineDeviceUpdateQrStatus(result.statusMessage, isError = result.isError)
                            setUpdateMacStatus(result.statusMessage, result.isError)
                            return@launch
                        }

                        "expired" -> {
                            deviceUpdateQrPairingTerminal = true
                            setInlineDeviceUpdateQrLoading(false)
                            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_expired), isError = true)
                            return@launch
                        }

                        "cancelled" -> {
                            deviceUpdateQrPairingTerminal = true
                            setInlineDeviceUpdateQrLoading(false)
                            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_cancelled), isError = true)
                            return@launch
                        }

                        "pending" -> {
                            setInlineDeviceUpdateQrStatus(getString(R.string.settings_device_update_qr_waiting))
                            continue
                        }
                    }
                    // Reached only for statuses not handled above; a failed poll ends the run with
                    // its error text.
                    if (!poll.ok) {
                        setInlineDeviceUpdateQrLoading(false)
                        setInlineDeviceUpdateQrStatus(
                            poll.errorMessage.ifBlank { getString(R.string.settings_device_update_qr_error) },
                            isError = true
                        )
                        return@launch
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown; other errors are shown only if this run is still
                // current and on its page.
                throw e
            } catch (e: Exception) {
                AppLogging.e(TAG, "settings2_device_update_qr_flow_failed", e)
                if (pairingSeq == deviceUpdateQrPairingSeq && currentPage == Settings2Page.UPDATE_MAC) {
                    setInlineDeviceUpdateQrLoading(false)
                    setInlineDeviceUpdateQrStatus(e.message?.takeIf { it.isNotBlank() } ?: getString(R.string.settings_device_update_qr_error), isError = true)
                }
            } finally {
                // Only the current run may clear the starting flag, so a stale run leaves a newer
                // run's flag alone.
                if (pairingSeq == deviceUpdateQrPairingSeq) {
                    deviceUpdateQrPairingStarting = false
                }
            }
        }
    }

    /**
     * Sets the bitmap on the main thread once it has been built.
     */
    private suspend fun renderPortalQrCode(target: ImageView, qrUrl: String) {
        // Generate the QR bitmap off the main thread.
        val bitmap = withContext(Dispatchers.Default) {
            portalQrBitmap(qrUrl)
        }

        target.setImageBitmap(bitmap)
    }

    /**
     * Portal fields come from the nested portal object first, then flat keys; a missing portal
     * object reads as blank through the nullable extensions.
     */
    private fun parseCompletedDeviceUpdateQrPayload(payload: JSONObject?): CompletedDeviceUpdateQrPayload? {
        if (payload == null) {
            return null
        }

        val portalJson = payload.optJSONObject("portal")
        val portalId = portalJson.optStringOrBlank("id").ifBlank { payload.optStringOrBlank("portal_id") }
        val portalName = portalJson.optStringOrBlank("name").ifBlank { payload.optStringOrBlank("portal_name") }
        val portalUrl = portalJson.optStringOrBlank("url").ifBlank { payload.optStringOrBlank("portal_url") }
        val actionType = payload.optStringOrBlank("action_type")
        // is_active defaults to true when absent or unreadable in both places.
        val isActive = portalJson.optBooleanFlexibleOrNull("is_active")
            ?: payload.optBooleanFlexibleOrNull("is_active")
            ?: true
        val virtualMac = normalizeVirtualMacValue(payload.optStringOrBlank("virtual_mac"))
        val hasPortalData = portalName.isNotBlank() && portalUrl.isNotBlank()

        // Portal data needs both a name and a URL; a payload with neither that nor a MAC is
        // rejected.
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

    /**
     * Applies a completed pairing payload: a MAC change first, then a portal save unless custom
     * portals are blocked, then cache and panel refreshes. The result reports what was applied and
     * which message to show.
     */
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

        // A valid MAC that differs is saved first, so a portal save that follows uses it.
        if (hasValidRequestedVirtualMac && !effectiveVirtualMac.equals(currentVirtualMac, ignoreCase = true)) {
            persistUpdatedVirtualMac(effectiveVirtualMac)
            portalConfigChanged = true
            changed = true
        }

        if (payload.hasPortalData) {
            // Portal changes are refused without paid access or with a required update pending; a
            // MAC change made above still stands.
            if (isCustomPortalUpdatesBlocked()) {
                statusMessage = buildActivationRestrictionStatusMessage()
            } else {
                val nextConfig = PortalConfig(
                    baseUrl = payload.portalUrl,
                    macAddress = effectiveVirtualMac
                ).normalized()
                // An unlocked active portal is updated in place, keeping its remote id when the
                // payload has none; otherwise a new custom portal is added.
                val preferredPortal = currentPortal?.takeUnless { it.locked }

                savedPortal = if (preferredPortal != null) {
                    portalStorage.saveCustomPortal(
                        preferredPortal.copy(
                            name = payload.portalName.ifBlank { extractHostLabel(payload.portalUrl) },
                            baseUrl = nextConfig.baseUrl,
                            macAddress = effectiveVirtualMac,
                            remotePortalId = payload.remotePortalId.takeIf { it.isNotBlank() } ?: preferredPortal.remotePortalId
                        )
                    )
                } else {
                    // addCustomPortal returning null is reported as the portal limit message.
                    val added = portalStorage.addCustomPortal(
                        ServerPortal(
                            name = payload.portalName.ifBlank { extractHostLabel(payload.portalUrl) },
                            baseUrl = nextConfig.baseUrl,
                            macAddress = effectiveVirtualMac,
                            remotePortalId = payload.remotePortalId
                        )
                    )

                    if (added == null) {
                        statusMessage = getString(R.string.server_portals_limit_warning)
                    }
                    added
                }

                // An active payload portal becomes default and active; otherwise a MAC change
                // alone rewrites the current active config with the new MAC.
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

        // Nothing saved and no MAC change: an error result, naming a bad MAC when one was sent.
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

        // The runtime cache gets the stored active portal's config, or a demo config when none is
        // stored.
        val activePortal = portalStorage.loadActivePortal()
        val updatedActiveConfig = activePortal?.toConfig() ?: PortalStorage.buildDemoConfig(this, resolvedCurrentVirtualMac())
        // The cached main-screen state gets the new config and its verified connected config
        // cleared, so a cached copy does not keep the old portal.
        MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(updatedActiveConfig, verifiedConnectedPortalConfig = null)
        portalConfigChanged = true

        refreshRelocatedSettingsPanels()
        updateResultState()

        // Fields are portal applied, MAC applied, message and error flag; an error is reported
        // only when a message was set earlier, such as the limit or restriction text.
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

    /**
     * The stored active portal with its MAC replaced by the resolved current MAC; null when no
     * active portal is stored.
     */
    internal fun currentActiveServerPortal(): ServerPortal? {
        val currentVirtualMac = resolvedCurrentVirtualMac()
        return portalStorage.loadActivePortal()?.copy(macAddress = currentVirtualMac)
    }

    /**
     * Blocked without paid access or while a required update is pending.
     */
    private fun isCustomPortalUpdatesBlocked(): Boolean {
        return !activationState.allowsPaidAccess() || isRequiredAppUpdatePending()
    }

    /**
     * False whenever no update info is held.
     */
    private fun isRequiredAppUpdatePending(): Boolean {
        return latestAppUpdateInfo?.required == true
    }

    /**
     * A required update pending with paid access shows the update message; otherwise the text
     * depends on status, and inactive shares the blocked text.
     */
    private fun buildActivationRestrictionStatusMessage(): String {
        return when {
            activationState.allowsPaidAccess() && isRequiredAppUpdatePending() ->
                latestAppUpdateInfo?.message?.takeIf { it.isNotBlank() }
                    ?: "Please update VelviLin to continue using custom portals."
            activationState.normalizedStatus == "blocked" -> getString(R.string.settings_activation_demo_only_blocked)
            activationState.normalizedStatus == "expired" -> getString(R.string.settings_activation_demo_only_expired)
            activationState.normalizedStatus == "inactive" -> getString(R.string.settings_activation_demo_only_blocked)
            else -> getString(R.string.settings_activation_demo_only_unverified)
        }
    }

    private fun handleAppUpdateInfo(updateInfo: AppUpdateInfo?, trigger: String) {
        // Update info is not kept here; the device info update panel stays hidden.
        latestAppUpdateInfo = null

        updateDeviceInfoAppUpdatePanel()
    }

    /**
     * Skips when the activity is finishing or destroyed. Title and message fall back to fixed text
     * when the update info has none.
     */
    private fun showAppUpdateDialog(
        update: AppUpdateInfo,
        required: Boolean,
        trigger: String
    ) {
        if (isFinishing || isDestroyed) {
            return
        }

        val activeDialog = activeAppUpdateDialog?.takeIf { it.isShowing }

        // An open optional dialog is replaced only by a required one; any other case keeps the
        // dialog already shown.
        activeDialog?.let { existingDialog ->
            if (!activeAppUpdateDialogRequired && required) {
                existingDialog.dismiss()
            } else {
                return
            }
        }

        AppLogging.i(
            TAG,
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

        // A required update cannot be cancelled by back or outside touch and keeps its dialog open
        // after Update Now.
        dialog.setCancelable(!required)
        dialog.setCanceledOnTouchOutside(!required)

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))

            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            // The custom listener replaces the default dismiss, which is why only the optional
            // case dismisses here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                openAppUpdateDownload(update)

                if (!required) {
                    dialog.dismiss()
                }
            }
        }

        // Clears the fields only if this dialog is still the tracked one.
        dialog.setOnDismissListener {
            if (activeAppUpdateDialog === dialog) {
                activeAppUpdateDialog = null
                activeAppUpdateDialogRequired = false
            }
        }

        activeAppUpdateDialog = dialog
        activeAppUpdateDialogRequired = required

        dialog.show()
        dialog.window?.decorView?.let { decorView ->
            AppFontScaleHelper.applyToViewTree(decorView)
            AppTransparencyHelper.apply(decorView)
        }
    }

    /**
     * Base message, then the latest version and download URL, each after a blank line when
     * present.
     */
    private fun buildAppUpdateDialogMessage(update: AppUpdateInfo, required: Boolean): String {
        val baseMessage = update.message?.takeIf { it.isNotBlank() }
            ?: if (required) {
                "Please update VelviLin to continue using the app."
            } else {
                "A new VelviLin version is available."
            }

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

    /**
     * Title, optional version, then the message or a required or default fallback on the next
     * line.
     */
    private fun buildDeviceInfoUpdateMessage(update: AppUpdateInfo): String {
        val fallbackMessage = if (update.required) {
            getString(R.string.settings2_update_notice_required_message)
        } else {
            getString(R.string.settings2_update_notice_default_message)
        }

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

    // The app update flow: the update APK download, its progress, and the install and
    // unknown-source permission dialogs.

    private fun startAppUpdateApkDownload(update: AppUpdateInfo) {
        updateDeviceInfoAppUpdatePanel()
    }

    /**
     * Registered at most once; on API 33 and later the non-exported flag keeps other apps from
     * delivering broadcasts to this receiver.
     */
    private fun registerAppUpdateDownloadReceiver() {
        if (appUpdateDownloadReceiverRegistered) return

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The flagged overload exists only from API 33, so older versions use the deprecated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(appUpdateDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(appUpdateDownloadReceiver, filter)
        }
        appUpdateDownloadReceiverRegistered = true
    }

    /**
     * unregisterReceiver throws when the receiver is not registered; runCatching absorbs that and
     * the flag is cleared either way.
     */
    private fun unregisterAppUpdateDownloadReceiver() {
        if (!appUpdateDownloadReceiverRegistered) return
        runCatching {
            unregisterReceiver(appUpdateDownloadReceiver)
        }
        appUpdateDownloadReceiverRegistered = false
    }

    /**
     * Queries DownloadManager for the id. A missing manager, cursor or row, a non-success status
     * or a missing file each go to the failure path with a reason tag. On success the file is kept
     * as pending, the id reset, polling stopped and the install dialog shown.
     */
    private fun handleAppUpdateDownloadComplete(downloadId: Long) {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (manager == null) {
            handleAppUpdateDownloadFailed("missing_download_manager")
            return
        }

        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = runCatching { manager.query(query) }.getOrNull()

        if (cursor == null) {
            handleAppUpdateDownloadFailed("missing_cursor")
            return
        }

        // cursor.use closes the cursor on every return inside the block.
        cursor.use {
            if (!it.moveToFirst()) {
                handleAppUpdateDownloadFailed("empty_cursor")
                return
            }

            val statusColumn = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = if (statusColumn >= 0) it.getInt(statusColumn) else DownloadManager.STATUS_FAILED
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                stopAppUpdateDownloadProgressPolling()
                handleAppUpdateDownloadFailed("status_$status")
                return
            }

            val localUriColumn = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val localUriText = if (localUriColumn >= 0) it.getString(localUriColumn).orEmpty() else ""
            val apkFile = resolveDownloadedAppUpdateFile(localUriText)
            if (!apkFile.exists()) {
                stopAppUpdateDownloadProgressPolling()
                handleAppUpdateDownloadFailed("file_missing_${apkFile.absolutePath}")
                return
            }

            // Kept before the dialog so a permission detour through onResume can reopen the
            // install for the same file.
            pendingInstallApkFile = apkFile
            appUpdateDownloadId = -1L
            stopAppUpdateDownloadProgressPolling()
            deviceInfoUpdateDownloadButton.isEnabled = true
            val completeText = getString(R.string.settings2_update_notice_download_complete)
            setDeviceInfoUpdateStatus(completeText, isError = false)
            AppLogging.i(TAG, "app_update_download_complete file=${apkFile.absolutePath}")
            showAppUpdateInstallDialog(apkFile)
        }
    }

    /**
     * Logs the reason, resets the id and stops polling; the button is re-enabled only when a
     * download URL is known.
     */
    private fun handleAppUpdateDownloadFailed(reason: String) {
        AppLogging.w(TAG, "app_update_download_failed reason=$reason")
        appUpdateDownloadId = -1L
        stopAppUpdateDownloadProgressPolling()
        // Missing update info keeps the button disabled.
        deviceInfoUpdateDownloadButton.isEnabled = latestAppUpdateInfo?.downloadUrl?.isNotBlank() == true
        val failedText = getString(R.string.settings2_update_notice_download_failed)
        setDeviceInfoUpdateStatus(failedText, isError = true)
    }

    /**
     * Removes any queued run first so repeated starts never stack two loops; the first update runs
     * at once.
     */
    private fun startAppUpdateDownloadProgressPolling() {
        appUpdateDownloadProgressHandler.removeCallbacks(appUpdateDownloadProgressRunnable)
        updateAppUpdateDownloadProgress()
        appUpdateDownloadProgressHandler.postDelayed(
            appUpdateDownloadProgressRunnable,
            APP_UPDATE_PROGRESS_POLL_MS
        )
    }

    private fun stopAppUpdateDownloadProgressPolling() {
        appUpdateDownloadProgressHandler.removeCallbacks(appUpdateDownloadProgressRunnable)
    }

    /**
     * Reads the current state of the tracked download and writes a progress line; returns quietly
     * when the manager, cursor or row is missing.
     */
    private fun updateAppUpdateDownloadProgress() {
        val downloadId = appUpdateDownloadId
        if (downloadId <= 0L) return

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = runCatching { manager.query(query) }.getOrNull() ?: return

        cursor.use {
            if (!it.moveToFirst()) return

            val statusColumn = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
            // A missing status column is treated as pending; only FAILED stops the download here.
            val status = if (statusColumn >= 0) it.getInt(statusColumn) else DownloadManager.STATUS_PENDING
            if (status == DownloadManager.STATUS_FAILED) {
                handleAppUpdateDownloadFailed("progress_status_failed")
                return
            }

            val downloadedColumn = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalColumn = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val downloaded = if (downloadedColumn >= 0) it.getLong(downloadedColumn) else 0L
            val total = if (totalColumn >= 0) it.getLong(totalColumn) else -1L

            // Known total shows "x / y downloaded", otherwise bytes so far, otherwise the started
            // text.
            val progressText = when {
                total > 0L -> "${formatDownloadSize(downloaded)} / ${formatDownloadSize(total)} downloaded"
                downloaded > 0L -> "${formatDownloadSize(downloaded)} downloaded"
                status == DownloadManager.STATUS_PENDING -> getString(R.string.settings2_update_notice_download_started)
                else -> getString(R.string.settings2_update_notice_download_started)
            }
            setDeviceInfoUpdateStatus(progressText, isError = false)
        }
    }

    /**
     * Uses binary megabytes: 5,242,880 bytes gives "5.0 MB" and 15,728,640 gives "15 MB", since
     * values of 10 or more drop decimals; zero or less gives "0 MB".
     */
    private fun formatDownloadSize(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        val mb = bytes.toDouble() / (1024.0 * 1024.0)
        return when {
            mb >= 10.0 -> "${mb.toInt()} MB"
            else -> String.format(Locale.US, "%.1f MB", mb)
        }
    }

    /**
     * Uses the path of a file: URI; other schemes or an unparseable URI fall back to
     * appUpdateDownloadFileName in the public Downloads folder.
     */
    private fun resolveDownloadedAppUpdateFile(localUri: String): File {
        val parsed = runCatching { Uri.parse(localUri) }.getOrNull()
        if (parsed != null && parsed.scheme.equals("file", ignoreCase = true)) {
            parsed.path?.takeIf { it.isNotBlank() }?.let { return File(it) }
        }

        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            appUpdateDownloadFileName
        )
    }

    /**
     * Closes any update dialog first. A required update hides cancel and blocks dismissal.
     */
    private fun showAppUpdateInstallDialog(apkFile: File) {
        activeAppUpdateDialog?.dismiss()
        activeAppUpdateDialog = null
        activeAppUpdateDialogRequired = false

        val required = latestAppUpdateInfo?.required == true
        val wrapper = ContextThemeWrapper(this, AppThemeStorage.load(this).dialogThemeResId)

        val builder = MaterialAlertDialogBuilder(wrapper, AppThemeStorage.load(this).dialogThemeResId)
            .setTitle(R.string.settings2_update_install_title)
            .setMessage(R.string.settings2_update_install_message)
            .setPositiveButton(R.string.settings2_update_install_button, null)

        if (!required) {
            builder.setNegativeButton(android.R.string.cancel, null)
        }

        val dialog = builder.create()
        dialog.setCancelable(!required)
        dialog.setCanceledOnTouchOutside(!required)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            // Install does not dismiss the dialog, so it stays up while the user visits permission
            // settings.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                requestInstallDownloadedAppUpdate(apkFile)
            }
        }
        dialog.show()
        dialog.window?.decorView?.let {
            AppFontScaleHelper.applyToViewTree(it)
            AppTransparencyHelper.apply(it)
        }
    }

    /**
     * A missing file stops with an error; a missing permission stores the file and shows the
     * permission dialog.
     */
    private fun requestInstallDownloadedAppUpdate(apkFile: File) {
        if (!apkFile.exists()) {
            val missingText = getString(R.string.settings2_update_install_file_missing)
            setDeviceInfoUpdateStatus(missingText, isError = true)
            return
        }

        pendingInstallApkFile = apkFile
        if (!canRequestUnknownAppInstalls()) {
            pendingInstallAfterUnknownSourcesPermission = true
            showUnknownAppInstallPermissionDialog()
            return
        }

        openDownloadedAppUpdateInstaller(apkFile)
    }

    /**
     * Before API 26 there is no per-app install permission, so it counts as granted.
     */
    private fun canRequestUnknownAppInstalls(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    /**
     * Confirming dismisses and opens the settings; cancel leaves the pending flag set for
     * onResume.
     */
    private fun showUnknownAppInstallPermissionDialog() {
        val wrapper = ContextThemeWrapper(this, AppThemeStorage.load(this).dialogThemeResId)
        val dialog = MaterialAlertDialogBuilder(wrapper, AppThemeStorage.load(this).dialogThemeResId)
            .setTitle(R.string.settings2_update_install_permission_title)
            .setMessage(R.string.settings2_update_install_permission_message)
            .setPositiveButton(R.string.settings2_update_install_permission_button, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                dialog.dismiss()
                openUnknownAppInstallSettings()
            }
        }
        dialog.show()
        dialog.window?.decorView?.let {
            AppFontScaleHelper.applyToViewTree(it)
            AppTransparencyHelper.apply(it)
        }
    }

    /**
     * Opens this package's unknown-sources page on API 26 and later, the general security settings
     * before; if that fails it tries security settings once more and ignores a further failure.
     */
    private fun openUnknownAppInstallSettings() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

        runCatching {
            startActivity(intent)
        }.onFailure {
            runCatching {
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        }
    }

    /**
     * lastPathSegment excludes any query, so "my app v2.apk" becomes "my_app_v2.apk" and a segment
     * "build" becomes "build.apk"; with no segment a name is built from a fixed prefix and the
     * version.
     */
    private fun buildAppUpdateApkFileName(update: AppUpdateInfo, downloadUrl: String): String {
        val fromUrl = runCatching {
            Uri.parse(downloadUrl).lastPathSegment.orEmpty()
        }.getOrDefault("")
        val safeVersion = update.latestVersion.takeIf { it.isNotBlank() } ?: "update"
        val rawName = fromUrl.ifBlank { "VelviLin-$safeVersion.apk" }
        val safeName = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (safeName.endsWith(".apk", ignoreCase = true)) safeName else "$safeName.apk"
    }

    /**
     * Muted colour for progress, danger for errors.
     */
    private fun setDeviceInfoUpdateStatus(message: String, isError: Boolean) {
        deviceInfoUpdateStatusText.text = message
        deviceInfoUpdateStatusText.setTextColor(resolveThemeColor(if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted))
    }

    /**
     * Copies the URL when a clipboard is available and says so; otherwise only shows the URL.
     */
    private fun showOrCopyAppUpdateUrl(downloadUrl: String) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager
        val message = if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("VelviLin update URL", downloadUrl))
            getString(R.string.settings2_update_notice_url_copied, downloadUrl)
        } else {
            getString(R.string.settings2_update_notice_url_visible, downloadUrl)
        }
        setDeviceInfoUpdateStatus(message, isError = false)
    }

    private fun normalizeVirtualMacValue(value: String): String = value.trim().uppercase(Locale.US)

    /**
     * Null receiver, missing key, JSON null and the text "null" in any case all give blank; other
     * values are stringified and trimmed, so 12 gives "12".
     */
    private fun JSONObject?.optStringOrBlank(key: String): String {
        val value = this?.opt(key) ?: return ""
        if (value == JSONObject.NULL) return ""
        return value.toString().trim().takeIf { !it.equals("null", ignoreCase = true) }.orEmpty()
    }

    // Accepts booleans, numbers and common textual flags; anything else yields null.
    private fun JSONObject?.optBooleanFlexibleOrNull(key: String): Boolean? {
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

    /**
     * Drops a trailing slash, the http or https prefix and any path, so a URL with a host and a
     * path yields just the host; blank input gives "Custom Portal".
     */
    internal fun extractHostLabel(url: String): String {
        val trimmed = url.trim().removeSuffix("/")
        if (trimmed.isBlank()) return "Custom Portal"
        return trimmed
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore("/")
            .ifBlank { "Custom Portal" }
    }

    /**
     * Unknown or blank tags show the system-language label.
     */
    private fun currentLanguageLabel(): String {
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

    /**
     * The card itself is always left unselected; selection shows only through the badge's
     * activated state and visibility, with INVISIBLE keeping its space.
     */
    private fun updateSelectableCard(card: View, badge: View, selected: Boolean) {
        card.isSelected = false
        badge.isActivated = selected
        badge.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The one place that switches panels after startup: it updates header, menu highlights and
     * panel visibility, then starts the work tied to the new page.
     */
    private fun selectPage(requestedPage: Settings2Page, requestFocus: Boolean) {
        // Barred pages are redirected before anything else, so the expired check also covers
        // callers such as menu focus.
        val page = if (isExpiredSettingsPage(requestedPage)) {
            Settings2Page.APPLICATION_INFO
        } else {
            normalizeSettings2Page(requestedPage)
        }
        val previousPage = currentPage
        // Leaving background or transparency restores the stored value, undoing any focus preview.
        if (previousPage == Settings2Page.BACKGROUND && page != Settings2Page.BACKGROUND) {
            AppBackgroundHelper.apply(binding.root, AppBackgroundStorage.load(this))
        }
        if (previousPage == Settings2Page.TRANSPARENCY && page != Settings2Page.TRANSPARENCY) {
            AppTransparencyHelper.apply(binding.root, AppTransparencyStorage.load(this))
        }
        currentPage = page
        binding.settings2HeaderTitleText.text = buildSettingsHeader(page)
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

        // Pages listed here hide the shared page title.
        binding.settings2PageTitleText.visibility = if (
            page == Settings2Page.DEVICE_INFO ||
            page == Settings2Page.APPLICATION_INFO ||
            page == Settings2Page.UPDATE_MAC ||
            page == Settings2Page.APPEARANCE ||
            isAppearanceChildPage(page)
        ) View.GONE else View.VISIBLE
        if (binding.settings2PageTitleText.visibility == View.VISIBLE) {
            binding.settings2PageTitleText.setText(page.titleResId)
        }

        // Top-level pages link their first control left to their menu item; sub-pages keep their
        // grid links.
        if (!isAppearanceChildPage(page)) {
            firstFocusableForPage(page).nextFocusLeftId = menuViewForPage(page).id
        }

        if (page == Settings2Page.DEVICE_INFO) {
            refreshRelocatedSettingsPanels()
            // The device-info page checks activation once per instance, passing a 24-hour override
            // (24 × 60 × 60 × 1000 ms) to the cache test and no progress message.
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

        // Application info redraws, loads its QR and checks on every visit with the same override,
        // showing a progress message when it goes to the network.
        if (page == Settings2Page.APPLICATION_INFO) {
            updateActivationUi()
            loadActivationQrCode()
            ensureActivationStatusLoaded(
                force = false,
                showProgressMessage = true,
                trigger = "settings2_application_info",
                cacheTtlOverrideMillis = 24L * 60L * 60L * 1000L
            )
        }

        // Entering UPDATE_MAC from another page forces a fresh pairing; selecting it again keeps a
        // running one. Leaving it stops pairing with a remote cancel and resets the panel.
        if (page == Settings2Page.UPDATE_MAC) {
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

        // Focus moves to the menu item only when asked, so focus-driven selection does not fight
        // the D-pad.
        if (requestFocus) {
            menuViewForPage(page).requestFocus()
        }
    }

    private fun clearSettings2MenuSelection() {
        menuAppearanceItem.isSelected = false
        menuLayoutItem.isSelected = false
        menuPlaybackItem.isSelected = false
        menuDeviceInfoItem.isSelected = false
        menuApplicationInfoItem.isSelected = false
        menuUpdateMacItem.isSelected = false
        menuClearCacheItem.isSelected = false
        menuManageCategoriesItem.isSelected = false
        menuSupportItem.isSelected = false
    }

    /**
     * Sub-pages map to the appearance item. The when lists every page, so a new page must be added
     * here.
     */
    private fun menuViewForPage(page: Settings2Page): View {
        return when (normalizeSettings2Page(page)) {
            Settings2Page.APPEARANCE -> menuAppearanceItem
            Settings2Page.LAYOUT -> menuLayoutItem
            Settings2Page.PLAYBACK -> menuPlaybackItem
            Settings2Page.DEVICE_INFO -> menuDeviceInfoItem
            Settings2Page.APPLICATION_INFO -> menuApplicationInfoItem
            Settings2Page.UPDATE_MAC -> menuUpdateMacItem
            Settings2Page.CLEAR_CACHE -> menuClearCacheItem
            Settings2Page.MANAGE_CATEGORIES -> menuManageCategoriesItem
            Settings2Page.SUPPORT -> menuSupportItem
            Settings2Page.POSTER_LAYOUT,
            Settings2Page.POSTER_SIZE,
            Settings2Page.POSTER_CORNER,
            Settings2Page.THEME,
            Settings2Page.TRANSPARENCY,
            Settings2Page.LANGUAGE,
            Settings2Page.FONT_FAMILY,
            Settings2Page.FONT_SIZE,
            Settings2Page.BACKGROUND -> menuAppearanceItem
        }
    }

    /**
     * Sub-pages prefer the stored value's card, falling back to their back row; DEVICE_INFO and
     * SUPPORT return the panel itself.
     */
    private fun firstFocusableForPage(page: Settings2Page): View {
        return when (normalizeSettings2Page(page)) {
            Settings2Page.APPEARANCE -> themeRow
            Settings2Page.THEME -> themeOptionCards[AppThemeStorage.load(this)] ?: themeBackRow
            Settings2Page.TRANSPARENCY -> transparencyOptionCards[AppTransparencyStorage.load(this)] ?: transparencyBackRow
            Settings2Page.LANGUAGE -> languageOptionCards[languageOptionKey(AppLocaleStorage.load(this))] ?: languageBackRow
            Settings2Page.FONT_FAMILY -> fontFamilyOptionCards[AppFontFamilyStorage.load(this)] ?: fontFamilyBackRow
            Settings2Page.FONT_SIZE -> fontSizeOptionCards[AppFontSizeStorage.load(this)] ?: fontSizeBackRow
            Settings2Page.POSTER_LAYOUT -> posterLayoutOptionCards[HomeLayoutStorage.load(this)] ?: posterLayoutBackRow
            Settings2Page.POSTER_SIZE -> posterSizeOptionCards[MoviePosterSizeStorage.load(this)] ?: posterSizeBackRow
            Settings2Page.POSTER_CORNER -> posterCornerOptionCards[PosterCornerStyleStorage.load(this)] ?: posterCornerBackRow
            Settings2Page.BACKGROUND -> backgroundOptionCards[AppBackgroundStorage.load(this)] ?: backgroundBackRow
            Settings2Page.LAYOUT -> homeLayoutGridCard
            Settings2Page.PLAYBACK -> playbackResumePromptRow
            Settings2Page.DEVICE_INFO -> deviceInfoPanel
            Settings2Page.APPLICATION_INFO -> activationCodeEdit
            Settings2Page.UPDATE_MAC -> macAddressEdit
            Settings2Page.CLEAR_CACHE -> clearTemporaryCacheRow
            Settings2Page.MANAGE_CATEGORIES -> showRadioRow
            Settings2Page.SUPPORT -> supportPanel
        }
    }

    /**
     * With nothing selected it shows an error and focuses the first option. The confirm message
     * lists the chosen items as "- label" lines.
     */
    private fun showClearCacheConfirmationDialog() {
        if (clearCacheBusy) return

        val selection = currentClearDataSelection()
        if (!selection.hasSelection) {
            setClearCacheStatus(getString(R.string.settings_clear_cache_no_selection), true)
            clearTemporaryCacheRow.requestFocus()
            return
        }

        // Labels follow clearDataLabels order, one per line.
        val selectedLabels = clearDataLabels(selection)
            .joinToString(separator = "\n") { label -> "- $label" }

        val dialog = MaterialAlertDialogBuilder(
            ContextThemeWrapper(this, AppThemeStorage.load(this).dialogThemeResId),
            AppThemeStorage.load(this).dialogThemeResId
        )
            .setTitle(R.string.settings_clear_cache_confirmation_title)
            .setMessage(getString(R.string.settings_clear_cache_confirmation_message, selectedLabels))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.settings_clear_selected_button) { _, _ ->
                clearSelectedData(selection)
            }
            .create()

        // The cancel button takes the initial focus so nothing is cleared by accident.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
                requestFocus()
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            }
        }
        // Focus returns to the action button only when no clear started and the page is still
        // shown.
        dialog.setOnDismissListener {
            if (!clearCacheBusy && currentPage == Settings2Page.CLEAR_CACHE) {
                clearCacheActionButton.requestFocus()
            }
        }
        dialog.show()
        dialog.window?.decorView?.let {
            AppFontScaleHelper.applyToViewTree(it)
            AppTransparencyHelper.apply(it)
        }
    }

    /**
     * Snapshot of the six switches taken when the dialog opens; clearing later uses this snapshot,
     * not the live switches.
     */
    private fun currentClearDataSelection(): ClearDataSelection {
        return ClearDataSelection(
            temporaryCache = clearTemporaryCacheSwitch.isChecked,
            history = clearHistorySwitch.isChecked,
            playbackProgress = clearPlaybackProgressSwitch.isChecked,
            localFavorites = clearLocalFavoritesSwitch.isChecked,
            liveProviderFavorites = clearLiveFavoritesSwitch.isChecked,
            resetAppearance = resetAppearanceSwitch.isChecked
        )
    }

    /**
     * Labels come in a fixed order, matching the order in which performSelectedDataClear runs its
     * operations.
     */
    private fun clearDataLabels(selection: ClearDataSelection): List<String> {
        return buildList {
            if (selection.temporaryCache) add(getString(R.string.settings_clear_temporary_cache_title))
            if (selection.history) add(getString(R.string.settings_clear_history_title))
            if (selection.playbackProgress) add(getString(R.string.settings_clear_playback_progress_title))
            if (selection.localFavorites) add(getString(R.string.settings_clear_local_favorites_title))
            if (selection.liveProviderFavorites) add(getString(R.string.settings_clear_live_favorites_title))
            if (selection.resetAppearance) add(getString(R.string.settings_clear_reset_appearance_title))
        }
    }

    /**
     * Locks the button, clears Glide's memory cache and learned portal policies on the main
     * thread, then runs the rest on IO and reports the result.
     */
    private fun clearSelectedData(selection: ClearDataSelection) {
        if (clearCacheBusy) return
        clearCacheBusy = true
        cacheSizeRefreshJob?.cancel()
        clearCacheActionButton.isEnabled = false
        clearCacheActionButton.alpha = 0.65f
        setClearCacheStatus(getString(R.string.settings_clear_cache_clearing), isError = false)

        // Glide requires clearMemory on the main thread; disk cache clearing happens on IO in
        // performSelectedDataClear.
        if (selection.temporaryCache) {
            Glide.get(this).clearMemory()
            PortalCompatibility.resetLearnedPolicies(this)
        }

        lifecycleScope.launch {
            // A throw from the whole clear marks every selected item as failed.
            val result = try {
                withContext(Dispatchers.IO) {
                    performSelectedDataClear(selection)
                }
            } catch (error: Exception) {
                AppLogging.e(TAG, "settings_clear_cache_failed", error)
                ClearDataResult(
                    failedLabels = clearDataLabels(selection),
                    localDataChanged = false,
                    playbackProgressCleared = false,
                    liveFavoritesCleared = false,
                    appearanceReset = false
                )
            }
            if (result.localDataChanged) clearedPersonalData = true
            if (result.playbackProgressCleared) clearedPlaybackProgress = true
            // Live favourites are also dropped from the runtime cache so the main screen sees
            // none.
            if (result.liveFavoritesCleared) {
                clearedLiveFavorites = true
                MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(favoriteLiveChannelIds = emptySet())
            }
            if (result.appearanceReset) resetAppearanceToDefaults = true
            updateResultState()

            val failedOperationLabels = result.failedLabels
            // Example: three selected and one failed gives the partial text naming that one; all
            // failing gives the failed text.
            val status = when {
                failedOperationLabels.isEmpty() -> getString(R.string.settings_clear_cache_complete)
                failedOperationLabels.size == clearDataLabels(selection).size -> getString(R.string.settings_clear_cache_failed)
                else -> getString(R.string.settings_clear_cache_partial, failedOperationLabels.joinToString())
            }
            setClearCacheStatus(status, isError = failedOperationLabels.isNotEmpty())
            clearCacheBusy = false
            clearCacheActionButton.isEnabled = true
            clearCacheActionButton.alpha = 1f
            // Switches reset only after a clean run, so failed choices stay selected for a retry.
            if (failedOperationLabels.isEmpty()) resetClearDataSelections()
            refreshCacheSize()
            if (currentPage == Settings2Page.CLEAR_CACHE) {
                clearCacheActionButton.requestFocus()
            }
        }
    }

    /**
     * Runs on IO. Each operation goes through runOperation, which records its label on false or on
     * a throw, so one failure does not stop the others.
     */
    internal fun performSelectedDataClear(selection: ClearDataSelection): ClearDataResult {
        val failedLabels = mutableListOf<String>()
        // Local helper sharing failedLabels; it returns the outcome so callers can keep it.
        fun runOperation(labelResId: Int, block: () -> Boolean): Boolean {
            val success = runCatching(block).getOrElse { error ->
                AppLogging.e(TAG, "settings_clear_operation_failed label=${getString(labelResId)}", error)
                false
            }
            if (!success) failedLabels += getString(labelResId)
            return success
        }

        // Local data counts as changed once any of these operations was attempted, whatever its outcome.
        val localDataChanged = selection.history || selection.playbackProgress || selection.localFavorites
        var liveFavoritesCleared = false
        var appearanceReset = false

        if (selection.temporaryCache) {
            runOperation(R.string.settings_clear_temporary_cache_title) {
                // Disk image cache and cache directories are both attempted; the operation
                // succeeds only if both did.
                val imageCacheCleared = runCatching { Glide.get(applicationContext).clearDiskCache() }.isSuccess
                clearCacheDirectoryContents() && imageCacheCleared
            }
        }
        if (selection.history) {
            runOperation(R.string.settings_clear_history_title) {
                // listOf evaluates all three clears before all{} checks them, so a false from one
                // does not skip the rest.
                listOf(
                    LiveTvStateStorage(applicationContext).clearAllHistory(),
                    MovieStateStorage(applicationContext).clearAllHistory(),
                    RadioStateStorage(applicationContext).clearAllRecent()
                ).all { it }
            }
        }
        // Only this result is reported as playback progress cleared; unselected gives false.
        val resumeProgressCleared = if (selection.playbackProgress) runOperation(R.string.settings_clear_playback_progress_title) {
            listOf(
                MovieResumeStorage(applicationContext).clearAll(),
                MovieStateStorage(applicationContext).clearAllResumeProgress()
            ).all { it }
        } else false
        if (selection.localFavorites) {
            runOperation(R.string.settings_clear_local_favorites_title) {
                listOf(
                    MovieFavoriteStorage(applicationContext).clearAll(),
                    RadioStateStorage(applicationContext).clearAllFavorites()
                ).all { it }
            }
        }
        if (selection.liveProviderFavorites) {
            liveFavoritesCleared = runOperation(R.string.settings_clear_live_favorites_title, ::clearLiveProviderFavorites)
        }
        if (selection.resetAppearance) {
            appearanceReset = runOperation(R.string.settings_clear_reset_appearance_title) {
                resetAppearanceDefaults()
                true
            }
        }

        return ClearDataResult(
            failedLabels = failedLabels,
            localDataChanged = localDataChanged,
            playbackProgressCleared = resumeProgressCleared,
            liveFavoritesCleared = liveFavoritesCleared,
            appearanceReset = appearanceReset
        )
    }

    /**
     * Reuses the main screen's client when the runtime cache points at the same portal URL and
     * MAC, ignoring case; otherwise builds a fresh client. Returns true unless a call throws,
     * which runOperation records as a failure.
     */
    internal fun clearLiveProviderFavorites(): Boolean {
        val config = activePortalConfig().normalized()
        // Only a cache for this exact portal is trusted, so another portal's favourites are never
        // touched.
        MainActivityRuntimeCache.state?.takeIf {
            it.portalConfig.baseUrl.equals(config.baseUrl, ignoreCase = true) &&
                it.portalConfig.macAddress.equals(config.macAddress, ignoreCase = true)
        }?.client?.let {
            it.setFavoriteChannelIds(emptySet())
            return true
        }
        return PortalClientFactory.create(applicationContext, config)
            .apply { setFavoriteChannelIds(emptySet()) }
        .let { true }
    }

    /**
     * Locale and the pure-black surfaces flag are not touched; poster labels go back on.
     */
    private fun resetAppearanceDefaults() {
        AppThemeStorage.save(applicationContext, AppThemeMode.DEFAULT_MODE)
        AppAmoledStorage.saveEnabled(applicationContext, false)
        AppBackgroundStorage.save(applicationContext, AppBackgroundMode.INSTALL_DEFAULT)
        AppTransparencyStorage.save(applicationContext, AppTransparencyMode.BALANCED)
        AppFontFamilyStorage.save(applicationContext, AppFontFamilyMode.INTER)
        AppFontSizeStorage.save(applicationContext, AppFontSizeMode.STANDARD)
        HomeLayoutStorage.save(applicationContext, HomeLayoutMode.CLASSIC)
        MoviePosterSizeStorage.save(applicationContext, MoviePosterSizeMode.STANDARD)
        PosterCornerStyleStorage.save(applicationContext, PosterCornerStyleMode.CLASSIC)
        PosterLabelsStorage.save(applicationContext, true)
    }

    /**
     * Back to defaults with callbacks suppressed: only temporary cache is on.
     */
    private fun resetClearDataSelections() {
        suppressSelectionCallbacks = true
        clearTemporaryCacheSwitch.isChecked = true
        clearHistorySwitch.isChecked = false
        clearPlaybackProgressSwitch.isChecked = false
        clearLocalFavoritesSwitch.isChecked = false
        clearLiveFavoritesSwitch.isChecked = false
        resetAppearanceSwitch.isChecked = false
        suppressSelectionCallbacks = false
    }

    /**
     * Skipped during a clear. Sizes are summed on IO, and the result is dropped if the user left
     * the page meanwhile.
     */
    private fun refreshCacheSize() {
        if (clearCacheBusy) {
            return
        }
        cacheSizeRefreshJob?.cancel()
        clearCacheSizeText.setText(R.string.settings_clear_cache_calculating)
        cacheSizeRefreshJob = lifecycleScope.launch {
            val totalBytes = withContext(Dispatchers.IO) {
                cacheDirectories().sumOf(::directorySizeBytes)
            }
            // Leaving the page keeps the calculating text; the next visit starts a new scan.
            if (currentPage != Settings2Page.CLEAR_CACHE) {
                return@launch
            }
            val sizeText = Formatter.formatFileSize(this@Settings2Activity, totalBytes)
            clearCacheSizeText.text = getString(R.string.settings_clear_cache_size, sizeText)
        }
    }

    /**
     * A blank message hides the line entirely.
     */
    private fun setClearCacheStatus(message: String, isError: Boolean) {
        clearCacheStatusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        clearCacheStatusText.text = message
        clearCacheStatusText.setTextColor(
            resolveThemeColor(
                if (isError) {
                    R.attr.stbColorDanger
                } else {
                    R.attr.stbColorTextMuted
                }
            )
        )
    }

    internal fun cacheDirectories(): List<File> {
        // Deduplicate by canonical path, falling back to the absolute path if it cannot be resolved
        return listOfNotNull(cacheDir, externalCacheDir)
            .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
    }

    /**
     * Sums file sizes under the directory; any error during the walk yields 0 for the whole
     * directory.
     */
    internal fun directorySizeBytes(directory: File): Long {
        if (!directory.exists()) {
            return 0L
        }
        return runCatching {
            directory.walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
        }.getOrDefault(0L)
    }

    /**
     * Deletes the contents of each cache directory while keeping the directories themselves.
     */
    private fun clearCacheDirectoryContents(): Boolean {
        var cleared = true
        cacheDirectories().forEach { directory ->
            val children = directory.listFiles().orEmpty()
            // deleteRecursively runs before the && so every child is tried even after a failure;
            // the result is false if any failed.
            children.forEach { child ->
                cleared = child.deleteRecursively() && cleared
            }
        }
        return cleared
    }

    /**
     * Placeholder while loading and on error, without a crossfade.
     */
    private fun loadSupportQrCode() {
        Glide.with(supportQrImage)
            .load(SUPPORT_QR_IMAGE_URL)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .placeholder(R.drawable.no_image_available)
            .error(R.drawable.no_image_available)
            .into(supportQrImage)
    }

    /**
     * Trims and uppercases before matching, so surrounding spaces and lower case are accepted.
     */
    private fun isValidVirtualMac(value: String): Boolean {
        return MAC_ADDRESS_REGEX.matches(value.trim().uppercase(Locale.US))
    }

    /**
     * Gives "name (code)"; a missing package info gives "- (0)". longVersionCode is read on API 28
     * and later, the old int field before.
     */
    private fun versionLabel(): String {
        val info = runCatching {
            packageManager.getPackageInfo(packageName, 0)
        }.getOrNull()
        val versionName = info?.versionName.orEmpty().ifBlank { "-" }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info?.longVersionCode ?: 0L
        } else {
            @Suppress("DEPRECATION")
            info?.versionCode?.toLong() ?: 0L
        }
        return "$versionName ($versionCode)"
    }

    /**
     * distinct drops a model equal to the manufacturer, so the same word is shown once; both blank
     * gives a fixed fallback label.
     */
    private fun buildDeviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER.trim()
        val model = Build.MODEL.trim()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Fire TV" }
    }

    /**
     * The prefixed id sent to the backend; blank when ANDROID_ID is missing, which callers treat
     * as no device identity.
     */
    internal fun buildActivationDeviceId(): String {
        val normalizedDeviceId = buildActivationDisplayDeviceId()
        return if (normalizedDeviceId.isBlank() || normalizedDeviceId == "-") {
            ""
        } else {
            "firetv:$normalizedDeviceId"
        }
    }

    /**
     * Raw ANDROID_ID for display, "-" when missing.
     */
    private fun buildActivationDisplayDeviceId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .trim()
            .ifBlank { "-" }
    }

    /**
     * False when the service, active network or its capabilities are unavailable.
     */
    private fun hasActiveNetworkConnection(): Boolean {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * First IPv4 on an up, non-loopback interface that is neither loopback nor link-local; any
     * exception yields blank.
     */
    private fun buildActivationIpAddress(): String {
        return runCatching {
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
     * The unchecked cast means a declared type that does not match the real view throws
     * ClassCastException at the assignment, not here.
     */
    private fun <T : View> view(@IdRes id: Int): T {
        val resolved = findViewById<View?>(id)
            ?: throw IllegalStateException("Missing required view id=$id")
        @Suppress("UNCHECKED_CAST")
        return resolved as T
    }

    /**
     * Examples: "Yes" or " ON " give true, 2 gives true, 0.5 truncates to 0 and gives false,
     * "maybe" gives null.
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

    /**
     * Resolves references, so the attribute's final colour value comes back in data.
     */
    private fun resolveThemeColor(attrId: Int): Int {
        val value = TypedValue()
        theme.resolveAttribute(attrId, value, true)
        return value.data
    }

    /**
     * Runs the same checks as the update itself before asking; an equal MAC returns with the
     * in-sync message and no dialog.
     */
    private fun showUpdateMacConfirmationDialog() {
        if (updateMacBusy) return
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
        // The warning text is drawn in the danger colour and cancel takes focus first.
        dialog.setOnShowListener {
            dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(resolveThemeColor(R.attr.stbColorDanger))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
                requestFocus()
                setOnClickListener { dialog.dismiss() }
            }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorAccent))
                // confirmed is set before dismiss, because the dismiss listener runs during
                // dismiss and would otherwise restore the old MAC.
                setOnClickListener {
                    confirmed = true
                    dialog.dismiss()
                    updateVirtualMacFromSettings()
                }
            }
        }
        // Any dismissal other than OK puts the current MAC back in the field with the cursor at
        // its end.
        dialog.setOnDismissListener {
            if (!confirmed) {
                val currentMac = resolvedCurrentVirtualMac()
                macAddressEdit.setText(currentMac)
                macAddressEdit.setSelection(currentMac.length)
            }
            // While the update runs the button is disabled, so focus moves there only when idle.
            if (!updateMacBusy) {
                updateMacActionButton.requestFocus()
            }
        }
        dialog.show()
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
        // Three spans: the two brand parts in text and accent colours, then the breadcrumb in soft
        // text.
        return SpannableStringBuilder().apply {
            val start = length
            append("STB")
            setSpan(ForegroundColorSpan(resolveThemeColor(R.attr.stbColorText)), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val airStart = length
            append("Air")
            setSpan(ForegroundColorSpan(resolveThemeColor(R.attr.stbColorAccent)), airStart, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            val restStart = length
            append(" > Setting")
            // Pages not listed keep just the base breadcrumb.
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
     * Returns the first yyyy-MM-dd run anywhere in the text; without one, the text before a 'T'
     * and then before a space. Blank or "-" gives "-".
     */
    private fun formatExpiryDateForDisplay(rawValue: String): String {
        val normalized = rawValue.trim()
        if (normalized.isBlank() || normalized == "-") return "-"
        return Regex("\\d{4}-\\d{2}-\\d{2}").find(normalized)?.value
            ?: normalized.substringBefore('T').substringBefore(' ')
    }

    /**
     * Truncates: 5 at density 1.5 is 7.5 and becomes 7.
     */
    internal fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Called after each change, so the result is current however the activity finishes.
     */
    private fun updateResultState() {
        val payload = buildResultPayload()
        setResult(payload.first, payload.second)
    }

    /**
     * Compares stored values with the launch snapshot, so changing a setting and changing it back
     * reports nothing for it. A locale change counts as a theme change and so forces a recreate.
     */
    private fun buildResultPayload(): Pair<Int, Intent> {
        val appliedTheme = AppThemeStorage.load(this)
        val appliedLocaleTag = normalizeLocaleTag(AppLocaleStorage.load(this))
        // Both sides are normalised, so a blank launch tag equals a null stored tag.
        val localeChanged = normalizeLocaleTag(initialLocaleTag()) != appliedLocaleTag
        val themeChanged = resetAppearanceToDefaults || appliedTheme != initialThemeMode() || localeChanged
        val appliedFontFamily = AppFontFamilyStorage.load(this)
        val fontFamilyChanged = appliedFontFamily != initialFontFamilyMode()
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

        // Example: only the clock switch flipped gives anyChanged false and playbackChanged true,
        // so RESULT_OK with playback true and refresh false; nothing changed gives
        // RESULT_CANCELED.
        if (!anyChanged && !playbackChanged) {
            return Activity.RESULT_CANCELED to Intent()
        }

        return Activity.RESULT_OK to Intent()
            .putExtra(RESULT_RECREATE_MAIN, themeChanged)
            .putExtra(RESULT_REFRESH_MAIN, anyChanged)
            .putExtra(RESULT_APPLY_FONT, fontFamilyChanged)
            .putExtra(RESULT_APPLY_AMOLED, applyAmoled)
            .putExtra(RESULT_APPLY_BACKGROUND, applyBackground)
            .putExtra(RESULT_APPLY_TRANSPARENCY, applyTransparency)
            .putExtra(RESULT_APPLY_HOME_LAYOUT, applyHomeLayout)
            .putExtra(RESULT_APPLY_POSTER_LABELS, applyPosterLabels)
            .putExtra(RESULT_APPLY_POSTER_SIZE, applyPosterSize)
            .putExtra(RESULT_APPLY_POSTER_CORNER, applyPosterCorner)
            .putExtra(RESULT_PLAYBACK_CHANGED, playbackChanged)
            .putExtra(RESULT_CATEGORIES_CHANGED, categoriesChanged)
            .putExtra(RESULT_PORTAL_CONFIG_CHANGED, portalConfigChanged)
            .putExtra(RESULT_ACTIVATION_CHANGED, activationChanged)
            .putExtra(RESULT_PERSONAL_DATA_CHANGED, clearedPersonalData)
            .putExtra(RESULT_PLAYBACK_PROGRESS_CLEARED, clearedPlaybackProgress)
            .putExtra(RESULT_LIVE_FAVORITES_CLEARED, clearedLiveFavorites)
    }

    /**
     * On a configuration change or a second call it only finishes. Otherwise it sets the result
     * and brings MainActivity forward with CLEAR_TOP and SINGLE_TOP, copying the return targets
     * and every result extra into that intent.
     */
    private fun returnToMainActivity(
        destinationName: String? = intent.getStringExtra(EXTRA_RETURN_DESTINATION),
        settingsPageName: String? = intent.getStringExtra(EXTRA_RETURN_SETTINGS_PAGE),
        serverPageName: String? = intent.getStringExtra(EXTRA_RETURN_SERVER_PAGE)
    ) {
        // The configuration-change case avoids launching MainActivity while this screen is only
        // being recreated.
        if (returningToMainActivity || isChangingConfigurations) {
            finish()
            return
        }
        returningToMainActivity = true
        val payload = buildResultPayload()
        setResult(payload.first, payload.second)
        // The result extras travel both as the activity result and inside this intent.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_RETURN_FROM_SETTINGS2, true)
                .putExtra(EXTRA_RETURN_DESTINATION, destinationName)
                .putExtra(EXTRA_RETURN_SETTINGS_PAGE, settingsPageName)
                .putExtra(EXTRA_RETURN_SERVER_PAGE, serverPageName)
                .putExtras(payload.second)
        )
        finish()
    }

    private fun initialThemeMode(): AppThemeMode {
        return AppThemeMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_THEME_MODE))
    }

    private fun initialFontFamilyMode(): AppFontFamilyMode {
        return AppFontFamilyMode.fromStorage(intent.getStringExtra(EXTRA_INITIAL_FONT_FAMILY_MODE))
    }

    /**
     * Defaults to false when the extra is absent.
     */
    private fun initialAmoledEnabled(): Boolean {
        return intent.getBooleanExtra(EXTRA_INITIAL_AMOLED_ENABLED, false)
    }

    /**
     * Outcome of performSelectedDataClear; failedLabels holds display labels in clear order.
     */
    internal data class ClearDataResult(
        val failedLabels: List<String>,
        val localDataChanged: Boolean,
        val playbackProgressCleared: Boolean,
        val liveFavoritesCleared: Boolean,
        val appearanceReset: Boolean
    )

    /**
     * The user's chosen clear operations, one flag per switch.
     */
    internal data class ClearDataSelection(
        val temporaryCache: Boolean,
        val history: Boolean,
        val playbackProgress: Boolean,
        val localFavorites: Boolean,
        val liveProviderFavorites: Boolean,
        val resetAppearance: Boolean
    ) {
        /**
         * True when at least one operation is chosen.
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
     * Portals parsed from an activation payload plus the active id the payload named, which may be
     * blank.
     */
    private data class ActivationPortalRestoreData(
        val activePortalId: String,
        val portals: List<ServerPortal>
    )

    private fun initialAmoledSurfacesEnabled(): Boolean =
        intent.getBooleanExtra(EXTRA_INITIAL_AMOLED_SURFACES_ENABLED, false)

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

    private fun initialLocaleTag(): String? =
        normalizeLocaleTag(intent.getStringExtra(EXTRA_INITIAL_LOCALE_TAG))

    /**
     * The boolean initial values default to true when the extra is absent.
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
     * Trims and turns blank into null, so an empty tag, spaces and null all compare equal.
     */
    private fun normalizeLocaleTag(localeTag: String?): String? {
        return localeTag?.trim().orEmpty().ifBlank { null }
    }

    /**
     * Covers every theme mode, so a new mode must be added here.
     */
    @StringRes
    private fun themeLabelResId(themeMode: AppThemeMode): Int {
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

    /**
     * parseCompletedDeviceUpdateQrPayload builds this positionally, so the field order must stay
     * as is; remotePortalId receives the payload's portal id.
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
     * Built positionally in applyDeviceUpdateQrPayload, in this field order.
     */
    private data class DeviceUpdateApplyResult(
        val portalApplied: Boolean,
        val macApplied: Boolean,
        val statusMessage: String,
        val isError: Boolean
    )

    /**
     * Entry names are saved in instance state and passed in the start-page extra, so renaming one
     * breaks restoring or launching that page.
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
     * Colours are ARGB ints already parsed by themeChoice.
     */
    private data class ThemeChoice(
        val mode: AppThemeMode,
        val labelResId: Int,
        val backgroundColor: Int,
        val panelColor: Int,
        val accentColor: Int
    )

}
