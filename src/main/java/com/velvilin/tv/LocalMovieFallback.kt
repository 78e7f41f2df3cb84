/*
 * Returns filterMoviesByQuery's result for the given local movie list and query.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem

internal suspend fun MainActivity.localMovieFallback(localSourceMovies: List<MovieItem>, query: String): List<MovieItem> {
    return filterMoviesByQuery(localSourceMovies, query)
}
