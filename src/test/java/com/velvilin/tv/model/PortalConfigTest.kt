/*
 * Checks PortalConfig normalisation and the URL form shown to users.
 */
package com.velvilin.tv.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PortalConfigTest {

    @Test
    fun normalizedTrimsUrlAndUppercasesMacKeepingTheType() {
        // Surrounding spaces and the trailing newline are trimmed, the MAC is upper-cased, and the
        // type is detected from the get.php credentials URL.
        val config = PortalConfig("  http://h/get.php?username=u&password=p \n", " 00:1a:79:aa:bb:cc ").normalized()
        assertEquals("http://h/get.php?username=u&password=p", config.baseUrl)
        assertEquals("00:1A:79:AA:BB:CC", config.macAddress)
        assertEquals(PortalSourceType.XTREAM, config.sourceType)
        // A playlist saved as M3U stays M3U although its URL alone would read as a Stalker portal
        assertEquals(PortalSourceType.M3U, PortalConfig(" http://h/live ", "", PortalSourceType.M3U).normalized().sourceType)
    }

    @Test
    fun safeDisplayUrlHidesCredentialsExceptForStalker() {
        // User info and query are dropped, the port is kept and only the last path segment stays;
        // a URL with a space shows just M3U; a Stalker URL is shown whole, trimmed.
        assertEquals("http://h:8080/get.php", PortalConfig("http://user:pw@h:8080/x/get.php?username=u&password=p", "").safeDisplayUrl())
        assertEquals("https://h", PortalConfig("https://h?type=m3u", "").safeDisplayUrl())
        assertEquals("M3U", PortalConfig("http://h/a b.m3u", "").safeDisplayUrl())
        assertEquals("http://h/stalker_portal/c/", PortalConfig(" http://h/stalker_portal/c/ ", "").safeDisplayUrl())
    }
}
