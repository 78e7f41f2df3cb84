package com.velvilin.tv

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.RadioStateStorage
import com.velvilin.tv.databinding.ActivityMainBinding
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesEpisodePage
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.model.SeriesSeason
import com.velvilin.tv.model.ServerPortalCard
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.network.PortalClient
import com.velvilin.tv.network.PortalPairingService
import com.velvilin.tv.ui.CategoryAdapter
import com.velvilin.tv.ui.ChannelAdapter
import com.velvilin.tv.ui.HomeLiveHistoryAdapter
import com.velvilin.tv.ui.HomeMovieHistoryAdapter
import com.velvilin.tv.ui.MovieAdapter
import com.velvilin.tv.ui.MovieCategoryAdapter
import com.velvilin.tv.ui.SeriesBrowserAdapter
import com.velvilin.tv.ui.SeriesBrowserRow
import com.velvilin.tv.ui.ServerPortalAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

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

    // region core and server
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

        onMovieCatalogNeeded()

        onRadioCatalogNeeded()

        publishRuntimeCache()
    }

    /**
     * Called by showDestination after the destination's content view is shown.
     */
    internal fun onDestinationShown(destination: NavDestination) {
        if (destination == NavDestination.SERVER) refreshServerPage()

        onLiveDestinationShown(destination)

        onMoviesDestinationShown(destination)

        onRadioDestinationShown(destination)
    }
    // endregion

    // region live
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

    // region movies
    /**
     * The series of the title on the detail page: its seasons, the episodes and first pages
     * already loaded per season id, and the episodes of a series listed without seasons. Where
     * the browser stands (the season shown, its paging, the qualities of the episode picked) is
     * kept here too.
     */
    class SeriesDialogState(
        val movieId: String,
        val seasons: List<SeriesSeason>,
        val seriesEpisodesBySeasonId: MutableMap<Int, List<SeriesEpisode>>,
        val seriesEpisodePageBySeasonId: MutableMap<Int, SeriesEpisodePage>,
        val directEpisodes: List<SeriesEpisode>
    ) {
        var selectedSeasonId: Int? = null
        val episodePageStateBySeasonId = mutableMapOf<Int, SeriesEpisodePageState>()
        var qualityOptions: List<SeriesQualityOption> = emptyList()
    }

    /**
     * Paging of one season's episode list: the next page to ask for, the last page and page size
     * the portal reported, and whether a page is on its way.
     */
    class SeriesEpisodePageState(
        val seasonId: Int,
        val pageSize: Int,
        var nextPage: Int,
        var lastPage: Int
    ) {
        var loading = false
    }

    internal val movieCategoryAdapter = MovieCategoryAdapter(
        onFocused = { },
        onSelected = { category -> onMovieCategorySelected(category) },
        onBrowseRequested = { category -> onMovieCategoryBrowseRequested(category) },
        titleFormatter = { _, title -> CategoryLabelTranslator.translate(this, title) }
    )
    internal val movieAdapter = MovieAdapter(
        onFocused = { movie -> onMovieFocused(movie) },
        onBindPoster = { movie, card -> bindMoviePoster(movie, card.moviePosterImage, card.moviePosterFallbackText) },
        onSelected = { movie -> openMovieDetail(movie) },
        onMoveLeftFromLeftEdge = { binding.movieCategoriesRecycler.requestFocus() },
        columnCountProvider = { movieGridColumnCount() }
    )
    internal val seriesSeasonAdapter = SeriesBrowserAdapter(
        onFocused = { },
        onSelected = { row -> onSeriesBrowserRowSelected(row) }
    )
    internal val seriesBrowserAdapter = SeriesBrowserAdapter(
        onFocused = { row -> onSeriesBrowserRowFocused(row) },
        onSelected = { row -> onSeriesBrowserRowSelected(row) }
    )
    internal val homeMovieHistoryAdapter = HomeMovieHistoryAdapter(
        onFocused = { movie -> focusedHomeHistoryMovie = movie },
        onBindPoster = { movie, image, fallback -> bindMoviePoster(movie, image, fallback) },
        onSelected = { movie -> openHomeHistoryMovie(movie) }
    )

    /** The movie catalogue's load; null before the first load of a portal's catalogue. */
    internal var movieCatalogJob: Job? = null
    internal var movieCatalogClient: PortalClient? = null

    /** The catalogue's first page of all titles, shown for the "All" category. */
    internal var movieCatalogFirstPage: MoviePage? = null
    internal val expandedMovieGroupIds = mutableSetOf<String>()
    internal var selectedMovieCategory: MovieCategory? = null

    /** The grid: its load, the titles loaded so far and the pages still to load. */
    internal var movieGridJob: Job? = null
    internal var movieGridMovies: List<MovieItem> = emptyList()
    internal var movieGridNextPage = 1
    internal var movieGridLastPage = 1
    internal var movieGridTotalCount = 0

    /** Per child category of a group shown in the grid: the next page and the last page. */
    internal val movieGroupChildPages = linkedMapOf<String, Pair<Int, Int>>()

    /** The portal's sort ("added" or "name") and letter filter (blank for all letters). */
    internal var movieServerSortBy = MOVIE_SORT_ADDED
    internal var movieServerLetterFilter = ""

    /** The search shown in the grid; null while a category is shown. */
    internal var movieSearchQuery: String? = null

    /** The in-flight stream-URL prefetch for the movie on the detail page, and whose it is. */
    var moviePlaybackPrefetchDeferred: Deferred<String?>? = null
    var moviePlaybackPrefetchMovieId: String = ""
    var moviePlaybackPrefetchPortalUrl: String = ""

    /** Resolved movie streams by portal and movie id, so Play can start at once. */
    internal val cachedMovieStreams = mutableMapOf<Pair<String, String>, String>()

    fun rememberCachedMovieStream(movieId: String, stream: String, portalUrl: String) {
        cachedMovieStreams[portalUrl to movieId] = stream
    }

    /** The movie on the detail page, and the "is it a series?" probe made for it. */
    var selectedMovie: MovieItem? = null
    var movieSeriesProbeSeq = 0
    var movieSeriesProbeInProgress = false
    var seriesDialogState: SeriesDialogState? = null

    /** True while the detail page is shown. */
    val isMovieDetailMode: Boolean
        get() = binding.movieDetailContentView.isVisible

    /** The title focused in the home "continue video" row (the one the menu key removes). */
    internal var focusedHomeHistoryMovie: MovieItem? = null

    /**
     * The history entry opened from the home "continue video" row, while its detail page opens:
     * for a series, the episode the page returns to.
     */
    internal var pendingHomeMovieReturnContext: MovieItem? = null

    /** The poster memory: request URLs that failed, sources with no poster, the URL that worked. */
    internal val failedMoviePosterRequestUrls = mutableSetOf<String>()
    internal val failedMoviePosterSources = mutableSetOf<String>()
    internal val moviePosterSuccessUrls = mutableMapOf<String, String>()

    /**
     * Play reads "loading" while the series probe runs, then offers the episodes (or the last
     * one watched) for a series, or plays the movie.
     */
    fun updateMovieDetailPlayButton(movie: MovieItem) {
        val state = seriesDialogState?.takeIf { it.movieId == movie.id }
        binding.movieDetailPlayButton.setText(
            when {
                movieSeriesProbeInProgress -> R.string.movie_play_button_loading
                state == null -> R.string.movie_play_button
                rememberedSeriesHistoryForMovie(movie) != null -> R.string.movie_series_resume_button
                else -> R.string.movie_series_select_button
            }
        )
        binding.movieDetailTypeText.setText(
            if (state != null || movie.isSeries) R.string.movie_detail_label_series else R.string.movie_detail_label_movie
        )
    }

    /** Shows the seasons with the first (or the only) season's episodes, and focuses them. */
    fun openSeriesSelectionForMovie(movie: MovieItem, state: SeriesDialogState) {
        showSeriesSeasonStage(state = state, preferLastFocus = false, backEnabled = rememberedSeriesHistoryForMovie(movie) != null)
        state.seasons.firstOrNull()?.let { showSeriesSeason(movie, state, it) }
        focusSeriesRow(binding.movieDetailSeriesSeasonRecycler, 0)
    }

    /**
     * A title opened from the home row returns to where it was: for a series, its season with
     * the episode watched picked. False when there is nothing to restore for this title.
     */
    fun restorePendingHomeSeriesDetailIfPossible(movie: MovieItem): Boolean {
        val pending = pendingHomeMovieReturnContext?.takeIf { it.id == movie.id && it.isSeriesEpisode } ?: return false
        val state = seriesDialogState ?: return false
        pendingHomeMovieReturnContext = null
        restoreSeriesEpisode(movie, state, pending)
        return true
    }

    fun clearPendingHomeMovieReturnContext(movieId: String) {
        if (pendingHomeMovieReturnContext?.id == movieId) pendingHomeMovieReturnContext = null
    }

    /**
     * The season tabs of the series. backEnabled adds the "continue" row that goes back to the
     * episode watched last; preferLastFocus keeps the season shown before selected.
     */
    fun showSeriesSeasonStage(state: SeriesDialogState, preferLastFocus: Boolean, backEnabled: Boolean) {
        val movie = selectedMovie ?: return
        binding.movieDetailSeriesSection.isVisible = true
        binding.movieDetailSeriesTitleText.setText(R.string.series_browser_title_seasons)
        binding.movieDetailSeriesSubtitleText.setText(R.string.series_browser_subtitle_seasons)
        val continueRow = rememberedSeriesHistoryForMovie(movie)?.takeIf { backEnabled }?.let { watched ->
            SeriesBrowserRow(SERIES_CONTINUE_ROW_ID, seriesContinueTitle(watched), contentIndex = -1, isContinueAction = true)
        }
        seriesSeasonAdapter.submitItems(
            listOfNotNull(continueRow) + state.seasons.mapIndexed { index, season ->
                SeriesBrowserRow("season:${season.id}", season.title, contentIndex = index, isSeasonTab = true)
            }
        )
        val seasonId = state.selectedSeasonId?.takeIf { preferLastFocus } ?: state.seasons.firstOrNull()?.id
        seasonId?.let { seriesSeasonAdapter.setSelectedId("season:$it") }
        updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_pick_season))
    }

    /** The last episode of this series watched, from the history; null when none was. */
    fun rememberedSeriesHistoryForMovie(movie: MovieItem): MovieItem? =
        currentPortalConfig?.let { config ->
            MovieStateStorage(this).loadHistoryMovies(config.baseUrl).firstOrNull { it.isSeriesEpisode && it.id == movie.id }
        }

    /** The browser for the title's state: a plain movie has none, Play plays it. */
    fun renderSeriesBrowser(movie: MovieItem) {
        val state = seriesDialogState?.takeIf { it.movieId == movie.id }
        binding.movieDetailSeriesSection.isVisible = state != null
        if (state == null) {
            seriesSeasonAdapter.submitItems(emptyList())
            seriesBrowserAdapter.submitItems(emptyList())
            updateMovieDetailFeedback("")
        }
    }

    fun requestMovieDetailPrimaryFocus() {
        binding.movieDetailPlayButton.requestFocus()
    }

    /**
     * Loads the season's next pages until at least count more episodes came (or the last page),
     * keeping them in the state's season list. Returns the episodes added.
     */
    suspend fun fetchNextSeriesEpisodeChunk(
        client: PortalClient,
        item: MovieItem,
        state: SeriesEpisodePageState,
        count: Int
    ): List<SeriesEpisode> {
        val added = mutableListOf<SeriesEpisode>()
        while (added.size < count && state.nextPage <= state.lastPage) {
            val page = withContext(Dispatchers.IO) { client.loadSeriesEpisodesPage(item, state.seasonId, state.nextPage) }
            state.nextPage = page.page + 1
            state.lastPage = page.lastPage
            if (page.episodes.isEmpty()) break
            added += page.episodes
        }
        return added
    }

    /**
     * Loads startPage and then up to extraPages further pages through loader (on the IO
     * dispatcher), stopping at the last page the portal reports.
     */
    suspend fun loadMoviePagesBatch(startPage: Int, extraPages: Int, loader: suspend (Int) -> MoviePage): List<MoviePage> {
        val nextPage = Ref.IntRef().apply { element = startPage }
        val loadPage = LoadMoviePagesBatchPageResult(loader, nextPage)
        val pages = mutableListOf(withContext(Dispatchers.IO) { loadPage() })
        while (pages.size <= extraPages && pages.last().page < pages.last().lastPage) {
            nextPage.element = pages.last().page + 1
            pages += withContext(Dispatchers.IO) { loadPage() }
        }
        return pages
    }

    /** The titles whose name holds the query, ignoring case. */
    fun filterMoviesByQuery(movies: List<MovieItem>, query: String): List<MovieItem> {
        val needle = query.trim()
        return movies.filter { it.title.contains(needle, ignoreCase = true) }
    }

    /** A title's key: its id, or its name in lower case when it has none. */
    fun movieDisplayKey(movie: MovieItem): String = movie.id.trim().ifBlank { movie.title.trim().lowercase() }

    /** A poster that the server says is not there (4xx) fails the same way next time. */
    fun shouldCacheMoviePosterFailure(e: GlideException?): Boolean =
        e?.rootCauses.orEmpty().any { it is HttpException && it.statusCode in 400..499 }

    fun rememberFailedMoviePosterRequestUrl(url: String) {
        failedMoviePosterRequestUrls += url
    }

    fun rememberFailedMoviePosterSource(url: String) {
        failedMoviePosterSources += url
    }

    fun rememberMoviePosterSuccess(source: String, requestUrl: String) {
        moviePosterSuccessUrls[source] = requestUrl
    }
    // endregion

    // region radio and settings return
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

        setupMoviesScreen()

        setupRadioAndSettingsReturn()

        applyStoredAppearance()
        showDestination(NavDestination.HOME)
        startMainScreen()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleLiveKeyEvent(event)) return true

        if (handleMovieKeyEvent(event)) return true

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
