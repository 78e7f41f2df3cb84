/*
 * Table test of PortalSourceType.detect, with the URL as the assertion message so a failure names
 * its case.
 */
package com.velvilin.tv.model

import org.junit.Assert.assertEquals
import org.junit.Test

class PortalSourceTypeTest {

    @Test
    fun detectTellsXtreamM3uAndStalkerUrlsApart() {
        // Credentials win over type=m3u_plus; XTREAM needs both username and password; a lone
        // username, a portal path or a blank URL gives STALKER; an .m3u or .M3U8 file or type=m3u
        // gives M3U.
        mapOf(
            " http://h:8080/get.php?username=u&password=p&type=m3u_plus " to PortalSourceType.XTREAM,
            "http://h/player_api.php?username=u&password=p" to PortalSourceType.XTREAM,
            "http://h/player_api.php?username=u" to PortalSourceType.STALKER,
            "http://h/list.M3U8?token=1" to PortalSourceType.M3U,
            "http://h/playlist.m3u" to PortalSourceType.M3U,
            "http://h/get?type=m3u" to PortalSourceType.M3U,
            "http://h/stalker_portal/c/" to PortalSourceType.STALKER,
            "   " to PortalSourceType.STALKER
        ).forEach { (url, type) -> assertEquals(url, type, PortalSourceType.detect(url)) }
    }
}
