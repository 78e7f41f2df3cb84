package com.velvilin.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.databinding.ActivityPlayerBinding
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesEpisodePage
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.network.StalkerPortalClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Full-screen player. Live channels (with zapping, the TV guide, catch-up, the fresh-link retry
 * and the portal heartbeat), recordings, movies and series episodes (with the controls, the resume
 * prompt, subtitles, the clock, episode switching, the episode strip and auto-next) are started
 * through newIntent.
 */
class PlayerActivity : AppCompatActivity() {

    /** One guide programme; eventId names the portal's recording for catch-up. */
    data class LiveEpgProgram(
        val eventId: String,
        val title: String,
        val startSeconds: Long,
        val endSeconds: Long,
        val description: String,
        val hasArchive: Boolean,
    )

    /** A guide day as loaded, stamped with SystemClock.elapsedRealtime for the age check. */
    internal data class CachedLiveEpg(val loadedAtMs: Long, val programs: List<LiveEpgProgram>)

    /**
     * The episode now playing: the series (movieId), season and episode with its number, the file
     * (quality) it plays, and the titles shown.
     */
    internal data class SeriesEpisodePlaybackState(
        val movieId: String,
        val seasonId: Int,
        val episodeId: Int,
        val seriesIndex: Int,
        val fileId: Int,
        val episodeTitle: String,
        val seriesTitle: String,
    )

    /** An episode resolved to a stream, with the headers of the client that resolved it. */
    internal data class ResolvedSeriesEpisodePlayback(
        val state: SeriesEpisodePlaybackState,
        val url: String,
        val headers: Map<String, String>,
        val title: String,
    )

    /** The next episode resolved ahead; valid only while the episode with baseStateKey plays. */
    internal data class PrefetchedSeriesEpisodePlayback(
        val baseStateKey: String,
        val playback: ResolvedSeriesEpisodePlayback,
    )

    /** One load of the episode strip: the rows so far and the next page, null at the end. */
    internal data class EpisodeStripPage(val rows: List<SeriesEpisode>, val nextPage: Int?)

    internal lateinit var binding: ActivityPlayerBinding
    internal var player: ExoPlayer? = null

    internal var currentStreamUrl = ""
    internal var currentPlaybackHeaders: Map<String, String> = emptyMap()
    internal var currentPortalSourceType = PortalSourceType.STALKER
    internal var currentContentType = ""
    internal var currentLivePortalUrl = ""
    internal var currentLiveMacAddress = ""
    internal var finishOnBack = false

    /** The live channel now playing; null for a recording. Zapping replaces it. */
    internal var currentLiveChannel: LiveChannel? = null
    internal var currentLiveChannelId = ""
    internal var currentLiveCategoryId = ""
    /** The category's channels for zapping, loaded from the portal on the first zap. */
    internal var liveZapChannels: List<LiveChannel>? = null
    internal var liveZapJob: Job? = null
    /** One fresh-link retry per channel start (retryLivePlaybackAfterHttpFailure itself has no guard). */
    internal var liveHttpRetryAttempted = false

    internal var liveEpgRequestSeq = 0
    internal var liveEpgDayOffset = 0
    internal var liveEpgLoadingChannelId = ""
    internal val liveEpgCache = LinkedHashMap<String, CachedLiveEpg>()
    internal var liveEpgLoadJob: Job? = null
    internal var liveEpgArchiveJob: Job? = null
    internal var liveEpgTitle = ""
    internal var liveEpgPrograms: List<LiveEpgProgram> = emptyList()
    internal var liveEpgSelectedIndex = 0
    internal var liveEpgFocus = "PROGRAMS"
    internal var liveEpgToolbarIndex = 0
    internal var liveEpgMessage = ""

    /** Movie or episode: the movie id (resume and history key) and where playback (re)starts. */
    internal var currentMovieId = ""
    internal var currentMovieTitle = ""
    internal var movieStartPositionMs = 0L
    private var movieProgressTicks = 0
    /** One retry with decoder fallback per item; the player is then built with fallback on. */
    internal var movieExoDecoderRecoveryAttempted = false
    internal val hideMovieChromeRunnable = Runnable { hideMovieChromeIfPlaying() }
    private val movieProgressRunnable = object : Runnable {
        override fun run() {
            updateMovieProgress()
            // The position is kept every 10 s as playback goes on (and at exit, in onStop).
            if (++movieProgressTicks % MOVIE_PROGRESS_SAVE_TICKS == 0) saveMovieProgress(false)
            binding.root.postDelayed(this, MOVIE_PROGRESS_INTERVAL_MS)
        }
    }

