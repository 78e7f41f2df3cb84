/*
 * Holds a portal base URL with its mount mode and a secure-DNS flag.
 */
package com.velvilin.tv.data

data class VerifiedPortalEndpoint(
    val baseUrl: String,
    val mountMode: String,
    val useSecureDns: Boolean
)
