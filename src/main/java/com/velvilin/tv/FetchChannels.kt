package com.velvilin.tv

import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.PortalClient

// Falls back to an empty list when the category's channels cannot be loaded.
internal suspend fun MainActivity.fetchChannels(
    client: PortalClient,
    category: LiveCategory
): List<LiveChannel> {
    return try {
        client.loadLiveChannelsForCategory(category.id)
    } catch (error: Throwable) {
        // Throwable is caught, so any failure for this category is logged with its id and title
        // and never rethrown.
        AppLogging.w(
            "VelviLinFireTV",
            "live_category_channel_fallback_failed categoryId=${category.id} title=${category.title}",
            error
        )
        emptyList()
    }
}
