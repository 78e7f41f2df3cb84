package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.PortalClient

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.playRadioStation(
    requestSeq: Int,
    stationKey: String,
    station: LiveChannel,
    client: PortalClient
) {
    // A failed lookup of the latest request clears the starting flag and shows the error, using a
    // generic message when the exception has none; a cancelled or superseded one changes nothing.
    val streamUrl = try {
        withContext(Dispatchers.IO) { resolveRadioStreamUrl(client, station) }
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        if (requestSeq != radioPlaybackRequestSeq) return
        radioPlaybackStarting = false
        radioPlaybackErrorMessage =
            error.message ?: getString(R.string.radio_preview_error)
        updateRadioPlaybackUi(station)
        updateStatus(radioPlaybackErrorMessage, true)
        // Nothing plays without a stream URL.
        return
    }

    try {
        // Ignore the result if a newer request was made or the radio station is no longer selected.
        if (requestSeq != radioPlaybackRequestSeq ||
            currentDestination != MainActivity.NavDestination.RADIO ||
            buildRadioStationKey(selectedRadioStation) != stationKey
        ) {
            return
        }

        // Recorded only after the staleness check, so superseded requests never reach recent
        // history.
        recordRecentRadioPlayback(station)
        startRadioPlayback(station, streamUrl, client.playbackHeaders())
        updateStatus(getString(R.string.status_starting_title, station.title))
    } catch (error: Exception) {
        radioPlaybackStarting = false
        radioPlaybackErrorMessage =
            error.message ?: getString(R.string.radio_preview_error)
        updateRadioPlaybackUi(station)
        updateStatus(radioPlaybackErrorMessage, true)
    }
}
