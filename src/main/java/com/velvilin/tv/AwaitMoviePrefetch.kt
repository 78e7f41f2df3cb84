/*
 * Waits for a background stream lookup for one movie and caches its result on the activity, but
 * only while the activity still tracks that same lookup. Only then does the finally step clear the
 * tracking fields, so a newer prefetch is left alone.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

internal suspend fun awaitMoviePrefetch(
    activity: MainActivity,
    deferred: Deferred<String?>,
    movie: MovieItem,
    portalUrl: String
) {
    try {
        val stream = deferred.await().orEmpty()
        // A newer prefetch may have replaced this one while it was awaited, so the deferred, the
        // movie id and the portal URL must all still match. A blank or null stream is never
        // cached.
        if (activity.moviePlaybackPrefetchDeferred == deferred && activity.moviePlaybackPrefetchMovieId == movie.id && activity.moviePlaybackPrefetchPortalUrl == portalUrl && stream.isNotBlank()) {
            activity.rememberCachedMovieStream(movie.id, stream, portalUrl)
            AppLogging.i("VelviLinFireTV", "movie_prefetch ready movieId=${movie.id}")
        }
    } catch (cancelled: CancellationException) {
        // A cancelled prefetch is not reported as a failure.
    } catch (error: Exception) {
        if (activity.moviePlaybackPrefetchDeferred == deferred) {
            AppLogging.w("VelviLinFireTV", "movie_prefetch failed movieId=${movie.id} error=${error.message}")
        }
    } finally {
        if (activity.moviePlaybackPrefetchDeferred == deferred) {
            activity.moviePlaybackPrefetchDeferred = null
            activity.moviePlaybackPrefetchMovieId = ""
            activity.moviePlaybackPrefetchPortalUrl = ""
        }
    }
}
