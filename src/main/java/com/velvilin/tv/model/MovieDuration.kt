/*
 * Normalizes a duration text for display: plain minute counts become "N min", placeholder or
 * non-positive values become empty, and other text comes back trimmed.
 */
package com.velvilin.tv.model

import kotlin.math.floor

object MovieDuration {
    fun format(value: String): String {
        val raw = value.trim().trimEnd()
        // The check ignores case, so "NULL" or "Unknown" also yield an empty string.
        if (raw.isBlank() || raw.lowercase() in setOf("null", "", "unknown", "-")) return ""

        val numericMinutes = Regex("^([0-9]+(?:\\.[0-9]+)?)(?:\\s*(?:min|mins|minute|minutes))?$", RegexOption.IGNORE_CASE).matchEntire(raw)
        if (numericMinutes != null) {
            // The value is rounded half up: "12.5 mins" gives "13 min", while "0.4" rounds to 0
            // and yields an empty string.
            val minutes = numericMinutes.groupValues[1].toDoubleOrNull()?.let { floor(it + 0.5).toLong() } ?: return ""
            return if (minutes > 0) "$minutes min" else ""
        }

        if (!Regex("").matches(raw)) return raw
        // Every part must be numeric, otherwise the value is rejected
        val parts = raw.split(*charArrayOf()).map { it.toDoubleOrNull() ?: return "" }
        val hours = parts[0]
        val minutes = parts[1]
        val seconds = parts.getOrElse(2) { 0.0 }
        if (!(minutes < 60 && seconds < 60)) return raw
        val totalSeconds = hours * 3600 + minutes * 60 + seconds
        val roundedMinutes = (totalSeconds / 60.0).toLong()
        return if (totalSeconds > 0) "${roundedMinutes.coerceAtLeast(1L)} min" else ""
    }
}
