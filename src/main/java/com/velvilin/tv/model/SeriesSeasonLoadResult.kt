package com.velvilin.tv.model

/**
 * What a series probe found: whether the title is a series, its seasons, and the episodes and
 * first pages a client already has per season id. directEpisodes holds the episodes of a series
 * that lists them without seasons.
 */
data class SeriesSeasonLoadResult(
    val isSeries: Boolean,
    val stableQualityRows: Boolean,
    val seasons: List<SeriesSeason>,
    val preloadedEpisodesBySeasonId: Map<Int, List<SeriesEpisode>> = emptyMap(),
    val preloadedEpisodePagesBySeasonId: Map<Int, SeriesEpisodePage> = emptyMap(),
    val directEpisodes: List<SeriesEpisode> = emptyList(),
    val singleSeasonInitial: Boolean = false
)
