/*
 * Holds one programme guide entry with display times.
 */
package com.velvilin.tv.model

data class LiveEpgProgram(
    val title: String,
    val startText: String = "",
    val endText: String = "",
    val description: String = ""
) {
    fun timeRangeText(): String = when {
        // A missing time shows only startText, or "" if that is blank too.
        startText.isBlank() || endText.isBlank() -> startText.ifBlank { "" }
        else -> "$startText - $endText"
    }
}
