/*
 * Waits for a next-episode prefetch and keeps its result as prefetched playback for the episode
 * state it started from.
 */
package com.velvilin.tv

import kotlinx.coroutines.Deferred

internal suspend fun PlayerActivity.awaitNextSeriesEpisodePrefetch(
    deferred: Deferred<PlayerActivity.ResolvedSeriesEpisodePlayback?>,
    baseStateKey: String
) {
    val resolved = runCatching { deferred.await() }.getOrNull()
    // A newer prefetch has replaced this one, so its result is dropped.
    if (nextSeriesEpisodePrefetchDeferred !== deferred) return
    if (resolved != null && buildSeriesEpisodeStateKey(currentSeriesEpisodePlayback ?: return) == baseStateKey) {
            prefetchedNextSeriesEpisodePlayback = PlayerActivity.PrefetchedSeriesEpisodePlayback(baseStateKey, resolved)
        }
}
