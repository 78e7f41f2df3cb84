/*
 * Describes one portal's slot, address and MAC, with cleanup and conversion to PortalConfig.
 */
package com.velvilin.tv.model

import java.util.Locale

data class ServerPortal(
    val slot: Int = 0,
    val name: String = "",
    val baseUrl: String,
    val macAddress: String,
    val remotePortalId: String = "",
    val locked: Boolean = false,
    val isActive: Boolean = false,
) {
    /**
     * A locked portal always reports the fixed demo id; otherwise slot 3 yields "slot-3".
     */
    val id: String
        get() = if (locked) DEMO_PORTAL_ID else slotId(slot)

    /**
     * Trims text, upper-cases the MAC under Locale.US to avoid locale-dependent casing, and clamps
     * negative slots to 0.
     */
    fun normalized(): ServerPortal =
        copy(
            slot = slot.coerceAtLeast(0),
            name = name.trim(),
            baseUrl = baseUrl.trim(),
            macAddress = macAddress.trim().uppercase(Locale.US),
            remotePortalId = remotePortalId.trim(),
        )

    fun toConfig(): PortalConfig = PortalConfig(baseUrl = baseUrl, macAddress = macAddress).normalized()

    companion object {
        private const val DEMO_PORTAL_ID: String = "demo-portal"

        fun slotId(slot: Int): String = "slot-$slot"
    }
}
