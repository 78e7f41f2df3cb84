package com.velvilin.tv

import java.net.Inet4Address

/**
 * Keeps only IPv4 addresses; null or any other type gives false.
 */
object Inet4AddressFilter : (Any?) -> Boolean {
    override fun invoke(address: Any?): Boolean =
        address is Inet4Address
}
