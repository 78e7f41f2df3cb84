package com.velvilin.tv.model

import java.util.Locale

/**
 * Reads a failed licence check's message for the cases the settings screen shows as no error.
 */
object ActivationErrorPolicy {
    /**
     * The message to show when the failure says the licence package was not found, else null.
     */
    fun packageNotFoundMessage(failureMessage: String): String? {
        val normalized = failureMessage.lowercase(Locale.US)
        return if ("package" in normalized && "not found" in normalized) {
            "No licence package was found for this device. Enter a licence code to activate it."
        } else {
            null
        }
    }
}
