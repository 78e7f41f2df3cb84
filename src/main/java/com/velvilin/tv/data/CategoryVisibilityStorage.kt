package com.velvilin.tv.data

import android.content.Context

import java.util.Locale

/**
 * Categories the user hid in settings, kept per kind (live TV or movies) and per portal, so each
 * portal keeps its own choices. Nothing stored means every category is shown.
 */
class CategoryVisibilityStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    enum class Kind {
        TV,
        MOVIE,
    }

    /**
     * Copied, so callers never hold the set that SharedPreferences returned.
     */
    fun loadHiddenIds(kind: Kind, portalUrl: String): Set<String> {
        return prefs.getStringSet(hiddenKey(kind, portalUrl), emptySet()).orEmpty().toSet()
    }

    fun setHidden(kind: Kind, portalUrl: String, categoryId: String, hidden: Boolean) {
        val normalizedId = categoryId.trim()
        if (normalizedId.isBlank()) return
        val updated = if (hidden) {
            loadHiddenIds(kind, portalUrl) + normalizedId
        } else {
            loadHiddenIds(kind, portalUrl) - normalizedId
        }
        val key = hiddenKey(kind, portalUrl)
        // The last shown-again category removes the key instead of storing an empty set.
        if (updated.isEmpty()) {
            prefs.edit().remove(key).apply()
            return
        }
        prefs.edit().putStringSet(key, updated).apply()
    }

    private fun hiddenKey(kind: Kind, portalUrl: String): String {
        return "$HIDDEN_PREFIX.${kind.name.lowercase(Locale.ROOT)}.${normalizePortalScope(portalUrl)}"
    }

    /**
     * Only trims, lowercases and strips one trailing slash; a blank URL maps to "default".
     */
    private fun normalizePortalScope(portalUrl: String): String {
        return portalUrl.trim().lowercase(Locale.ROOT).removeSuffix("/").ifBlank { "default" }
    }

    private companion object {
        const val PREFS_NAME = "velvilin_category_visibility"
        const val HIDDEN_PREFIX = "hidden"
    }
}