    /** The series of the episode playing (for the portal calls) and the episode; null for a movie. */
    internal var currentSeriesMovie: MovieItem? = null
    internal var currentSeriesEpisodePlayback: SeriesEpisodePlaybackState? = null
    internal var nextSeriesEpisodePrefetchDeferred: Deferred<ResolvedSeriesEpisodePlayback?>? = null
    internal var prefetchedNextSeriesEpisodePlayback: PrefetchedSeriesEpisodePlayback? = null
    internal var seriesEpisodePrefetchJob: Job? = null
    /** One fresh-link retry per episode; while set, the next episode is not prefetched. */
    internal var seriesEpisodeFreshLinkRetryAttempted = false
    internal var seriesSwitchRequestSeq = 0
    internal var seriesSwitchInProgress = false

    internal var episodeStripExpanded = false
    internal var episodeStripRequestSeq = 0
    internal var episodeStripContext = ""
    internal var episodeStripRows: List<SeriesEpisode> = emptyList()
    internal var episodeStripNextPage: Int? = null
    internal var episodeStripIndex = 0
    internal var episodeStripMessage = ""
    internal var episodeStripJob: Job? = null
    /** A season's episode pages by page number, filled on the IO thread of the strip loads. */
    internal val cachedSeriesPagesBySeasonKey = ConcurrentHashMap<String, Map<Int, SeriesEpisodePage>>()

