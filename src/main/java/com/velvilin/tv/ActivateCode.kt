/*
 * Passes an activation request to the activity's activation service and returns its license
 * response unchanged.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest
import com.velvilin.tv.network.ActivationResponse

internal suspend fun MainActivity.activateCode(activationRequest: ActivationRequest): ActivationResponse {
    return activationService.activateLicense(activationRequest)
}
