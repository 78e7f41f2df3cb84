/*
 * Sends licence, virtual MAC and portal requests for the Fire TV platform to an activation backend
 * as JSON POSTs, and wraps each reply in an ActivationResponse. Each public method pairs an
 * endpoint URL with a body builder and passes both to postJson. postJson logs the request with the
 * licence code masked, runs the call on the shared OkHttp client, parses the reply and chooses a
 * message. URLs are rebuilt from a JVM system property or a fixed base on every call, so a
 * property change applies to later requests. OkHttp's execute() blocks the calling thread until
 * the reply arrives or a timeout fires.
 */
package com.velvilin.tv.network

import com.velvilin.tv.AppLogging
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

const val FIRE_TV_PLATFORM = "firetv"

class ActivationService {

    /**
     * One client per service instance is reused by every call, so all endpoints share these
     * connect, read and write timeouts.
     */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    fun checkLicense(request: ActivationRequest): ActivationResponse {
        return postJson(DEVICE_CHECK_URL, buildDeviceCheckBody(request))
    }

    fun activateLicense(request: ActivationRequest): ActivationResponse {
        return postJson(LICENSE_ACTIVATE_URL, buildLicenseActivateBody(request))
    }

    fun updateVirtualMac(request: VirtualMacUpdateRequest): ActivationResponse {
        return postJson(VIRTUAL_MAC_UPDATE_URL, buildVirtualMacUpdateBody(request))
    }

    fun activatePortal(request: PortalActivationSyncRequest): ActivationResponse {
        return postJson(PORTAL_ACTIVATE_URL, buildPortalActivateBody(request))
    }

    fun deletePortal(request: PortalActivationSyncRequest): ActivationResponse {
        return postJson(PORTAL_DELETE_URL, buildPortalDeleteBody(request))
    }

