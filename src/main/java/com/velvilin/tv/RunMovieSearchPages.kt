/*
 * Gathers movie search result pages for one query and fixed server-side filters.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient

/**
 * loadMoviePagesBatch supplies each page number, and every call reuses the same query and filters.
 */
internal suspend fun MainActivity.runMovieSearchPages(
    client: PortalClient,
    query: String,
    serverSortBy: String,
    serverCategoryId: String,
    serverLetterFilter: String
): List<MoviePage> = loadMoviePagesBatch(1, 0) { page ->
    client.searchMovies(
        query,
        page,
        serverSortBy,
        serverCategoryId,
        serverLetterFilter
    )
}
