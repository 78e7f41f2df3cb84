/*
 * Asks the portal for an archive link for an EPG program and, if the request is still current,
 * closes the live overlay and player, then starts a new player activity for the recording. The
 * lookup runs on the IO dispatcher under a 45-second timeout. Failures other than plain
 * cancellation show a recording-failed message, but only while the request generation still
 * matches.
 */
package com.velvilin.tv

import android.content.Intent
import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal suspend fun PlayerActivity.playSelectedEpgProgram(generation: Int, channelId: String, program: PlayerActivity.LiveEpgProgram) {
    try {
        val url = withTimeout(45000) {
            withContext(Dispatchers.IO) {
                    val response = requestLiveEpgJson("create_link", linkedMapOf("type" to "tv_archive", "cmd" to "auto /media/${program.eventId}.mpg", "series" to "", "forced_storage" to "", "disable_ad" to "0", "download" to "0", "force_ch_link_check" to "0"))
                    val js = response.optJSONObject("js") ?: response
                    // An error field that is blank, 0, false or null counts as success; any other
                    // value fails with Recording unavailable.
                    require(js.optString("error") in listOf("", "0", "false", "null")) { "Recording unavailable" }
                    val cmd = js.optString("cmd").ifBlank { js.optString("url") }
                    // Takes the first http or https run up to whitespace or a quote, so any
                    // command prefix before the URL is dropped.
                    val link = Regex("https?://[^\\s\"']+").find(cmd)?.value.orEmpty()
                    require(link.isNotBlank()) { "Recording unavailable" }
                    link
            }
        }
        // Skips playback if a newer EPG request started, the channel changed or the overlay closed
        // in the meantime.
        if (generation != liveEpgRequestSeq || channelId != currentLiveChannelId || binding.liveEpgOverlay.visibility != View.VISIBLE) return
        val intent: Intent =
            PlayerActivity.newIntent(
                context = this,
                title = currentLiveChannelTitle() + " - " + program.title,
                url = url,
                headers = currentPlaybackHeaders,
                contentType = PlayerActivity.CONTENT_TYPE_EPG_ARCHIVE,
                portalSourceType = currentPortalSourceType.name,
                portalUrl = currentLivePortalUrl,
                macAddress = currentLiveMacAddress,
                onBack = true
            )
        liveEpgArchiveJob = null
        closeLiveEpgOverlay()
        stopPlaybackHeartbeat()
        releasePlayer()
        startActivity(intent)
    } catch (error: Exception) {
        // A timeout is treated as a failure; other cancellation is rethrown so the coroutine still
        // cancels.
        if (error is CancellationException && error !is TimeoutCancellationException) throw error
        if (generation == liveEpgRequestSeq) showEpgMessage(R.string.epg_recording_failed)
    }
}
