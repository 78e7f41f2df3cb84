/*
 * Decides whether a stored activation result can be used without asking the server again.
 * effectiveStatus turns an active or trial status into expired once its expiry date has passed.
 * startupCacheTtlMillis picks a cache lifetime from the days left and the plan type. isCacheFresh
 * and canUseTemporaryFailureGrace both build on that lifetime, and each also needs a positive
 * check time and the same virtual MAC as the one checked. Every day count comes from
 * expiryDistanceDays against the local calendar, so results shift as days pass.
 */
package com.velvilin.tv.model

import java.util.Calendar
import java.util.Locale

object ActivationCheckPolicy {
    private const val LONG_TERM_ACTIVE_CACHE_TTL_MS = 7 * 24 * 60 * 60 * 1000L
    const val SETTINGS_CACHE_TTL_MS: Long = 24L * 60L * 60L * 1000L

    fun effectiveStatus(
        status: String,
        expiryDate: String
    ): String {
        // A blank status becomes unknown; only active and trial are checked against the expiry,
        // and every other value is returned as given.
        val normalized = status.trim().lowercase(Locale.US).ifBlank { "unknown" }
        if (normalized != "active" && normalized != "trial") {
            return normalized
        }
        val daysLeft = expiryDistanceDays(expiryDate)
        // An unreadable expiry keeps the status, and an expiry of today (0 days) is not yet
        // expired.
        return if (daysLeft != null && daysLeft < 0) {
            "expired"
        } else {
            normalized
        }
    }

    fun startupCacheTtlMillis(state: AppActivationState): Long {
        if (state.normalizedStatus != "active") {
            return 0L
        }
        // A missing or malformed expiry means no caching.
        val daysLeft = expiryDistanceDays(state.expiryDate) ?: return 0L
        return when {
            daysLeft <= 7 -> 0L
            daysLeft <= 30 -> SETTINGS_CACHE_TTL_MS
            // && binds tighter than ||, so any plan containing month gets 24 h, but a blank plan
            // gets 24 h only up to 62 days; a blank plan with 100 days left falls through to 7
            // days.
            state.planType.trim().lowercase(Locale.US).contains("month") ||
                state.planType.isBlank() && daysLeft <= 62 -> SETTINGS_CACHE_TTL_MS

            else -> LONG_TERM_ACTIVE_CACHE_TTL_MS
        }
    }

    fun isCacheFresh(
        state: AppActivationState,
        currentVirtualMac: String,
        ttlOverrideMillis: Long? = null,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        if (state.normalizedStatus == "unknown" || state.normalizedStatus == "unverified") {
            return false
        }
        // An override replaces the computed TTL, so statuses other than active, which otherwise
        // get 0, can then count as fresh.
        val effectiveTtlMillis = ttlOverrideMillis ?: startupCacheTtlMillis(state)
        if (effectiveTtlMillis <= 0L || state.lastCheckedAtMillis <= 0L) {
            return false
        }
        val ageMillis = nowMillis - state.lastCheckedAtMillis
        // A check time in the future, as after a clock change, counts as stale.
        if (ageMillis < 0L || ageMillis > effectiveTtlMillis) {
            return false
        }
        val checkedMac = normalizeMac(state.checkedVirtualMac)
        val currentMac = normalizeMac(currentVirtualMac)
        // Blank MACs never match, not even each other.
        return checkedMac.isNotBlank() && currentMac.isNotBlank() && checkedMac == currentMac
    }

    fun canUseTemporaryFailureGrace(
        state: AppActivationState,
        currentVirtualMac: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        if (!state.allowsPaidAccess() || state.lastCheckedAtMillis <= 0L) {
            return false
        }
        val daysLeft = expiryDistanceDays(state.expiryDate)
        if (daysLeft == null || daysLeft < 0) {
            return false
        }
        val checkedMac = normalizeMac(state.checkedVirtualMac)
        val currentMac = normalizeMac(currentVirtualMac)
        if (checkedMac.isBlank() || checkedMac != currentMac) {
            return false
        }
        val ageMillis = nowMillis - state.lastCheckedAtMillis
        // Grace adds one day to the cache TTL: 5 days left gives 0 + 24 h, and a long-term plan
        // gives 7 + 1 = 8 days.
        if (ageMillis < 0L || ageMillis > startupCacheTtlMillis(state) + SETTINGS_CACHE_TTL_MS) {
            return false
        }
        return true
    }

    // Approximate day distance using a 31-day-month, 372-day-year key.
    private fun expiryDistanceDays(expiryDate: String): Int? {
        val value = expiryDate.trim()
        // Only the first ten characters are parsed, so any trailing time part is ignored.
        if (value.length < 10 || value[4] != '-' || value[7] != '-') {
            return null
        }
        val year = value.substring(0, 4).toIntOrNull() ?: return null
        val month = value.substring(5, 7).toIntOrNull() ?: return null
        val day = value.substring(8, 10).toIntOrNull() ?: return null
        // Day 31 is accepted for every month.
        if (year <= 0 || month !in 1..12 || day !in 1..31) {
            return null
        }
        val today = Calendar.getInstance()
        val todayKey = (today.get(Calendar.YEAR) * 372) +
            (today.get(Calendar.MONTH) + 1) * 31 +
            today.get(Calendar.DAY_OF_MONTH)
        val expiryKey = year * 372 + month * 31 + day
        // The 28th of month m to the 1st of month m+1 gives (31m+32) − (31m+28) = 4, whatever that
        // month's real length is.
        return expiryKey - todayKey
    }

    private fun normalizeMac(value: String): String {
        return value.trim().uppercase(Locale.US)
    }
}
