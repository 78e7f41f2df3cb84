/*
 * Learns two browse flags per portal, singlePage and nestedRowZero, and keeps them in
 * SharedPreferences under a SHA-256 hash of the portal URL. verifiedEndpoint merges in flags
 * stored under a second URL. Once a flag is set it stays true until resetLearnedPolicies clears
 * every stored policy.
 */
package com.velvilin.tv.network

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class PortalCompatibility(
    context: Context,
    private val configuredUrl: String
) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("portal_browse_policy_v1", Context.MODE_PRIVATE)

    /**
     * This starts as the configured URL, so save writes the same key twice until verifiedEndpoint
     * changes it.
     */
    private var endpoint = configuredUrl
    private var slowResponses = 0

    @Volatile
    var singlePage: Boolean = prefs.getBoolean(key(configuredUrl, "paging"), false)
        private set

    @Volatile
    var nestedRowZero: Boolean = prefs.getBoolean(key(configuredUrl, "row"), false)
        private set

    @Synchronized
    fun verifiedEndpoint(url: String) {
        endpoint = url
        // The OR merge means a flag that is already learned is never cleared by another endpoint.
        singlePage = singlePage || prefs.getBoolean(key(url, "paging"), false)
        nestedRowZero = nestedRowZero || prefs.getBoolean(key(url, "row"), false)
    }

    // Falls back to single-page browsing when the portal truncates pages or answers slowly twice in a row.
    @Synchronized
    fun observePage(pageSize: Int, rowCount: Int, total: Int, elapsedMs: Long) {
        if (singlePage) return
        // Any fast page resets the count. For example, 2500 ms then 2100 ms reaches 2 and switches
        // modes, but 2500, 800, 2500 does not.
        slowResponses = if (elapsedMs >= SLOW_PAGE_MS) slowResponses + 1 else 0
        // A size from 1 to 20 with total above rowCount switches to single page. For example, size
        // 20, 20 rows, total 57 switches, but size 0 or 21 and up never does.
        if ((pageSize in MIN_KNOWN_PAGE_SIZE until LARGE_PAGE_SIZE && total > rowCount) ||
            slowResponses >= MAX_SLOW_PAGES
        ) {
            singlePage = true
            save("paging")
        }
    }

    @Synchronized
    fun rememberNestedRowZero() {
        nestedRowZero = true
        save("row")
    }

    private fun save(kind: String) {
        // The flag is stored under both URLs, so either one restores it later.
        prefs.edit()
            .putBoolean(key(configuredUrl, kind), true)
            .putBoolean(key(endpoint, kind), true)
            .apply()
    }

    // Preference key scoped to a SHA-256 hash of the normalized portal URL.
    private fun key(url: String, kind: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(url.trim().trimEnd('/').toByteArray())
        return "${kind}_" + digest.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val SLOW_PAGE_MS = 2_000L
        private const val MAX_SLOW_PAGES = 2
        private const val MIN_KNOWN_PAGE_SIZE = 1
        private const val LARGE_PAGE_SIZE = 21

        fun resetLearnedPolicies(context: Context) {
            context.applicationContext
                .getSharedPreferences("portal_browse_policy_v1", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }
    }
}
