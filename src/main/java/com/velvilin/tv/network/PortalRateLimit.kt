/*
 * Keeps per-key back-off deadlines in process memory on the monotonic elapsedRealtime clock.
 * record turns a Retry-After value or a default into a deadline, never shortening an existing one.
 * remaining reports the milliseconds left for a key, or 0 when none is set. Both methods
 * synchronize on the single object, so concurrent callers share one map.
 */
package com.velvilin.tv.network

import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object PortalRateLimit {
    private val deadlines = mutableMapOf<String, Long>()

    @Synchronized
    fun remaining(key: String): Long {
        val now = SystemClock.elapsedRealtime()
        // Expired entries are purged on each query, so the map holds only future deadlines.
        deadlines.entries.removeAll { it.value <= now }
        return ((deadlines[key] ?: 0L) - now).coerceAtLeast(0L)
    }

    // Retry-After is either delta-seconds or an HTTP date.
    @Synchronized
    fun record(key: String, retryAfter: String?, defaultMs: Long) {
        val retryAfterSeconds = retryAfter?.trim()?.toLongOrNull()
        val retryAfterDateMs = if (retryAfterSeconds == null && !retryAfter.isNullOrBlank()) {
            runCatching {
                SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("GMT") }
                    .parse(retryAfter)
                    ?.time
                    ?.minus(System.currentTimeMillis())
            }.getOrNull()
        } else null
        // "120" gives 120000 ms, and a date 30 s ahead gives about 30000. Negative, past or
        // unparsable values fall back to defaultMs. The result is raised to at least 1 s and
        // capped so adding elapsedRealtime cannot overflow.
        val delay = when {
            retryAfterSeconds != null && retryAfterSeconds >= 0L -> retryAfterSeconds.coerceAtMost(Long.MAX_VALUE / 1_000L) * 1_000L
            retryAfterDateMs != null && retryAfterDateMs > 0L -> retryAfterDateMs
            else -> defaultMs
        }.coerceAtLeast(1_000L).coerceAtMost(Long.MAX_VALUE - SystemClock.elapsedRealtime())
        // maxOf keeps an existing later deadline.
        deadlines[key] = maxOf(deadlines[key] ?: 0L, SystemClock.elapsedRealtime() + delay)
    }
}
