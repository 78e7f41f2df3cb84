/*
 * Sends an activation request to the activation service's license endpoint and returns its
 * response unchanged.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest
import com.velvilin.tv.network.ActivationResponse

internal suspend fun Settings2Activity.sendActivation(
    activationRequest: ActivationRequest
): ActivationResponse {
    return activationService.activateLicense(activationRequest)
}
