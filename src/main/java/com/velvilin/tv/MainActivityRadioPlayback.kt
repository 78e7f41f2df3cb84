package com.velvilin.tv

import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.velvilin.tv.model.LiveChannel
import kotlinx.coroutines.launch

/**
 * OK on a station: it becomes the selected one and starts (badge "buffering" at once); its stream
 * is resolved on the portal, then played here. A newer request or leaving the page drops it.
 */
internal fun MainActivity.playSelectedRadioStation(station: LiveChannel) {
    val client = currentClient ?: return
    val stationKey = buildRadioStationKey(station) ?: return
    releaseRadioPlayer()
    val requestSeq = ++radioPlaybackRequestSeq
    selectedRadioStation = station
    radioStationAdapter.setSelectedId(station.id)
    radioPlaybackStarting = true
    radioPlaybackErrorMessage = ""
    updateRadioPlaybackUi(station)
    updateRadioCount()
    lifecycleScope.launch { playRadioStation(requestSeq, stationKey, station, client) }
}

/**
 * A player for a progressive stream (MPEG-TS, MP4, MP3, …) whose requests carry the portal's
 * headers; its state and errors update the station's badge and texts.
 */
internal fun MainActivity.createRadioPlayer(station: LiveChannel, headers: Map<String, String>): ExoPlayer {
    val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setAllowCrossProtocolRedirects(true)
        .setDefaultRequestProperties(headers)
    return ExoPlayer.Builder(this)
        .setMediaSourceFactory(ProgressiveMediaSource.Factory(dataSourceFactory))
        .build()
        .apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    radioPlaybackStarting = playbackState == Player.STATE_BUFFERING
                    updateRadioPlaybackUi(station)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) = updateRadioPlaybackUi(station)

                override fun onPlayerError(error: PlaybackException) {
                    radioPlaybackStarting = false
                    radioPlaybackErrorMessage = getString(R.string.radio_preview_error)
                    updateRadioPlaybackUi(station)
                    updateStatus(radioPlaybackErrorMessage, true)
                }
            })
        }
}

/**
 * Stops the station (leaving the page, the screen stopping): a request still resolving is dropped
 * and the player released; the station stays shown, ready to play again.
 */
internal fun MainActivity.stopRadioPlayback() {
    radioPlaybackRequestSeq++
    radioPlaybackStarting = false
    releaseRadioPlayer()
    selectedRadioStation?.let(::updateRadioPlaybackUi)
}

internal fun MainActivity.releaseRadioPlayer() {
    radioPlayer?.release()
    radioPlayer = null
}

internal fun MainActivity.radioVisualizerBars(): List<View> = listOf(
    binding.radioVisualizerBar1, binding.radioVisualizerBar2, binding.radioVisualizerBar3, binding.radioVisualizerBar4,
    binding.radioVisualizerBar5, binding.radioVisualizerBar6, binding.radioVisualizerBar7
)
