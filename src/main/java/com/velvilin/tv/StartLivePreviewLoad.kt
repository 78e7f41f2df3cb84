/*
 * Loads the live preview for one numbered request by resolving the URL on the IO dispatcher, then
 * applies the result only if no newer request has replaced it.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.startLivePreviewLoad(requestSeq: Int, channel: LiveChannel, client: PortalClient) {
    try {
        val url = withContext(Dispatchers.IO) { liveStreamUrl(client, channel) }
        // Only start playback if this request is still the latest one for the selected channel
        if (
            requestSeq == livePreviewRequestSeq &&
            isLivePreviewDestination() &&
            selectedLiveChannel?.id == channel.id
        ) {
            startLivePreviewPlayback(channel, url, client.playbackHeaders())
        }
    } catch (e: Exception) {
        // Failures from outdated requests are dropped, so if request 3 fails after request 4 has
        // started, request 4's preview is not covered by an error.
        if (requestSeq == livePreviewRequestSeq &&
            selectedLiveChannel?.id == channel.id
        ) {
            showLivePreviewPlaceholder(getString(R.string.live_preview_error), error = true)
        }
    }
}
