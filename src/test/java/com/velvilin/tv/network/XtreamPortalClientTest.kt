package com.velvilin.tv.network

import com.velvilin.tv.TestStandIn
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.PortalConfig
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Xtream jobs through the client PortalClientFactory makes for a typed get.php URL. */
@RunWith(RobolectricTestRunner::class)
class XtreamPortalClientTest {
    private val base = TestStandIn.server.baseUrl()

    private fun client(password: String = "secret", output: String = "ts") = PortalClientFactory.create(
        RuntimeEnvironment.getApplication(),
        PortalConfig(" $base/get.php?username=demo&password=$password&type=m3u_plus&output=$output ", "00:1a:79:00:00:01")
    )

    private fun titles(movies: List<MovieItem>) = movies.map { it.title }

    private fun status(url: String): Int =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code }

    private fun apiCalls(since: Int, action: String?) = TestStandIn.server.requests().drop(since)
        .filter { it.path() == "/player_api.php" && it.query()["action"] == action }

    @Test
    fun signsInWithTheAccountAndTheAppUserAgent() {
        val seen = TestStandIn.server.requests().size
        val client = client()
        assertTrue(client is XtreamPortalClient)
        client.validateCatalogAccess(emptyList())
        val signIn = apiCalls(seen, null).single()
        assertEquals("demo" to "secret", signIn.query()["username"] to signIn.query()["password"])
        assertEquals("VelviLinFireTV/1.4.9", signIn.headers()["user-agent"])
        assertEquals(base, client.displayPortalHost())
    }

    @Test
    fun wrongPasswordGivesTheClientsError() {
        try {
            client(password = "wrong").loadLiveCatalog()
            fail("signed in with a wrong password")
        } catch (error: IOException) {
            assertEquals("Xtream account is not active.", error.message)
        }
    }

    @Test
    fun liveCatalogHasTheServersCategoriesAndChannels() {
        val catalog = client().loadLiveCatalog()
        assertEquals(
            listOf("News" to 2, "Sports" to 2, "Adult" to 1, "Uncategorized" to 1),
            catalog.categories.map { it.title to it.channelCount }
        )
        assertEquals(listOf(false, false, true, false), catalog.categories.map { it.isProtected })
        val lateNight = catalog.channels.single { it.title == "Late Night" }
        assertEquals(listOf("5", "xtream_live_3", true), listOf(lateNight.number, lateNight.categoryIds.single(), lateNight.isProtected))
    }

    @Test
    fun channelsOfOneCategory() {
        val channels = client().loadLiveChannelsForCategory("xtream_live_2", 1)
        assertEquals(listOf("Football Live", "Tennis Court"), channels.map { it.title })
    }

    @Test
    fun vodAndSeriesCategories() {
        val catalog = client().loadMovieCatalog()
        assertEquals(
            listOf("Action", "Drama", "Drama Series", "Comedy Series"),
            catalog.categories.map { it.title }
        )
        assertEquals("xtream_series_category_21", catalog.categories.last().id)
    }

    @Test
    fun pageOfMoviesSortedByNameAndByRating() {
        val client = client()
        val byName = client.loadMoviesPage("xtream_vod_category_10", 1, "name", null)
        assertEquals(listOf("Harbour Heist", "Mountain Pass", "Zero Hour"), titles(byName.movies))
        assertEquals(listOf(3, 1, 1), listOf(byName.totalCount, byName.page, byName.lastPage))
        val byRating = client.loadMoviesPage("xtream_vod_category_10", 1, "rating", null)
        assertEquals(listOf("Zero Hour", "Harbour Heist", "Mountain Pass"), titles(byRating.movies))
        // A letter keeps the titles that start with it, before the paging.
        val byLetter = client.loadMoviesPage("xtream_vod_category_10", 1, "name", "m")
        assertEquals(listOf("Mountain Pass"), titles(byLetter.movies))
        assertEquals(1, byLetter.totalCount)
        val heist = byName.movies.first()
        assertEquals(listOf("$base/media/poster.png", "01:52:00", "7.4", "2019"), listOf(heist.posterUrl, heist.duration, heist.rating, heist.year))
    }

    @Test
    fun searchFindsMoviesAndSeries() {
        val found = client().searchMovies("HARBOUR", 1, "name", "", null)
        // "Quiet Rooms" matches by its plot.
        assertEquals(listOf("Harbour Heist", "Harbour Lights", "Quiet Rooms"), titles(found.movies))
    }

    @Test
    fun seriesProbeGivesSeasonsAndEpisodes() {
        val client = client()
        val series = client.loadMoviesPage("xtream_series_category_20", 1, "name", null).movies
            .single { it.title == "Harbour Lights" }
        val result = client.probeMovieSeries(series)
        assertTrue(result.isSeries)
        assertEquals(listOf(2 to "Season 2", 1 to "Season 1"), result.seasons.map { it.id to it.title })
        assertEquals(
            listOf("Harbour Lights S01E01", "Harbour Lights S01E02", "Harbour Lights S01E03"),
            result.preloadedEpisodesBySeasonId.getValue(1).map { it.title }
        )
        assertEquals(60201, result.preloadedEpisodePagesBySeasonId.getValue(2).episodes.first().id)
    }

    @Test
    fun episodePagesOfALongSeason() {
        val client = client()
        val bulletin = client.loadMoviesPage("xtream_series_category_20", 1, "name", null).movies
            .single { it.title == "Daily Bulletin" }
        val page = client.loadSeriesEpisodesPage(bulletin, 1, 2)
        assertEquals(listOf(120, 2, 2, 20), listOf(page.totalCount, page.page, page.lastPage, page.episodes.size))
        assertEquals("Daily Bulletin S01E101", page.episodes.first().title)
    }

    @Test
    fun qualityOptionAndStreamUrlsPlayFromTheServer() {
        val client = client()
        val channel = client.loadLiveCatalog().channels.first()
        val liveUrl = client.resolveLiveStream(channel)
        assertEquals("$base/live/demo/secret/101.ts", liveUrl)
        // Quiet Rooms has no container extension on the server.
        val movie = client.loadMoviesPage("xtream_vod_category_11", 1, "name", null).movies.last()
        val movieUrl = client.resolveMovieStream(movie)
        assertEquals("$base/movie/demo/secret/1004.mp4", movieUrl)
        val series = client.loadMoviesPage("xtream_series_category_21", 1, "name", null).movies.single()
        val episode = client.loadSeriesEpisodes(series, 1)[1]
        val option = client.loadSeriesQualityOptions(series, 1, episode).single()
        assertEquals(listOf(5002, 1, 60302, 2, 60302), listOf(option.movieId, option.seasonId, option.episodeId, option.seriesIndex, option.fileId))
        val episodeUrl = client.resolveSeriesStream(series, option)
        assertEquals("$base/series/demo/secret/60302.mp4", episodeUrl)
        assertEquals(listOf(200, 200, 200), listOf(liveUrl, movieUrl, episodeUrl).map(::status))
        assertEquals(mapOf("User-Agent" to "VelviLinFireTV/1.4.9"), client.playbackHeaders())
    }

    @Test
    fun favouritesAreKeptOnTheDevice() {
        val seen = TestStandIn.server.requests().size
        client().setFavoriteChannelIds(listOf(" xtream_live_201 ", "", "xtream_live_101"))
        assertEquals(setOf("xtream_live_101", "xtream_live_201"), client().loadFavoriteChannelIds())
        assertEquals(seen, TestStandIn.server.requests().size)
    }

    @Test
    fun refreshSignsInAgainAndReloads() {
        val client = client()
        client.loadLiveCatalog()
        val seen = TestStandIn.server.requests().size
        client.refreshAuthorizedSession()
        client.loadLiveCatalog()
        assertEquals(1, apiCalls(seen, null).size)
        assertEquals(1, apiCalls(seen, "get_live_streams").size)
    }

    @Test
    fun pagingSortingAndSearchRules() {
        val client = client()
        // Pages below 1 are page 1; past the last page is empty.
        assertEquals(1, client.loadMoviesPage("", 0, "name", null).page)
        val past = client.loadMoviesPage("xtream_vod_category_10", 2, "name", null)
        assertEquals(listOf(0, 3, 1), listOf(past.movies.size, past.totalCount, past.lastPage))
        // Another sort keeps the server's order; the sort key ignores case and spaces.
        assertEquals(listOf("Harbour Heist", "Mountain Pass", "Zero Hour"), titles(client.loadMoviesPage("xtream_vod_category_10", 1, "added", null).movies))
        assertEquals("Zero Hour", client.loadMoviesPage("xtream_vod_category_10", 1, " Rating ", null).movies.first().title)
        // Search looks at genres too, within the category asked for; a blank query lists the category.
        assertEquals(listOf("Zero Hour"), titles(client.searchMovies("thriller", 1, "name", "", null).movies))
        assertEquals(listOf("Quiet Rooms"), titles(client.searchMovies("harbour", 1, "name", "xtream_vod_category_11", null).movies))
        assertEquals(listOf("Harbour Heist", "Harbour Lights"), titles(client.searchMovies("harbour", 1, "name", "", "H").movies))
        assertEquals(2, client.searchMovies(" ", 1, "name", "xtream_vod_category_11", null).movies.size)
    }

    @Test
    fun liveStreamsFollowTheOutputFormatAndDirectSources() {
        val channels = client(output = "m3u8").loadLiveCatalog().channels
        assertEquals("$base/live/demo/secret/101.m3u8", channels.first().cmd)
        assertEquals("$base/media/sample.m3u8", channels.single { it.title == "Tennis Court" }.cmd)
        assertEquals(200, status(channels.first().cmd))
    }
}
