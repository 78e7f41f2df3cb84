/*
 * Runnable that resolves the adjacent series episode on the activity and resumes a suspended
 * coroutine with either the result or the thrown error.
 */
package com.velvilin.tv

import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.network.StalkerPortalClient
import kotlinx.coroutines.CancellableContinuation

internal class SeriesEpisodeSwitchRunnable(
    private val continuation: CancellableContinuation<PlayerActivity.ResolvedSeriesEpisodePlayback>,
    private val activity: PlayerActivity,
    private val direction: Int,
    private val baseState: PlayerActivity.SeriesEpisodePlaybackState,
    private val client: StalkerPortalClient,
    private val targetEpisode: SeriesEpisode,
) : Runnable {

    override fun run() {
        // A cancelled or already resumed continuation is skipped, so the resolve work never runs
        // for a caller that stopped waiting.
        if (!continuation.isActive) {
            return
        }
        // runCatching turns any exception from the resolve into a failed Result, so the waiting
        // coroutine receives it instead of the thread running this.
        continuation.resumeWith(
            runCatching {
                activity.resolveAdjacentSeriesEpisodePlayback(
                    direction = direction,
                    baseState = baseState,
                    client = client,
                    targetEpisode = targetEpisode,
                )
            },
        )
    }
}
