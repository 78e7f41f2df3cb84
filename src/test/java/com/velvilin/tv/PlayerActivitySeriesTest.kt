/*
 * Plays episodes of the demo portal's series 301 in PlayerActivity, with intents built from a
 * PortalClientFactory client. The client lists category 12, probes seasons, loads episodes and
 * quality options, and resolves the stream. The activity gets the series item and the chosen
 * option, which it needs for next, previous, auto-next and the episode strip. Tests drive it with
 * clicks, key and play. They read title and meta texts and the activity's switch, prefetch and
 * retry fields. They count requests per MAC through seen, mostly the vod file paths and
 * create_link.
 */
package com.velvilin.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.velvilin.tv.data.PlaybackAutoNextEpisodeStorage
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.PortalClientFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Episodes of the stand-in's demo portal, started as the main screen will start them. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivitySeriesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base = TestStandIn.server.baseUrl()
    private val portalUrl = "$base/stalker_portal/c/"
    /**
     * Prefix of the episode stream paths checked with seen.
     */
    private val vod = "/stalker_portal/stream/vod"

    /** Episode number of season 1 (501) of "Harbor Lights" (301): probe, first file, its link. */
    private fun episode(mac: String, number: Int, url: String? = null): Intent {
        val client = PortalClientFactory.create(app, PortalConfig(portalUrl, mac))
        val series = client.loadMoviesPage("12", 1, "added", null).movies.single { it.id == "301" }
        val season = client.probeMovieSeries(series).seasons.single { it.id == 501 }
        val episode = client.loadSeriesEpisodes(series, season.id).single { it.seriesIndex == number }
        val option = client.loadSeriesQualityOptions(series, season.id, episode).first()
        // A given url replaces the resolved stream, but the series and option still describe the
        // chosen episode.
        return intent(series, option.episodeTitle, url ?: client.resolveSeriesStream(series, option), client.playbackHeaders(), portalUrl, mac, "STALKER", option)
    }

    /**
     * Passing seriesMovie and episodeOption marks the intent as series playback, which episode
     * navigation relies on.
     */
    private fun intent(
        series: MovieItem, title: String, url: String, headers: Map<String, String>, portal: String, mac: String, type: String,
        option: com.velvilin.tv.model.SeriesQualityOption,
    ) = PlayerActivity.newIntent(
        app, title, url, headers, PlayerActivity.CONTENT_TYPE_SERIES, type, portal, mac, seriesMovie = series, episodeOption = option,
    )

    /**
     * Titles read "Series · Episode", for example "Harbor Lights · Storm" for episode 2.
     */
    private fun PlayerActivity.title() = binding.moviePlaybackTitleText.text.toString()

    @After
    fun closeActivities() = closeStartedActivities()

    @Test
    fun nextAndPreviousEpisodeWithTheBusyOverlayAndTheLastEpisodeMessage() {
        val mac = "00:1A:79:00:14:01"
        val activity = startPlayer(episode(mac, 2)).get()
        assertEquals("Harbor Lights · Storm", activity.title())
        activity.binding.movieNextEpisodeButton.performClick()
        // The busy overlay and its loading text appear at once on the click, before the third
        // episode is resolved.
        assertEquals(View.VISIBLE, activity.binding.seriesEpisodeSwitchOverlay.visibility)
        assertEquals(app.getString(R.string.movie_player_next_episode_loading), activity.binding.seriesEpisodeSwitchText.text.toString())
        await("third episode streamed") { seen(mac, path = "$vod/file_704-s3").isNotEmpty() }
        await("switched") { activity.binding.seriesEpisodeSwitchOverlay.visibility == View.GONE }
        assertEquals("Harbor Lights · Lighthouse", activity.title())
        // After the switch, meta names the episode that was just opened.
        assertEquals("Next episode: Harbor Lights · Lighthouse", activity.meta())
        activity.binding.movieNextEpisodeButton.performClick()
        // From episode 3, the last of the season, next only shows a message.
        await("last episode message") { activity.meta() == app.getString(R.string.movie_player_next_episode_unavailable) }
        activity.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        await("second episode again") { activity.title() == "Harbor Lights · Storm" }
        await("second episode streamed again") { seen(mac, path = "$vod/file_703-s2").size >= 2 }
        // The wait allows two or more requests, and the assert then requires exactly two: going
        // back fetches episode 2 once more.
        assertEquals(2, seen(mac, path = "$vod/file_703-s2").size)
    }

    @Test
    fun onAnXtreamServerEpisodeSwitchingIsUnavailable() {
        // An Xtream get.php playlist URL; the intent below also marks the type as "XTREAM".
        val xtream = "$base/get.php?username=demo&password=secret&type=m3u_plus&output=ts"
        val mac = "00:1A:79:00:14:02"
        val client = PortalClientFactory.create(app, PortalConfig(xtream, mac))
        // The Xtream series is listed by name, and its title is spelled "Harbour Lights".
        val series = client.loadMoviesPage("xtream_series_category_20", 1, "name", null).movies.single { it.title == "Harbour Lights" }
        // getValue throws if season 1 has no preloaded episodes.
        val episode = client.probeMovieSeries(series).preloadedEpisodesBySeasonId.getValue(1).first()
        val option = client.loadSeriesQualityOptions(series, 1, episode).first()
        val activity = startPlayer(
            intent(series, episode.title, client.resolveSeriesStream(series, option), client.playbackHeaders(), xtream, mac, "XTREAM", option),
        ).get()
        val unavailable = app.getString(R.string.movie_player_episode_navigation_unavailable)
        activity.binding.movieNextEpisodeButton.performClick()
        assertEquals(unavailable, activity.meta())
        assertEquals(View.GONE, activity.binding.seriesEpisodeSwitchOverlay.visibility)
        // Cleared so the next check proves that DPAD_DOWN itself sets the message and it is not
        // left from the click.
        activity.binding.playerMetaText.text = ""
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(unavailable, activity.meta())
        // The strip stays collapsed on Xtream.
        assertFalse(activity.episodeStripExpanded)
    }

    @Test
    fun episodeStripLoadsTheSeasonPageByPageAndPlaysThePickedEpisode() {
        val mac = "00:1A:79:00:0B:02" // the stand-in pages this MAC's lists by 2 rows
        val activity = startPlayer(episode(mac, 1)).get()
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(activity.episodeStripExpanded)
        await("first page") { activity.episodeStripRows.size == 2 }
        // The first page brings two rows, the next page to load is 2, and the focus is on episode
        // 1 at index 0.
        assertEquals(2 to 0, activity.episodeStripNextPage to activity.episodeStripIndex)
        // Moving right past the last loaded row loads page 2, which ends the list: three rows, no
        // next page, and the focus on index 2.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT)
        await("second page") { activity.episodeStripRows.size == 3 }
        assertEquals(null to 2, activity.episodeStripNextPage to activity.episodeStripIndex)
        assertEquals(listOf("Arrival", "Storm", "Lighthouse"), activity.episodeStripRows.map { it.title })
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        // Confirming a strip row shows this opening text in the switch overlay.
        assertEquals(app.getString(R.string.player_episode_strip_opening), activity.binding.seriesEpisodeSwitchText.text.toString())
        await("picked episode streamed") { seen(mac, path = "$vod/file_704-s3").isNotEmpty() }
        await("picked episode playing") { activity.title() == "Harbor Lights · Lighthouse" }
        assertFalse(activity.episodeStripExpanded)
    }

    @Test
    fun nextEpisodeIsPreparedAheadAndPlaysAtTheEnd() {
        val mac = "00:1A:79:00:14:04"
        val activity = startPlayer(episode(mac, 1)).get()
        // Links created so far, so the checks below count only the prefetch.
        val links = seen(mac, "create_link").size
        play(26)
        // Episodes run 60 s; the next episode is prepared partway through, creating one extra
        // link.
        await("next episode prepared") { activity.prefetchedNextSeriesEpisodePlayback != null }
        assertEquals(links + 1, seen(mac, "create_link").size)
        val prepared = activity.prefetchedNextSeriesEpisodePlayback!!.playback.url
        play(40)
        // Past the end, the prepared URL is played as it is.
        await("next episode plays") { activity.currentStreamUrl == prepared }
        assertEquals("Playing the next episode: Harbor Lights · Storm", activity.meta())
        await("its stream requested") { seen(mac, path = "$vod/file_703-s2").isNotEmpty() }
        // No further link is created, so playing the prepared episode needs no new link.
        assertEquals(links + 1, seen(mac, "create_link").size)
    }

    @Test
    fun episodeLinkThatFailsWithHttpIsPlayedAgainWithAFreshLink() {
        val mac = "00:1A:79:00:14:05"
        // An expired token makes the first load fail over HTTP.
        val activity = startPlayer(episode(mac, 1, "$base$vod/file_701-s1.m3u8?play_token=expired")).get()
        // The retry asks for a new link and plays a URL whose play_token is no longer "expired".
        await("fresh link streamed") { seen(mac, path = "$vod/file_701-s1").any { it.query()["play_token"] != "expired" } }
        // One link in total: the retry's, since the intent's URL was supplied directly.
        assertEquals(1, seen(mac, "create_link").size)
        assertTrue(activity.seriesEpisodeFreshLinkRetryAttempted)
        play(2)
        assertNull(activity.player!!.playerError)
        assertTrue(activity.meta() != app.getString(R.string.playback_error))
    }

    @Test
    fun seasonEdgesFirstEpisodeSaysSoAndAutoNextAfterTheLastStaysSilent() {
        val mac = "00:1A:79:00:14:06"
        val first = startPlayer(episode(mac, 1)).get()
        first.binding.moviePrevEpisodeButton.performClick()
        await("first episode message") { first.meta() == app.getString(R.string.movie_player_previous_episode_unavailable) }
        val last = startPlayer(episode(mac, 3)).get()
        // Auto-next is on by default, so reaching the end of the last episode still tries to
        // switch.
        assertTrue(PlaybackAutoNextEpisodeStorage.load(app))
        play(62)
        await("switch finished") { !last.seriesSwitchInProgress }
        // Exactly one switch request was made, and it ended with no overlay, no message and the
        // same title.
        assertEquals(1, last.seriesSwitchRequestSeq)
        assertEquals(View.GONE, last.binding.seriesEpisodeSwitchOverlay.visibility)
        assertEquals("Harbor Lights · Lighthouse", last.title())
        assertTrue(last.meta() != app.getString(R.string.movie_player_next_episode_unavailable))
    }

    @Test
    fun preparedNextEpisodeIsUsedOnlyWhileItsEpisodePlays() {
        val mac = "00:1A:79:00:14:07"
        val activity = startPlayer(episode(mac, 1)).get()
        val state = activity.currentSeriesEpisodePlayback!!
        // A prepared playback for episode 3 with a local URL and the title "Prepared", so using it
        // shows in both the title and the requests.
        val prepared = PlayerActivity.ResolvedSeriesEpisodePlayback(
            state.copy(episodeId = 603, seriesIndex = 3, episodeTitle = "Lighthouse"), "$base/media/movie.mp4", emptyMap(), "Prepared",
        )
        // The key is written by hand and does not match the playing episode, so next ignores it
        // and resolves episode 2 afresh.
        activity.prefetchedNextSeriesEpisodePlayback = PlayerActivity.PrefetchedSeriesEpisodePlayback("301|501|603|3", prepared)
        activity.binding.movieNextEpisodeButton.performClick()
        await("next episode resolved afresh") { activity.title() == "Harbor Lights · Storm" }
        val links = seen(mac, "create_link").size
        // Built from the episode now playing, so the prepared playback counts as that episode's
        // next.
        val key = activity.buildSeriesEpisodeStateKey(activity.currentSeriesEpisodePlayback!!)
        activity.prefetchedNextSeriesEpisodePlayback = PlayerActivity.PrefetchedSeriesEpisodePlayback(key, prepared)
        val played = seen(null, path = "/media/movie.mp4").size
        activity.binding.movieNextEpisodeButton.performClick()
        await("prepared episode plays") { seen(null, path = "/media/movie.mp4").size > played }
        assertEquals("Prepared", activity.title())
        // No link is created, which shows the prepared playback was used.
        assertEquals(links, seen(mac, "create_link").size)
    }

    @Test
    fun freshLinkIsTriedOnceThenThePlaybackErrorShows() {
        val mac = "00:1A:79:00:14:08"
        val dead = "$base/media/dead-episode.mp4"
        val client = PortalClientFactory.create(app, PortalConfig(portalUrl, mac))
        // An old-style series (episode numbers only) whose command is a dead link.
        val series = client.loadMoviesPage("12", 1, "added", null).movies.single { it.id == "302" }.copy(cmd = dead)
        val episode = client.loadSeriesEpisodes(series, 0).first()
        // single requires this episode to have exactly one quality option.
        val option = client.loadSeriesQualityOptions(series, 0, episode).single()
        val activity = startPlayer(intent(series, episode.title, client.resolveSeriesStream(series, option), client.playbackHeaders(), portalUrl, mac, "STALKER", option)).get()
        await("error after the one retry") { activity.meta() == app.getString(R.string.playback_error) }
        assertTrue(activity.seriesEpisodeFreshLinkRetryAttempted)
        // Requests made up to the error, both the first attempt and the one fresh-link retry.
        val attempts = seen(null, path = "/media/dead-episode").size
        play(10)
        // Ten more seconds bring no new request, so the retry happens only once.
        assertEquals(attempts, seen(null, path = "/media/dead-episode").size)
    }
}
