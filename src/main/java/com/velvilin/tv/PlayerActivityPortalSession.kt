package com.velvilin.tv

/**
 * The portal's load endpoint for the player's own calls: beside the portal page
 * (…/stalker_portal/c/ gives …/stalker_portal/server/load.php).
 */
internal fun PlayerActivity.liveEpgApiUrl(): String {
    val base = currentLivePortalUrl.trim().removeSuffix("/").removeSuffix("/c")
    return "$base/server/load.php"
}

/** The session token the portal gave, as the Bearer authorisation of the playback headers. */
internal fun PlayerActivity.playbackSessionToken(): String =
    currentPlaybackHeaders.entries.firstOrNull { it.key.equals("Authorization", ignoreCase = true) }
        ?.value.orEmpty().removePrefix("Bearer").trim()
