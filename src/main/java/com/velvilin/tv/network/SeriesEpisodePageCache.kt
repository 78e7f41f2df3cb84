/*
 * Keeps loaded episode pages in memory per key, so a listing can be restored. Both methods lock
 * the object. Entries expire after thirty minutes, and only the eight most recently written keys
 * survive.
 */
package com.velvilin.tv.network

import android.os.SystemClock
import com.velvilin.tv.model.SeriesEpisodePage

object SeriesEpisodePageCache {
    private const val MAX_AGE_MS = 30 * 60_000L
    private data class Entry(
        val savedAt: Long,
        val pages: MutableMap<Int, SeriesEpisodePage>,
    )

    private val entries = LinkedHashMap<List<String>, Entry>()

    @Synchronized
    fun remember(key: List<String>, page: SeriesEpisodePage) {
        /**
         * Pages outside 1 to 40 are ignored.
         */
        if (page.page !in 1..40) return
        val now = SystemClock.elapsedRealtime()
        entries.entries.removeAll { now - it.value.savedAt > MAX_AGE_MS }
        // A first page starts the listing over, dropping earlier pages for this key.
        if (page.page == 1) entries.remove(key)
        val entry = entries.remove(key) ?: Entry(now, linkedMapOf())
        entry.pages[page.page] = page.copy(episodes = page.episodes.toList())
        /**
         * Reinserting moves the key to the end of the insertion order and refreshes savedAt, so
         * the loop below evicts the least recently written key.
         */
        entries[key] = Entry(now, entry.pages)
        while (entries.size > 8) entries.remove(entries.keys.first())
    }

    @Synchronized
    fun snapshot(key: List<String>): Map<Int, SeriesEpisodePage> {
        val entry = entries[key] ?: return emptyMap()
        if (SystemClock.elapsedRealtime() - entry.savedAt > MAX_AGE_MS) {
            entries.remove(key)
            return emptyMap()
        }
        // Returns a copy, so callers cannot change the stored map.
        return entry.pages.toMap()
    }
}
