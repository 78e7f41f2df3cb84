/*
 * Retries a channel's live preview once: it resolves the stream URL on the IO dispatcher without
 * HLS fallback and replays it with allowRetry off.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.retryLivePreview(channel: LiveChannel) {
    // With no current client, a non-error placeholder is shown and no stream is resolved.
    val client = currentClient ?: run {
        showLivePreviewPlaceholder(getString(R.string.live_preview_error), error = false)
        return
    }
    try {
        val url = withContext(Dispatchers.IO) {
            resolveLiveStreamWithCache(client, channel, allowHlsFallback = false).url
        }
        // The selection may change while the URL resolves, so playback starts only if the same
        // channel is still selected on the preview screen.
        if (selectedLiveChannel?.id == channel.id && isLivePreviewDestination()) {
            startLivePreviewPlayback(channel, url, client.playbackHeaders(), allowRetry = false)
        }
    } catch (e: Exception) {
        AppLogging.e("VelviLinFireTV", "live_preview retry failed channelId=${channel.id}", e)
        if (selectedLiveChannel?.id == channel.id) {
            showLivePreviewPlaceholder(getString(R.string.live_preview_error), error = true)
        }
    }
}
