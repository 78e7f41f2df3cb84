/*
 * Forwards a request for the next chunk of a series' episodes to the activity and picks the size
 * argument from the force flag.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.network.PortalClient

internal class LoadMoreSeriesEpisodesAppendedEpisodes(
    private val activity: MainActivity,
    private val client: PortalClient,
    private val item: MovieItem,
    private val state: MainActivity.SeriesEpisodePageState,
    private val force: Boolean
) {
    /**
     * With force set, passes state.pageSize floored at 1 (a pageSize of 0 becomes 1); otherwise it
     * always passes 1.
     */
    suspend operator fun invoke(): List<SeriesEpisode> =
        activity.fetchNextSeriesEpisodeChunk(client, item, state, if (force) state.pageSize.coerceAtLeast(1) else 1)
}
