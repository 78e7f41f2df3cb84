/*
 * Holds the last stored result of an activation check. normalizedStatus is not stored but
 * recomputed through ActivationCheckPolicy on every read, so an active or trial state whose expiry
 * has passed reads as expired without any copy. isBlocked, isActive, allowsPaidAccess and
 * statusLabel all go through it.
 */
package com.velvilin.tv.model

data class AppActivationState(
    val status: String = "unknown",
    val expiryDate: String = "-",
    val lastCheckedAtMillis: Long = 0L,
    val backendVirtualMac: String = "",
    val planType: String = "",
    val checkedVirtualMac: String = "",
    val deviceId: String = "",
    val activationCode: String = "",
    // The backend's or the failed check's message; null when none came.
    val errorMessage: String? = null
) {
    /**
     * Depends on the current local date, so two reads on different days can differ.
     */
    val normalizedStatus: String
        get() = ActivationCheckPolicy.effectiveStatus(
            status = status,
            expiryDate = expiryDate
        )

    /**
     * Only these three normalized values block; unknown, unverified and other values such as
     * disabled do not.
     */
    fun isBlocked(): Boolean {
        return normalizedStatus == "expired" ||
            normalizedStatus == "inactive" ||
            normalizedStatus == "blocked"
    }

    fun isUnverified(): Boolean {
        return normalizedStatus == "unverified"
    }

    fun isActive(): Boolean {
        return normalizedStatus == STATUS_ACTIVE
    }

    /**
     * A failed check of an active licence: expired, with the failure text, and the check time
     * kept, so the next visit checks again.
     */
    fun markExpiredDueToNetwork(message: String): AppActivationState {
        return copy(status = STATUS_EXPIRED, errorMessage = message)
    }

    fun allowsPaidAccess(): Boolean {
        return normalizedStatus == "active" || normalizedStatus == "trial"
    }

    fun statusLabel(): String {
        // Any value without a case here, such as disabled or invalid, shows as Unknown.
        return when (normalizedStatus) {
            "active" -> "Active"
            "trial" -> "Trial"
            "expired" -> "Expired"
            "inactive" -> "Inactive"
            "blocked" -> "Blocked"
            "unverified" -> "Unverified"
            else -> "Unknown"
        }
    }

    companion object {
        const val STATUS_ACTIVE = "active"
        const val STATUS_TRIAL = "trial"
        const val STATUS_EXPIRED = "expired"
        const val STATUS_INACTIVE = "inactive"
        const val STATUS_DISABLED = "disabled"
        const val STATUS_INVALID = "invalid"
    }
}
