package com.velvilin.tv.network

import android.content.Context
import android.os.Looper
import com.velvilin.tv.R
import com.velvilin.tv.TestStandIn
import com.velvilin.tv.data.PortalEndpointStorage
import com.velvilin.tv.data.VerifiedPortalEndpoint
import com.velvilin.tv.model.LiveEpgProgram
import com.velvilin.tv.model.PortalConfig
import java.io.IOException
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class StalkerPortalClientTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val base = TestStandIn.server.baseUrl()
    /**
     * The typed URL ends in /c/, while the handshakes are expected at server/load.php under
     * stalker_portal.
     */
    private val portalUrl = "$base/stalker_portal/c/"

    /**
     * Returns the PortalClient interface, so tests that call heartbeat or cancel build
     * StalkerPortalClient directly.
     */
    private fun client(mac: String, url: String = portalUrl): PortalClient =
        PortalClientFactory.create(app, PortalConfig(url, mac))

    /** What the stand-in saw from this MAC, oldest first. */
    private fun seen(mac: String, action: String? = null): List<StandIn.Request> =
        TestStandIn.server.requests().filter {
            // The client sends the MAC upper-cased and URL-encoded as the first cookie, so a
            // lower-case MAC given in a test matches the same way; requests without a cookie never
            // match.
            it.headers()["cookie"].orEmpty().startsWith("mac=" + URLEncoder.encode(mac.uppercase(), "UTF-8")) &&
                (action == null || it.query()["action"] == action)
        }

    @Test
    fun handshakeThenProfileGiveTheParentalPassword() {
        val mac = "00:1a:79:00:01:01"
        // parentalPassword needs a session: first a handshake without Authorization, then
        // get_profile with the Bearer token.
        assertEquals("0000", client(mac).parentalPassword())
        val (handshake, profile) = seen(mac)
        assertEquals("/stalker_portal/server/load.php", handshake.path())
        assertEquals("handshake", handshake.query()["action"])
        assertNull(handshake.headers()["authorization"])
        assertEquals("get_profile", profile.query()["action"])
        // The token is 32 upper-case hex characters, and the profile call also carries the MAG250
        // x-user-agent and a 64-character device_id.
        assertTrue(profile.headers()["authorization"]!!.matches(Regex("Bearer [0-9A-F]{32}")))
        assertEquals("Model: MAG250; Link: WiFi", profile.headers()["x-user-agent"])
        assertEquals(64, profile.query()["device_id"]!!.length)
    }

    @Test
    fun liveCatalogGroupsCategoriesInOrder() {
        val client = client("00:1A:79:00:01:02")
        val catalog = client.loadLiveCatalog()
        // Groups with more children first, then titles, "Other" last; the portal's "All" is dropped.
        assertEquals(listOf("UK", "FR", "Adult", "Music", "Other"), catalog.categories.map { it.title })
        val uk = catalog.categories.first()
        assertEquals(listOf("Kids", "News", "Sports"), uk.children.map { it.title })
        // UK's count is the sum of its children: 1 + 23 + 2 = 26.
        assertEquals(listOf(1, 23, 2, 26), uk.children.map { it.channelCount } + uk.channelCount)
        // Channel numbers come from the portal and are not positions: 11, 12, 30, 40.
        assertEquals(listOf("11", "12", "30", "40"), catalog.channels.take(4).map { it.number })
        val adult = catalog.channels.single { it.title == "Late Night" }
        // The adult channel is protected with the same 0000 that the profile returns.
        assertTrue(adult.isProtected && adult.protectionPassword == "0000")
        // Passes for this catalogue without throwing.
        client.validateCatalogAccess(catalog.categories)
    }

    @Test
    fun channelsOfACategoryComePageByPage() {
        val client = client("00:1A:79:00:01:03")
        // 23 channels come as 21 + 2, so a page holds 21, and page 3 is past the end and empty.
        val pages = (1..3).map { client.loadLiveChannelsForCategory("1", it) }
        assertEquals(listOf(21, 2, 0), pages.map { it.size })
        assertEquals((101..123).map { "$it" }, pages.flatten().map { it.number })
        // The pages came back full, so conservative browsing stays off.
        assertFalse(client.usesConservativeBrowse)
    }

    @Test
    fun epgOfAChannelForADate() {
        val mac = "00:1A:79:00:01:04"
        // Six programmes for the day, the first starting at midnight.
        val day = client(mac).loadLiveEpgPrograms("101", "2030-01-05", 0)
        assertEquals(6, day.size)
        assertEquals(LiveEpgProgram("Night Loop", "00:00", "06:00", "Repeats of the day"), day.first())
        // The channel id and date reach the portal as ch_id and date of a single
        // get_simple_data_table call.
        assertEquals(listOf("101", "2030-01-05"), seen(mac, "get_simple_data_table").single().query().let { listOf(it["ch_id"], it["date"]) })
        // With 2 as the last argument only the first two programmes come back.
        assertEquals(listOf("Night Loop", "Morning Show"), client(mac).loadLiveEpgPrograms("101", "2020-01-05", 2).map { it.title })
    }

    @Test
    fun favouritesAreKeptOnThePortalPerMac() {
        val mac = "00:1A:79:00:01:05"
        // Ids are trimmed, blanks and repeats dropped, first order kept, then sent as one comma
        // list in fav_ch.
        client(mac).setFavoriteChannelIds(listOf(" 103", "101", "103", ""))
        assertEquals("103,101", seen(mac, "set_fav").single().query()["fav_ch"])
        // A new client for the same MAC reads them back as a set, and another MAC has none, so
        // favourites live on the portal per MAC.
        assertEquals(setOf("101", "103"), client(mac).loadFavoriteChannelIds())
        assertEquals(emptySet<String>(), client("00:1A:79:00:01:06").loadFavoriteChannelIds())
    }

    @Test
    fun radioCatalogIsSortedByTitle() {
        val radio = client("00:1A:79:00:01:07").loadRadioCatalog()
        assertEquals(listOf("Ambient Sky", "Classic Hall", "Jazz Wave", "Rock Road", "Zero Signal"), radio.stations.map { it.title })
        // Five stations fit in one page of 21.
        assertEquals(listOf(5, 1, 21), listOf(radio.totalCount, radio.lastPage, radio.pageSize))
    }

    @Test
    fun movieCatalogPagesAndSearch() {
        val client = client("00:1A:79:00:01:08")
        val catalog = client.loadMovieCatalog()
        // Movies first with its children Action and Comedy, Other last.
        assertEquals(listOf("Movies", "Adult", "Series", "Other"), catalog.categories.map { it.title })
        assertEquals(listOf("Action", "Comedy"), catalog.categories.first().children.map { it.title })
        assertEquals(7, catalog.totalCount)
        assertEquals("Quiet Neighbours", catalog.movies.first().title)
        // Category all, sorted by name, with the b filter gives the three B titles.
        assertEquals(listOf("Beach Week", "Blast Point", "Bridge Run"), client.loadMoviesPage("all", 1, "name", "b").movies.map { it.title })
        // Category 10 sorted by rating puts Bridge Run before Blast Point.
        assertEquals(listOf("Bridge Run", "Blast Point"), client.loadMoviesPage("10", 1, "rating", null).movies.map { it.title })
        // The search for HARBOUR returns the single entry Harbor Lights, marked as a series.
        val found = client.searchMovies("HARBOUR", 1, "name", "all", null).movies.single()
        assertTrue(found.title == "Harbor Lights" && found.isSeries)
        // The poster path resolves against the server base, and that URL is the first to try.
        assertEquals("$base/media/poster.png", client.posterRequestUrls(found.posterUrl).first())
    }

    @Test
    fun seriesSeasonsEpisodePagesAndQualities() {
        val mac = "00:1A:79:00:01:09"
        val client = client(mac)
        val harbor = client.searchMovies("Harbor", 1, "name", "all", null).movies.single()
        val probe = client.probeMovieSeries(harbor)
        // Seasons are listed newest first.
        assertEquals(listOf("Season 2", "Season 1"), probe.seasons.map { it.title })
        val page = client.loadSeriesEpisodesPage(harbor, 501, 1, "1")
        assertEquals(listOf("Arrival", "Storm", "Lighthouse"), page.episodes.map { it.title })
        // Request count before the repeats: the same page without the last argument and the full
        // episode list must come from the client's cache and add no request.
        val asked = seen(mac).size
        assertEquals(page, client.loadSeriesEpisodesPage(harbor, 501, 1))
        assertEquals(page.episodes, client.loadSeriesEpisodes(harbor, 501))
        assertEquals(asked, seen(mac).size)
        val options = client.loadSeriesQualityOptions(harbor, 501, page.episodes.first())
        // Each quality carries a label and the storage id that is later sent with the stream
        // request.
        assertEquals(listOf("720p" to "st1", "1080p" to "st2"), options.map { it.label to it.storageId })
        val reel = client.searchMovies("Old Reel", 1, "name", "all", null).movies.single()
        val old = client.probeMovieSeries(reel)
        // Old Reel has its episodes directly, indexed 1 to 3, under a single season.
        assertEquals(listOf(1, 2, 3), old.directEpisodes.map { it.seriesIndex })
        assertEquals(1, old.seasons.size)
    }

    @Test
    fun streamUrlsOfChannelMovieEpisodeAndStation() {
        val client = client("00:1A:79:00:01:10")
        val channels = client.loadLiveCatalog().channels
        val live = client.resolveLiveStream(channels.single { it.id == "101" })
        // Channel 101 gets a tokenised itv link, while 202 plays its direct URL as given.
        assertTrue(live.startsWith("$base/stalker_portal/stream/itv/101.m3u8?play_token="))
        assertEquals("$base/stalker_portal/stream/direct/202.m3u8", client.resolveLiveStream(channels.single { it.id == "202" }))
        val movies = client.loadMoviesPage("10", 1, "name", null).movies
        // Movies split the same way: 201 gets a vod link with a query, and 202 keeps its direct
        // mp4.
        assertTrue(client.resolveMovieStream(movies.single { it.id == "201" }).startsWith("$base/stalker_portal/stream/vod/file_201.m3u8?"))
        assertEquals("$base/stalker_portal/stream/direct/movie-202.mp4", client.resolveMovieStream(movies.single { it.id == "202" }))
        val harbor = client.searchMovies("Harbor", 1, "name", "all", null).movies.single()
        val episode = client.loadSeriesEpisodesPage(harbor, 501, 1).episodes.first()
        val option = client.loadSeriesQualityOptions(harbor, 501, episode).last()
        // The episode link names the file, a play token and storage st2 of the 1080p option picked
        // by last().
        assertTrue(client.resolveSeriesStream(harbor, option).matches(Regex(".*/stream/vod/file_702-s1\\.m3u8\\?play_token=\\w+&storage=st2")))
        val stations = client.loadRadioCatalog().stations
        assertTrue(client.resolveRadioStream(stations.single { it.id == "2" }).startsWith("$base/stalker_portal/stream/radio/2.m3u8?"))
        // The stand-in serves the link it made, with the playback headers.
        val request = Request.Builder().url(live).headers(client.playbackHeaders().toHeaders()).build()
        // The MPEG-TS content type shows the link was served with those headers.
        OkHttpClient().newCall(request).execute().use { assertEquals("video/mp2t", it.header("Content-Type")) }
    }

    @Test
    fun playbackHeadersAndHeartbeatCarryTheSession() {
        val mac = "00:1A:79:00:01:11"
        val client = client(mac)
        client.parentalPassword()
        val headers = client.playbackHeaders()
        // The playback Cookie holds the encoded MAC, language and timezone, and the User-Agent
        // names MAG200 rather than the MAG250 sent with API calls.
        assertTrue(headers["Cookie"]!!.startsWith("mac=00%3A1A%3A79%3A00%3A01%3A11; stb_lang=en; timezone="))
        assertTrue(headers["User-Agent"]!!.contains("MAG200"))
        val token = headers["Authorization"]!!.removePrefix("Bearer ")
        // A second client instance for the same MAC sends the heartbeat with the token it is
        // given, seen as get_events under that Bearer.
        StalkerPortalClient(app, PortalConfig(portalUrl, mac)).playbackHeartbeat(token)
        assertEquals("Bearer $token", seen(mac, "get_events").single().headers()["authorization"])
    }

    @Test
    fun refreshAuthorizedSessionMakesANewHandshake() {
        val mac = "00:1A:79:00:01:12"
        val client = client(mac)
        client.parentalPassword()
        val before = client.playbackHeaders()["Authorization"]
        // The refresh makes a new handshake, so the token changes and later calls carry the new
        // one.
        client.refreshAuthorizedSession()
        val after = client.playbackHeaders()["Authorization"]
        assertNotEquals(before, after)
        client.loadFavoriteChannelIds()
        // Two handshakes in all: one from parentalPassword, one from the refresh.
        assertEquals(2, seen(mac, "handshake").size)
        assertEquals(after, seen(mac).last().headers()["authorization"])
    }

    @Test
    fun cancelPendingRequestsStopsTheCallInFlight() {
        val mac = "00:1A:79:00:0B:51"
        val client = StalkerPortalClient(app, PortalConfig(portalUrl, mac))
        val failure = AtomicReference<Throwable>()
        // The load runs on a worker so the test thread can cancel it mid-call; whatever it throws
        // is kept in failure.
        val worker = thread { failure.set(runCatching { client.loadLiveCatalog() }.exceptionOrNull()) }
        repeat(100) { if (seen(mac).isEmpty()) Thread.sleep(20) }
        client.cancelPendingRequests()
        // The timeout lets a hung call fail the test instead of blocking it.
        worker.join(2_000)
        assertFalse(worker.isAlive)
        assertTrue(failure.get() is IOException)
        // The probe stops: no other endpoint is tried after the cancel.
        assertEquals(1, seen(mac).size)
    }

    @Test
    fun nonJsonAnswerAndRefusedMacGiveTheirErrors() {
        val nonJson = assertThrows(IOException::class.java) { client("00:1A:79:00:0B:0E").loadLiveCatalog() }
        // A non-JSON body fails at the handshake with this message, and a refused MAC gives the
        // localised mismatch text.
        assertEquals("handshake failed: server returned non-JSON data", nonJson.message)
        val refused = assertThrows(IOException::class.java) { client("00:1A:79:00:0B:AD").loadLiveCatalog() }
        assertEquals(app.getString(R.string.portal_connect_error_mac_mismatch), refused.message)
    }

    @Test
    fun busyPortalIsNotAskedAgainBeforeRetryAfter() {
        val mac = "00:1A:79:00:0B:05"
        val client = client(mac)
        val busy = assertThrows(PortalRateLimitException::class.java) { client.loadLiveCatalog() }
        // The busy answer becomes PortalRateLimitException, with the server's 7-second delay in
        // the message.
        assertEquals("Server busy. Retry after 7 seconds.", busy.message)
        assertThrows(PortalRateLimitException::class.java) { client.loadRadioCatalog() }
        // A second call inside that window throws without a request, so the count stays at 1.
        assertEquals(1, seen(mac).size)
        // Advancing the main looper by 8 s moves Robolectric's clock past the 7 s back-off, so the
        // next call reaches the portal again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
        assertThrows(PortalRateLimitException::class.java) { client.loadRadioCatalog() }
        assertEquals(2, seen(mac).size)
    }

    @Test
    fun truncatedPagesAndRowZeroAreLearnedPerPortal() {
        val short = client("00:1A:79:00:0B:14")
        // The portal returns only 5 channels on a page, and the client switches to conservative
        // browsing.
        assertEquals(5, short.loadLiveChannelsForCategory("1", 1).size)
        assertTrue(short.usesConservativeBrowse)
        // Learned for the portal: another client of it loads no channel list with the catalog.
        val mac = "00:1A:79:00:0B:20"
        val other = client(mac)
        // A new client of the portal starts in that mode, and its catalogue skips get_all_channels
        // and returns no channels.
        assertTrue(other.usesConservativeBrowse && other.loadLiveCatalog().channels.isEmpty())
        assertTrue(seen(mac, "get_all_channels").isEmpty())
        // A portal that answers nested lists only for row 0 is asked row 0 from then on.
        val harbor = other.searchMovies("Harbor", 1, "name", "all", null).movies.single()
        assertEquals(3, other.loadSeriesEpisodesPage(harbor, 501, 1, "1").episodes.size)
        assertEquals(2, other.loadSeriesEpisodesPage(harbor, 502, 1, "1").episodes.size)
        // Season 501 was asked at row 1 and then at row 0, and season 502 went straight to row 0.
        assertEquals(listOf("1", "0", "0"), seen(mac, "get_ordered_list").mapNotNull { it.query()["row"] })
    }

    @Test
    fun probedEndpointIsRemembered() {
        // "<base>/c/" is tried at the server root first, where the stand-in has no portal.
        val first = "00:1A:79:00:01:13"
        client(first, "$base/c/").parentalPassword()
        // The root was tried first, then stalker_portal, where the handshake worked.
        assertEquals(listOf("/server/load.php", "/stalker_portal/server/load.php"), seen(first).map { it.path() }.distinct())
        // The working base and path are saved in PortalEndpointStorage under the typed URL.
        assertEquals(VerifiedPortalEndpoint(base, "stalker_portal", false), PortalEndpointStorage(app).load("$base/c/"))
        // Another session of the portal goes straight to the remembered endpoint.
        val second = "00:1A:79:00:01:14"
        client(second, "$base/c/").parentalPassword()
        assertEquals(listOf("/stalker_portal/server/load.php"), seen(second).map { it.path() }.distinct())
    }
}
