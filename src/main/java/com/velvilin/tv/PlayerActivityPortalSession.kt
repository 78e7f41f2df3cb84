package com.velvilin.tv

import com.velvilin.tv.data.PortalEndpointStorage

/**
 * The portal's load endpoint for the player's own calls: the endpoint the portal client verified
 * and remembered, else beside the portal page (…/stalker_portal/c/ gives
 * …/stalker_portal/server/load.php).
 */
internal fun PlayerActivity.liveEpgApiUrl(): String {
    val endpoint = PortalEndpointStorage(this).load(currentLivePortalUrl)
    val root = when {
        endpoint == null -> currentLivePortalUrl.trim().removeSuffix("/").removeSuffix("/c")
        endpoint.mountMode == PortalEndpointStorage.MOUNT_ROOT -> endpoint.baseUrl
        else -> endpoint.baseUrl + "/" + PortalEndpointStorage.MOUNT_STALKER
    }
    return "$root/server/load.php"
}

/** The session token the portal gave, as the Bearer authorisation of the playback headers. */
internal fun PlayerActivity.playbackSessionToken(): String =
    currentPlaybackHeaders.entries.firstOrNull { it.key.equals("Authorization", ignoreCase = true) }
        ?.value.orEmpty().removePrefix("Bearer").trim()
