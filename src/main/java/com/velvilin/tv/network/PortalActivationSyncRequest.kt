/*
 * Holds the device, platform and portal fields of an activation sync request.
 */
package com.velvilin.tv.network

data class PortalActivationSyncRequest(
    val deviceId: String,
    val platform: String,
    val portalId: String = "",
    val portalName: String,
    val portalUrl: String
)
