/*
 * Remembers, for each configured portal address, the endpoint verified for it: a base URL, a mount
 * mode and a secure DNS flag, stored together as a JSON string. The preference key is a SHA-256
 * hex digest of the normalized configured address, so save, load and clear reach the same entry
 * whenever they are given addresses that differ only in case, surrounding spaces or one trailing
 * slash.
 */
package com.velvilin.tv.data

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

internal class PortalEndpointStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun load(configuredBaseUrl: String): VerifiedPortalEndpoint? {
        val raw = prefs.getString(endpointKey(configuredBaseUrl), "").orEmpty()
        if (raw.isBlank()) return null

        // Unparseable JSON and a blank baseUrl both yield null, the same as a missing entry.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val baseUrl = json.optString("baseUrl").trim().removeSuffix("/")
        if (baseUrl.isBlank()) return null

        // Any mount mode other than "root", after trimming and lowercasing, falls back to the
        // stalker mount.
        val mountMode = json.optString("mountMode")
            .trim()
            .lowercase(Locale.US)
            .takeIf { it == MOUNT_ROOT }
            ?: MOUNT_STALKER

        return VerifiedPortalEndpoint(
            baseUrl = baseUrl,
            mountMode = mountMode,
            useSecureDns = json.optBoolean("useSecureDns", false),
        )
    }

    fun save(
        configuredBaseUrl: String,
        effectiveBaseUrl: String,
        mountMode: String,
        useSecureDns: Boolean,
    ) {
        val configured = configuredBaseUrl.trim().removeSuffix("/")
        val effective = effectiveBaseUrl.trim().removeSuffix("/")
        // Nothing is stored when either address is blank after trimming; the mount mode below is
        // compared exactly, without the trimming and lowercasing that load applies.
        if (configured.isBlank() || effective.isBlank()) return

        val raw = JSONObject().apply {
            put("baseUrl", effective)
            put("mountMode", mountMode.takeIf { it == MOUNT_ROOT } ?: MOUNT_STALKER)
            put("useSecureDns", useSecureDns)
        }
        prefs.edit()
            .putString(endpointKey(configured), raw.toString())
            .apply()
    }

    fun clear(configuredBaseUrl: String) {
        prefs.edit().remove(endpointKey(configuredBaseUrl)).apply()
    }

    private fun endpointKey(configuredBaseUrl: String): String {
        val normalized = configuredBaseUrl.trim().removeSuffix("/").lowercase(Locale.US)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
        val hash = digest.joinToString(separator = "") { byte ->
            "%02x".format(Locale.US, byte.toInt() and 0xff)
        }
        return "verified_endpoint_$hash"
    }

    companion object {
        const val MOUNT_ROOT = "root"
        const val MOUNT_STALKER = "stalker_portal"
        private const val PREFS_NAME = "portal_verified_endpoints"
    }
}
