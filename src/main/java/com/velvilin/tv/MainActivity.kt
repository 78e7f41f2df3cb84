package com.velvilin.tv

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.RadioStateStorage
import com.velvilin.tv.databinding.ActivityMainBinding
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.ServerPortalCard
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.network.PortalClient
import com.velvilin.tv.network.PortalPairingService
import com.velvilin.tv.ui.CategoryAdapter
import com.velvilin.tv.ui.ChannelAdapter
import com.velvilin.tv.ui.HomeLiveHistoryAdapter
import com.velvilin.tv.ui.ServerPortalAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/**
 * The launcher screen: a nav rail beside one content view per destination. Members stay internal
 * or public so that the MainActivity* extension files can use them.
 *
 * Members are grouped by area in marked regions (core and server first, then live, movies, radio
 * and the way back from Settings); each area's logic lives in its MainActivity<Topic>.kt files.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The main screen's destinations, one content view each. Names are stored as they are (for
     * instance as Settings2's return destination), so they must not be renamed.
     */
    enum class NavDestination {
        HOME,
        LIVE,
        MOVIES,
        RADIO,
        SERVER,
        SETTINGS
    }

    /**
     * What the last licence check allows: UNKNOWN before any answer, LICENSED for an active or
     * trial licence, GRACE when a licensed device could not reach the backend for a short while,
     * DEMO_ONLY when only the demo portal may be used. The name is kept in the runtime cache.
     */
    enum class ActivationAuthorizationMode {
        UNKNOWN,
        LICENSED,
        GRACE,
        DEMO_ONLY
    }

    /**
     * The server page's sub-pages, one panel each; the name is kept as Settings2's return page.
     */
    enum class ServerPage {
        SERVER,
        DEVICE_INFO,
        PLAYBACK,
        ABOUT
    }

    internal lateinit var binding: ActivityMainBinding

    var currentDestination: NavDestination = NavDestination.HOME

    // region core and server (issue 8)
    internal val activationService = ActivationService()
    internal val portalPairingService = PortalPairingService()
    internal lateinit var portalStorage: PortalStorage
    internal lateinit var activationStorage: ActivationStorage

    /** The licence state last answered by the backend, kept in ActivationStorage. */
    internal var activationState = AppActivationState()
    internal var activationAuthorizationMode = ActivationAuthorizationMode.UNKNOWN
    internal var activationValidationInProgress = false
    internal var activationBusy = false

    /** Callers that asked for a check while one was running; told its outcome when it ends. */
    internal val pendingActivationValidationCallbacks = mutableListOf<(Boolean) -> Unit>()

    /** The connected portal's client, null until a portal has connected. */
    var currentClient: PortalClient? = null

    /** The portal being connected or connected; null before the first connect. */
    var currentPortalConfig: PortalConfig? = null

    /** The config whose catalogue loaded and validated; null while connecting or after a failure. */
    var verifiedConnectedPortalConfig: PortalConfig? = null

    /** The running connect (client, catalogue, validation); a new connect cancels it. */
    internal var portalConnectJob: Job? = null

    /** The connected portal's live catalogue: all channels and the categories as the portal gives them. */
    var allChannels: List<LiveChannel> = emptyList()
    var portalLiveCategories: List<LiveCategory> = emptyList()

    /** The connected portal's movie categories, once the movie catalogue has loaded. */
    var portalMovieCategories: List<MovieCategory> = emptyList()

    /** The portal's favourite live channel ids and its parental password. */
    var favoriteLiveChannelIds: Set<String> = emptySet()
    var liveParentalPassword: String = ""

    internal var currentServerPage = ServerPage.SERVER
    internal var selectedServerPortalCardId: String = ""
    /**
     * What the phone sent when it completed a portal pairing: the portal (with the backend's id
     * for it), whether to make it active, and the pairing's action.
     */
    data class CompletedPortalQrPayload(
        val portalId: String,
        val portalName: String,
        val portalUrl: String,
        val isActive: Boolean,
        val actionType: String
    )

    internal val serverPortalAdapter = ServerPortalAdapter(
        onItemFocused = { card -> selectServerPortalCard(card) },
        onItemClicked = { card -> onServerPortalCardClicked(card) }
    )

    /** The cards the server page shows, in order. */
    internal var serverPortalCards: List<ServerPortalCard> = emptyList()

    /** The portal editor while it is open. */
    internal var serverPortalEditorDialog: AlertDialog? = null

    /** Ticks the status row's clock while the screen lives. */
    internal var statusClockTicker: Runnable? = null

    /** The in-screen settings page shown last, as its name (empty for the first page). */
    internal var currentSettingsPageName: String = ""

    /**
     * Called on the main thread each time a portal's live catalogue has loaded and validated
     * (start, Refresh, a new portal): each area loads or shows its part from the new client.
     */
    internal fun onPortalCatalogLoaded() {
        refreshServerPage()

        onLiveCatalogLoaded()

        // onMovieCatalogNeeded() (issue 10)

        onRadioCatalogNeeded()

        publishRuntimeCache()
    }

    /**
     * Called by showDestination after the destination's content view is shown.
     */
    internal fun onDestinationShown(destination: NavDestination) {
        if (destination == NavDestination.SERVER) refreshServerPage()

        onLiveDestinationShown(destination)

        // onMoviesDestinationShown(destination) (issue 10)

        onRadioDestinationShown(destination)
    }
    // endregion

    // region live (issue 9)
    /** The channel focused or selected in the live lists; preview results for another one are dropped. */
    var selectedLiveChannel: LiveChannel? = null

    /** Bumped by each preview request (and by stopping the preview): only the latest one plays. */
    var livePreviewRequestSeq = 0

    /** The preview pane's player, shown in the live page on screen; null while nothing previews. */
    internal var livePreviewPlayer: ExoPlayer? = null
    internal var livePreviewJob: Job? = null
    internal var livePreviewEpgJob: Job? = null

    /** Links resolved for the connected portal, by channel id (IO threads write it). */
    internal val liveStreamCache = ConcurrentHashMap<String, ResolvedLiveStream>()

    /** Every channel met so far (catalogue and loaded pages), by id: Favourites and History read it. */
    internal val knownLiveChannels = LinkedHashMap<String, LiveChannel>()

    internal val liveCategoryAdapter = CategoryAdapter(
        onFocused = { onLiveCategoryFocused(it) },
        onSelected = { onLiveCategorySelected(it) },
        titleFormatter = { CategoryLabelTranslator.translate(this, it.title) }
    )

    /** The channel lists of the browse page and of the channel page; both show the same channels. */
    internal val liveBrowseChannelAdapter = ChannelAdapter(
        onFocused = { onLiveChannelFocused(it) },
        onSelected = { onLiveChannelSelected(it) },
        titleFormatter = { liveChannelTitle(it) }
    )
    internal val liveChannelAdapter = ChannelAdapter(
        onFocused = { onLiveChannelFocused(it) },
        onSelected = { onLiveChannelSelected(it) },
        titleFormatter = { liveChannelTitle(it) }
    )

    /** The home "continue TV" row. */
    internal val homeLiveHistoryAdapter = HomeLiveHistoryAdapter(
        onFocused = { onHomeLiveHistoryFocused(it) },
        onSelected = { openLiveChannel(it, it.categoryIds.firstOrNull().orEmpty()) },
        titleFormatter = { liveChannelTitle(it) }
    )
    internal var focusedHomeLiveChannel: LiveChannel? = null

    /** Groups the user expanded, by id. */
    internal val expandedLiveGroupIds = mutableSetOf<String>()

    /** The category whose channels the lists show; null before one is chosen. */
    internal var currentLiveCategory: LiveCategory? = null

    /** That category's channels in the portal's order, as far as they have loaded. */
    internal var liveCategoryChannels: List<LiveChannel> = emptyList()

    /** The next page to load of a category the portal serves page by page; 0 when none is left. */
    internal var liveChannelsNextPage = 0
    internal var liveChannelsJob: Job? = null

    internal var liveSortOrder = LiveSortOrder.NUMBER
    internal var liveSearchQuery = ""

    /** Protected categories and channels opened with the parental password this session, by id. */
    internal val liveUnlockedIds = mutableSetOf<String>()

    /** True while the live page with a preview pane is on screen and the activity is started. */
    internal fun isLivePreviewDestination(): Boolean =
        currentDestination == NavDestination.LIVE && canUpdateActivityUi() &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /**
     * Plays url in the preview pane, with the portal's headers. A failed playback resolves the
     * link anew and tries once more (retryLivePreview) when allowRetry is set; else the pane
     * shows the preview error.
     */
    internal fun startLivePreviewPlayback(
        channel: LiveChannel,
        url: String,
        headers: Map<String, String>,
        allowRetry: Boolean = true
    ) {
        releaseLivePreviewPlayer()
        val sourceFactory = ProgressiveMediaSource.Factory(
            DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true).setDefaultRequestProperties(headers)
        )
        val player = ExoPlayer.Builder(this).setMediaSourceFactory(sourceFactory).build()
        player.addListener(LivePreviewPlayerListener(this, channel, allowRetry))
        livePreviewPlayer = player
        shownLivePreviewPlayerView().player = player
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    /**
     * Stops the preview and shows message over the pane (in the danger colour for an error).
     */
    internal fun showLivePreviewPlaceholder(message: String, error: Boolean) {
        if (!canUpdateActivityUi()) return
        releaseLivePreviewPlayer()
        showLivePreviewOverlay(message, loading = false, error = error)
    }

    /**
     * The channel's playable link: a cached one while it is fresh, else the portal's. The
     * clients give no second (HLS) form of a link, so allowHlsFallback only decides whether the
     * cache may answer; the retry after a failed playback asks the portal afresh.
     */
    internal fun resolveLiveStreamWithCache(
        client: PortalClient,
        channel: LiveChannel,
        allowHlsFallback: Boolean
    ): ResolvedLiveStream {
        val now = SystemClock.elapsedRealtime()
        liveStreamCache[channel.id]
            ?.takeIf { allowHlsFallback && now - it.resolvedAtMs < LIVE_STREAM_CACHE_MS }
            ?.let { return it }
        return ResolvedLiveStream(client.resolveLiveStream(channel), now).also { liveStreamCache[channel.id] = it }
    }

    /** Today as the portal's EPG date parameter (yyyy-MM-dd). */
    internal fun livePreviewEpgDateParam(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // endregion

    // region movies (issue 10)
    // endregion

    // region radio and settings return (issue 11)
    /** The connected portal's radio stations in catalogue order, and the client they came from. */
    internal var radioStations: List<LiveChannel> = emptyList()
    internal var radioCatalogClient: PortalClient? = null
    internal var radioCatalogJob: Job? = null
    internal val radioStateStorage by lazy { RadioStateStorage(this) }

    /** The radio group shown (one of the RADIO_GROUP_* ids), the search within it and the order. */
    internal var selectedRadioGroupId = RADIO_GROUP_ALL
    internal var radioSearchQuery = ""
    internal var radioSortDescending = false
    internal val radioGroupAdapter = CategoryAdapter(
        onFocused = { group -> selectRadioGroup(group.id) },
        onSelected = { group -> selectRadioGroup(group.id) }
    )
    internal val radioStationAdapter = ChannelAdapter(
        onFocused = {},
        onSelected = { station -> playSelectedRadioStation(station) }
    )

    /** Sequence number of the latest play request; a stream resolved for an older one is dropped. */
    var radioPlaybackRequestSeq = 0
    var selectedRadioStation: LiveChannel? = null
    var radioPlaybackStarting = false
    var radioPlaybackErrorMessage = ""

    /** The in-screen radio player; null while nothing plays. */
    internal var radioPlayer: ExoPlayer? = null

    /** The key RadioStateStorage keeps a station under (favourites, recent): its id. */
    fun buildRadioStationKey(station: LiveChannel?): String? = station?.id

    /**
     * Shows the station and how its playback stands: the badge (buffering, live, stopped after an
     * error or at the end, ready), its title and meta, the line under the visualizer and the bars,
     * lit while it plays.
     */
    fun updateRadioPlaybackUi(station: LiveChannel) {
        if (!canUpdateActivityUi()) return
        val playing = radioPlayer?.isPlaying == true
        binding.radioPlaybackBadgeText.setText(
            when {
                radioPlaybackErrorMessage.isNotBlank() -> R.string.radio_preview_badge_paused
                radioPlaybackStarting -> R.string.radio_preview_badge_buffering
                playing -> R.string.radio_preview_badge_live
                radioPlayer != null -> R.string.radio_preview_badge_paused
                else -> R.string.radio_preview_badge_ready
            }
        )
        binding.radioPreviewTitleText.text = station.title
        binding.radioPreviewMetaText.text =
            listOf(station.number, radioGroupTitle(selectedRadioGroupId)).filter { it.isNotBlank() }.joinToString(" · ")
        binding.radioVisualizerStatusText.text = when {
            radioPlaybackErrorMessage.isNotBlank() -> radioPlaybackErrorMessage
            radioPlaybackStarting -> getString(R.string.radio_preview_loading)
            else -> getString(R.string.radio_preview_status_ready)
        }
        radioVisualizerBars().forEach { it.alpha = if (playing) 1f else 0.35f }
        updateRadioFavouriteButton()
    }

    /** Puts the station first in the portal's recent list; the Recent group follows. */
    fun recordRecentRadioPlayback(station: LiveChannel) {
        val key = buildRadioStationKey(station) ?: return
        radioStateStorage.recordRecentKey(radioPortalScope(), key)
        renderRadioGroups(onlyGroup = RADIO_GROUP_RECENT)
    }

    /**
     * Plays the resolved stream in the screen's own player, through a progressive source that
     * sends the portal's headers; a playback error shows as the station's error.
     */
    fun startRadioPlayback(station: LiveChannel, url: String, headers: Map<String, String>) {
        releaseRadioPlayer()
        val player = createRadioPlayer(station, headers)
        radioPlayer = player
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        updateRadioPlaybackUi(station)
    }

    /** True from opening Settings2 until what it returned has been applied, once. */
    internal var settingsReturnPending = false

    /** Opens Settings2; its result is applied here, or from the new intent it also sends. */
    internal val settings2Launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        applySettingsReturn(result.data ?: Intent())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_RETURN_FROM_SETTINGS2, false)) applySettingsReturn(intent)
    }

    /** Settings2 may recreate this screen meanwhile (a new language): its return still applies once. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(STATE_SETTINGS_RETURN_PENDING, settingsReturnPending)
    }

    /** After onCreate has shown home: the pages shown before a recreate for Settings come back. */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        settingsReturnPending = savedInstanceState?.getBoolean(STATE_SETTINGS_RETURN_PENDING) == true
        restorePendingSettingsReturnUi()
    }
    // endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme goes before super.onCreate, so the views inflate with it. The locale goes
        // after: AppCompat applies it through the delegate super.onCreate registers (it recreates
        // the screen when the language changes).
        setTheme(AppThemeStorage.load(this).activityThemeResId)
        super.onCreate(savedInstanceState)
        AppLocaleHelper.applyStoredAppLocale(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        portalStorage = PortalStorage(this)
        activationStorage = ActivationStorage(this)
        activationState = activationStorage.load()
        bindNavRail()
        setupCoreScreen()

        setupLiveScreen()

        // setupMoviesScreen() (issue 10)

        setupRadioAndSettingsReturn()

        applyStoredAppearance()
        showDestination(NavDestination.HOME)
        startMainScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleLiveKeyEvent(event)) return true

        // if (handleMovieKeyEvent(event)) return true (issue 10)

        // if (handleRadioKeyEvent(event)) return true (issue 11)

        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        stopLivePreview()

        stopRadioPlayback()

        super.onStop()
    }

    override fun onDestroy() {
        stopStatusClock()

        releaseLivePreviewPlayer()

        releaseRadioPlayer()

        super.onDestroy()
    }
}
