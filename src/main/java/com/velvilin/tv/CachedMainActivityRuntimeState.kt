/*
 * Immutable snapshot of the main screen's runtime data: portal configuration and client, loaded
 * channels and categories, favourites and selected navigation positions.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.PortalClient

/**
 * Destination, settings page, server page and authorization mode are held as plain name strings
 * rather than typed values.
 */
internal data class CachedMainActivityRuntimeState(
    val portalConfig: PortalConfig,
    val verifiedConnectedPortalConfig: PortalConfig?,
    val client: PortalClient,
    val activationAuthorizationModeName: String,
    val allChannels: List<LiveChannel>,
    val portalLiveCategories: List<LiveCategory>,
    val portalMovieCategories: List<MovieCategory>,
    val favoriteLiveChannelIds: Set<String>,
    val liveParentalPassword: String,
    val selectedServerPortalCardId: String,
    val destinationName: String,
    val settingsPageName: String,
    val serverPageName: String
)
