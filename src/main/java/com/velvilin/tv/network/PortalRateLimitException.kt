/*
 * Rate-limit IOException whose message rounds up: 1500 ms shows 2 seconds.
 */
package com.velvilin.tv.network

import java.io.IOException

class PortalRateLimitException(val retryAfterMs: Long) : IOException(
    "Server busy. Retry after ${(retryAfterMs + 999L) / 1_000L} seconds.",
)
