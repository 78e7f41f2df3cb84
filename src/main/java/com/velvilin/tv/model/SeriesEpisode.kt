/*
 * Describes one series episode, where storageId and thumbnailUrl default to empty strings when not
 * supplied.
 */
package com.velvilin.tv.model

data class SeriesEpisode(
    val id: Int,
    val seasonId: Int,
    val title: String,
    val seriesIndex: Int,
    val cmd: String,
    val fileId: Int,
    val storageId: String = "",
    val thumbnailUrl: String = ""
)
