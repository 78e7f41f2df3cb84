package com.velvilin.tv.model

data class AppActivationState(
    val status: String = "unknown",
    val expiryDate: String = "-",
    val lastCheckedAtMillis: Long = 0L,
    val backendVirtualMac: String = "",
    val planType: String = "",
    val checkedVirtualMac: String = ""
) {
    /**
     * This is recomputed against today's date on each read, so active becomes expired once the
     * expiry date passes.
     */
    val normalizedStatus: String
        get() = ActivationCheckPolicy.effectiveStatus(
            status = status,
            expiryDate = expiryDate
        )

    /**
     * Unknown and unverified are neither blocked nor allowed paid access.
     */
    fun isBlocked(): Boolean {
        return normalizedStatus == "expired" ||
            normalizedStatus == "inactive" ||
            normalizedStatus == "blocked"
    }

    fun isUnverified(): Boolean {
        return normalizedStatus == "unverified"
    }

    fun allowsPaidAccess(): Boolean {
        return normalizedStatus == "active" || normalizedStatus == "trial"
    }

    fun statusLabel(): String {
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
}
