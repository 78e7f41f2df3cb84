/*
 * Sends the activation request to the license check on the IO dispatcher and suspends the caller
 * until the response returns.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest
import com.velvilin.tv.network.ActivationResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Settings2Activity.activationLicenseResponse(activationRequest: ActivationRequest): ActivationResponse =
    withContext(Dispatchers.IO) { activationService.checkLicense(activationRequest) }
