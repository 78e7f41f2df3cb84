/*
 * Loads one page of a movie category's listing from the portal client.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calls the client on the caller's own dispatcher, with non-null sort and filter strings.
 */
private suspend fun MainActivity.loadInitialMoviePage(
    client: PortalClient,
    category: MovieCategory,
    pageNumber: Int,
    serverSortBy: String,
    serverLetterFilter: String
): MoviePage = client.loadMoviesPage(
    category.id,
    pageNumber,
    serverSortBy,
    serverLetterFilter
)

/**
 * Runs the client call on Dispatchers.IO.
 */
internal suspend fun loadInitialMoviePage(
    client: PortalClient,
    category: MovieCategory,
    pageIndex: Int,
    serverSortBy: String?,
    serverLetterFilter: String?
): MoviePage = withContext(Dispatchers.IO) {
    // A null sort becomes an empty string, while a null letter filter passes through unchanged.
    client.loadMoviesPage(
        categoryId = category.id,
        page = pageIndex,
        sortBy = serverSortBy.orEmpty(),
        letterFilter = serverLetterFilter
    )
}
