/*
 * Holds the update block of a server JSON payload as an immutable record. fromPayload reads the
 * nested "app_update" object, trims each string field, defaults missing integers to 0 and reads
 * both flags through optFlexibleBoolean. hasUpdateSignal and signature are derived from the parsed
 * fields.
 */
package com.velvilin.tv.network

import org.json.JSONObject

data class AppUpdateInfo(
    val platform: String,
    val currentVersion: String,
    val currentBuild: Int,
    val latestVersion: String,
    val latestBuild: Int,
    val minSupportedVersion: String,
    val minSupportedBuild: Int,
    val updateAvailable: Boolean,
    val required: Boolean,
    val title: String,
    val message: String,
    val downloadUrl: String,
) {
    /**
     * A required update counts as a signal even when update_available is false.
     */
    val hasUpdateSignal: Boolean
        get() = updateAvailable || required

    /**
     * Title, message, platform and current version are left out, so payloads differing only there
     * share a signature; for example 2.0, 20, 1.5, 15, true, url gives "2.0|20|1.5|15|true|url".
     */
    val signature: String
        get() {
            return listOf(
                latestVersion,
                latestBuild.toString(),
                minSupportedVersion,
                minSupportedBuild.toString(),
                required.toString(),
                downloadUrl,
            ).joinToString("|")
        }

    companion object {
        fun fromPayload(payload: JSONObject): AppUpdateInfo? {
            // Returns null without an "app_update" object; missing keys inside it become empty
            // strings or 0 rather than failing.
            val update = payload.optJSONObject("app_update") ?: return null
            return AppUpdateInfo(
                platform = update.optString("platform").trim(),
                currentVersion = update.optString("current_version").trim(),
                currentBuild = update.optInt("current_build", 0),
                latestVersion = update.optString("latest_version").trim(),
                latestBuild = update.optInt("latest_build", 0),
                minSupportedVersion = update.optString("min_supported_version").trim(),
                minSupportedBuild = update.optInt("min_supported_build", 0),
                updateAvailable = optFlexibleBoolean(update, "update_available"),
                required = optFlexibleBoolean(update, "required"),
                title = update.optString("title").trim(),
                message = update.optString("message").trim(),
                downloadUrl = update.optString("download_url").trim(),
            )
        }

        // Accepts booleans, non-zero numbers and "1"/"true"/"yes" strings as true.
        private fun optFlexibleBoolean(
            obj: JSONObject,
            key: String,
        ): Boolean {
            // A JSON null value falls to the else branch and is also false.
            if (!obj.has(key)) return false
            val value = obj.opt(key)
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> {
                    when (value.trim().lowercase()) {
                        "1", "true", "yes" -> true
                        else -> false
                    }
                }
                else -> false
            }
        }
    }
}
