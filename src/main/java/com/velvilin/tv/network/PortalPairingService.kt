/*
 * Creates, polls and cancels pairing sessions against a JSON HTTP API. Each public call builds a
 * URL from pairingsUrl, logs the request and passes it through getJson or postJson into execute.
 * execute runs the call synchronously on the shared OkHttpClient, blocking the caller until the
 * body is read. It wraps the status, the parsed JSON, the raw text and an error message in a
 * PortalPairingResponse. Non-2xx statuses come back with ok false instead of throwing, while
 * transport failures from OkHttp propagate as exceptions.
 */
package com.velvilin.tv.network

import com.velvilin.tv.AppLogging
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PortalPairingService() {
    /**
     * One client is reused by every call, and each timeout applies separately to the connect, read
     * and write phases.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The three identifying fields are put as given, while the optional portal fields are trimmed
     * and left out when blank, so the server sees no key instead of an empty string.
     */
    fun createPairing(request: PortalPairingCreateRequest): PortalPairingResponse {
        val body = JSONObject().apply {
            put("session_type", request.sessionType)
            put("action_type", request.actionType)
            put("device_id", request.deviceId)
            putIfNotBlank("portal_id", request.portalId)
            putIfNotBlank("current_portal_name", request.currentPortalName)
            putIfNotBlank("current_portal_url", request.currentPortalUrl)
            putIfNotBlank("current_virtual_mac", request.currentVirtualMac)
        }
        AppLogging.i(
            LOG_TAG,
            "portal_qr_pairing_create_request action=${request.actionType} sessionType=${request.sessionType} portalId=${request.portalId.ifBlank { "<none>" }} currentVirtualMac=${request.currentVirtualMac.ifBlank { "<none>" }} body=$body",
        )
        return postJson(pairingsUrl(), body)
    }

    fun getPairing(pairId: String): PortalPairingResponse {
        // The id is trimmed before it becomes a path segment, so " abc " polls pairingsUrl()/abc.
        val url = "${pairingsUrl()}/${pairId.trim()}"
        AppLogging.i(LOG_TAG, "portal_qr_pairing_poll_request pairId=${pairId.trim()}")
        return getJson(url)
    }

    fun cancelPairing(pairId: String): PortalPairingResponse {
        val url = "${pairingsUrl()}/${pairId.trim()}/cancel"
        AppLogging.i(LOG_TAG, "portal_qr_pairing_cancel_request pairId=${pairId.trim()}")
        // Cancel sends an empty JSON object "{}" as its body.
        return postJson(url, JSONObject())
    }

    private fun getJson(url: String): PortalPairingResponse {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json")
            .build()
        return execute(url, request)
    }

    private fun postJson(url: String, body: JSONObject): PortalPairingResponse {
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .build()
        return execute(url, request)
    }

    /**
     * use closes the response even if reading throws, and a missing body is treated as "".
     */
    private fun execute(url: String, request: Request): PortalPairingResponse = httpClient.newCall(request).execute().use { response ->
        val raw = response.body?.string().orEmpty()
        // An empty, HTML or array body makes JSONObject throw, which is caught here and leaves
        // payload null.
        val payload = runCatching { JSONObject(raw) }.getOrNull()
        AppLogging.i(LOG_TAG, "portal_qr_pairing_response url=$url status=${response.code} raw=${raw.ifBlank { "<empty>" }}")
        payload?.let {
            AppLogging.i(LOG_TAG, "portal_qr_pairing_response_parsed url=$url payload=$it")
        }
        // With parsed JSON, the message comes only from extractMessage. Otherwise it is the
        // trimmed raw text, then "HTTP 503" for an empty error response, else "". This runs for
        // successful responses too.
        val message = when {
            payload != null -> extractMessage(payload)
            raw.isNotBlank() -> raw.trim()
            response.code >= 400 -> "HTTP ${response.code}"
            else -> ""
        }
        PortalPairingResponse(
            ok = response.isSuccessful,
            statusCode = response.code,
            payload = payload,
            errorMessage = message,
            rawBody = raw,
        )
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String) {
        val normalized = value.trim()
        if (normalized.isNotBlank()) {
            put(key, normalized)
        }
    }

    // Looks for a message under common keys, then inside a nested "payload" object.
    private fun extractMessage(payload: JSONObject): String {
        // optString gives "" for missing keys, and the first non-blank key in this order wins:
        // {"error":"","detail":"bad mac"} yields "bad mac".
        listOf("message", "error", "detail", "reason", "msg").forEach { key ->
            val text = payload.optString(key).trim()
            if (text.isNotBlank()) return text
        }
        // Recursion follows nested "payload" objects to any depth.
        payload.optJSONObject("payload")?.let { nested ->
            val nestedMessage = extractMessage(nested)
            if (nestedMessage.isNotBlank()) return nestedMessage
        }
        return ""
    }

    companion object {
        private const val LOG_TAG = "VelviLinPortalPairing"
        private const val PAIRINGS_PATH = "/api/v1/roku/pairings"
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        fun pairingsUrl(): String = "${ActivationService.apiBaseUrl()}$PAIRINGS_PATH"
    }
}
