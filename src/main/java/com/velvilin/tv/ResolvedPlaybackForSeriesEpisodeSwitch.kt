/*
 * Resolves playback for an episode switch by passing the step delta, the starting state and the
 * optional explicit target unchanged to resolveSeriesEpisodeSwitchPlayback.
 */
package com.velvilin.tv

import com.velvilin.tv.PlayerActivity.ResolvedSeriesEpisodePlayback
import com.velvilin.tv.PlayerActivity.SeriesEpisodePlaybackState
import com.velvilin.tv.model.SeriesEpisode

internal suspend fun PlayerActivity.resolvedPlaybackForSeriesEpisodeSwitch(
    delta: Int,
    baseState: SeriesEpisodePlaybackState,
    targetEpisode: SeriesEpisode?,
): ResolvedSeriesEpisodePlayback = resolveSeriesEpisodeSwitchPlayback(delta, baseState, targetEpisode)
