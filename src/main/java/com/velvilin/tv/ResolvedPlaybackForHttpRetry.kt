/*
 * Separate entry point that resolves playback for the given series state by delegating directly to
 * resolveCurrentSeriesEpisodePlayback.
 */
package com.velvilin.tv

import com.velvilin.tv.PlayerActivity.ResolvedSeriesEpisodePlayback
import com.velvilin.tv.PlayerActivity.SeriesEpisodePlaybackState

internal suspend fun PlayerActivity.resolvedPlaybackForHttpRetry(
    seriesState: SeriesEpisodePlaybackState,
): ResolvedSeriesEpisodePlayback = resolveCurrentSeriesEpisodePlayback(seriesState)
