package com.velvilin.tv

import androidx.core.view.isVisible
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.model.MovieItem

/**
 * The home "continue video" row: the portal's recently played titles, newest first, with the
 * progress the player keeps on each; the grid's cards take the same progress.
 */
internal fun MainActivity.refreshHomeMovieHistory() {
    val portalUrl = currentPortalConfig?.baseUrl ?: return
    val items = markMovies(MovieStateStorage(this).loadHistoryMovies(portalUrl))
    homeMovieHistoryAdapter.submitItems(items)
    binding.homeMovieHistoryEmptyText.isVisible = items.isEmpty()
    if (movieGridMovies.isNotEmpty()) {
        movieGridMovies = markMovies(movieGridMovies)
        movieAdapter.submitItems(movieGridMovies)
    }
}

/**
 * Opens a title of the home row on its detail page; a series goes back to the episode watched.
 */
internal fun MainActivity.openHomeHistoryMovie(item: MovieItem) {
    if (!item.isSeriesEpisode) {
        pendingHomeMovieReturnContext = null
        openMovieDetail(item)
        return
    }
    pendingHomeMovieReturnContext = item
    openMovieDetail(
        item.copy(
            isSeriesEpisode = false,
            seriesSeasonId = 0,
            seriesEpisodeId = 0,
            seriesIndex = 0,
            seriesFileId = 0,
            seriesStorageId = "",
            seriesEpisodeTitle = "",
            seriesParentTitle = ""
        )
    )
}

internal fun MainActivity.removeHomeHistoryMovie(item: MovieItem) {
    val portalUrl = currentPortalConfig?.baseUrl ?: return
    if (MovieStateStorage(this).removeHistoryMovie(portalUrl, item.id, item.title)) {
        updateStatus(getString(R.string.status_movie_history_removed, item.title))
    } else {
        updateStatus(getString(R.string.status_movie_history_remove_failed, item.title), isError = true)
    }
    focusedHomeHistoryMovie = null
    refreshHomeMovieHistory()
}
