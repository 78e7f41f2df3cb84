package com.velvilin.tv

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.MainActivity.NavDestination
import com.velvilin.tv.data.MovieFavoriteStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.network.PortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The detail page of a title: poster and backdrop, meta, description, cast and director. While
 * it shows, a movie's stream is resolved ahead and the portal is asked whether it is a series.
 */
internal fun MainActivity.openMovieDetail(movie: MovieItem) {
    val client = currentClient ?: return
    if (currentDestination != NavDestination.MOVIES) showDestination(NavDestination.MOVIES)
    selectedMovie = movie
    seriesDialogState = null
    binding.movieBrowseView.isVisible = false
    binding.movieDetailContentView.isVisible = true
    binding.movieDetailTitleText.text = movie.title
    binding.movieDetailMetaText.text = movieMetaLine(movie)
    binding.movieDetailRatingBadgeText.text = getString(R.string.movie_detail_rating_badge, movie.rating.trim())
    binding.movieDetailRatingBadgeText.isVisible = movie.rating.isNotBlank()
    binding.movieDetailDescriptionText.text = movie.description.ifBlank { getString(R.string.movie_description_placeholder) }
    binding.movieDetailCastText.text = getString(R.string.movie_detail_cast, movie.actors.trim())
    binding.movieDetailCastText.isVisible = movie.actors.isNotBlank()
    binding.movieDetailDirectorText.text = getString(R.string.movie_detail_director, movie.director.trim())
    binding.movieDetailDirectorText.isVisible = movie.director.isNotBlank()
    loadMoviePosterInto(movie.posterUrl, binding.movieDetailCompactPosterImage)
    loadMoviePosterInto(movie.posterUrl, binding.movieDetailBackdropImage)
    updateMovieDetailFavoriteButton(movie)
    updateMovieDetailFeedback("")
    if (!movie.isSeries) startMoviePlaybackPrefetch(client, movie)
    movieSeriesProbeSeq += 1
    movieSeriesProbeInProgress = true
    updateMovieDetailPlayButton(movie)
    renderSeriesBrowser(movie)
    if (movie.isSeries) updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_loading_series))
    val probeSeq = movieSeriesProbeSeq
    lifecycleScope.launch { prepareMoviePlaybackOptions(this@openMovieDetail, probeSeq, movie, false, client) }
    requestMovieDetailPrimaryFocus()
}

/** Back to the grid; a probe or prefetch still running for the page is dropped. */
internal fun MainActivity.closeMovieDetail() {
    moviePlaybackPrefetchDeferred?.cancel()
    movieSeriesProbeSeq += 1
    movieSeriesProbeInProgress = false
    selectedMovie = null
    seriesDialogState = null
    binding.movieDetailContentView.isVisible = false
    binding.movieBrowseView.isVisible = true
    binding.movieRecycler.requestFocus()
}

/** Back from the player: Play and the season tabs offer the episode watched last. */
internal fun MainActivity.refreshMovieDetailOnReturn() {
    val movie = selectedMovie?.takeIf { isMovieDetailMode } ?: return
    updateMovieDetailPlayButton(movie)
    val state = seriesDialogState?.takeIf { it.movieId == movie.id && !movieSeriesProbeInProgress } ?: return
    showSeriesSeasonStage(state = state, preferLastFocus = true, backEnabled = rememberedSeriesHistoryForMovie(movie) != null)
}

internal fun MainActivity.updateMovieDetailFeedback(text: String) {
    binding.movieDetailWatchFeedbackText.text = text
    binding.movieDetailWatchFeedbackText.isVisible = text.isNotBlank()
}

/**
 * Resolves the movie's stream in the background, so Play can start at once; awaitMoviePrefetch
 * keeps the link when the page still shows this movie.
 */
internal fun MainActivity.startMoviePlaybackPrefetch(client: PortalClient, movie: MovieItem) {
    val portalUrl = currentPortalConfig?.baseUrl.orEmpty()
    moviePlaybackPrefetchDeferred?.cancel()
    if (cachedMovieStreams.containsKey(portalUrl to movie.id)) return
    val deferred = lifecycleScope.async(Dispatchers.IO) { resolveMovieStreamForPrefetch(client, movie) }
    moviePlaybackPrefetchDeferred = deferred
    moviePlaybackPrefetchMovieId = movie.id
    moviePlaybackPrefetchPortalUrl = portalUrl
    lifecycleScope.launch { awaitMoviePrefetch(this@startMoviePlaybackPrefetch, deferred, movie, portalUrl) }
}

internal fun MainActivity.updateMovieDetailFavoriteButton(movie: MovieItem) {
    val favorite = movieDisplayKey(movie) in MovieFavoriteStorage(this).loadFavoriteKeys(currentPortalConfig?.baseUrl.orEmpty())
    binding.movieDetailFavoriteButton.setText(if (favorite) R.string.movie_favorite_button_remove else R.string.movie_favorite_button_add)
}

