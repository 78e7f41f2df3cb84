package com.velvilin.tv.model

/**
 * A season of a series. seasonNumber and id of 0 or less mean unknown.
 */
data class SeriesSeason(
    val id: Int,
    val title: String,
    val episodeCount: Int = 0,
    val seasonNumber: Int = 0
)
