/*
 * Keeps radio favorites and a recent list per portal in one private preferences file, each key
 * being a prefix plus a scope built from the portal URL. Favorites are a string set; recent items
 * are a JSON array, newest first, capped at 60 by recordRecentKey. The clearAll methods drop one
 * kind of entry for every portal at once.
 */
package com.velvilin.tv.data

import android.content.Context
import org.json.JSONArray
import java.util.Locale

internal class RadioStateStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadFavoriteKeys(portalUrl: String): Set<String> {
        // A copy is returned, so callers never hold the set SharedPreferences keeps internally.
        return prefs.getStringSet(favoritesKey(portalUrl), emptySet())
            .orEmpty()
            .toSet()
    }

    fun saveFavoriteKeys(portalUrl: String, favoriteKeys: Set<String>) {
        val key = favoritesKey(portalUrl)
        if (favoriteKeys.isEmpty()) {
            prefs.edit().remove(key).apply()
            return
        }
        prefs.edit().putStringSet(key, favoriteKeys.toSet()).apply()
    }

    fun loadRecentKeys(portalUrl: String): List<String> {
        val raw = prefs.getString(historyKey(portalUrl), null).orEmpty()
        if (raw.isBlank()) return emptyList()
        // Blank and repeated entries are skipped in first-seen order, and a corrupt array gives an
        // empty list.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim()
                    if (value.isNotBlank() && value !in this) {
                        add(value)
                    }
                }
            }
        }.getOrElse { emptyList() }
    }

    fun recordRecentKey(portalUrl: String, itemKey: String) {
        val normalizedKey = itemKey.trim()
        if (normalizedKey.isBlank()) return

        // The new key goes first and older keys follow in order; an older copy of the new key is
        // skipped by the set, and adding stops at 60 entries.
        val updated = LinkedHashSet<String>().apply {
            add(normalizedKey)
            loadRecentKeys(portalUrl).forEach { key ->
                if (size < RECENT_LIMIT) {
                    add(key)
                }
            }
        }

        val array = JSONArray()
        updated.forEach { array.put(it) }
        prefs.edit()
            .putString(historyKey(portalUrl), array.toString())
            .apply()
    }

    fun clearAllFavorites(): Boolean = clearKeysWithPrefix(FAVORITES_PREFIX)

    fun clearAllRecent(): Boolean = clearKeysWithPrefix(HISTORY_PREFIX)

    /**
     * Matches the prefix followed by a dot and uses commit so the caller learns whether removal
     * was written; with nothing to remove it reports true.
     */
    private fun clearKeysWithPrefix(prefix: String): Boolean {
        val keys = prefs.all.keys.filter { key -> key.startsWith("$prefix.") }
        if (keys.isEmpty()) return true
        val editor = prefs.edit()
        keys.forEach(editor::remove)
        return editor.commit()
    }

    private fun favoritesKey(portalUrl: String): String {
        return "$FAVORITES_PREFIX.${normalizePortalScope(portalUrl)}"
    }

    private fun historyKey(portalUrl: String): String {
        return "$HISTORY_PREFIX.${normalizePortalScope(portalUrl)}"
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val trimmed = portalUrl.trim().lowercase(Locale.ROOT).removeSuffix("/")
        return trimmed.ifBlank { "default" }
            .replace("://", ".")
            .replace('/', '.')
            .replace(':', '.')
            .replace('?', '.')
            .replace('&', '.')
            .replace('=', '.')
    }

    private companion object {
        const val PREFS_NAME = "velvilin_radio_state"
        const val FAVORITES_PREFIX = "radio_favorites"
        const val HISTORY_PREFIX = "radio_recent"
        const val RECENT_LIMIT = 60
    }
}
