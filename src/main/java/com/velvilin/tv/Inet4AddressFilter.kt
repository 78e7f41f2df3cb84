package com.velvilin.tv

import java.net.Inet4Address

/**
 * Rejects null and IPv6 addresses while accepting any value as input.
 *
 * Keeps only IPv4 addresses; null or any other type gives false.
 */
object Inet4AddressFilter : Function1<Any?, Boolean> {
    override fun invoke(obj: Any?): Boolean {
        return obj is Inet4Address
    }
}
