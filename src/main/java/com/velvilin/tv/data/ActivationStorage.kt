package com.velvilin.tv.data

import android.content.Context

import com.velvilin.tv.model.AppActivationState

/**
 * The last licence state the backend reported for this device, kept between app starts.
 */
class ActivationStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Fields never saved take AppActivationState's defaults, so a fresh install reads as
     * "unknown", never checked.
     */
    fun load(): AppActivationState {
        val defaults = AppActivationState()
        return AppActivationState(
            status = prefs.getString(KEY_STATUS, null) ?: defaults.status,
            expiryDate = prefs.getString(KEY_EXPIRY_DATE, null) ?: defaults.expiryDate,
            lastCheckedAtMillis = prefs.getLong(KEY_LAST_CHECKED_AT, defaults.lastCheckedAtMillis),
            backendVirtualMac = prefs.getString(KEY_BACKEND_VIRTUAL_MAC, null)
                ?: defaults.backendVirtualMac,
            planType = prefs.getString(KEY_PLAN_TYPE, null) ?: defaults.planType,
            checkedVirtualMac = prefs.getString(KEY_CHECKED_VIRTUAL_MAC, null)
                ?: defaults.checkedVirtualMac,
        )
    }

    /**
     * The status is stored as given; AppActivationState.normalizedStatus re-reads it against the
     * expiry date on every load.
     */
    fun save(state: AppActivationState) {
        prefs.edit()
            .putString(KEY_STATUS, state.status)
            .putString(KEY_EXPIRY_DATE, state.expiryDate)
            .putLong(KEY_LAST_CHECKED_AT, state.lastCheckedAtMillis)
            .putString(KEY_BACKEND_VIRTUAL_MAC, state.backendVirtualMac)
            .putString(KEY_PLAN_TYPE, state.planType)
            .putString(KEY_CHECKED_VIRTUAL_MAC, state.checkedVirtualMac)
            .apply()
    }

    private companion object {
        const val PREFS_NAME = "velvilin_activation"
        const val KEY_STATUS = "status"
        const val KEY_EXPIRY_DATE = "expiry_date"
        const val KEY_LAST_CHECKED_AT = "last_checked_at_millis"
        const val KEY_BACKEND_VIRTUAL_MAC = "backend_virtual_mac"
        const val KEY_PLAN_TYPE = "plan_type"
        const val KEY_CHECKED_VIRTUAL_MAC = "checked_virtual_mac"
    }
}
