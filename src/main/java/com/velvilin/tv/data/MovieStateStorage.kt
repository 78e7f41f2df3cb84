/*
 * Keeps a per-portal watch history of MovieItem records in private SharedPreferences, storing each
 * portal's list as one JSON array string under a key built from HISTORY_PREFIX and a normalized
 * portal URL. Each per-portal mutator reads the list through loadHistoryMovies, edits it in
 * memory, and hands the whole list to writeHistoryMovies, which deletes the key once the list is
 * empty. Lookups by caller-supplied id and title match an entry when either the trimmed id or the
 * trimmed, lowercased title agrees. The two clear-all methods instead scan every preference key
 * carrying the history prefix, so they reach all portals at once.
 */
package com.velvilin.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.velvilin.tv.model.MovieItem
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class MovieStateStorage(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Any parse failure is caught by runCatching and yields an empty list, as does a missing or
     * blank key; array elements that are not objects, or rows that buildMovieItem rejects, are
     * skipped rather than failing the whole load.
     */
    fun loadHistoryMovies(portalUrl: String): List<MovieItem> {
        val raw = prefs.getString(historyKey(portalUrl), "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (index in 0 until arr.length()) {
                    val obj = arr.optJSONObject(index) ?: continue
                    buildMovieItem(obj)?.let(::add)
                }
            }
        }.getOrDefault(emptyList())
    }

    fun recordHistoryMovie(portalUrl: String, movie: MovieItem) {
        // A movie with neither an id nor a title has no history key, so it is ignored.
        if (movie.id.trim().isBlank() && movie.title.trim().isBlank()) return
        val normalizedMovie = run {
            val current = loadHistoryMovies(portalUrl)
            val existing = current.firstOrNull { historyKeyForMovie(it) == historyKeyForMovie(movie) }
            // Keeps a previously stored poster when the incoming one is blank or a placeholder, so
            // a later record without artwork does not erase it.
            if (!isUsablePosterValue(movie.posterUrl) && existing != null && isUsablePosterValue(existing.posterUrl)) {
                movie.copy(posterUrl = existing.posterUrl)
            } else {
                movie
            }
        }
        val current = loadHistoryMovies(portalUrl)
        // Insertion order of the linked map decides the stored order: the new movie goes first and
        // putIfAbsent drops older copies with the same key, e.g. stored [A, B, C] plus B gives [B,
        // A, C].
        val merged = linkedMapOf<String, MovieItem>()
        merged[historyKeyForMovie(normalizedMovie)] = normalizedMovie
        current.forEach { item ->
            if (merged.size >= HISTORY_LIMIT) return@forEach
            merged.putIfAbsent(historyKeyForMovie(item), item)
        }
        writeHistoryMovies(portalUrl, merged.values.toList())
    }

    /**
     * Returns true only when at least one matching entry actually changed and the list was
     * rewritten; every entry matching by id or title is updated, not just the first.
     */
    fun updateHistoryResumeProgress(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
        resumeSeconds: Int,
        clearResume: Boolean,
        durationSeconds: Int
    ): Boolean {
        val normalizedId = movieId.trim()
        val normalizedTitle = movieTitle.trim().lowercase()
        if (normalizedId.isBlank() && normalizedTitle.isBlank()) return false
        val current = loadHistoryMovies(portalUrl)
        if (current.isEmpty()) return false
        var changed = false
        // Negative positions are clamped to 0, and clearResume forces 0 regardless of
        // resumeSeconds.
        val nextSeconds = if (clearResume) 0 else resumeSeconds.coerceAtLeast(0)
        // A duration of 0 or less means unknown: the entry keeps its stored duration and the
        // duration is ignored when deciding whether anything changed, e.g. -5 becomes 0 and leaves
        // durationSeconds untouched.
        val nextDurationSeconds = durationSeconds.coerceAtLeast(0)
        val next = current.map { item ->
            val sameId = normalizedId.isNotBlank() && item.id.trim() == normalizedId
            val sameTitle = normalizedTitle.isNotBlank() && item.title.trim().lowercase() == normalizedTitle
            if ((sameId || sameTitle)) {
                changed = changed ||
                    item.resumeSeconds != nextSeconds ||
                    (nextDurationSeconds > 0 && item.durationSeconds != nextDurationSeconds)
                item.copy(
                    resumeSeconds = nextSeconds,
                    durationSeconds = if (nextDurationSeconds > 0) nextDurationSeconds else item.durationSeconds
                )
            } else {
                item
            }
        }
        if (!changed) return false
        writeHistoryMovies(portalUrl, next)
        return true
    }

    /**
     * Drops every entry matching the id or title; if that empties the list, writeHistoryMovies
     * removes the portal key entirely.
     */
    fun removeHistoryMovie(portalUrl: String, movieId: String, movieTitle: String): Boolean {
        val normalizedId = movieId.trim()
        val normalizedTitle = movieTitle.trim().lowercase()
        if (normalizedId.isBlank() && normalizedTitle.isBlank()) return false
        val current = loadHistoryMovies(portalUrl)
        if (current.isEmpty()) return false
        var changed = false
        val next = current.filterNot { item ->
            val sameId = normalizedId.isNotBlank() && item.id.trim() == normalizedId
            val sameTitle = normalizedTitle.isNotBlank() && item.title.trim().lowercase() == normalizedTitle
            val shouldRemove = sameId || sameTitle
            changed = changed || shouldRemove
            shouldRemove
        }
        if (!changed) return false
        writeHistoryMovies(portalUrl, next)
        return true
    }

    /**
     * Clears the entire history (all portals).
     */
    fun clearAllHistory(): Boolean {
        // The trailing dot matches only keys produced by historyKey, one per portal.
        val keys = prefs.all.keys.filter { it.startsWith("$HISTORY_PREFIX.") }
        // Nothing stored counts as success.
        if (keys.isEmpty()) return true
        val editor = prefs.edit()
        keys.forEach { editor.remove(it) }
        // commit is synchronous, so the return value reports whether the removals were written.
        return editor.commit()
    }

    /**
     * Zeroes the resume position (and keeps the duration) on every stored history
     * entry, across all portals.
     */
    fun clearAllResumeProgress(): Boolean {
        // Edits the raw JSON directly instead of going through buildMovieItem, so rows that
        // loadHistoryMovies would skip are left in place and only their resumeSeconds is touched.
        val entries = prefs.all.filterKeys { it.startsWith("$HISTORY_PREFIX.") }
        if (entries.isEmpty()) return true
        val editor = prefs.edit()
        var changed = false
        entries.forEach { (key, value) ->
            val raw = value as? String ?: return@forEach
            val cleaned = runCatching {
                JSONArray(raw).also { arr ->
                    for (index in 0 until arr.length()) {
                        val obj = arr.optJSONObject(index) ?: continue
                        if (obj.optInt("resumeSeconds", 0) != 0) {
                            obj.put("resumeSeconds", 0)
                            changed = true
                        }
                    }
                }.toString()
            }.getOrNull() ?: return@forEach
            editor.putString(key, cleaned)
        }
        // When no entry had a nonzero position, nothing is committed and the call still reports
        // success.
        return !changed || editor.commit()
    }

    fun repairHistoryMoviePoster(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
        posterUrl: String
    ): Boolean {
        val normalizedPoster = posterUrl.trim()
        // Placeholder posters such as "null" or "false" are refused, so a repair can only set
        // real-looking values.
        if (!isUsablePosterValue(normalizedPoster)) return false
        val normalizedId = movieId.trim()
        val normalizedTitle = movieTitle.trim().lowercase()
        if (normalizedId.isBlank() && normalizedTitle.isBlank()) return false
        val current = loadHistoryMovies(portalUrl)
        if (current.isEmpty()) return false
        var changed = false
        val next = current.map { item ->
            val sameId = normalizedId.isNotBlank() && item.id.trim() == normalizedId
            val sameTitle = normalizedTitle.isNotBlank() && item.title.trim().lowercase() == normalizedTitle
            // Entries whose trimmed poster already equals the new value are left alone, so
            // repeating the same repair returns false.
            if ((sameId || sameTitle) && item.posterUrl.trim() != normalizedPoster) {
                changed = true
                item.copy(posterUrl = normalizedPoster)
            } else {
                item
            }
        }
        if (!changed) return false
        writeHistoryMovies(portalUrl, next)
        return true
    }

    /**
     * Missing string fields become empty, missing ints 0 and missing booleans false; a row with
     * neither title nor id returns null.
     */
    private fun buildMovieItem(row: JSONObject): MovieItem? {
        val title = row.optString("title").trim()
        val movieId = row.optString("id").trim()
        if (title.isBlank() && movieId.isBlank()) return null
        return MovieItem(
            id = movieId,
            title = title,
            cmd = row.optString("cmd"),
            categoryId = row.optString("categoryId"),
            posterUrl = row.optString("posterUrl"),
            description = row.optString("description"),
            year = row.optString("year"),
            rating = row.optString("rating"),
            duration = row.optString("duration"),
            genre = row.optString("genre"),
            director = row.optString("director"),
            actors = row.optString("actors"),
            isProtected = row.optBoolean("isProtected", false),
            protectionPassword = row.optString("protectionPassword"),
            forcedStorage = row.optString("forcedStorage"),
            isSeriesEpisode = row.optBoolean("isSeriesEpisode", false),
            seriesSeasonId = row.optInt("seriesSeasonId", 0),
            seriesEpisodeId = row.optInt("seriesEpisodeId", 0),
            seriesIndex = row.optInt("seriesIndex", 0),
            seriesFallbackIndex = row.optInt("seriesFallbackIndex", 0),
            seriesEpisodeTitle = row.optString("seriesEpisodeTitle"),
            seriesFileId = row.optInt("seriesFileId", 0),
            seriesStorageId = row.optString("seriesStorageId"),
            seriesParentTitle = row.optString("seriesParentTitle"),
            resumeSeconds = row.optInt("resumeSeconds", 0),
            durationSeconds = row.optInt("durationSeconds", 0),
            isSeries = row.optBoolean("isSeries", false),
            rowHint = row.optString("rowHint")
        )
    }

    private fun historyKey(portalUrl: String): String = "$HISTORY_PREFIX.${normalizePortalScope(portalUrl)}"

    /**
     * The id is preferred; title-only entries fall back to the lowercased title, so they
     * deduplicate case-insensitively.
     */
    private fun historyKeyForMovie(movie: MovieItem): String {
        val movieId = movie.id.trim()
        if (movieId.isNotBlank()) return movieId
        return movie.title.trim().lowercase()
    }

    /**
     * The value is rejected when it is blank, or when either the whole value or its last path
     * segment (query, fragment and trailing slashes removed) is a placeholder word, e.g.
     * "…/img/None?x=1" gives tail "none" and is refused.
     */
    private fun isUsablePosterValue(rawValue: String): Boolean {
        val value = rawValue.trim()
        if (value.isBlank()) return false
        val normalized = value.lowercase()
        val tail = normalized
            .substringBefore('?')
            .substringBefore('#')
            .trimEnd('/')
            .substringAfterLast('/')
        val invalidValues = setOf("false", "true", "0", "1", "null", "none", "undefined", "no", "yes")
        return normalized !in invalidValues && tail !in invalidValues
    }

    /**
     * Field names must match the ones buildMovieItem reads, or values are lost on the next load;
     * apply writes asynchronously, unlike the commit used by the clear-all methods.
     */
    private fun writeHistoryMovies(portalUrl: String, movies: List<MovieItem>) {
        val key = historyKey(portalUrl)
        if (movies.isEmpty()) {
            prefs.edit().remove(key).apply()
            return
        }
        prefs.edit().putString(
            key,
            JSONArray().apply {
                movies.forEach { item ->
                    put(
                        JSONObject().apply {
                            put("id", item.id)
                            put("title", item.title)
                            put("cmd", item.cmd)
                            put("categoryId", item.categoryId)
                            put("posterUrl", item.posterUrl)
                            put("description", item.description)
                            put("year", item.year)
                            put("rating", item.rating)
                            put("duration", item.duration)
                            put("genre", item.genre)
                            put("director", item.director)
                            put("actors", item.actors)
                            put("isProtected", item.isProtected)
                            put("protectionPassword", item.protectionPassword)
                            put("forcedStorage", item.forcedStorage)
                            put("isSeriesEpisode", item.isSeriesEpisode)
                            put("seriesSeasonId", item.seriesSeasonId)
                            put("seriesEpisodeId", item.seriesEpisodeId)
                            put("seriesIndex", item.seriesIndex)
                            put("seriesFallbackIndex", item.seriesFallbackIndex)
                            put("seriesEpisodeTitle", item.seriesEpisodeTitle)
                            put("seriesFileId", item.seriesFileId)
                            put("seriesStorageId", item.seriesStorageId)
                            put("seriesParentTitle", item.seriesParentTitle)
                            put("resumeSeconds", item.resumeSeconds)
                            put("durationSeconds", item.durationSeconds)
                            put("isSeries", item.isSeries)
                            put("rowHint", item.rowHint)
                        }
                    )
                }
            }.toString()
        ).apply()
    }

    private fun normalizePortalScope(portalUrl: String): String {
        val raw = portalUrl.trim()
        // Blank input still gets a shared fallback scope instead of an empty key suffix.
        if (raw.isBlank()) return "portal.unknown"
        return raw
            .lowercase()
            .removeSuffix("/")
            .replace("://", ".")
            .replace('/', '.')
            .replace(':', '.')
            .replace('?', '.')
            .replace('&', '.')
            .replace('=', '.')
            .ifBlank { "portal.unknown" }
    }

    private companion object {
        const val PREFS_NAME = "velvilin_movie_state"
        const val HISTORY_PREFIX = "history"
        /**
         * Caps how many entries recordHistoryMovie keeps per portal.
         */
        const val HISTORY_LIMIT = 80
    }
}
