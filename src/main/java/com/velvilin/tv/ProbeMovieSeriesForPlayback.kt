/*
 * Asks the portal client whether a movie is a series and returns its season load result unchanged.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesSeasonLoadResult
import com.velvilin.tv.network.PortalClient

suspend fun probeMovieSeriesForPlayback(client: PortalClient, movie: MovieItem): SeriesSeasonLoadResult {
    return client.probeMovieSeries(movie)
}
