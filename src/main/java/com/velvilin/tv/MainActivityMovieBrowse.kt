package com.velvilin.tv

import android.view.KeyEvent
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import com.velvilin.tv.MainActivity.NavDestination
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val MOVIES_TAG = "VelviLinFireTV"

/** The "All" category: the portal's whole list of titles. */
internal const val MOVIE_ALL_CATEGORY_ID = "*"

/** Season tabs share a row this many to a line; the "continue" row takes a whole line. */
internal const val SERIES_SEASON_COLUMNS = 4

/**
 * The movie area's views: the categories list, the poster grid (its next page loads as the
 * selection nears the end), the detail page's series browser and the home "continue video" row.
 */
internal fun MainActivity.setupMoviesScreen() {
    binding.movieCategoriesRecycler.layoutManager = LinearLayoutManager(this)
    binding.movieCategoriesRecycler.adapter = movieCategoryAdapter
    binding.movieRecycler.adapter = movieAdapter
    binding.movieRecycler.addOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
        override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
            if (position >= movieAdapter.itemCount - movieGridColumnCount() * 2) loadNextMoviePageIfNeeded()
        }
    })
    binding.movieDetailSeriesSeasonRecycler.layoutManager = GridLayoutManager(this, SERIES_SEASON_COLUMNS).apply {
        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = seriesSeasonAdapter.itemAt(position)?.spanSize ?: 1
        }
    }
    binding.movieDetailSeriesSeasonRecycler.adapter = seriesSeasonAdapter
    binding.movieDetailSeriesRecycler.layoutManager = LinearLayoutManager(this)
    binding.movieDetailSeriesRecycler.adapter = seriesBrowserAdapter
    binding.homeMovieHistoryRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    binding.homeMovieHistoryRecycler.adapter = homeMovieHistoryAdapter
    binding.movieSortButton.setOnClickListener { showMovieSortDialog() }
    binding.movieSearchButton.setOnClickListener { showMovieSearchDialog() }
    binding.movieDetailPlayButton.setOnClickListener { onMovieDetailPlayClicked() }
    binding.movieDetailFavoriteButton.setOnClickListener { toggleSelectedMovieFavorite() }
    updateMovieSortButton()
    applyStoredPosterOptions()
    // Back from the player: the progress and the episode watched last may have changed.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            refreshHomeMovieHistory()
            refreshMovieDetailOnReturn()
        }
    })
}

/**
 * Poster size (the grid's columns too), corner style, labels and home layout as Settings stored
 * them, applied to the grid and the home row.
 */
internal fun MainActivity.applyStoredPosterOptions() {
    val sizeMode = MoviePosterSizeStorage.load(this)
    val cornerStyle = PosterCornerStyleStorage.load(this)
    val labels = PosterLabelsStorage.load(this)
    binding.movieRecycler.setNumColumns(sizeMode.spanCount)
    movieAdapter.setPosterSizeMode(sizeMode)
    movieAdapter.setPosterCornerStyleMode(cornerStyle)
    movieAdapter.setPosterLabelsEnabled(labels)
    movieAdapter.setLayoutMode(HomeLayoutStorage.load(this))
    homeMovieHistoryAdapter.setPosterSizeMode(sizeMode)
    homeMovieHistoryAdapter.setPosterCornerStyleMode(cornerStyle)
    homeMovieHistoryAdapter.setPosterLabelsEnabled(labels)
}

/** Back from Settings with another AMOLED choice: the cards' info panels follow it. */
internal fun MainActivity.refreshMovieSurfaceStyle() {
    movieAdapter.refreshSurfaceStyle()
}

/**
 * Back from Settings with other hidden categories: the list follows, and a category shown that
 * is hidden now gives way to "All".
 */
internal fun MainActivity.onMovieCategoriesChanged() {
    if (movieCatalogFirstPage == null) return
    val rows = renderMovieCategories()
    val selected = selectedMovieCategory ?: return
    if (rows.none { it.id == selected.id }) showMovieCategory(allMoviesCategory())
}

internal fun MainActivity.movieGridColumnCount(): Int = MoviePosterSizeStorage.load(this).spanCount

/**
 * A portal's live catalogue has loaded: the movie area starts over with the new client (its
 * catalogue, the grid, the detail page) and the home row shows that portal's history.
 */
internal fun MainActivity.onMovieCatalogNeeded() {
    if (movieCatalogClient === currentClient && movieCatalogJob != null) return
    movieCatalogJob?.cancel()
    movieGridJob?.cancel()
    movieCatalogClient = currentClient
    movieCatalogFirstPage = null
    selectedMovieCategory = null
    movieSearchQuery = null
    cachedMovieStreams.clear()
    closeMovieDetail()
    refreshHomeMovieHistory()
    loadMoviesIfNeeded()
}

internal fun MainActivity.onMoviesDestinationShown(destination: NavDestination) {
    when (destination) {
        NavDestination.MOVIES -> loadMoviesIfNeeded()
        NavDestination.HOME -> refreshHomeMovieHistory()
        else -> Unit
    }
}

