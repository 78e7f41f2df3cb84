/*
 * Fetches page 1 of a movie category's listing on the IO dispatcher, passing the category id and
 * the caller's sort and letter filter.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadInitialMoviePage(
    client: PortalClient,
    child: MovieCategory,
    sortBy: String,
    letterFilter: String
): MoviePage {
    return withContext(Dispatchers.IO) {
        client.loadMoviesPage(child.id, 1, sortBy, letterFilter)
    }
}
