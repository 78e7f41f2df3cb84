package com.velvilin.tv

import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient

/**
 * From the category only its id is sent, and the page number, sort and letter filter pass through
 * unchanged.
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
