/*
 * Holds one catalog category, which is either a group carrying nested children or a child that
 * names its parent group.
 */
package com.velvilin.tv.model

data class MovieCategory(
    val id: String,
    val title: String,
    val movieCount: Int,
    val isGroup: Boolean = false,
    val childCount: Int = 0,
    val children: List<MovieCategory> = emptyList(),
    val parentGroupId: String = "",
    val parentGroupTitle: String = "",
    val isExpanded: Boolean = false
) {
    val isChild: Boolean
        get() = parentGroupId.isNotBlank()

}
