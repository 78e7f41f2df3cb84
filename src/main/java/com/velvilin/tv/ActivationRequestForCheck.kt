/*
 * Builds the activation request on the IO dispatcher, suspending the caller until it is ready.
 */
package com.velvilin.tv

import com.velvilin.tv.network.ActivationRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Settings2Activity.activationRequestForCheck(): ActivationRequest =
    withContext(Dispatchers.IO) { buildActivationRequest() }
