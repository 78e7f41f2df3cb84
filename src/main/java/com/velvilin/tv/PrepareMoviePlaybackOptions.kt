package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.network.PortalClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes on the IO dispatcher whether the movie is a series and applies the result
 * to the movie detail screen if the request is still the active one.
 */
internal suspend fun prepareMoviePlaybackOptions(
    activity: MainActivity,
    requestSeq: Int,
    movie: MovieItem,
    autoOpenSeries: Boolean,
    client: PortalClient
) {
    // A thrown probe is kept as a failed result, so it still clears the series state below; a
    // cancelled one ends here.
    val probeResult = runCatching {
        withContext(Dispatchers.IO) {
            probeMovieSeriesForPlayback(client, movie)
        }
    }
    (probeResult.exceptionOrNull() as? CancellationException)?.let { throw it }
    // A newer probe or another selected movie makes this result stale.
    if (requestSeq != activity.movieSeriesProbeSeq || activity.selectedMovie?.id != movie.id) {
        return
    }
    activity.movieSeriesProbeInProgress = false
    // Series state needs a series with at least one season; a failure or empty list sets null.
    activity.seriesDialogState = probeResult.getOrNull()?.takeIf { it.isSeries && it.seasons.isNotEmpty() }?.let { result ->
        MainActivity.SeriesDialogState(
            movie.id,
            seasons = result.seasons,
            seriesEpisodesBySeasonId = result.preloadedEpisodesBySeasonId.toMutableMap(),
            seriesEpisodePageBySeasonId = result.preloadedEpisodePagesBySeasonId.toMutableMap(),
            directEpisodes = result.directEpisodes
        )
    }
    probeResult.exceptionOrNull()?.let { error ->
        AppLogging.w("VelviLinFireTV", "movie_series_probe_failed movieId=${movie.id} error=${error.message}")
    }
    activity.updateMovieDetailPlayButton(movie)
    // Auto-open only while detail mode still shows this movie.
    if (autoOpenSeries && activity.isMovieDetailMode && activity.selectedMovie?.id == movie.id && activity.seriesDialogState != null) {
        activity.openSeriesSelectionForMovie(
            movie = movie,
            state = activity.seriesDialogState!!
        )
        return
    }
    if (!activity.isMovieDetailMode || activity.selectedMovie?.id != movie.id) {
        return
    }
    // A pending home series return wins over rendering the seasons or browser.
    if (activity.restorePendingHomeSeriesDetailIfPossible(movie)) {
        return
    }
    activity.clearPendingHomeMovieReturnContext(movie.id)
    val seriesState = activity.seriesDialogState
    if (seriesState != null) {
        activity.showSeriesSeasonStage(
            state = seriesState,
            preferLastFocus = false,
            backEnabled = activity.rememberedSeriesHistoryForMovie(movie) != null
        )
    } else {
        activity.renderSeriesBrowser(movie)
    }
    activity.requestMovieDetailPrimaryFocus()
}
