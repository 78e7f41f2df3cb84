/*
 * Returns the portal client's favorite channel ids, passed through as a set.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalClient

internal suspend fun MainActivity.loadFavoriteIds(client: PortalClient): Set<String> {
    return client.loadFavoriteChannelIds()
}
