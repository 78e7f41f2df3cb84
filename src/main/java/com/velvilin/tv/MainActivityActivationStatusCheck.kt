/*
 * Runs one activation license check for MainActivity. The request is built and the license queried
 * on the IO dispatcher, and the response handler decides success. Errors other than cancellation
 * are logged and recorded as a validation failure instead of propagating. The finally block clears
 * the in-progress and busy flags on every exit. Only when the check was not cancelled and the UI
 * can still be updated does it refresh the UI, possibly enforce the demo portal, and report to the
 * callback and queued callbacks.
 */
package com.velvilin.tv

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runActivationStatusCheck(
    trigger: String,
    enforceDemoPortalOnBlocked: Boolean,
    onComplete: ((Boolean) -> Unit)?
) {
    val startMs = SystemClock.elapsedRealtime()
    var success = false
    var cancelled = false
    try {
        val request = withContext(Dispatchers.IO) { loadActivationRequest() }
        AppLogging.i(
            "VelviLinFireTV",
            "activation_check_request trigger=$trigger deviceId=${request.deviceId} virtualMac=${request.virtualMac} vendor=${request.deviceVendor} model=${request.deviceModel} firmware=${request.firmware} serial=${request.serial} ip=${request.ipAddress} connection=${request.connectionStatus} app_version=${request.appVersion} app_build=${request.appBuild}"
        )
        val response = withContext(Dispatchers.IO) { checkActivationLicense(request) }
        // Stays false if anything before or during response handling throws.
        success = handleActivationCheckResponse(response, request, trigger)
        AppLogging.info("VelviLinFireTV") {
            "[PORTAL_TRACE][APP] activation_check_complete status=${activationState.normalizedStatus} durationMs=${SystemClock.elapsedRealtime() - startMs}"
        }
    } catch (error: CancellationException) {
        // Makes the finally block take the quiet path, which skips UI work and callbacks.
        cancelled = true
        AppLogging.i(
            "VelviLinFireTV",
            "activation_validation_cancelled trigger=$trigger"
        )
        throw error
    } catch (error: Exception) {
        AppLogging.e("VelviLinFireTV", "activation_check_failed", error)
        val summary = buildThrowableMessageSummary(error)
        // The last argument is true only for an IOException that is not an SSLException: a dropped
        // connection passes true, while a TLS failure or any non-IO exception passes false.
        markActivationValidationFailed(
            trigger,
            summary,
            error is IOException && error !is SSLException
        )
        AppLogging.warn("VelviLinFireTV") {
            "[PORTAL_TRACE][APP] activation_check_failed durationMs=${SystemClock.elapsedRealtime() - startMs} summary=${buildThrowableMessageSummary(error)}"
        }
    } finally {
        // Read after the response was handled, so it reflects the state this check left.
        val allowed = isCustomPortalAccessAllowed()
        AppLogging.i(
            "VelviLinFireTV",
            "activation_validation_end trigger=$trigger success=$success authMode=$activationAuthorizationMode status=${activationState.normalizedStatus} durationMs=${SystemClock.elapsedRealtime() - startMs}"
        )
        activationValidationInProgress = false
        activationBusy = false
        if (!cancelled && canUpdateActivityUi()) {
            updateActivationUi()
            if (enforceDemoPortalOnBlocked && !allowed) {
                enforceDemoPortalForBlockedActivation(
                    hasPriorAccess = currentClient != null || isCustomPortalAccessRestricted(),
                    reason = "validation_enforced_$trigger",
                    message = buildActivationRestrictionStatusMessage()
                )
            }
            // For home_refresh, a failed check reports false even when access is allowed; other
            // triggers report allowed alone.
            onComplete?.invoke(allowed && (trigger != "home_refresh" || success))
            flushPendingActivationValidationCallbacks(allowed)
        } else {
            // Once cancelled or detached, queued callbacks are dropped and the check ends quietly.
            pendingActivationValidationCallbacks.clear()
            return
        }
    }
}
