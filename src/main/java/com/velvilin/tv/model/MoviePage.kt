/*
 * Groups one page of movies with its total count, current page, last page and page size.
 */
package com.velvilin.tv.model

data class MoviePage(
    val movies: List<MovieItem>,
    val totalCount: Int,
    val page: Int,
    val lastPage: Int,
    val pageSize: Int
)
