/*
 * Drives the M3U client that PortalClientFactory creates for a playlist URL, against playlists
 * served by TestStandIn. The tests check the parsed live catalogue and its categories, and that
 * every resolved stream URL answers 200. They also check that a saved copy serves when the
 * download fails, and the client's messages for unplayable and missing playlists.
 */
package com.velvilin.tv.network

import com.velvilin.tv.TestStandIn
import com.velvilin.tv.model.PortalConfig
import java.io.IOException
import java.nio.file.Paths
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

/** The M3U jobs through the client PortalClientFactory makes for a typed playlist URL. */
@RunWith(RobolectricTestRunner::class)
class M3uPortalClientTest {
    private val base = TestStandIn.server.baseUrl()

    /**
     * The MAC is empty, so the factory chooses the client from the URL alone.
     */
    private fun client(url: String) =
        PortalClientFactory.create(RuntimeEnvironment.getApplication(), PortalConfig(url, ""))

    /**
     * Passes only if block throws IOException, and a null message skips the text check; fail()
     * throws AssertionError, which is not caught, so a block that succeeds fails the test.
     */
    private fun assertFails(message: String?, block: () -> Unit) {
        try {
            block()
            fail("no error")
        } catch (error: IOException) {
            if (message != null) assertEquals(message, error.message)
        }
    }

    @Test
    fun liveCatalogFromThePlaylist() {
        val client = client("$base/m3u/playlist.m3u")
        assertTrue(client is M3uPortalClient)
        val catalog = client.loadLiveCatalog()
        // Each category counts its own channels, so City News counts in both News and Local, and
        // entries without a group end up under Uncategorized, last.
        assertEquals(
            listOf("News" to 2, "Sports" to 1, "Local" to 1, "Uncategorized" to 1),
            catalog.categories.map { it.title to it.channelCount }
        )
        // Relative and absolute URLs; the repeat of City News in "Local" joins the first one; the
        // udp entry and the URL line without #EXTINF are left out.
        assertEquals(
            listOf(
                "City News" to "$base/m3u/streams/city-news.ts",
                "World Report" to "$base/m3u/streams/world-report.m3u8",
                "Football Live" to "$base/m3u/streams/football.ts",
                "Harbour FM" to "$base/m3u/streams/harbour-fm.mp4"
            ),
            catalog.channels.map { it.title to it.cmd }
        )
        // Channels are numbered from 1 in playlist order.
        assertEquals(listOf("1", "2", "3", "4"), catalog.channels.map { it.number })
        // After the merge, City News carries the ids of both its categories.
        assertEquals(2, catalog.channels.first().categoryIds.size)
        // categories[1] is Sports by the order asserted above, and its page 1 holds only Football
        // Live.
        val sports = catalog.categories[1].id
        assertEquals(listOf("Football Live"), client.loadLiveChannelsForCategory(sports, 1).map { it.title })
        // The display host equals the server's base URL.
        assertEquals(base, client.displayPortalHost())
    }

    @Test
    fun streamUrlsPlayFromTheServer() {
        val client = client("$base/m3u/playlist.m3u")
        val http = OkHttpClient()
        client.loadLiveCatalog().channels.forEach { channel ->
            val url = client.resolveLiveStream(channel)
            // The URL is the assertion message, so a failure names the stream that did not answer
            // 200.
            assertEquals(url, 200, http.newCall(Request.Builder().url(url).build()).execute().use { it.code })
        }
    }

    @Test
    fun cachedCopyServesWhenTheDownloadFails() {
        // A private server on a free port, so stopping it leaves the shared one running.
        val server = StandIn.start(0, Paths.get("stubs/data"))
        val url = server.baseUrl() + "/m3u/playlist.m3u"
        // This first load downloads the playlist and leaves a copy behind.
        client(url).loadLiveCatalog()
        server.stop()
        val client = client(url)
        // With the server stopped, a new client still gets all 4 channels from the copy, and again
        // after refreshAuthorizedSession.
        assertEquals(4, client.loadLiveCatalog().channels.size)
        client.refreshAuthorizedSession()
        assertEquals(4, client.loadLiveCatalog().channels.size)
        // A playlist never downloaded has no copy to fall back on.
        assertFails(null) { client(server.baseUrl() + "/m3u/unplayable.m3u").loadLiveCatalog() }
    }

    @Test
    fun unplayablePlaylistGivesTheClientsError() {
        // Playlist entries exist but none is a playable HTTP channel.
        assertFails("The M3U playlist does not contain playable HTTP channels.") {
            client("$base/m3u/unplayable.m3u").loadLiveCatalog()
        }
        // A missing file gives the message with the HTTP status.
        assertFails("M3U server returned HTTP 404.") { client("$base/m3u/missing.m3u").loadLiveCatalog() }
    }
}