    /**
     * A non-2xx status does not throw; it yields ok = false. I/O failures and timeouts thrown by
     * execute() reach the caller unchanged.
     */
    private fun postJson(url: String, body: JSONObject): ActivationResponse {
        logRequest(url, body)
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()

        // use closes the response after the body is read, including on the early return below.
        httpClient.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            // An empty or non-JSON body makes JSONObject throw, which becomes a null payload. For
            // example, a 502 reply with body "Bad Gateway" gives payload null and rawBody "Bad
            // Gateway".
            val data = runCatching { JSONObject(rawBody) }.getOrNull()
            logResponse(url, response.code, rawBody, data)
            // The message comes from JSON fields first, then the raw text, then the status code. A
            // 404 reply with an empty body gives "HTTP 404", and a 200 reply with an empty body
            // gives "". A JSON error reply without any recognised key also gives "".
            val message = when {
                data != null -> extractMessage(data)
                rawBody.isNotBlank() -> rawBody.trim()
                response.code >= 400 -> "HTTP ${response.code}"
                else -> ""
            }
            return ActivationResponse(
                ok = response.isSuccessful,
                statusCode = response.code,
                payload = data,
                errorMessage = message,
                rawBody = rawBody
            )
        }
    }

    /**
     * These shared device fields are used only by the check call. Lowercasing with Locale.ROOT
     * keeps the status string the same under any device locale.
     */
    private fun buildRequestBody(request: ActivationRequest): JSONObject {
        val body = JSONObject()
        body.put("platform", FIRE_TV_PLATFORM)
        putIfNotBlank(body, "device_id", request.deviceId)
        putIfNotBlank(body, "virtual_mac", request.virtualMac)
        putIfNotBlank(body, "device_vendor", request.deviceVendor)
        putIfNotBlank(body, "device_model", request.deviceModel)
        putIfNotBlank(body, "firmware", request.firmware)
        putIfNotBlank(body, "serial", request.serial)
        putIfNotBlank(body, "ip_address", request.ipAddress)
        putIfNotBlank(body, "connection_status", request.connectionStatus.lowercase(Locale.ROOT))
        return body
    }

    /**
     * app_build is always put, while a blank app_version is left out.
     */
    private fun buildDeviceCheckBody(request: ActivationRequest): JSONObject {
        return buildRequestBody(request).apply {
            putIfNotBlank(this, "app_version", request.appVersion)
            put("app_build", request.appBuild)
        }
    }

    /**
     * confirm_transfer appears only when it is true; a false value leaves the key out rather than
     * sending false.
     */
    private fun buildLicenseActivateBody(request: ActivationRequest): JSONObject {
        val body = JSONObject()
        body.put("platform", FIRE_TV_PLATFORM)
        putIfNotBlank(body, "device_id", request.deviceId)
        putIfNotBlank(body, "license_code", request.licenseCode)
        if (request.confirmTransfer) {
            body.put("confirm_transfer", true)
        }
        return body
    }

    private fun buildVirtualMacUpdateBody(request: VirtualMacUpdateRequest): JSONObject {
        val body = JSONObject()
        body.put("platform", FIRE_TV_PLATFORM)
        putIfNotBlank(body, "device_id", request.deviceId)
        putIfNotBlank(body, "current_virtual_mac", request.currentVirtualMac)
        putIfNotBlank(body, "new_virtual_mac", request.newVirtualMac)
        return body
    }

    /**
     * Unlike the fields passed through putIfNotBlank, portal_name and portal_url are always sent,
     * even as empty strings.
     */
    private fun buildPortalActivateBody(request: PortalActivationSyncRequest): JSONObject {
        val body = JSONObject()
        body.put("platform", FIRE_TV_PLATFORM)
        putIfNotBlank(body, "device_id", request.deviceId)
        putIfNotBlank(body, "portal_id", request.portalId)
        body.put("portal_name", request.portalName.trim())
        body.put("portal_url", request.portalUrl.trim())
        return body
    }

    /**
     * portal_url goes through putIfNotBlank here, so a blank URL is left out of delete requests.
     */
    private fun buildPortalDeleteBody(request: PortalActivationSyncRequest): JSONObject {
        val body = JSONObject()
        body.put("platform", FIRE_TV_PLATFORM)
        putIfNotBlank(body, "device_id", request.deviceId)
        putIfNotBlank(body, "portal_id", request.portalId)
        putIfNotBlank(body, "portal_url", request.portalUrl)
        return body
    }

    // Skips blank values and the "-" placeholder.
    private fun putIfNotBlank(body: JSONObject, key: String, value: String) {
        // Values are sent trimmed, so " AB12 " goes out as "AB12".
        val normalized = value.trim()
        if (normalized.isNotBlank() && normalized != "-") {
            body.put(key, normalized)
        }
    }

    /**
     * Top-level keys are checked in list order and the first non-blank value wins; optString
     * returns "" for a missing key. Only then does the search recurse into the nested objects,
     * depth first. For example, {"data":{"error":"expired"}} gives "expired".
     */
    private fun extractMessage(payload: JSONObject): String {
        for (key in listOf("message", "error", "detail", "reason", "msg", "block_msg")) {
            val value = payload.optString(key).trim()
            if (value.isNotBlank()) {
                return value
            }
        }
        for (key in listOf("data", "device", "license", "result")) {
            val nested = payload.optJSONObject(key)
            if (nested != null) {
                val value = extractMessage(nested)
                if (value.isNotBlank()) {
                    return value
                }
            }
        }
        return ""
    }

    private fun logRequest(url: String, body: JSONObject) {
        val message = "activation_request url=$url body=${sanitizeBodyForLog(body)}"
        AppLogging.i(LOG_TAG, message)
        AppLogging.i(LOG_TAG, message)
    }

    private fun logResponse(url: String, statusCode: Int, rawBody: String, payload: JSONObject?) {
        val message = "activation_response url=$url status=$statusCode raw=${rawBody.ifBlank { "<empty>" }}"
        AppLogging.i(LOG_TAG, message)
        AppLogging.i(LOG_TAG, message)
        if (payload != null) {
            val parsed = "activation_response_parsed url=$url payload=$payload"
            AppLogging.i(LOG_TAG, parsed)
            AppLogging.i(LOG_TAG, parsed)
        }
        // The app update flags are logged only for device check replies. When the payload is null,
        // both flags log as false.
        if (url == DEVICE_CHECK_URL) {
            val update = payload?.let { AppUpdateInfo.fromPayload(it) }
            val flags = "activation_check_response app_update.update_available=${update?.updateAvailable ?: false} app_update.required=${update?.required ?: false}"
            AppLogging.i(LOG_TAG, flags)
            AppLogging.i(LOG_TAG, flags)
        }
    }

    // Masks the license code so it is not written to logs in full.
    private fun sanitizeBodyForLog(body: JSONObject): String {
        return runCatching {
            // Round-tripping through toString makes a separate object, so masking never changes
            // the body that is actually sent.
            val copy = JSONObject(body.toString())
            if (copy.has("license_code")) {
                val raw = copy.optString("license_code")
                copy.put("license_code", maskValue(raw))
            }
            copy.toString()
        }.getOrElse { body.toString() }
    }

    /**
     * All characters but the last four become stars, so "ABCD1234" becomes "****1234" and "abc"
     * becomes "***".
     */
    private fun maskValue(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return trimmed
        if (trimmed.length <= 4) return "*".repeat(trimmed.length)
        return "${"*".repeat(trimmed.length - 4)}${trimmed.takeLast(4)}"
    }

    companion object {
        private const val API_BASE_URL = "https://activation.example"
        // JVM system property that points the backend elsewhere, e.g. at a local stand-in.
        private const val API_BASE_URL_PROPERTY = "velvilin.backend.url"
        private const val LOG_TAG = "DeviceActivation"

        private const val DEVICE_CHECK_PATH = "/api/v1/devices/check"
        private const val LICENSE_ACTIVATE_PATH = "/api/v1/licenses/activate"
        private const val VIRTUAL_MAC_UPDATE_PATH = "/api/v1/devices/virtual-mac/update"
        private const val PORTAL_ACTIVATE_PATH = "/api/v1/devices/portals/activate"
        private const val PORTAL_DELETE_PATH = "/api/v1/devices/portals/delete"

        private val DEVICE_CHECK_URL: String get() = apiBaseUrl() + DEVICE_CHECK_PATH
        private val LICENSE_ACTIVATE_URL: String get() = apiBaseUrl() + LICENSE_ACTIVATE_PATH
        private val VIRTUAL_MAC_UPDATE_URL: String get() = apiBaseUrl() + VIRTUAL_MAC_UPDATE_PATH
        private val PORTAL_ACTIVATE_URL: String get() = apiBaseUrl() + PORTAL_ACTIVATE_PATH
        private val PORTAL_DELETE_URL: String get() = apiBaseUrl() + PORTAL_DELETE_PATH

        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        /**
         * The property is read on each call rather than cached, so setting it at runtime redirects
         * every later request.
         */
        fun apiBaseUrl(): String = System.getProperty(API_BASE_URL_PROPERTY) ?: API_BASE_URL

        /**
         * Lists each endpoint as its method and path, without the base URL.
         */
        fun apiEndpoints(): List<String> = listOf(
            "POST $DEVICE_CHECK_PATH",
            "POST $LICENSE_ACTIVATE_PATH",
            "POST $VIRTUAL_MAC_UPDATE_PATH",
            "POST $PORTAL_ACTIVATE_PATH",
            "POST $PORTAL_DELETE_PATH"
        )
    }
}
