/*
 * Returns whatever the activity's buildActivationRequest produces; callable only from a coroutine.
 */
package com.velvilin.tv

suspend fun MainActivity.loadActivationRequest() = buildActivationRequest()
