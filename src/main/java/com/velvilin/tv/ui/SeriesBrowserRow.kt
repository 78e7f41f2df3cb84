/*
 * Holds one entry's id, display text, flags and thumbnail URL. The adapter compares whole rows for
 * equality.
 */
package com.velvilin.tv.ui

data class SeriesBrowserRow(
    val id: String,
    val title: String,
    val subtitle: String = "",
    val contentIndex: Int,
    val isContinueAction: Boolean = false,
    val spanSize: Int = 1,
    val isPrimaryAction: Boolean = false,
    val thumbnailUrl: String = "",
    val isSeasonTab: Boolean = false
)
