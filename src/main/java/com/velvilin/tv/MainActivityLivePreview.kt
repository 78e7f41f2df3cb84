package com.velvilin.tv

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.PortalClient
import kotlinx.coroutines.launch

/** How long a resolved link may serve again before the portal is asked anew. */
internal const val LIVE_STREAM_CACHE_MS = 30_000L

/** A channel's playable link and when it was resolved (SystemClock.elapsedRealtime). */
internal data class ResolvedLiveStream(val url: String, val resolvedAtMs: Long)

/**
 * The preview player's events: the pane clears once the stream has opened (ready, or already at
 * its end for a short clip); an error retries once (when allowed) or shows the preview error.
 */
internal class LivePreviewPlayerListener(
    private val activity: MainActivity,
    private val channel: LiveChannel,
    private val allowRetry: Boolean
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED) {
            activity.binding.livePreviewOverlay.isVisible = false
            activity.binding.liveBrowsePreviewOverlay.isVisible = false
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        AppLogging.w("VelviLinFireTV", "live_preview_error channelId=${channel.id} code=${error.errorCodeName} retry=$allowRetry")
        activity.releaseLivePreviewPlayer()
        if (activity.selectedLiveChannel?.id != channel.id) return
        if (allowRetry) {
            activity.showLivePreviewOverlay(activity.getString(R.string.live_preview_loading), loading = true)
            activity.livePreviewJob = activity.lifecycleScope.launch { activity.retryLivePreview(channel) }
        } else {
            activity.showLivePreviewPlaceholder(activity.getString(R.string.live_preview_error), error = true)
        }
    }
}

/** The preview's player view on the live page shown: the channel page's or the browse page's. */
internal fun MainActivity.shownLivePreviewPlayerView(): PlayerView =
    if (binding.liveChannelsContentView.isVisible) binding.livePreviewPlayerView else binding.liveBrowsePreviewPlayerView

/** The text (and spinner) over both preview panes. */
internal fun MainActivity.showLivePreviewOverlay(message: String, loading: Boolean, error: Boolean = false) {
    val color = resolveThemeColor(if (error) R.attr.stbColorDanger else R.attr.stbColorTextSoft)
    listOf(binding.livePreviewOverlay, binding.liveBrowsePreviewOverlay).forEach { it.isVisible = true }
    listOf(binding.livePreviewLoading, binding.liveBrowsePreviewLoading).forEach { it.isVisible = loading }
    listOf(binding.livePreviewStatusText, binding.liveBrowsePreviewStatusText).forEach {
        it.text = message
        it.setTextColor(color)
    }
}

/**
 * The focused channel becomes the selected one: its title, favourite state and position show, and
 * its preview starts.
 */
internal fun MainActivity.onLiveChannelFocused(channel: LiveChannel) {
    if (selectedLiveChannel?.id == channel.id && (livePreviewPlayer != null || livePreviewJob?.isActive == true)) return
    selectedLiveChannel = channel
    liveBrowseChannelAdapter.setSelectedId(channel.id)
    liveChannelAdapter.setSelectedId(channel.id)
    listOf(binding.livePreviewTitleText, binding.liveBrowsePreviewTitleText).forEach { it.text = liveChannelTitle(channel) }
    updateLiveFavouriteButtons()
    updateLiveChannelCount()
    startLivePreview(channel)
}

/**
 * Starts the channel's preview and its now/next line; a protected channel not yet unlocked shows
 * the locked placeholder instead.
 */
internal fun MainActivity.startLivePreview(channel: LiveChannel) {
    livePreviewJob?.cancel()
    livePreviewEpgJob?.cancel()
    val requestSeq = ++livePreviewRequestSeq
    val client = currentClient ?: return
    listOf(binding.livePreviewMetaText, binding.liveBrowsePreviewMetaText).forEach { it.text = "" }
    if (isLiveLocked(channel)) {
        showLivePreviewPlaceholder(getString(R.string.live_parental_preview_locked), error = false)
        return
    }
    releaseLivePreviewPlayer()
    showLivePreviewOverlay(getString(R.string.live_preview_loading), loading = true)
    livePreviewJob = lifecycleScope.launch { startLivePreviewLoad(requestSeq, channel, client) }
    livePreviewEpgJob = lifecycleScope.launch { showLivePreviewEpg(requestSeq, channel, client) }
}

/**
 * The programme on air and the next one under the preview; a channel without a guide says so.
 */
private suspend fun MainActivity.showLivePreviewEpg(requestSeq: Int, channel: LiveChannel, client: PortalClient) {
    val programs = onIoOrNull("live_preview_epg_failed channelId=${channel.id}") {
        loadLivePreviewEpgPrograms(client, channel)
    } ?: emptyList()
    if (requestSeq != livePreviewRequestSeq || selectedLiveChannel?.id != channel.id || !canUpdateActivityUi()) return
    val now = programs.getOrNull(0)
    val next = programs.getOrNull(1)
    val meta = when {
        now != null && next != null -> getString(
            R.string.live_preview_epg_now_next, now.timeRangeText(), now.title, next.timeRangeText(), next.title
        )
        now != null -> getString(R.string.live_preview_epg_now, now.timeRangeText(), now.title)
        else -> getString(R.string.player_live_schedule_unavailable)
    }
    listOf(binding.livePreviewMetaText, binding.liveBrowsePreviewMetaText).forEach { it.text = meta }
}

/** Stops the preview and drops requests still running; the pane shows its placeholder. */
internal fun MainActivity.stopLivePreview() {
    livePreviewJob?.cancel()
    livePreviewEpgJob?.cancel()
    livePreviewRequestSeq++
    showLivePreviewPlaceholder(getString(R.string.live_preview_placeholder), error = false)
}

/** Detaches the preview player from both panes and releases it; safe when there is none. */
internal fun MainActivity.releaseLivePreviewPlayer() {
    binding.livePreviewPlayerView.player = null
    binding.liveBrowsePreviewPlayerView.player = null
    livePreviewPlayer?.release()
    livePreviewPlayer = null
}
