/*
 * Passes the request to the activity's activation service license check and returns its result.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest

suspend fun MainActivity.checkActivationLicense(
    request: ActivationRequest
) = activationService.checkLicense(request)
