package com.velvilin.tv

import java.nio.file.Paths
import standin.StandIn

/**
 * The stand-in servers of stubs/, started once per test class loader on a free loopback port,
 * with the app's settings pointed at them: the device backend and the demo portal.
 */
object TestStandIn {
    val server: StandIn by lazy {
        StandIn.start(0, Paths.get("stubs/data")).also {
            System.setProperty("velvilin.backend.url", it.baseUrl())
            System.setProperty("velvilin.demo.portal.url", it.baseUrl() + "/stalker_portal/c/")
        }
    }
}
