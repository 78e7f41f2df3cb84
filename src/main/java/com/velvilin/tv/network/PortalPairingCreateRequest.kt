/*
 * A pairing request where only actionType and deviceId have no defaults.
 */
package com.velvilin.tv.network

data class PortalPairingCreateRequest(
    val sessionType: String = "portal_setup",
    val actionType: String,
    val deviceId: String,
    val portalId: String = "",
    val currentPortalName: String = "",
    val currentPortalUrl: String = "",
    val currentVirtualMac: String = ""
)