/** Adds the title on the detail page to the portal's favourites, or removes it. */
internal fun MainActivity.toggleSelectedMovieFavorite() {
    val movie = selectedMovie ?: return
    val portalUrl = currentPortalConfig?.baseUrl ?: return
    val storage = MovieFavoriteStorage(this)
    val key = movieDisplayKey(movie)
    val keys = storage.loadFavoriteKeys(portalUrl)
    val added = key !in keys
    storage.saveFavoriteKeys(portalUrl, if (added) keys + key else keys - key)
    updateMovieDetailFavoriteButton(movie)
    updateStatus(getString(if (added) R.string.status_movie_favorite_added else R.string.status_movie_favorite_removed, movie.title))
    // The cards of the home row and of the grid show the mark.
    refreshHomeMovieHistory()
}

/**
 * Play: a series offers its episodes (or plays the one watched last), a movie plays. Nothing
 * happens while the series probe runs.
 */
internal fun MainActivity.onMovieDetailPlayClicked() {
    val movie = selectedMovie ?: return
    if (movieSeriesProbeInProgress) {
        updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_loading_series))
        return
    }
    val state = seriesDialogState?.takeIf { it.movieId == movie.id }
    if (state == null) {
        playSelectedMovie(movie)
        return
    }
    val watched = rememberedSeriesHistoryForMovie(movie)
    if (watched != null) playSeriesHistoryEpisode(movie, watched) else openSeriesSelectionForMovie(movie, state)
}

/**
 * The movie's stream (the prefetched one when it is ready), then the player, which offers to
 * resume where the movie was left.
 */
internal fun MainActivity.playSelectedMovie(movie: MovieItem) {
    val client = currentClient ?: return
    val portalUrl = currentPortalConfig?.baseUrl.orEmpty()
    updateStatus(getString(R.string.status_resolving_movie, movie.title))
    updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_preparing_playback))
    lifecycleScope.launch {
        val prefetch = moviePlaybackPrefetchDeferred?.takeIf {
            moviePlaybackPrefetchMovieId == movie.id && moviePlaybackPrefetchPortalUrl == portalUrl
        }
        val stream = try {
            cachedMovieStreams.remove(portalUrl to movie.id)
                ?: runCatching { prefetch?.await() }.getOrNull()?.takeIf { it.isNotBlank() }
                ?: withContext(Dispatchers.IO) { resolveMovieStreamUrl(client, movie) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.e("VelviLinFireTV", "movie_resolve_failed movieId=${movie.id}", error)
            updateStatus(getString(R.string.status_movie_load_failed, buildThrowableMessageSummary(error)), isError = true)
            updateMovieDetailFeedback("")
            return@launch
        }
        if (stream.isBlank()) {
            updateStatus(getString(R.string.status_selected_movie_no_playback_command), isError = true)
            return@launch
        }
        updateMovieDetailFeedback("")
        startMoviePlayer(movie, stream)
    }
}

/**
 * Starts the player for a movie (the player offers to resume it and keeps its progress), and
 * keeps the title in the history (the home row and the watched mark on the cards).
 */
internal fun MainActivity.startMoviePlayer(movie: MovieItem, url: String) {
    launchMoviePlayer(movie, movie.title, url, PlayerActivity.CONTENT_TYPE_MOVIE, movieId = movie.id)
}

/**
 * Starts the player for one file of an episode of series (the series as the portal listed it);
 * historyItem, the series with the episode's fields, becomes its history entry.
 */
internal fun MainActivity.startEpisodePlayer(series: MovieItem, option: SeriesQualityOption, historyItem: MovieItem, title: String, url: String) {
    updateStatus(getString(R.string.status_starting_episode, title))
    launchMoviePlayer(historyItem, title, url, PlayerActivity.CONTENT_TYPE_SERIES, seriesMovie = series, episodeOption = option)
}

private fun MainActivity.launchMoviePlayer(
    historyItem: MovieItem,
    title: String,
    url: String,
    contentType: String,
    movieId: String = "",
    seriesMovie: MovieItem? = null,
    episodeOption: SeriesQualityOption? = null
) {
    val client = currentClient ?: return
    val config = currentPortalConfig ?: return
    MovieStateStorage(this).recordHistoryMovie(config.baseUrl, historyItem)
    startActivity(
        PlayerActivity.newIntent(
            context = this,
            title = title,
            url = url,
            headers = client.playbackHeaders(),
            contentType = contentType,
            portalSourceType = client.sourceType.name,
            portalUrl = config.baseUrl,
            macAddress = config.macAddress,
            movieId = movieId,
            seriesMovie = seriesMovie,
            episodeOption = episodeOption
        )
    )
}
