/*
 * Runs one activation check: it builds a request, logs it with the trigger, sends it, and lets the
 * response handler decide whether the relocated settings panels need a refresh. Any failure other
 * than cancellation is logged and marked as a failed validation. The busy flags are cleared and
 * the UI is updated whatever the outcome.
 */
package com.velvilin.tv

import java.util.concurrent.CancellationException

internal suspend fun Settings2Activity.ensureActivationStatusLoaded(trigger: String) {
    var shouldRefreshRelocatedSections = false
    try {
        val request = activationRequestForCheck()
        AppLogging.i(
            "STBAirSettings2",
            "activation_check_request trigger=$trigger deviceId=${request.deviceId} virtualMac=${request.virtualMac} " +
                "vendor=${request.deviceVendor} model=${request.deviceModel} firmware=${request.firmware} " +
                "serial=${request.serial} ip=${request.ipAddress} connection=${request.connectionStatus} " +
                "app_version=${request.appVersion} app_build=${request.appBuild}"
        )

        val response = activationLicenseResponse(request)
        shouldRefreshRelocatedSections = handleActivationCheckResponse(response, request, trigger)
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not recorded as a failed validation.
        throw error
    } catch (error: Exception) {
        AppLogging.e("STBAirSettings2", "settings2_activation_check_failed", error)
        markActivationValidationFailed(trigger, buildThrowableMessageSummary(error))
    } finally {
        activationValidationInProgress = false
        activationBusy = false
        updateActivationUi()
    }
    // This runs after finally, so panels refresh only after a handled response, with the busy
    // flags already cleared.
    if (shouldRefreshRelocatedSections) {
        refreshRelocatedSettingsPanels()
    }
}
