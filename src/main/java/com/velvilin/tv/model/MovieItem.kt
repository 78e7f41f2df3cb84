/*
 * Holds one catalog entry as an immutable value, with defaults on most fields so callers fill only
 * what they know. matchesCategory checks the entry against a requested category filter.
 */
package com.velvilin.tv.model

data class MovieItem(
    val id: String,
    val title: String,
    val cmd: String,
    val categoryId: String,
    val posterUrl: String,
    val description: String,
    val year: String,
    val rating: String,
    val duration: String,
    val genre: String,
    val isProtected: Boolean = false,
    val protectionPassword: String = "",
    val forcedStorage: String = "",
    val isSeriesEpisode: Boolean = false,
    val seriesSeasonId: Int = 0,
    val seriesEpisodeId: Int = 0,
    val seriesIndex: Int = 0,
    val seriesFallbackIndex: Int = 0,
    val seriesEpisodeTitle: String = "",
    val seriesFileId: Int = 0,
    val seriesStorageId: String = "",
    val seriesParentTitle: String = "",
    val isFavorite: Boolean = false,
    val resumeSeconds: Int = 0,
    val durationSeconds: Int = 0,
    val isSeries: Boolean = false,
    val rowHint: String = "",
    val director: String = "",
    val actors: String = ""
) {
    fun matchesCategory(requestedCategoryId: String): Boolean {
        val normalized = requestedCategoryId.trim()
        // The filter is trimmed first, so a blank filter or any casing of "all" with spaces, such
        // as " ALL ", accepts every item.
        if (normalized.isBlank() || normalized.equals("all", ignoreCase = true)) {
            return true
        }
        // The match ignores case, so "Action" matches "action", but the item's own categoryId is
        // not trimmed.
        return categoryId.equals(normalized, ignoreCase = true)
    }
}
