package com.velvilin.tv.network

import org.json.JSONObject

/**
 * payload is null when the body is empty or not a JSON object; the response text is kept in
 * rawBody. appUpdate is the payload's app_update object, null when it has none.
 */
data class ActivationResponse(
    val ok: Boolean,
    val statusCode: Int,
    val payload: JSONObject?,
    val errorMessage: String,
    val rawBody: String,
    val appUpdate: AppUpdateInfo? = payload?.let { AppUpdateInfo.fromPayload(it) }
)
