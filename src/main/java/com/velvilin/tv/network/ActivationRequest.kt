package com.velvilin.tv.network

import com.velvilin.tv.BuildConfig

/**
 * The device facts sent to the backend. licenseCode and confirmTransfer matter only to
 * activateLicense; appVersion and appBuild default to this build's values.
 */
data class ActivationRequest(
    val deviceId: String,
    val platform: String,
    val virtualMac: String,
    val deviceVendor: String,
    val deviceModel: String,
    val firmware: String,
    val serial: String,
    val ipAddress: String,
    val connectionStatus: String,
    val licenseCode: String,
    val confirmTransfer: Boolean,
    val appVersion: String = BuildConfig.VERSION_NAME,
    val appBuild: Int = BuildConfig.VERSION_CODE
)
