package com.velvilin.tv.model

/**
 * One playable file of an episode, with the series fields that MovieItem carries for playback.
 */
data class SeriesQualityOption(
    val id: String,
    val label: String,
    val cmd: String,
    val movieId: Int,
    val seasonId: Int,
    val episodeId: Int,
    val seriesIndex: Int,
    val fileId: Int,
    val episodeTitle: String,
    val storageId: String
)
