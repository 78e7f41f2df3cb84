/*
 * Resolves a movie's stream string through the portal client and passes a null result through.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.network.PortalClient

suspend fun resolveMovieStreamForPrefetch(client: PortalClient, movie: MovieItem): String? {
    return client.resolveMovieStream(movie)
}
