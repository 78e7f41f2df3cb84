/*
 * Diagnostic hooks with no output: the formatters return empty strings, trace only runs its block,
 * and event ignores its message.
 */
package com.velvilin.tv

internal object BrowseDiagnostics {
    fun key(value: String): String {
        return ""
    }

    fun id(value: String): String {
        return ""
    }

    fun failure(error: Throwable?): String {
        return ""
    }

    fun <T> trace(detail: () -> String, block: () -> T): T {
        return block()
    }

    fun event(message: () -> String) {
    }
}
