/*
 * Loads a movie page by number, either as search results or as a category listing, always on the
 * IO dispatcher.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.network.PortalClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadNextMoviePageIfNeededPageResults(
    private val searchQuery: String?,
    private val client: PortalClient,
    private val serverSortBy: String,
    private val searchServerCategoryId: String,
    private val serverLetterFilter: String,
    private val sourceCategoryId: String
) {
    /**
     * The mode is chosen by whether searchQuery is null; an empty query string still takes the
     * search path. Sort order and letter filter are the same for both modes.
     */
    suspend operator fun invoke(pageNumber: Int): MoviePage = withContext(Dispatchers.IO) {
            if (searchQuery != null) {
                // Search is scoped by searchServerCategoryId, whereas listing uses
                // sourceCategoryId.
                client.searchMovies(searchQuery, pageNumber, serverSortBy, searchServerCategoryId, serverLetterFilter)
            } else {
                client.loadMoviesPage(sourceCategoryId, pageNumber, serverSortBy, serverLetterFilter)
            }
        }
}
