/*
 * Builds a minimal LiveChannel from the caller's stored id, title and command, then has the portal
 * client resolve a fresh stream URL for it.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.StalkerPortalClient

internal suspend fun refreshLiveChannelUrl(
    client: StalkerPortalClient,
    channelId: String,
    channelTitle: String,
    channelCmd: String,
): String {
    // The third and fifth arguments are left empty; only id, title and command come from the
    // caller.
    val channel = LiveChannel(
        channelId,
        channelTitle,
        "",
        channelCmd,
        emptyList(),
    )
    return client.resolveLiveStream(channel)
}
