/*
 * Describes a live category, which may be a group of child categories, with protection and
 * expanded flags.
 */
package com.velvilin.tv.model

data class LiveCategory(
    val id: String,
    val title: String,
    val channelCount: Int,
    val isProtected: Boolean = false,
    val isGroup: Boolean = false,
    val childCount: Int = 0,
    val children: List<LiveCategory> = emptyList(),
    val parentGroupId: String = "",
    val parentGroupTitle: String = "",
    val isExpanded: Boolean = false
) {
    /**
     * Any non-blank parent group id marks the category as a child.
     */
    val isChild: Boolean
        get() = parentGroupId.isNotBlank()
}
