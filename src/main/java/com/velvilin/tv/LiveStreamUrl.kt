/*
 * Resolves a channel's live stream URL through the cached resolver, with HLS fallback allowed.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.PortalClient

internal suspend fun MainActivity.liveStreamUrl(client: PortalClient, channel: LiveChannel): String {
    return resolveLiveStreamWithCache(client, channel, allowHlsFallback = true).url
}
