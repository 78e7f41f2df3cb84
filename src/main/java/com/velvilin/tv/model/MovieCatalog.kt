/*
 * Bundles one page of movies with its categories and the paging totals.
 */
package com.velvilin.tv.model

data class MovieCatalog(
    val categories: List<MovieCategory>,
    val movies: List<MovieItem>,
    val totalCount: Int,
    val lastPage: Int,
    val pageSize: Int
)
