/*
 * Resolves playback of the current series episode for recovery by delegating to
 * resolveCurrentSeriesEpisodePlayback.
 */
package com.velvilin.tv

internal suspend fun PlayerActivity.resolveCurrentSeriesEpisodeForRecovery(
    seriesState: PlayerActivity.SeriesEpisodePlaybackState
): PlayerActivity.ResolvedSeriesEpisodePlayback? {
    return resolveCurrentSeriesEpisodePlayback(seriesState)
}
