/*
 * Stores a set of movie favorite keys for each portal as a string set in private
 * SharedPreferences. The portal key is the trimmed, lowercased URL without a trailing slash, or
 * "default" when blank. Saving an empty set removes the key, so a later load returns an empty set.
 */
package com.velvilin.tv.data

import android.content.Context

class MovieFavoriteStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadFavoriteKeys(portalUrl: String): Set<String> {
        // toSet copies the set, so callers never hold the instance SharedPreferences returned.
        return prefs.getStringSet(favoritesKey(portalUrl), emptySet()).orEmpty().toSet()
    }

    fun saveFavoriteKeys(portalUrl: String, favoriteKeys: Set<String>) {
        val key = favoritesKey(portalUrl)
        if (favoriteKeys.isEmpty()) {
            prefs.edit().remove(key).apply()
            return
        }
        prefs.edit().putStringSet(key, favoriteKeys.toSet()).apply()
    }

    fun clearAll(): Boolean {
        // Wipes the whole favorites file for every portal; commit is synchronous and returns
        // whether it succeeded.
        return prefs.edit().clear().commit()
    }

    private fun favoritesKey(portalUrl: String): String {
        return "$FAVORITES_PREFIX.${normalizePortalScope(portalUrl)}"
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val normalized = portalUrl.trim().lowercase().removeSuffix("/")
        return normalized.ifBlank { "default" }
    }

    private companion object {
        const val PREFS_NAME = "velvilin_movie_favorites"
        const val FAVORITES_PREFIX = "movie_favorites"
    }
}
