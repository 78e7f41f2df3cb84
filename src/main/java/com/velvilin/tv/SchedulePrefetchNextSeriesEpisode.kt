/*
 * Waits 25 seconds, then prefetches the next series episode. This happens only if the coroutine is
 * still active, series playback continues, no recovery retry has been tried, and the same episode
 * is still playing.
 */
package com.velvilin.tv

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun PlayerActivity.scheduleNextSeriesEpisodePrefetch(baseStateKey: String) {
    delay(25_000L)
    if (!coroutineContext.isActive || !isSeriesEpisodePlayback()) {
        return
    }
    if (movieExoDecoderRecoveryAttempted || seriesEpisodeFreshLinkRetryAttempted) {
        return
    }
    val currentKey = currentSeriesEpisodePlayback?.let { buildSeriesEpisodeStateKey(it) }
    // A different key, or null when no episode is set, means playback moved away during the delay,
    // so this prefetch is skipped.
    if (currentKey != baseStateKey) {
        return
    }
    maybePrefetchNextSeriesEpisodePlayback()
}
