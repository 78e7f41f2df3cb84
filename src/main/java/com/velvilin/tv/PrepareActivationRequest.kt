/*
 * Passes the sanitized code and transfer flag straight to buildActivationRequest, adding nothing.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest

internal fun Settings2Activity.prepareActivationRequest(
    sanitizedCode: String,
    confirmTransfer: Boolean
): ActivationRequest {
    return buildActivationRequest(sanitizedCode, confirmTransfer)
}
