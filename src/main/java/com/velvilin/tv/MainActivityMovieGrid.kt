package com.velvilin.tv

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.MovieFavoriteStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MovieDuration
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The portal's sort orders: newest first, and by name. */
internal const val MOVIE_SORT_ADDED = "added"
internal const val MOVIE_SORT_NAME = "name"

/**
 * Shows a category's titles: the first page (for a group, the first page of each child category
 * gathered), the sort and letter filter in force sent to the portal. All shows the catalogue's
 * first page when that page holds titles and the portal's order is the one asked for.
 */
internal fun MainActivity.showMovieCategory(category: MovieCategory) {
    val client = currentClient ?: return
    selectedMovieCategory = category
    movieSearchQuery = null
    movieCategoryAdapter.setSelectedId(category.id)
    binding.movieListHeader.text = CategoryLabelTranslator.translate(this, category.title)
    val catalogPage = movieCatalogFirstPage?.takeIf {
        it.movies.isNotEmpty() && category.id == MOVIE_ALL_CATEGORY_ID && movieServerSortBy == MOVIE_SORT_ADDED && movieServerLetterFilter.isBlank()
    }
    startMovieGridLoad(if (category.isGroup) R.string.status_loading_movie_group else R.string.status_loading_movies, category.title) {
        if (category.isGroup) {
            val pages = category.children.map { child ->
                child to loadInitialMoviePage(client, child, 1, movieServerSortBy, movieServerLetterFilter)
            }
            movieGroupChildPages.clear()
            pages.forEach { (child, page) -> movieGroupChildPages[child.id] = page.page + 1 to page.lastPage }
            movieGridNextPage = 1
            movieGridLastPage = 0
            showMovieGridTitles(pages.flatMap { it.second.movies }, pages.sumOf { it.second.totalCount }, append = false)
        } else {
            val page = catalogPage ?: loadInitialMoviePage(client, category, 1, movieServerSortBy, movieServerLetterFilter)
            showMovieGridPage(page, append = false)
            // A catalogue without titles leaves All's count to All's own first page.
            movieCatalogFirstPage?.takeIf {
                category.id == MOVIE_ALL_CATEGORY_ID && it.movies.isEmpty() && movieServerLetterFilter.isBlank() && it.totalCount != page.totalCount
            }?.let {
                movieCatalogFirstPage = it.copy(totalCount = page.totalCount)
                renderMovieCategories()
            }
        }
    }
}

/**
 * The next page of the grid, once the selection nears its end: the category's or the search's
 * next page, or for a group the next page of each child category that has more.
 */
internal fun MainActivity.loadNextMoviePageIfNeeded() {
    if (movieGridJob?.isActive == true) return
    val client = currentClient ?: return
    val category = selectedMovieCategory ?: return
    val query = movieSearchQuery
    if (query == null && category.isGroup) {
        val children = category.children.filter { child -> movieGroupChildPages[child.id]?.let { it.first <= it.second } == true }
        if (children.isEmpty()) return
        startMovieGridLoad(R.string.status_loading_movie_group, category.title) {
            val pages = children.map { child ->
                val nextPage = movieGroupChildPages.getValue(child.id).first
                child to LoadNextMovieGroupBatchPageResult(client, child, nextPage, movieServerSortBy, movieServerLetterFilter)()
            }
            pages.forEach { (child, page) -> movieGroupChildPages[child.id] = page.page + 1 to page.lastPage }
            showMovieGridTitles(pages.flatMap { it.second.movies }, movieGridTotalCount, append = true)
        }
        return
    }
    if (movieGridNextPage > movieGridLastPage) return
    val loadPage = LoadNextMoviePageIfNeededPageResults(
        query, client, movieServerSortBy, movieSearchCategoryId(), movieServerLetterFilter, category.id
    )
    startMovieGridLoad(R.string.status_loading_movies, category.title) {
        showMovieGridPage(loadPage(movieGridNextPage), append = true)
    }
}

/**
 * Runs one load of the grid (a newer one cancels it), with its status line; a failure is told on
 * the status line and leaves the titles shown.
 */
