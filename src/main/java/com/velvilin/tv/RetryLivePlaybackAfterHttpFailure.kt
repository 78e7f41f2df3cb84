/*
 * Recovers live playback after an HTTP failure. It builds a new portal client, re-resolves the
 * channel's stream URL on the IO dispatcher, and then restarts the player with the new URL and
 * headers, tagged "fresh-retry". Any exception is logged with the channel id and title rather than
 * thrown.
 */
package com.velvilin.tv

import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.StalkerPortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.retryLivePlaybackAfterHttpFailure(
    portalUrl: String,
    macAddress: String,
    channelId: String,
    channelTitle: String,
    channelCmd: String,
) {
    try {
        val client = StalkerPortalClient(this, PortalConfig(portalUrl, macAddress))
        val refreshedUrl = withContext(Dispatchers.IO) {
            refreshLiveChannelUrl(
                client = client,
                channelId = channelId,
                channelTitle = channelTitle,
                channelCmd = channelCmd,
            )
        }
        // Both fields are updated before startPlayback so that it reads the refreshed URL and the
        // new client's headers.
        currentStreamUrl = refreshedUrl
        currentPlaybackHeaders = client.playbackHeaders()
        // The current player is released first, so the restart begins from no active player.
        releasePlayer()
        startPlayback(
            currentStreamUrl,
            currentPlaybackHeaders,
            "fresh-retry",
        )
    } catch (error: Exception) {
        // A failure leaves the earlier URL in place if resolving threw, and it is only logged.
        AppLogging.e(
            "VelviLinFireTV",
            "player_retry_failed channelId=$channelId title=$channelTitle",
            error,
        )
    }
}
