/*
 * Loads page 1 of a season's episodes, passing the season row index as text when known and null
 * otherwise.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesEpisodePage
import com.velvilin.tv.model.SeriesSeason
import com.velvilin.tv.network.PortalClient

internal suspend fun loadSeriesEpisodePage(
    client: PortalClient,
    movie: MovieItem,
    season: SeriesSeason,
    seasonRowIndex: Int?
): SeriesEpisodePage {
    return client.loadSeriesEpisodesPage(
        movie,
        season.id,
        1,
        seasonRowIndex?.toString()
    )
}
