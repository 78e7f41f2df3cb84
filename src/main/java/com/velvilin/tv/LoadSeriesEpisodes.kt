/*
 * Fetches one season's episodes by id through the portal client, passing no page or row index,
 * unlike the paged loader.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesSeason
import com.velvilin.tv.network.PortalClient

internal suspend fun loadSeriesEpisodes(
    client: PortalClient,
    movie: MovieItem,
    season: SeriesSeason
): List<SeriesEpisode> {
    return client.loadSeriesEpisodes(movie, season.id)
}
