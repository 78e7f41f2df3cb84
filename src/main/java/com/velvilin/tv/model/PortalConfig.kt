/*
 * Holds a portal's base URL and MAC address, with the source type detected from the URL unless
 * passed explicitly.
 */
package com.velvilin.tv.model

import java.net.URI
import java.util.Locale

data class PortalConfig(
    val baseUrl: String,
    val macAddress: String,
    val sourceType: PortalSourceType = PortalSourceType.detect(baseUrl)
) {
    /**
     * copy keeps the current sourceType rather than re-detecting it from the trimmed URL, and
     * Locale.ROOT keeps the MAC's case mapping independent of device locale.
     */
    fun normalized(): PortalConfig {
        return copy(
            baseUrl = baseUrl.trim(),
            macAddress = macAddress.trim().uppercase(Locale.ROOT)
        )
    }

    // Drops user info and all but the last path segment; falls back to the source type name
    fun safeDisplayUrl(): String {
        val trimmed = baseUrl.trim()
        // Stalker URLs are returned trimmed but otherwise unchanged.
        if (sourceType == PortalSourceType.STALKER) return trimmed
        return runCatching {
            val uri = URI(trimmed)
            val pathTail = uri.path.orEmpty().substringAfterLast('/').takeIf { it.isNotBlank() }
            val authority = uri.rawAuthority.orEmpty().substringAfterLast('@')
            buildString {
                append(uri.scheme)
                append("://")
                append(authority)
                if (pathTail != null) {
                    append('/')
                    append(pathTail)
                }
            }
        }.getOrDefault(sourceType.name)
    }
}
