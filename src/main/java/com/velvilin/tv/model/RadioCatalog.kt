/*
 * Bundles radio stations with total count, last page and page size.
 */
package com.velvilin.tv.model

data class RadioCatalog(
    val stations: List<LiveChannel>,
    val totalCount: Int,
    val lastPage: Int,
    val pageSize: Int
)
