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
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.velvilin.tv.databinding.ActivityPlayerBinding
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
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
 * and the portal heartbeat) and recordings are started through newIntent.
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

    internal lateinit var binding: ActivityPlayerBinding
    private var player: ExoPlayer? = null

    internal var currentStreamUrl = ""
    internal var currentPlaybackHeaders: Map<String, String> = emptyMap()
    internal var currentPortalSourceType = PortalSourceType.STALKER
    internal var currentContentType = ""
    internal var currentLivePortalUrl = ""
    internal var currentLiveMacAddress = ""
    private var finishOnBack = false

    /** The live channel now playing; null for a recording. Zapping replaces it. */
    internal var currentLiveChannel: LiveChannel? = null
    internal var currentLiveChannelId = ""
    internal var currentLiveCategoryId = ""
    /** The category's channels for zapping, loaded from the portal on the first zap. */
    internal var liveZapChannels: List<LiveChannel>? = null
    internal var liveZapJob: Job? = null
    /** One fresh-link retry per channel start (RetryLivePlaybackAfterHttpFailure has no guard). */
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
        binding.liveEpgOverlay.onPreviewBounds = { left, top, width, height ->
            binding.liveEpgPreview.layoutParams = (binding.liveEpgPreview.layoutParams as FrameLayout.LayoutParams)
                .apply { this.width = width; this.height = height; leftMargin = left; topMargin = top }
        }
        showPlayerTitle(title)
    }

    override fun onStart() {
        super.onStart()
        // After a recording opened on top (the live player released its player then), playback
        // starts again when the user comes back.
        if (player == null && currentStreamUrl.isNotBlank()) {
            startPlayback(currentStreamUrl, currentPlaybackHeaders, "start")
        }
    }

    override fun onStop() {
        stopPlaybackHeartbeat()
        releasePlayer()
        super.onStop()
    }

    override fun onDestroy() {
        binding.root.removeCallbacks(hideOverlaysRunnable)
        super.onDestroy()
    }

    /** Builds the player with an HTTP source carrying headers, and starts url. */
    fun startPlayback(url: String, headers: Map<String, String>, reason: String) {
        tracePlayback("start", "reason=$reason")
        releasePlayer()
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(headers)
        // Progressive sources (MPEG-TS, MP4, …): the HLS and DASH modules are not on the build.
        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory))
            .build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                onPlaybackFailed(error)
            }
        })
        player = exoPlayer
        if (binding.liveEpgOverlay.visibility == View.VISIBLE) {
            binding.liveEpgPreview.player = exoPlayer
        } else {
            binding.playerView.player = exoPlayer
        }
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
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
            getString(R.string.epg_status_replay)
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

    /** The real loader of one guide day (LoadLiveEpgProgramsForDay and the IO wrapper call it). */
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

        private const val OVERLAY_HIDE_MS = 4_000L
        private const val LIVE_EPG_MAX_PAGES = 20
        private val LIVE_EPG_CACHE_MS = TimeUnit.MINUTES.toMillis(10)
        private val HEARTBEAT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1)

        /**
         * onBack: Back finishes this player at once, back to the one underneath (a recording opened
         * from the guide). A live channel passes its id, number, cmd and category for zapping, the
         * guide and the fresh-link retry; its title is title.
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
        }
    }
}
