/*
 * Resolves the episode one step after the given base state for prefetching; any failure is logged
 * at debug level and becomes null instead of propagating.
 */
package com.velvilin.tv

internal suspend fun PlayerActivity.resolveNextSeriesEpisodeForPrefetch(
    baseState: PlayerActivity.SeriesEpisodePlaybackState
): PlayerActivity.ResolvedSeriesEpisodePlayback? {
    return runCatching {
        resolveAdjacentSeriesEpisodePlayback(offset = 1, baseStateOverride = baseState)
    }.onFailure { error ->
        AppLogging.d(
            "VelviLinFireTV",
            "series_episode_prefetch_next_failed title=${baseState.seriesTitle} error=${error.message}"
        )
    }.getOrNull()
}