/**
 * Loads the movie catalogue of the connected portal unless it is loaded or loading, once more
 * when the first load fails; the "All" category then shows the catalogue's first page.
 */
internal fun MainActivity.loadMoviesIfNeeded() {
    if (movieCatalogJob?.isActive == true || movieCatalogFirstPage != null) return
    val client = currentClient ?: run {
        updateMovieStatus(getString(R.string.status_connect_before_movies), isError = true)
        return
    }
    binding.movieCategoryLoadingOverlay.isVisible = true
    updateMovieStatus(getString(R.string.status_loading_movies))
    movieCatalogJob = lifecycleScope.launch {
        try {
            val catalog = try {
                withContext(Dispatchers.IO) { loadMovieCatalogFirstAttempt(client) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                AppLogging.w(MOVIES_TAG, "movie_catalog_first_attempt_failed error=${error.message}")
                withContext(Dispatchers.IO) { loadMovieCatalogRetryAttempt(client) }
            }
            portalMovieCategories = catalog.categories
            movieCatalogFirstPage = MoviePage(catalog.movies, catalog.totalCount, 1, catalog.lastPage, catalog.pageSize)
            publishRuntimeCache()
            renderMovieCategories()
            updateMovieStatus(getString(R.string.status_movies_catalog_loaded, catalog.categories.size))
            showMovieCategory(selectedMovieCategory ?: allMoviesCategory())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.e(MOVIES_TAG, "movie_catalog_failed", error)
            binding.movieCategoriesEmptyText.isVisible = true
            updateMovieStatus(getString(R.string.status_movie_load_failed, buildThrowableMessageSummary(error)), isError = true)
        } finally {
            binding.movieCategoryLoadingOverlay.isVisible = false
        }
    }
}

/**
 * The status line, while the movies are shown: loads that run in the background (the catalogue
 * after a connect) leave the other pages' status as it is.
 */
internal fun MainActivity.updateMovieStatus(message: String, isError: Boolean = false) {
    if (currentDestination == NavDestination.MOVIES) updateStatus(message, isError)
}

internal fun MainActivity.allMoviesCategory(): MovieCategory =
    MovieCategory(MOVIE_ALL_CATEGORY_ID, getString(R.string.movie_all_category_title), movieCatalogFirstPage?.totalCount ?: 0)

/**
 * "All", then the portal's categories less the ones hidden in Settings; a group lists its
 * children below it while expanded.
 */
internal fun MainActivity.renderMovieCategories(): List<MovieCategory> {
    val hidden = CategoryVisibilityStorage(this)
        .loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, currentPortalConfig?.baseUrl.orEmpty())
    val rows = mutableListOf(allMoviesCategory())
    portalMovieCategories.filterNot { it.id in hidden }.forEach { category ->
        if (!category.isGroup) {
            rows += category
            return@forEach
        }
        val children = category.children.filterNot { it.id in hidden }
        if (children.isEmpty()) return@forEach
        val expanded = category.id in expandedMovieGroupIds
        rows += category.copy(children = children, childCount = children.size, isExpanded = expanded)
        if (expanded) rows += children
    }
    movieCategoryAdapter.submitItems(rows)
    selectedMovieCategory?.let { movieCategoryAdapter.setSelectedId(it.id) }
    binding.movieCategoriesEmptyText.isVisible = rows.size <= 1
    return rows
}

/** A group opens or closes (and shows its titles); any other category shows its titles. */
internal fun MainActivity.onMovieCategorySelected(category: MovieCategory) {
    if (category.isGroup) {
        val expanded = category.id !in expandedMovieGroupIds
        if (expanded) expandedMovieGroupIds += category.id else expandedMovieGroupIds -= category.id
        val title = CategoryLabelTranslator.translate(this, category.title)
        updateStatus(getString(if (expanded) R.string.status_movie_group_expanded else R.string.status_movie_group_collapsed, title))
        renderMovieCategories()
    }
    showMovieCategory(category)
}

/** DPAD right on a category: its titles, with the focus in the grid. */
internal fun MainActivity.onMovieCategoryBrowseRequested(category: MovieCategory) {
    if (selectedMovieCategory?.id != category.id || movieSearchQuery != null) showMovieCategory(category)
    binding.movieRecycler.requestFocus()
}

/**
 * Back leaves the detail page for the grid; the menu key removes the focused title from the home
 * "continue video" row.
 */
internal fun MainActivity.handleMovieKeyEvent(event: KeyEvent): Boolean {
    if (event.action != KeyEvent.ACTION_UP) return false
    if (event.keyCode == KeyEvent.KEYCODE_BACK && currentDestination == NavDestination.MOVIES && isMovieDetailMode) {
        closeMovieDetail()
        return true
    }
    if (event.keyCode == KeyEvent.KEYCODE_MENU && currentDestination == NavDestination.HOME && binding.homeMovieHistoryRecycler.hasFocus()) {
        focusedHomeHistoryMovie?.let { removeHomeHistoryMovie(it) }
        return true
    }
    return false
}
