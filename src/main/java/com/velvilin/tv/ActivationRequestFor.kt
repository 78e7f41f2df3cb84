/*
 * Builds an activation request from an already sanitized code and the transfer-confirmation flag
 * by delegating to buildActivationRequest.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest

internal suspend fun MainActivity.activationRequestFor(sanitizedCode: String, confirmTransfer: Boolean): ActivationRequest {
    return buildActivationRequest(
        sanitizedCode = sanitizedCode,
        confirmTransfer = confirmTransfer,
    )
}
