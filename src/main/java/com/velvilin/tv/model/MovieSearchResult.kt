/*
 * Bundles a list of movies with a total count field.
 */
package com.velvilin.tv.model

data class MovieSearchResult(
    val movies: List<MovieItem>,
    val totalCount: Int
)
