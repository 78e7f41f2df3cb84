/*
 * Passes the next set of favorite channel IDs straight to the portal client's setter.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalClient

internal suspend fun saveFavoriteChannelIds(client: PortalClient, nextFavoriteIds: Set<String>) {
    client.setFavoriteChannelIds(nextFavoriteIds)
}
