/*
 * Immutable record of one settings category: id, titles, kind, enabled state and item count.
 */
package com.velvilin.tv.model

data class SettingsCategoryEntry(
    val id: String,
    val title: String,
    val displayTitle: String,
    val kind: String,
    val enabled: Boolean,
    val itemCount: Int,
)
