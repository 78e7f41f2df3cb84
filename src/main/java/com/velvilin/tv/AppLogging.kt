/*
 * Wraps Android logging behind one switch and formats request data for logs. When ENABLED is
 * false, every log method returns without logging, and the lambda forms never build their message.
 * The describe and sanitize helpers sort names case-insensitively and redact values whose key is
 * in SENSITIVE_KEYS. They also trim values, mark blank values as <empty> and cut long values to 96
 * characters plus "...".
 */
package com.velvilin.tv

import android.util.Log

import java.util.Locale

import okhttp3.Headers
import okhttp3.HttpUrl

object AppLogging {
    const val ENABLED = false
    const val PORTAL_TRACE_ENABLED = false
    const val DEFAULT_TAG = "VelviLinFireTV"

    private const val SNIPPET_LIMIT = 260
    /**
     * Keys are matched after lowercasing, so "Token" and "TOKEN" are also redacted.
     */
    private val SENSITIVE_KEYS = setOf(
        "mac",
        "token",
        "device_id",
        "device_id2",
        "signature",
        "prehash",
        "api_signature",
        "authorization",
        "cookie"
    )

    fun info(tag: String = DEFAULT_TAG, message: () -> String) {
        if (!ENABLED) return
        Log.i(tag, message())
    }

    fun warn(tag: String = DEFAULT_TAG, message: () -> String) {
        if (!ENABLED) return
        Log.w(tag, message())
    }

    fun error(tag: String = DEFAULT_TAG, message: String, error: Throwable? = null) {
        if (!ENABLED) return
        if (error == null) {
            Log.e(tag, message)
        } else {
            Log.e(tag, message, error)
        }
    }

    fun describeParams(params: Map<String, String>): String {
        return params.entries
            .sortedBy { it.key.lowercase(Locale.US) }
            .joinToString("&") { (key, value) -> "$key=${sanitizeValue(key, value)}" }
            .ifBlank { "<none>" }
    }

    fun describeHeaders(headers: Headers): String {
        return headers.names()
            .sortedBy { it.lowercase(Locale.US) }
            .joinToString(", ") { name -> "$name=${sanitizeValue(name, headers[name].orEmpty())}" }
            .ifBlank { "<none>" }
    }

    fun sanitizeUrl(url: HttpUrl): String {
        // The query is removed here and rebuilt below with sorted names and sanitized values.
        val withoutQuery = url.newBuilder().query(null).build().toString()
        val queryNames = url.queryParameterNames.toList()
        if (queryNames.isEmpty()) {
            return withoutQuery
        }
        val query = queryNames
            .sortedBy { it.lowercase(Locale.US) }
            .joinToString("&") { name ->
                val values = url.queryParameterValues(name)
                if (values.isEmpty()) {
                    "$name=<empty>"
                } else {
                    "$name=${values.joinToString(",") { sanitizeValue(name, it.orEmpty()) }}"
                }
            }
        return "$withoutQuery?$query"
    }

    /**
     * Runs of whitespace collapse to one space, so "a\n  b" becomes "a b"; longer text is cut to
     * limit characters plus "...".
     */
    fun bodySnippet(body: String, limit: Int = SNIPPET_LIMIT): String {
        val normalized = body.replace(Regex("\\s+"), " ").trim()
        if (normalized.isBlank()) {
            return "<empty>"
        }
        return if (normalized.length <= limit) {
            normalized
        } else {
            "${normalized.take(limit)}..."
        }
    }

    private fun sanitizeValue(key: String, value: String): String {
        if (key.lowercase(Locale.US) in SENSITIVE_KEYS) {
            return "<redacted>"
        }
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            return "<empty>"
        }
        // For example, a 100-character value keeps its first 96 characters and gains "...".
        return if (trimmed.length <= 96) {
            trimmed
        } else {
            "${trimmed.take(96)}..."
        }
    }

    /**
     * These short forms return Log's result when enabled and 0 otherwise.
     */
    fun d(tag: String, message: String): Int =
        if (ENABLED) Log.d(tag, message) else 0

    fun i(tag: String, message: String): Int =
        if (ENABLED) Log.i(tag, message) else 0

    fun w(tag: String, message: String): Int =
        if (ENABLED) Log.w(tag, message) else 0

    fun w(tag: String, message: String, error: Throwable): Int =
        if (ENABLED) Log.w(tag, message, error) else 0

    fun e(tag: String, message: String): Int =
        if (ENABLED) Log.e(tag, message) else 0

    fun e(tag: String, message: String, error: Throwable): Int =
        if (ENABLED) Log.e(tag, message, error) else 0
}
