/*
 * Passes an existing LiveChannel straight to the portal client and returns the stream URL it
 * resolves.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.StalkerPortalClient

internal suspend fun resolveLiveChannelResolvedUrl(
    client: StalkerPortalClient,
    channel: LiveChannel,
): String {
    return client.resolveLiveStream(channel)
}
