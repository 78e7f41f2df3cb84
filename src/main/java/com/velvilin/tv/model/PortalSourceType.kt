/*
 * Classifies a portal URL as Stalker, M3U or Xtream. detect inspects the URL text, and fromName
 * parses a name case-insensitively, with both falling back to STALKER.
 */
package com.velvilin.tv.model

import java.util.Locale

enum class PortalSourceType {
    STALKER,
    M3U,
    XTREAM;

    companion object {
        fun fromName(value: String?): PortalSourceType {
            val target = value?.trim()
            return entries.firstOrNull { it.name.equals(target, ignoreCase = true) } ?: STALKER
        }

        fun detect(url: String): PortalSourceType {
            val normalized = url.trim()
            val lower = normalized.lowercase(Locale.US)
            // Checks run in order, so ".../get.php?username=a&password=b&type=m3u" is XTREAM, not
            // M3U.
            return when {
                lower.isBlank() -> STALKER
                lower.contains("username=") &&
                        lower.contains("password=") &&
                        (lower.contains("/get.php") || lower.contains("/player_api.php") || lower.contains("/xmltv.php")) -> XTREAM
                // Only the part before '?' is tested for the extension, so "list.m3u?t=1" still
                // counts as M3U.
                lower.substringBefore('?').endsWith(".m3u") ||
                        lower.substringBefore('?').endsWith(".m3u8") ||
                        lower.contains("type=m3u") -> M3U
                else -> STALKER
            }
        }
    }
}
