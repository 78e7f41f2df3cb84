package com.velvilin.tv

import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the portal request on the IO dispatcher, so a caller on the main thread never blocks on the
 * network.
 */
private suspend fun loadInitialMoviePage(
    client: PortalClient,
    category: MovieCategory,
    pageIndex: Int,
    serverSortBy: String?,
    serverLetterFilter: String?
): MoviePage = withContext(Dispatchers.IO) {
    client.loadMoviesPage(
        category = category,
        page = pageIndex,
        sortByOverride = serverSortBy,
        letterFilterOverride = serverLetterFilter
    )
}