internal fun MainActivity.startMovieGridLoad(statusRes: Int, title: String, load: suspend () -> Unit) {
    movieGridJob?.cancel()
    updateMovieStatus(getString(statusRes, title))
    movieGridJob = lifecycleScope.launch {
        try {
            load()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.e("VelviLinFireTV", "movie_page_failed", error)
            updateMovieStatus(getString(R.string.status_movie_load_failed, buildThrowableMessageSummary(error)), isError = true)
        }
    }
}

internal fun MainActivity.showMovieGridPage(page: MoviePage, append: Boolean) {
    movieGridNextPage = page.page + 1
    movieGridLastPage = page.lastPage
    showMovieGridTitles(page.movies, page.totalCount, append)
}

/**
 * Puts titles in the grid (after the ones shown when appending), marked with the favourites and
 * the progress the history holds, and tells how many are loaded.
 */
internal fun MainActivity.showMovieGridTitles(movies: List<MovieItem>, totalCount: Int, append: Boolean) {
    val marked = markMovies(movies)
    val knownIds = if (append) movieGridMovies.map { it.id }.toHashSet() else hashSetOf()
    movieGridMovies = (if (append) movieGridMovies else emptyList()) + marked.filter { knownIds.add(it.id) }
    movieGridTotalCount = totalCount
    if (append) movieAdapter.appendItems(marked) else movieAdapter.submitItems(marked)
    binding.movieListEmptyText.isVisible = movieGridMovies.isEmpty()
    binding.movieListEmptyText.setText(if (movieSearchQuery != null) R.string.empty_search_movies else R.string.empty_movies)
    binding.movieCountText.text = if (movieGridMovies.isEmpty()) {
        getString(R.string.movie_titles_count_zero)
    } else {
        getString(R.string.movie_titles_count, movieGridMovies.size, totalCount.coerceAtLeast(movieGridMovies.size))
    }
    val loaded = movieGridMovies.size
    updateMovieStatus(
        if (loaded < totalCount) getString(R.string.status_titles_loaded_partial, loaded, totalCount)
        else getString(R.string.status_titles_loaded, loaded)
    )
}

/**
 * Titles as the cards show them: the favourite mark from the portal's favourites, and the watched
 * part from the history (matched on the seen key).
 */
internal fun MainActivity.markMovies(movies: List<MovieItem>): List<MovieItem> {
    val portalUrl = currentPortalConfig?.baseUrl.orEmpty()
    val favorites = MovieFavoriteStorage(this).loadFavoriteKeys(portalUrl)
    val seen = MovieStateStorage(this).loadHistoryMovies(portalUrl).associateBy { seenMovieKey(it) }
    return movies.map { movie ->
        val watched = seen[seenMovieKey(movie)]
        movie.copy(
            isFavorite = movieDisplayKey(movie) in favorites,
            resumeSeconds = watched?.resumeSeconds ?: movie.resumeSeconds,
            durationSeconds = watched?.durationSeconds ?: movie.durationSeconds
        )
    }
}

internal fun MainActivity.onMovieFocused(movie: MovieItem) {
    binding.movieDetailsTitleText.text = movie.title
    binding.movieDetailsMetaText.text = movieMetaLine(movie)
    binding.movieDetailsDescriptionText.text = movie.description.ifBlank { getString(R.string.movie_description_placeholder) }
    bindMoviePoster(movie, binding.moviePosterImage, binding.moviePosterFallbackText)
}

/** Year, running time and genre, as one line. */
internal fun movieMetaLine(movie: MovieItem): String =
    listOf(movie.year.trim(), MovieDuration.format(movie.duration), movie.genre.trim())
        .filter { it.isNotBlank() }
        .joinToString(" • ")

/** A search runs within the category shown, or within all titles for "All" and for groups. */
internal fun MainActivity.movieSearchCategoryId(): String =
    selectedMovieCategory?.takeUnless { it.isGroup }?.id ?: MOVIE_ALL_CATEGORY_ID

