/*
 * Resolves playback for the given series state by handing it unchanged to
 * resolveCurrentSeriesEpisodePlayback, adding no logic of its own.
 */
package com.velvilin.tv

import com.velvilin.tv.PlayerActivity.ResolvedSeriesEpisodePlayback
import com.velvilin.tv.PlayerActivity.SeriesEpisodePlaybackState

internal suspend fun PlayerActivity.resolvedPlaybackForFreshLinkRecovery(
    seriesState: SeriesEpisodePlaybackState,
): ResolvedSeriesEpisodePlayback = resolveCurrentSeriesEpisodePlayback(seriesState)
