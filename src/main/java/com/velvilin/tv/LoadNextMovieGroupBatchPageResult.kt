/*
 * Loads one fixed page of movies for a child category, with a sort order and letter filter set at
 * construction, through the portal client.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadNextMovieGroupBatchPageResult(
    private val client: PortalClient,
    private val childCategory: MovieCategory,
    private val nextPage: Int,
    private val sortBy: String,
    private val letterFilter: String
) {
    /**
     * Moves the client call onto the IO dispatcher, so the suspending caller's thread is not
     * blocked while the page loads.
     */
    suspend operator fun invoke(): MoviePage = withContext(Dispatchers.IO) {
                client.loadMoviesPage(childCategory.id, nextPage, sortBy, letterFilter)
            }
}
