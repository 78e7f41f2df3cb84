/*
 * Persists, per portal, a most-recent-first list of watched live channel ids and the last played
 * channel with its category and parent group, as JSON strings in a private SharedPreferences file.
 * Each portal URL is folded into a key suffix, so every portal keeps its own pair of entries.
 * Recording a channel moves it to the front, caps the list and overwrites the last-played entry in
 * one edit. Removing a channel rewrites the list and drops the last-played entry when it named
 * that channel or when the list became empty. Reads return an empty list or null instead of
 * failing on malformed JSON.
 */
package com.velvilin.tv.data

import android.content.Context

import java.util.LinkedHashSet

import org.json.JSONArray
import org.json.JSONObject

class LiveTvStateStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class LastPlayedSelection(
        val channelId: String,
        val categoryId: String,
        val parentGroupId: String,
    )

    /**
     * Returns trimmed, non-blank ids in stored order, keeping only the first copy of each.
     * Duplicates are matched case-sensitively here, while removal matches ignoring case. Any JSON
     * parse error yields an empty list.
     */
    fun loadHistoryChannelIds(portalUrl: String): List<String> {
        val raw = prefs.getString(historyKey(portalUrl), "").orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }
        return runCatching {
            JSONArray(raw)
                .let { array ->
                    buildList {
                        for (i in 0 until array.length()) {
                            val channelId = array.optString(i).trim()
                            if (channelId.isNotBlank() && channelId !in this) {
                                add(channelId)
                            }
                        }
                    }
                }
        }.getOrDefault(emptyList())
    }

    fun loadLastPlayedSelection(portalUrl: String): LastPlayedSelection? {
        val raw = prefs.getString(lastPlayedKey(portalUrl), "").orEmpty()
        if (raw.isBlank()) {
            return null
        }
        return runCatching {
            val json = JSONObject(raw)
            // A stored record whose channel id is blank counts as absent, so callers get null
            // rather than an empty id.
            LastPlayedSelection(
                channelId = json.optString(LAST_PLAYED_CHANNEL_ID).trim(),
                categoryId = json.optString(LAST_PLAYED_CATEGORY_ID).trim(),
                parentGroupId = json.optString(LAST_PLAYED_PARENT_GROUP_ID).trim(),
            ).takeIf { it.channelId.isNotBlank() }
        }.getOrNull()
    }

    fun recordHistoryChannelId(
        portalUrl: String,
        channelId: String,
        categoryId: String = "",
        parentGroupId: String = "",
    ) {
        val normalizedChannelId = channelId.trim()
        if (normalizedChannelId.isBlank()) return
        // LinkedHashSet keeps insertion order, so the new id lands first and its older copy is
        // skipped. The size check caps the result at HISTORY_LIMIT: with 80 other ids stored, the
        // 79 newest are kept and the oldest falls off.
        val updatedHistory = LinkedHashSet<String>().apply {
            add(normalizedChannelId)
            loadHistoryChannelIds(portalUrl).forEach { existingChannelId ->
                if (size < HISTORY_LIMIT) {
                    add(existingChannelId)
                }
            }
        }.toList()
        val historyArray = JSONArray().apply {
            updatedHistory.forEach { channelId -> put(channelId) }
        }
        // History and last-played are written in one editor, and apply saves them asynchronously.
        prefs.edit()
            .putString(historyKey(portalUrl), historyArray.toString())
            .putString(
                lastPlayedKey(portalUrl),
                JSONObject()
                    .put(LAST_PLAYED_CHANNEL_ID, normalizedChannelId)
                    .put(LAST_PLAYED_CATEGORY_ID, categoryId.trim())
                    .put(LAST_PLAYED_PARENT_GROUP_ID, parentGroupId.trim())
                    .toString(),
            )
            .apply()
    }

    fun removeHistoryChannelId(
        portalUrl: String,
        channelId: String,
    ): Boolean {
        val normalizedChannelId = channelId.trim()
        if (normalizedChannelId.isBlank()) {
            return false
        }
        val updatedHistory = loadHistoryChannelIds(portalUrl).filterNot { historyChannelId ->
            historyChannelId.equals(normalizedChannelId, ignoreCase = true)
        }
        // Reloading gives the list before filtering; an equal size means no id matched, so nothing
        // is written.
        if (updatedHistory.size == loadHistoryChannelIds(portalUrl).size) {
            return false
        }
        // Once the list is empty, both keys are removed, so no last-played entry outlives its
        // history.
        if (updatedHistory.isEmpty()) {
            prefs.edit()
                .remove(historyKey(portalUrl))
                .remove(lastPlayedKey(portalUrl))
                .apply()
            return true
        }
        val historyArray = JSONArray().apply {
            updatedHistory.forEach { channelId -> put(channelId) }
        }
        val editor = prefs.edit()
            .putString(historyKey(portalUrl), historyArray.toString())
        // This read happens before editor.apply, so it still sees the stored last-played record.
        val lastPlayed = loadLastPlayedSelection(portalUrl)
        // With no record, the nullable equals returns false, so nothing extra is removed.
        if (lastPlayed?.channelId.equals(normalizedChannelId, ignoreCase = true)) {
            editor.remove(lastPlayedKey(portalUrl))
        }
        editor.apply()
        return true
    }

    /**
     * Scans every key in this file for either prefix plus a dot, which covers all portals. It
     * returns true when none exist, otherwise the synchronous commit result.
     */
    fun clearAllHistory(): Boolean {
        val liveTvKeys = prefs.all.keys.filter { key ->
            key.startsWith("$LAST_PLAYED_PREFIX.") || key.startsWith("$HISTORY_PREFIX.")
        }
        if (liveTvKeys.isEmpty()) {
            return true
        }
        val editor = prefs.edit()
        liveTvKeys.forEach(editor::remove)
        return editor.commit()
    }

    private fun historyKey(portalUrl: String): String {
        return "$HISTORY_PREFIX.${normalizePortalScope(portalUrl)}"
    }

    private fun lastPlayedKey(portalUrl: String): String {
        return "$LAST_PLAYED_PREFIX.${normalizePortalScope(portalUrl)}"
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val normalized = portalUrl.trim()
            .lowercase()
            .removeSuffix("/")
        return normalized.ifBlank { "portal.unknown" }
            .replace("://", ".")
            .replace('/', '.')
            .replace(':', '.')
            .replace('?', '.')
            .replace('&', '.')
            .replace('=', '.')
    }

    private companion object {
        private const val PREFS_NAME = "velvilin_live_tv_state"
        /**
         * Maximum number of ids kept in each portal's history.
         */
        private const val HISTORY_LIMIT = 80
        private const val HISTORY_PREFIX = "history"
        private const val LAST_PLAYED_PREFIX = "last_played"
        private const val LAST_PLAYED_CHANNEL_ID = "channel_id"
        private const val LAST_PLAYED_CATEGORY_ID = "category_id"
        private const val LAST_PLAYED_PARENT_GROUP_ID = "parent_group_id"
    }
}
