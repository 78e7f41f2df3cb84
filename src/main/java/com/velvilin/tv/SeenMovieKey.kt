/*
 * Derives a movie's seen key, which is exactly its display key.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem

internal fun MainActivity.seenMovieKey(movie: MovieItem): String = movieDisplayKey(movie)
