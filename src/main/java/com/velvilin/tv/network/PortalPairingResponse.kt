/*
 * Holds a pairing result: the ok flag, status, optional JSON, error text and raw body.
 */
package com.velvilin.tv.network

import org.json.JSONObject

data class PortalPairingResponse(
    val ok: Boolean,
    val statusCode: Int,
    val payload: JSONObject?,
    val errorMessage: String,
    val rawBody: String
)
