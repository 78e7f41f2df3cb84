/*
 * Keeps a resume point for each movie as one JSON string per portal and movie key in private
 * SharedPreferences. saveProgress stores position and duration only when the point is worth
 * resuming and deletes the entry otherwise. loadEntry returns an entry only for a positive
 * position, and clear and clearAll remove one entry or every entry. A movie is identified by its
 * trimmed id, or by its lowercased title when the id is blank. With neither, every call does
 * nothing or returns null.
 */
package com.velvilin.tv.data

import android.content.Context

import org.json.JSONObject

class MovieResumeStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class ResumeEntry(
        val positionMs: Long,
        val durationMs: Long,
    )

    fun loadEntry(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
    ): ResumeEntry? {
        val key = buildResumeKey(portalUrl, movieId, movieTitle) ?: return null
        val raw = prefs.getString(key, "").orEmpty()
        if (raw.isBlank()) {
            return null
        }
        return runCatching {
            val json = JSONObject(raw)
            // Negative stored values are clamped to zero, and a position of zero means there is
            // nothing to resume.
            val positionMs = json.optLong("positionMs", 0L).coerceAtLeast(0L)
            val durationMs = json.optLong("durationMs", 0L).coerceAtLeast(0L)
            if (positionMs <= 0L) null else ResumeEntry(
                positionMs = positionMs,
                durationMs = durationMs,
            )
        }.getOrNull()
    }

    fun saveProgress(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
        positionMs: Long,
        durationMs: Long,
        playbackCompleted: Boolean,
    ) {
        val key = buildResumeKey(portalUrl, movieId, movieTitle) ?: return
        val normalizedPosition = positionMs.coerceAtLeast(0L)
        val normalizedDuration = durationMs.coerceAtLeast(0L)
        // Near end means inside the last 15 seconds. For a duration of 5_400_000 ms, any position
        // of 5_385_000 or more counts. An unknown duration of zero never counts as near end.
        val nearEnd = normalizedDuration > 0L &&
            normalizedPosition >= (normalizedDuration - NEAR_END_WINDOW_MS)
        // Finished playback, positions under 15 seconds (for example 10_000 ms) and near-end
        // positions all delete the entry instead of saving it.
        if (playbackCompleted || normalizedPosition < MIN_RESUME_MS || nearEnd) {
            prefs.edit().remove(key).apply()
            return
        }
        val json = JSONObject().apply {
            put("positionMs", normalizedPosition)
            put("durationMs", normalizedDuration)
            put("updatedAt", System.currentTimeMillis())
        }
        prefs.edit().putString(key, json.toString()).apply()
    }

    fun clear(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
    ) {
        val key = buildResumeKey(portalUrl, movieId, movieTitle) ?: return
        prefs.edit().remove(key).apply()
    }

    fun clearAll(): Boolean {
        // Clears the whole resume file across all portals; commit is synchronous and returns
        // whether it succeeded.
        return prefs.edit().clear().commit()
    }

    private fun buildResumeKey(
        portalUrl: String,
        movieId: String,
        movieTitle: String,
    ): String? {
        val normalizedPortal = normalizePortalScope(portalUrl)
        val normalizedId = movieId.trim()
        val normalizedTitle = movieTitle.trim().lowercase()
        // The id wins over the title, and the "id." and "title." prefixes keep the two kinds of
        // key apart. An example key is "resume.http.host.id.42".
        val scopedId = when {
            normalizedId.isNotBlank() -> "id.$normalizedId"
            normalizedTitle.isNotBlank() -> "title.$normalizedTitle"
            else -> return null
        }
        return "$RESUME_PREFIX.$normalizedPortal.$scopedId"
    }

    /**
     * Same folding as the live TV storage: the URL is trimmed, lowercased, one trailing slash
     * removed and separators turned into dots, with "portal.unknown" when blank.
     */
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
        private const val PREFS_NAME = "velvilin_movie_resume"
        private const val RESUME_PREFIX = "resume"
        private const val MIN_RESUME_MS = 15_000L
        private const val NEAR_END_WINDOW_MS = 15_000L
    }
}