internal fun MainActivity.showMovieSearchDialog() {
    val category = selectedMovieCategory
    val input = EditText(this).apply {
        setHint(R.string.movie_search_hint)
        setSingleLine(true)
    }
    val scoped = category != null && !category.isGroup && category.id != MOVIE_ALL_CATEGORY_ID
    AlertDialog.Builder(this)
        .setTitle(if (scoped) getString(R.string.movie_search_title_scoped, category!!.title) else getString(R.string.movie_search_title))
        .setView(input)
        .setPositiveButton(R.string.movie_search_button) { _, _ -> runMovieSearch(input.text.toString()) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * Searches the portal for the query (its first page; the next ones load as the grid scrolls).
 * When the portal search fails, the titles already shown are searched instead. A blank query
 * searches nothing.
 */
internal fun MainActivity.runMovieSearch(rawQuery: String) {
    val query = rawQuery.trim()
    if (query.isEmpty()) {
        updateMovieStatus(getString(R.string.status_movie_search_blank))
        return
    }
    val client = currentClient ?: return
    val localSourceMovies = movieGridMovies
    val categoryId = movieSearchCategoryId()
    movieGridJob?.cancel()
    movieSearchQuery = query
    binding.movieListHeader.text = getString(R.string.movie_search_results_title, query)
    updateMovieStatus(getString(R.string.status_searching_movies, query))
    movieGridJob = lifecycleScope.launch {
        val pages = try {
            runMovieSearchPages(client, query, movieServerSortBy, categoryId, movieServerLetterFilter)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.w("VelviLinFireTV", "movie_search_failed query=$query error=${error.message}")
            null
        }
        if (pages == null) {
            val found = localMovieFallback(localSourceMovies, query)
            movieGridNextPage = 1
            movieGridLastPage = 0
            showMovieGridTitles(found, found.size, append = false)
        } else {
            movieGridNextPage = (pages.lastOrNull()?.page ?: 0) + 1
            movieGridLastPage = pages.lastOrNull()?.lastPage ?: 0
            showMovieGridTitles(pages.flatMap { it.movies }, pages.firstOrNull()?.totalCount ?: 0, append = false)
        }
        updateMovieStatus(
            if (movieGridMovies.isEmpty()) getString(R.string.status_movie_search_empty, query)
            else getString(R.string.status_movie_search_results, movieGridTotalCount, query)
        )
    }
}

/** Name, recently added, or by letter (name order within the letter), sorted by the portal. */
internal fun MainActivity.showMovieSortDialog() {
    AlertDialog.Builder(this)
        .setTitle(R.string.movie_sort_dialog_title)
        .setItems(
            arrayOf(
                getString(R.string.movie_sort_name_ascending),
                getString(R.string.movie_sort_recently_added),
                getString(R.string.movie_sort_by_letter)
            )
        ) { _, which ->
            when (which) {
                0 -> applyMovieSort(MOVIE_SORT_NAME, "")
                1 -> applyMovieSort(MOVIE_SORT_ADDED, "")
                else -> showMovieLetterDialog()
            }
        }
        .show()
}

internal fun MainActivity.showMovieLetterDialog() {
    val letters = ('A'..'Z').map { it.toString() }
    AlertDialog.Builder(this)
        .setTitle(R.string.movie_sort_letter_dialog_title)
        .setItems(letters.toTypedArray()) { _, which -> applyMovieSort(MOVIE_SORT_NAME, letters[which]) }
        .show()
}

/** Keeps the sort and letter and shows the category (or the search) again with them. */
internal fun MainActivity.applyMovieSort(sortBy: String, letterFilter: String) {
    movieServerSortBy = sortBy
    movieServerLetterFilter = letterFilter
    updateMovieSortButton()
    val query = movieSearchQuery
    val category = selectedMovieCategory ?: return
    if (query != null) runMovieSearch(query) else showMovieCategory(category)
}

internal fun MainActivity.updateMovieSortButton() {
    binding.movieSortButtonText.text = when {
        movieServerLetterFilter.isNotBlank() -> getString(R.string.movie_sort_active_letter, movieServerLetterFilter)
        movieServerSortBy == MOVIE_SORT_NAME -> getString(R.string.movie_sort_active_name)
        else -> getString(R.string.movie_sort_active_recent)
    }
}
