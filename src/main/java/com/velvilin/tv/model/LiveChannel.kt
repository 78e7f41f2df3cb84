/*
 * Describes a live channel and decides whether it belongs to a category.
 */
package com.velvilin.tv.model

data class LiveChannel(
    val id: String,
    val title: String,
    val number: String,
    val cmd: String,
    val categoryIds: List<String>,
    val isProtected: Boolean = false,
    val protectionPassword: String = ""
) {
    fun matchesCategory(categoryId: String): Boolean {
        val normalizedId = categoryId.trim()
        // Blank or "all" (any case, trimmed) matches every channel; otherwise one category id must
        // equal it ignoring case.
        if (normalizedId.isBlank() || normalizedId.equals("all", ignoreCase = true)) {
            return true
        }
        return categoryIds.any { it.equals(normalizedId, ignoreCase = true) }
    }
}
