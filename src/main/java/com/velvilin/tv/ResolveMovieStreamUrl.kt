/*
 * Asks the portal client to resolve the selected movie into its stream URL string.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.network.PortalClient

internal suspend fun MainActivity.resolveMovieStreamUrl(client: PortalClient, movie: MovieItem): String = client.resolveMovieStream(movie)
