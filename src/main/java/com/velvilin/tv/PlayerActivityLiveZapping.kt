package com.velvilin.tv

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.LiveTvStateStorage
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.network.StalkerPortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays the channel delta places from the current one in its category (Stalker portals), with
 * the live controls; past either end the controls say so.
 */
internal fun PlayerActivity.zapLiveChannel(delta: Int) {
    val channel = currentLiveChannel ?: return
    if (currentPortalSourceType != PortalSourceType.STALKER) return
    liveZapJob?.cancel()
    liveZapJob = lifecycleScope.launch {
        val client = StalkerPortalClient(this@zapLiveChannel, PortalConfig(currentLivePortalUrl, currentLiveMacAddress))
        try {
            val channels = liveZapChannels
                ?: withContext(Dispatchers.IO) { loadLiveZapChannels(client, currentLiveCategoryId) }
                    .also { liveZapChannels = it }
            // Protected channels are skipped: the password prompt belongs to the main screen.
            val zappable = channels.filter { !it.isProtected || it.id == channel.id }
            val target = zappable.getOrNull(zappable.indexOfFirst { it.id == channel.id }.takeIf { it >= 0 }?.plus(delta) ?: -1)
            if (target == null) {
                showLiveControls(getString(if (delta < 0) R.string.player_already_first_channel else R.string.player_already_last_channel))
                return@launch
            }
            currentLiveChannel = target
            currentLiveChannelId = target.id
            liveHttpRetryAttempted = false
            showPlayerTitle(target.title)
            showLiveControls()
            stopPlaybackHeartbeat()
            releasePlayer()
            val (url, headers) = withContext(Dispatchers.IO) {
                resolveLiveChannelResolvedUrl(client, target) to client.playbackHeaders()
            }
            currentStreamUrl = url
            currentPlaybackHeaders = headers
            LiveTvStateStorage(this@zapLiveChannel).recordHistoryChannelId(currentLivePortalUrl, target.id, currentLiveCategoryId)
            startPlayback(url, headers, "zap")
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            AppLogging.e("VelviLinFireTV", "player_zap_failed channelId=${channel.id}", error)
            showPlaybackError()
        }
    }
}

/** The category's channels, page after page until a page brings nothing new. */
private fun loadLiveZapChannels(client: StalkerPortalClient, categoryId: String): List<LiveChannel> {
    val channels = LinkedHashMap<String, LiveChannel>()
    for (page in 1..LIVE_ZAP_MAX_PAGES) {
        val before = channels.size
        client.loadLiveChannelsForCategory(categoryId, page).forEach { channels.putIfAbsent(it.id, it) }
        if (channels.size == before) break
    }
    return channels.values.toList()
}

private const val LIVE_ZAP_MAX_PAGES = 50

/** Shows the live controls for the current channel; a non-blank message shows under the title. */
internal fun PlayerActivity.showLiveControls(message: String = "") {
    val channel = currentLiveChannel ?: return
    binding.liveControlsChannelText.text = channel.number
    binding.liveControlsTitleText.text = channel.title
    binding.liveControlsOverlay.visibility = View.VISIBLE
    if (message.isNotBlank()) {
        binding.playerMetaText.text = message
        binding.playerOverlay.visibility = View.VISIBLE
    }
    scheduleOverlayHide()
}
