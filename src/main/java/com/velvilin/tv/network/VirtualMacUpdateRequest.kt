/*
 * Groups a device's id and platform with its current and new virtual MAC.
 */
package com.velvilin.tv.network

data class VirtualMacUpdateRequest(
    val deviceId: String,
    val platform: String,
    val currentVirtualMac: String,
    val newVirtualMac: String
)