    private var playbackHeartbeatJob: Job? = null
    private val httpClient by lazy { OkHttpClient() }
    private val hideOverlaysRunnable = Runnable {
        binding.liveControlsOverlay.visibility = View.GONE
        if (!isPlaybackFailed()) binding.playerOverlay.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        currentStreamUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        currentPlaybackHeaders = (intent.getSerializableExtra(EXTRA_HEADERS) as? HashMap<String, String>).orEmpty()
        currentContentType = intent.getStringExtra(EXTRA_CONTENT_TYPE).orEmpty()
        currentPortalSourceType = PortalSourceType.fromName(intent.getStringExtra(EXTRA_PORTAL_SOURCE_TYPE))
        currentLivePortalUrl = intent.getStringExtra(EXTRA_PORTAL_URL).orEmpty()
        currentLiveMacAddress = intent.getStringExtra(EXTRA_MAC_ADDRESS).orEmpty()
        finishOnBack = intent.getBooleanExtra(EXTRA_ON_BACK, false)
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID).orEmpty()
        if (currentContentType == CONTENT_TYPE_LIVE && channelId.isNotBlank()) {
            currentLiveCategoryId = intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty()
            currentLiveChannel = LiveChannel(
                channelId,
                title,
                intent.getStringExtra(EXTRA_CHANNEL_NUMBER).orEmpty(),
                intent.getStringExtra(EXTRA_CHANNEL_CMD).orEmpty(),
                listOf(currentLiveCategoryId),
            )
            currentLiveChannelId = channelId
        }
        currentMovieId = intent.getStringExtra(EXTRA_MOVIE_ID).orEmpty()
        currentMovieTitle = title
        readSeriesEpisodeExtras()
        binding.liveEpgOverlay.onPreviewBounds = { left, top, width, height ->
            binding.liveEpgPreview.layoutParams = (binding.liveEpgPreview.layoutParams as FrameLayout.LayoutParams)
                .apply { this.width = width; this.height = height; leftMargin = left; topMargin = top }
        }
        showPlayerTitle(title)
        if (isMoviePlayback()) setUpMoviePlayback()
    }

    override fun onStart() {
        super.onStart()
        // After a recording opened on top (the live player released its player then), playback
        // starts again when the user comes back; a movie where it stopped.
        if (player == null && currentStreamUrl.isNotBlank()) {
            startPlayback(currentStreamUrl, currentPlaybackHeaders, "start", movieStartPositionMs)
        }
        if (isMoviePlayback()) movieProgressRunnable.run()
    }

    override fun onStop() {
        if (isMoviePlayback()) {
            binding.root.removeCallbacks(movieProgressRunnable)
            saveMovieProgress(false)
            rememberMoviePosition()
        }
        stopPlaybackHeartbeat()
        releasePlayer()
        super.onStop()
    }

    override fun onDestroy() {
        binding.root.removeCallbacks(hideOverlaysRunnable)
        binding.root.removeCallbacks(hideMovieChromeRunnable)
        super.onDestroy()
    }

    /**
     * Builds the player with an HTTP source carrying headers, and starts url at startPositionMs
     * (held while the resume prompt asks).
     */
    fun startPlayback(url: String, headers: Map<String, String>, reason: String, startPositionMs: Long = 0L) {
        tracePlayback("start", "reason=$reason")
        releasePlayer()
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(headers)
        // Progressive sources (MPEG-TS, MP4, …): the HLS and DASH modules are not on the build.
        val renderersFactory = DefaultRenderersFactory(this).setEnableDecoderFallback(movieExoDecoderRecoveryAttempted)
        val exoPlayer = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory))
            .build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                onPlaybackFailed(error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED && isMoviePlayback()) onMoviePlaybackEnded()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (isMoviePlayback()) updateMoviePlayPauseButton()
            }

            override fun onTracksChanged(tracks: Tracks) {
                if (isMoviePlayback()) updateMovieSubtitleButton()
            }
        })
        player = exoPlayer
        if (binding.liveEpgOverlay.visibility == View.VISIBLE) {
            binding.liveEpgPreview.player = exoPlayer
        } else {
            binding.playerView.player = exoPlayer
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(url), startPositionMs)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = binding.movieResumeDialog.visibility != View.VISIBLE
        if (currentPortalSourceType == PortalSourceType.STALKER && playbackHeartbeatJob?.isActive != true) {
            startPlaybackHeartbeat()
        }
    }

    /** Releases the player and detaches it from both views; safe to call when none exists. */
    fun releasePlayer() {
        binding.playerView.player = null
        binding.liveEpgPreview.player = null
        player?.release()
        player = null
    }

    private fun onPlaybackFailed(error: PlaybackException) {
        tracePlayback("error", "code=${error.errorCodeName}")
        val channel = currentLiveChannel
        if (channel != null && !liveHttpRetryAttempted &&
            currentPortalSourceType == PortalSourceType.STALKER &&
            error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        ) {
            liveHttpRetryAttempted = true
            lifecycleScope.launch {
                retryLivePlaybackAfterHttpFailure(currentLivePortalUrl, currentLiveMacAddress, channel.id, channel.title, channel.cmd)
                // A failed refresh keeps the failed player, whose error then shows.
                if (isPlaybackFailed()) showPlaybackError()
            }
            return
        }
        if (maybeRecoverMoviePlayback(error)) return
        showPlaybackError()
    }

    internal fun isPlaybackFailed(): Boolean = player?.playerError != null

    internal fun showPlaybackError() {
        stopPlaybackHeartbeat()
        binding.playerMetaText.setText(R.string.playback_error)
        binding.playerOverlay.visibility = View.VISIBLE
    }

    internal fun showPlayerTitle(title: String) {
        binding.playerTitleText.text = title
        val channel = currentLiveChannel
        binding.playerMetaText.text = if (channel != null) {
            showLiveNowPlaying(channel)
            listOf(channel.number, getString(R.string.epg_status_live)).filter { it.isNotBlank() }.joinToString(" · ")
        } else {
            getString(R.string.epg_status_replay).takeIf { currentContentType == CONTENT_TYPE_EPG_ARCHIVE }.orEmpty()
        }
        binding.playerOverlay.visibility = View.VISIBLE
        scheduleOverlayHide()
    }

    internal fun scheduleOverlayHide() {
        binding.root.removeCallbacks(hideOverlaysRunnable)
        binding.root.postDelayed(hideOverlaysRunnable, OVERLAY_HIDE_MS)
    }

    internal fun tracePlayback(event: String, detail: String) {
        AppLogging.d("VelviLinFireTV", "player_$event $detail url=$currentStreamUrl")
    }

    internal fun currentLiveChannelTitle(): String = currentLiveChannel?.title.orEmpty()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && handlePlayerKey(event.keyCode)) return true
        return super.dispatchKeyEvent(event)
    }

    private fun handlePlayerKey(keyCode: Int): Boolean {
        if (binding.liveEpgOverlay.visibility == View.VISIBLE) return handleLiveEpgKey(keyCode)
        if (isMoviePlayback()) return handleMovieKey(keyCode)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!finishOnBack && binding.liveControlsOverlay.visibility == View.VISIBLE) {
                binding.liveControlsOverlay.visibility = View.GONE
            } else {
                finish()
            }
            return true
        }
        if (currentLiveChannel == null) return false
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> zapLiveChannel(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> zapLiveChannel(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (binding.liveControlsOverlay.visibility == View.VISIBLE) openLiveSchedule(0) else showLiveControls()
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_INFO -> openLiveSchedule(0)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> showLiveControls()
            else -> return false
        }
        return true
    }

    /** An authorised portal call: action plus params (which carry the type), answered as JSON. */
    suspend fun requestLiveEpgJson(action: String, params: Map<String, String>): JSONObject {
        val url = liveEpgApiUrl().toHttpUrl().newBuilder().apply {
            params.forEach { (key, value) -> addQueryParameter(key, value) }
            addQueryParameter("action", action)
            addQueryParameter("JsHttpRequest", "1-xml")
        }.build()
        val request = Request.Builder().url(url).apply {
            currentPlaybackHeaders.forEach { (key, value) -> header(key, value) }
        }.build()
        val call = httpClient.newCall(request)
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation(LiveEpgJsonCallCanceller(call))
            call.enqueue(RequestLiveEpgJsonCallback(continuation, action))
        }
    }

    /** Loads one guide day page by page; loadLiveEpgProgramsForDay calls it, on IO through loadLiveSchedulePrograms. */
    suspend fun loadLiveEpgPrograms(channel: LiveChannel, dayOffset: Int): List<LiveEpgProgram> {
        val programs = mutableListOf<LiveEpgProgram>()
        var page = 1
        while (page <= LIVE_EPG_MAX_PAGES) {
            val response = requestLiveEpgJson(
                "get_simple_data_table",
                linkedMapOf("type" to "epg", "ch_id" to channel.id, "date" to liveEpgDateParam(dayOffset), "p" to page.toString()),
            )
            val js = response.optJSONObject("js") ?: response
            val rows = js.optJSONArray("data") ?: break
            for (index in 0 until rows.length()) {
                rows.optJSONObject(index)?.let { programs += parseLiveEpgProgram(it) }
            }
            if (rows.length() == 0 || programs.size >= js.optInt("total_items")) break
            page++
        }
        return programs.sortedWith(LiveEpgProgramStartComparator())
    }

    /** The portal's date parameter (yyyy-MM-dd) of the day dayOffset days from today. */
    fun liveEpgDateParam(dayOffset: Int): String {
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.time)
    }

    fun liveEpgCacheKey(channelId: String, date: String): String = "$channelId|$date"

    /** Opens the guide of the current channel on dayOffset, from the cache when it is fresh. */
    internal fun openLiveSchedule(dayOffset: Int) {
        val channel = currentLiveChannel ?: return
        binding.liveControlsOverlay.visibility = View.GONE
        liveEpgDayOffset = dayOffset
        val requestSeq = ++liveEpgRequestSeq
        val dateParam = liveEpgDateParam(dayOffset)
        liveEpgLoadJob?.cancel()
        val cached = liveEpgCache[liveEpgCacheKey(channel.id, dateParam)]
        if (cached != null && SystemClock.elapsedRealtime() - cached.loadedAtMs < LIVE_EPG_CACHE_MS) {
            showLiveEpgOverlay(channel, dayOffset, cached.programs)
            return
        }
        liveEpgLoadingChannelId = channel.id
        liveEpgTitle = channel.title
        liveEpgPrograms = emptyList()
        liveEpgMessage = getString(R.string.player_live_schedule_loading)
        showLiveEpgGuide()
        liveEpgLoadJob = lifecycleScope.launch { loadLiveSchedule(requestSeq, channel, dayOffset, dateParam) }
    }

    fun showLiveEpgOverlay(channel: LiveChannel, dayOffset: Int, programs: List<LiveEpgProgram>) {
        liveEpgTitle = channel.title
        liveEpgDayOffset = dayOffset
        liveEpgPrograms = programs
        val nowSeconds = System.currentTimeMillis() / 1000
        liveEpgSelectedIndex = programs.indexOfFirst { nowSeconds < it.endSeconds }.takeIf { dayOffset == 0 && it >= 0 } ?: 0
        if (programs.isEmpty()) liveEpgFocus = "DAYS"
        liveEpgMessage = if (programs.isEmpty()) getString(R.string.player_live_schedule_unavailable) else ""
        showLiveEpgGuide()
    }

    fun showLiveScheduleUnavailable(title: String, dayOffset: Int) {
        liveEpgTitle = title
        liveEpgDayOffset = dayOffset
        liveEpgPrograms = emptyList()
        liveEpgFocus = "DAYS"
        liveEpgMessage = getString(R.string.player_live_schedule_unavailable)
        showLiveEpgGuide()
    }

    fun showEpgMessage(@StringRes resId: Int) {
        liveEpgMessage = getString(resId)
        renderLiveEpgGuide()
    }

    /** Makes the guide visible with the live video in its preview window. */
    private fun showLiveEpgGuide() {
        if (binding.liveEpgOverlay.visibility != View.VISIBLE) {
            binding.liveEpgOverlay.visibility = View.VISIBLE
            binding.liveEpgPreview.visibility = View.VISIBLE
            player?.let { PlayerView.switchTargetView(it, binding.playerView, binding.liveEpgPreview) }
            binding.liveEpgOverlay.requestFocus()
        }
        renderLiveEpgGuide()
    }

    fun closeLiveEpgOverlay() {
        liveEpgLoadJob?.cancel()
        liveEpgArchiveJob?.cancel()
        liveEpgArchiveJob = null
        liveEpgFocus = "PROGRAMS"
        binding.liveEpgOverlay.visibility = View.GONE
        binding.liveEpgPreview.visibility = View.GONE
        player?.let { PlayerView.switchTargetView(it, binding.liveEpgPreview, binding.playerView) }
        binding.playerView.requestFocus()
    }

    /** Shows the movie controls with the title; with auto-hide on they go again after a while. */
    fun showMovieChrome(visible: Boolean) {
        binding.root.removeCallbacks(hideMovieChromeRunnable)
        binding.movieControlsOverlay.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return
        updateMovieProgress()
        if (binding.movieControlsOverlay.findFocus() == null) binding.moviePlayPauseButton.requestFocus()
        if (PlaybackAutoHideControlsStorage.load(this)) {
            binding.root.postDelayed(hideMovieChromeRunnable, MOVIE_CHROME_HIDE_MS)
        }
    }

    /** A passing status or error line under the title. */
    fun showMovieStatus(text: String) {
        binding.playerTitleText.text = binding.moviePlaybackTitleText.text
        binding.playerMetaText.text = text
        binding.playerOverlay.visibility = View.VISIBLE
        scheduleOverlayHide()
    }

    internal fun isSeriesEpisodePlayback(): Boolean = currentSeriesEpisodePlayback != null

    internal fun buildSeriesEpisodeStateKey(state: SeriesEpisodePlaybackState): String =
        "${state.movieId}|${state.seasonId}|${state.episodeId}|${state.seriesIndex}"

    internal fun buildSeriesSeasonCacheKey(movieId: String, seasonId: Int): String = "$movieId|$seasonId"

    /** Index of the state's episode in rows, -1 when it is not there. */
    internal fun findSeriesEpisodeIndexForState(rows: List<SeriesEpisode>, state: SeriesEpisodePlaybackState): Int =
        rows.indexOfFirst { it.id == state.episodeId && it.seriesIndex == state.seriesIndex }

    /** Starts resolving the next episode ahead, unless it is resolved for this episode already. */
    internal fun maybePrefetchNextSeriesEpisodePlayback() {
        val state = currentSeriesEpisodePlayback ?: return
        val key = buildSeriesEpisodeStateKey(state)
        if (prefetchedNextSeriesEpisodePlayback?.baseStateKey == key) return
        nextSeriesEpisodePrefetchDeferred?.cancel()
        val deferred = lifecycleScope.async { resolveNextSeriesEpisodeForPrefetch(state) }
        nextSeriesEpisodePrefetchDeferred = deferred
        lifecycleScope.launch { awaitNextSeriesEpisodePrefetch(deferred, key) }
    }

    /**
     * Resolves a known episode of the series to its stream, blocking (on an IO thread): the file
     * the base state plays when it is the same episode, else the episode's first file.
     */
    internal fun resolveAdjacentSeriesEpisodePlayback(
        direction: Int,
        baseState: SeriesEpisodePlaybackState,
        client: StalkerPortalClient,
        targetEpisode: SeriesEpisode,
    ): ResolvedSeriesEpisodePlayback {
        val movie = requireNotNull(currentSeriesMovie)
        val seasonId = targetEpisode.seasonId.takeIf { it > 0 } ?: baseState.seasonId
        tracePlayback("episode_resolve", "direction=$direction episodeId=${targetEpisode.id}")
        val options = client.loadSeriesQualityOptions(movie, seasonId, targetEpisode)
        val sameEpisode = targetEpisode.id == baseState.episodeId
        val option = options.firstOrNull { sameEpisode && it.fileId == baseState.fileId } ?: options.firstOrNull()
            ?: throw NoSuchElementException(getString(R.string.movie_player_episode_not_found))
        val url = client.resolveSeriesStream(movie, option)
        val state = baseState.copy(
            seasonId = seasonId,
            episodeId = targetEpisode.id,
            seriesIndex = targetEpisode.seriesIndex,
            fileId = option.fileId,
            episodeTitle = targetEpisode.title,
        )
        return ResolvedSeriesEpisodePlayback(state, url, client.playbackHeaders(), seriesEpisodePlaybackTitle(state))
    }

    /** The episode offset places from baseStateOverride (or the current one) in its season, resolved. */
    internal suspend fun resolveAdjacentSeriesEpisodePlayback(
        offset: Int,
        baseStateOverride: SeriesEpisodePlaybackState?,
    ): ResolvedSeriesEpisodePlayback {
        val baseState = baseStateOverride ?: requireNotNull(currentSeriesEpisodePlayback)
        val client = requireSeriesPortalClient()
        val target = withContext(Dispatchers.IO) { findAdjacentSeriesEpisode(client, baseState, offset) }
        return resolveSeriesEpisodeOnIo(offset, baseState, client, target)
    }

    /** The episode the state names, resolved again for a fresh link. */
    internal suspend fun resolveCurrentSeriesEpisodePlayback(state: SeriesEpisodePlaybackState): ResolvedSeriesEpisodePlayback {
        val episode = SeriesEpisode(state.episodeId, state.seasonId, state.episodeTitle, state.seriesIndex, "", state.fileId)
        return resolveSeriesEpisodeOnIo(0, state, requireSeriesPortalClient(), episode)
    }

    /** The picked episode, or the neighbour delta places away (the next one from the prefetch). */
    internal suspend fun resolveSeriesEpisodeSwitchPlayback(
        delta: Int,
        baseState: SeriesEpisodePlaybackState,
        targetEpisode: SeriesEpisode?,
    ): ResolvedSeriesEpisodePlayback {
        if (targetEpisode != null) {
            return resolveSeriesEpisodeOnIo(delta, baseState, requireSeriesPortalClient(), targetEpisode)
        }
        if (delta == 1) {
            prefetchedNextSeriesEpisodePlayback?.takeIf { it.baseStateKey == buildSeriesEpisodeStateKey(baseState) }
                ?.let { return it.playback }
        }
        return resolveAdjacentSeriesEpisodePlayback(delta, baseState)
    }

    /** Busy overlay of an episode switch; the launcher sets its text. */
    internal fun setSeriesEpisodeSwitchBusy(busy: Boolean) {
        binding.seriesEpisodeSwitchOverlay.visibility = if (busy) View.VISIBLE else View.GONE
        binding.seriesEpisodeSwitchProgress.visibility = if (busy) View.VISIBLE else View.GONE
    }

    /**
     * Makes the resolved episode the one playing and starts it at startPositionMs (null: from the
     * start). showControls shows the controls, offerResume asks to resume the episode's stored
     * position, newEpisode resets the per-episode retries and schedules the next prefetch (false
     * for a retry of the same episode); focusView takes the focus.
     */
    internal fun applyResolvedSeriesEpisodePlayback(
        playback: ResolvedSeriesEpisodePlayback,
        reason: String,
        showControls: Boolean,
        offerResume: Boolean,
        focusView: View?,
        startPositionMs: Long?,
        newEpisode: Boolean,
    ) {
        saveMovieProgress(false)
        currentSeriesEpisodePlayback = playback.state
        currentStreamUrl = playback.url
        currentPlaybackHeaders = playback.headers
        if (newEpisode) {
            movieExoDecoderRecoveryAttempted = false
            seriesEpisodeFreshLinkRetryAttempted = false
            recordSeriesEpisodeHistory(playback.state)
            scheduleSeriesEpisodePrefetch()
        }
        binding.moviePlaybackTitleText.text = playback.title
        binding.playerTitleText.text = playback.title
        movieStartPositionMs = startPositionMs ?: 0L
        if (offerResume) offerMovieResume()
        releasePlayer()
        startPlayback(playback.url, playback.headers, reason, movieStartPositionMs)
        renderEpisodeStrip()
        if (showControls) showMovieChrome(true)
        focusView?.requestFocus()
    }

    /** A neighbour episode plays: says which, then applies it. */
    internal fun applySeriesEpisodeSwitch(playback: ResolvedSeriesEpisodePlayback, delta: Int, autoplay: Boolean) {
        val message = when {
            autoplay -> getString(R.string.movie_player_autoplay_next_episode_playing, playback.title)
            delta < 0 -> getString(R.string.movie_player_previous_episode_playing, playback.title)
            else -> getString(R.string.movie_player_next_episode_playing, playback.title)
        }
        applyResolvedSeriesEpisodePlayback(playback, if (autoplay) "series-autoplay" else "series-switch", true, true, null, null, true)
        showMovieStatus(message)
    }

    /** True when the switch failed only because the season has no episode in that direction. */
    internal fun isSeriesEpisodeUnavailableError(error: Exception, delta: Int): Boolean =
        error is NoSuchElementException && error.message == seriesEpisodeUnavailableMessage(delta)

    internal fun renderEpisodeStrip() {
        val state = currentSeriesEpisodePlayback
        binding.playerEpisodeStrip.visibility = if (state == null) View.GONE else View.VISIBLE
        if (state == null) return
        binding.playerEpisodeStrip.render(
            episodeStripRows,
            episodeStripIndex,
            findSeriesEpisodeIndexForState(episodeStripRows, state),
            episodeStripExpanded,
            getString(R.string.player_episode_strip_heading),
            episodeStripMessage,
        )
    }

    /** Stops the client's requests; called from a cancellation handler, on any thread. */
    internal fun cancelEpisodeStripLoad(client: StalkerPortalClient) {
        client.cancelPendingRequests()
    }

    /** The season's first page of episodes, kept in cachedSeriesPagesBySeasonKey; blocking. */
    internal fun loadCachedSeriesEpisodes(
        client: StalkerPortalClient,
        baseMovie: MovieItem,
        state: SeriesEpisodePlaybackState,
    ): List<SeriesEpisode> {
        val key = buildSeriesSeasonCacheKey(state.movieId, state.seasonId)
        cachedSeriesPagesBySeasonKey[key]?.get(1)?.let { return it.episodes }
        val page = client.loadSeriesEpisodesPage(baseMovie, state.seasonId, 1)
        cachedSeriesPagesBySeasonKey[key] = cachedSeriesPagesBySeasonKey[key].orEmpty() + (1 to page)
        return page.episodes
    }

    /** Sends the portal heartbeat while a Stalker stream plays, once a minute from the start. */
    private fun startPlaybackHeartbeat() {
        val config = PortalConfig(currentLivePortalUrl, currentLiveMacAddress)
        playbackHeartbeatJob = lifecycleScope.launch {
            while (isActive) {
                withContext(Dispatchers.IO) {
                    runCatching { sendPlaybackHeartbeat(config, playbackSessionToken()) }
                        .onFailure { AppLogging.w("VelviLinFireTV", "player_heartbeat_failed", it) }
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    fun stopPlaybackHeartbeat() {
        playbackHeartbeatJob?.cancel()
        playbackHeartbeatJob = null
    }

    companion object {
        const val CONTENT_TYPE_LIVE = "live"
        const val CONTENT_TYPE_EPG_ARCHIVE = "epg-archive"
        const val CONTENT_TYPE_MOVIE = "movie"
        const val CONTENT_TYPE_SERIES = "series"

        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_HEADERS = "extra_headers"
        private const val EXTRA_CONTENT_TYPE = "extra_content_type"
        private const val EXTRA_PORTAL_SOURCE_TYPE = "extra_portal_source_type"
        private const val EXTRA_PORTAL_URL = "extra_portal_url"
        private const val EXTRA_MAC_ADDRESS = "extra_mac_address"
        private const val EXTRA_ON_BACK = "extra_on_back"
        private const val EXTRA_CHANNEL_ID = "extra_channel_id"
        private const val EXTRA_CHANNEL_NUMBER = "extra_channel_number"
        private const val EXTRA_CHANNEL_CMD = "extra_channel_cmd"
        private const val EXTRA_CATEGORY_ID = "extra_category_id"
        private const val EXTRA_MOVIE_ID = "extra_movie_id"

        private const val OVERLAY_HIDE_MS = 4_000L
        internal const val MOVIE_CHROME_HIDE_MS = 5_000L
        private const val MOVIE_PROGRESS_INTERVAL_MS = 1_000L
        private const val MOVIE_PROGRESS_SAVE_TICKS = 10
        private const val LIVE_EPG_MAX_PAGES = 20
        private val LIVE_EPG_CACHE_MS = TimeUnit.MINUTES.toMillis(10)
        private val HEARTBEAT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1)

        /**
         * onBack: Back finishes this player at once, back to the one underneath (a recording opened
         * from the guide). A live channel passes its id, number, cmd and category for zapping, the
         * guide and the fresh-link retry; its title is title.
         *
         * A movie: contentType CONTENT_TYPE_MOVIE, url from resolveMovieStream with the client's
         * playbackHeaders, title = movie.title and movieId = movie.id. Its resume point
         * (MovieResumeStorage) and its history entry's progress (MovieStateStorage) are kept under
         * portalUrl, movieId and title.
         *
         * A series episode: contentType CONTENT_TYPE_SERIES, url from resolveSeriesStream(seriesMovie,
         * episodeOption), seriesMovie = the series as the portal listed it and episodeOption = the
         * file (quality) chosen; title is then built from the series and episode titles. The resume
         * point is kept per episode, the progress on the series' history entry (seriesMovie.id and
         * title), whose episode fields follow the episode the player switches to. Switching and the
         * episode strip work on Stalker portals.
         */
        fun newIntent(
            context: Context,
            title: String,
            url: String,
            headers: Map<String, String>,
            contentType: String,
            portalSourceType: String,
            portalUrl: String,
            macAddress: String,
            onBack: Boolean = false,
            channelId: String = "",
            channelNumber: String = "",
            channelCmd: String = "",
            categoryId: String = "",
            movieId: String = "",
            seriesMovie: MovieItem? = null,
            episodeOption: SeriesQualityOption? = null,
        ): Intent {
            return Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_HEADERS, HashMap(headers))
                .putExtra(EXTRA_CONTENT_TYPE, contentType)
                .putExtra(EXTRA_PORTAL_SOURCE_TYPE, portalSourceType)
                .putExtra(EXTRA_PORTAL_URL, portalUrl)
                .putExtra(EXTRA_MAC_ADDRESS, macAddress)
                .putExtra(EXTRA_ON_BACK, onBack)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putExtra(EXTRA_CHANNEL_NUMBER, channelNumber)
                .putExtra(EXTRA_CHANNEL_CMD, channelCmd)
                .putExtra(EXTRA_CATEGORY_ID, categoryId)
                .putExtra(EXTRA_MOVIE_ID, movieId)
                .apply { if (seriesMovie != null && episodeOption != null) putSeriesEpisodeExtras(seriesMovie, episodeOption) }
        }
    }
}
