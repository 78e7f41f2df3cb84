package com.velvilin.tv.model

/**
 * One page of a season's episodes, in the shape of MoviePage. pageSignature identifies the page's
 * rows, so a portal that answers the same page twice can be told apart; empty when unknown.
 */
data class SeriesEpisodePage(
    val episodes: List<SeriesEpisode>,
    val totalCount: Int,
    val page: Int,
    val lastPage: Int,
    val pageSize: Int,
    val pageSignature: String = ""
)
