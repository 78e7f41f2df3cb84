/*
 * Plays movie 201 of the demo portal in PlayerActivity, using a PortalClientFactory client to list
 * category 10 and to resolve the stream URL and headers. PlayerActivity.newIntent then carries
 * them into the activity. Tests start the player with startPlayer, advance playback with
 * play(seconds) and wait with await. They then check views, the ExoPlayer instance and the resume
 * and history storages keyed by portalUrl. Each test passes its own MAC to the client and to seen
 * when counting requests. Settings for auto-hide, clock and resume prompt are written through
 * their storage objects, sometimes while a player is running.
 */
package com.velvilin.tv

import android.content.Intent
import android.media.MediaFormat
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.velvilin.tv.data.MovieResumeStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.data.PlaybackClockStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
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
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** A movie of the stand-in's demo portal, started as the main screen will start it. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityMovieTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base = TestStandIn.server.baseUrl()
    /**
     * Also the key under which resume entries and history cards are stored.
     */
    private val portalUrl = "$base/stalker_portal/c/"

    /** Movie 201 ("Blast Point", category 10) resolved through the portal client. */
    private fun movie(mac: String, url: String? = null): Pair<MovieItem, Intent> {
        val client = PortalClientFactory.create(app, PortalConfig(portalUrl, mac))
        // Page 1 of category 10 sorted by "added"; single fails if movie 201 is missing or appears
        // twice.
        val movie = client.loadMoviesPage("10", 1, "added", null).movies.single { it.id == "201" }
        // When url is given, it replaces the resolved stream, but the intent still carries movie
        // 201's id and title.
        return movie to PlayerActivity.newIntent(
            app, movie.title, url ?: client.resolveMovieStream(movie), client.playbackHeaders(),
            PlayerActivity.CONTENT_TYPE_MOVIE, "STALKER", portalUrl, mac, movieId = movie.id,
        )
    }

    /**
     * Text of the form "mm:ss / mm:ss".
     */
    private fun PlayerActivity.position() = binding.moviePositionText.text.toString()

    private fun PlayerActivity.chrome() = binding.movieControlsOverlay.visibility

    @After
    fun closeActivities() = closeStartedActivities()

    @Test
    fun movieControlsPlayPauseSeekShowPositionAndHideByThemselves() {
        val mac = "00:1A:79:00:13:01"
        val activity = startPlayer(movie(mac).second).get()
        // " / 01:00" means ExoPlayer knows the 60 s duration, so seeks and position text can be
        // checked.
        await("duration known") { activity.position().endsWith(" / 01:00") }
        // The resolved stream path was actually fetched for this MAC.
        assertTrue(seen(mac, path = "/stalker_portal/stream/vod/file_201").isNotEmpty())
        assertEquals("Blast Point", activity.binding.moviePlaybackTitleText.text.toString())
        play(3)
        activity.binding.moviePlayPauseButton.performClick()
        val player = activity.player!!
        assertFalse(player.playWhenReady)
        assertEquals(app.getString(R.string.movie_player_play), activity.binding.moviePlayPauseButton.contentDescription)
        val paused = player.currentPosition
        assertTrue(paused > 0L)
        activity.binding.movieForwardButton.performClick()
        // The forward button seeks exactly 10,000 ms from the paused point.
        assertEquals(paused + 10_000L, player.currentPosition)
        // For example, paused at 3,200 ms, forward gives 13,200 ms, which is 13 s, so the text is
        // "00:13 / 01:00".
        val seconds = (paused + 10_000L) / 1000
        assertEquals("%02d:%02d / 01:00".format(seconds / 60, seconds % 60), activity.position())
        activity.binding.movieRewindButton.performClick()
        // Rewind undoes forward exactly, so both steps are 10 s.
        assertEquals(paused, player.currentPosition)
        // Playing, the controls hide by themselves; with auto-hide off they stay.
        activity.binding.moviePlayPauseButton.performClick()
        // Resuming shows the controls; six seconds of play hide them again.
        assertEquals(View.VISIBLE, activity.chrome())
        play(6)
        assertEquals(View.GONE, activity.chrome())
        // Saved while the activity runs. The controls brought back by DPAD_CENTER then stay up, so
        // the setting is read after the change and not only at start.
        PlaybackAutoHideControlsStorage.save(app, false)
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activity.chrome())
        play(6)
        assertEquals(View.VISIBLE, activity.chrome())
    }

    @Test
    fun stoppedMovieOffersToResumeAndItsCardShowsTheProgress() {
        val mac = "00:1A:79:00:13:02"
        val (movie, intent) = movie(mac)
        // The history card is recorded first, so stopping has a card to update with progress.
        MovieStateStorage(app).recordHistoryMovie(portalUrl, movie)
        val first = startPlayer(intent)
        await("duration known") { first.get().position().endsWith(" / 01:00") }
        play(28)
        // An entry already exists before the activity stops. Its position must fall within 15–35 s
        // after 28 s of play.
        val kept = MovieResumeStorage(app).loadEntry(portalUrl, "201", "Blast Point")!!
        assertTrue("saved as playback goes on", kept.positionMs in 15_000L..35_000L)
        // Stopping saves again, at or past the periodic save.
        first.pause().stop().destroy()
        val entry = MovieResumeStorage(app).loadEntry(portalUrl, "201", "Blast Point")!!
        assertTrue(entry.positionMs >= kept.positionMs)
        val card = MovieStateStorage(app).loadHistoryMovies(portalUrl).single()
        // The card holds whole seconds, truncated: for example, 28,600 ms gives resumeSeconds 28
        // and durationSeconds 60.
        assertEquals((entry.positionMs / 1000).toInt() to 60, card.resumeSeconds to card.durationSeconds)
        val again = startPlayer(intent).get()
        assertEquals(View.VISIBLE, again.binding.movieResumeDialog.visibility)
        assertTrue(again.binding.movieResumeTimeText.text.endsWith(" of 01:00."))
        // With a stored point and the prompt on, the player waits paused behind the dialog.
        assertFalse(again.player!!.playWhenReady)
        again.binding.movieResumeButton.performClick()
        assertEquals(View.GONE, again.binding.movieResumeDialog.visibility)
        // Resume seeks to the exact stored millisecond and starts playing.
        assertEquals(entry.positionMs, again.player!!.currentPosition)
        assertTrue(again.player!!.playWhenReady)
    }

    @Test
    fun subtitlesDialogListsTheTextTracksAndTurnsThemOnAndOff() {
        val mac = "00:1A:79:00:13:03"
        val activity = startPlayer(movie(mac).second).get()
        val player = activity.player!!
        // Subtitle options can only be listed once ExoPlayer has reported a text track group.
        await("tracks known") { player.currentTracks.groups.any { it.type == C.TRACK_TYPE_TEXT } }
        val options = activity.binding.movieSubtitleOptionsContainer
        // single fails if no button or more than one button carries the label.
        fun option(label: String) = (0 until options.childCount).map { options.getChildAt(it) as Button }.single { it.text == label }
        activity.binding.movieSubtitleButton.performClick()
        // One option for the English track, plus the option that disables subtitles.
        assertEquals(2, options.childCount)
        option("English").performClick()
        await("subtitles on") { activity.binding.movieSubtitleButton.isSelected }
        assertEquals(View.GONE, activity.binding.movieSubtitleDialog.visibility)
        // Picking English selects the single text group in ExoPlayer and closes the dialog.
        assertTrue(player.currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT }.isSelected)
        activity.binding.movieSubtitleButton.performClick()
        option(app.getString(R.string.movie_player_subtitles_disable)).performClick()
        await("subtitles off") { !activity.binding.movieSubtitleButton.isSelected }
        assertFalse(player.currentTracks.groups.single { it.type == C.TRACK_TYPE_TEXT }.isSelected)
        // A stream without text tracks: the dialog says so.
        val plain = startPlayer(movie(mac, "$base/media/sample.mp4").second).get()
        // Waiting for any tracks means the dialog below reflects a stream whose track list is
        // known to have no text.
        await("tracks known") { !plain.player!!.currentTracks.isEmpty }
        plain.binding.movieSubtitleButton.performClick()
        assertTrue(plain.binding.movieSubtitleDialogHintText.text.endsWith(app.getString(R.string.movie_player_subtitles_unavailable)))
        assertEquals(0, plain.binding.movieSubtitleOptionsContainer.childCount)
    }

    @Test
    fun clockShowsOverPlaybackWhenItsSettingIsOn() {
        val mac = "00:1A:79:00:13:04"
        val activity = startPlayer(movie(mac).second).get()
        assertEquals(View.VISIBLE, activity.binding.movieClockText.visibility)
        // One or two hour digits, a colon and two minute digits, with any suffix allowed after
        // them.
        assertTrue(activity.binding.movieClockText.text.matches(Regex("\\d{1,2}:\\d{2}.*")))
        PlaybackClockStorage.save(app, false)
        // The clock setting is read when a player starts, so a new player is started to see it
        // off.
        assertEquals(View.GONE, startPlayer(movie(mac).second).get().binding.movieClockText.visibility)
    }

    @Test
    fun decoderFailureIsRetriedOnceWithTheAlternativeDecoder() {
        val mac = "00:1A:79:00:13:05"
        // Two MP3 decoders: the first one cannot be configured, the second works.
        val format = MediaFormat.createAudioFormat("audio/mpeg", 44_100, 1)
        listOf("broken.mp3.decoder", "working.mp3.decoder").forEach { name ->
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
                ).build(),
            )
        }
        // Configuring this decoder throws, which makes the first decoder choice fail.
        ShadowMediaCodec.addDecoder("broken.mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4096, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) = Unit
            override fun onConfigured(format: MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) =
                throw IllegalStateException("decoder cannot start")
        }))
        // Drops cached decoder lists so the two new codecs are seen; the finally block clears
        // again so later tests do not reuse a list that includes them.
        MediaCodecUtil.clearDecoderInfoCache()
        try {
            val activity = startPlayer(movie(mac).second).get()
            await("retrying") { activity.meta() == app.getString(R.string.movie_player_retrying_alt_decoder) }
            // A second request for the file shows that the retry reopens the stream and does not
            // reuse the first load.
            await("streamed again") { seen(mac, path = "/stalker_portal/stream/vod/file_201").size == 2 }
            play(3)
            assertNull(activity.player!!.playerError)
            // The retry flag is set, so a further decoder failure would not be retried again.
            assertTrue(activity.movieExoDecoderRecoveryAttempted)
            // The audio track now plays through the working decoder.
            assertTrue(activity.player!!.currentTracks.groups.single { it.type == C.TRACK_TYPE_AUDIO }.isSelected)
        } finally {
            MediaCodecUtil.clearDecoderInfoCache()
        }
    }

    @Test
    fun streamThatCannotBePlayedShowsThePlaybackError() {
        val mac = "00:1A:79:00:13:06"
        val activity = startPlayer(movie(mac, "$base/media/sample.m3u8").second).get()
        await("error shown") { activity.meta() == app.getString(R.string.playback_error) }
        assertEquals(View.VISIBLE, activity.binding.playerOverlay.visibility)
        // Exactly one request: a movie stream that fails is not fetched again.
        assertEquals(1, seen(mac, path = "/media/sample.m3u8").size)
    }

    @Test
    fun resumeRulesPromptSettingOffStartsAtTheStoredPointAndShortViewingsAreNotKept() {
        val mac = "00:1A:79:00:13:07"
        val (movie, intent) = movie(mac)
        MovieStateStorage(app).recordHistoryMovie(portalUrl, movie.copy(resumeSeconds = 40, durationSeconds = 60))
        // Progress of 40,000 of 60,000 ms is stored to match the card.
        MovieResumeStorage(app).saveProgress(portalUrl, "201", "Blast Point", 40_000L, 60_000L, false)
        PlaybackResumePromptStorage.save(app, false)
        val resumed = startPlayer(intent)
        // With the prompt off, playback starts at the stored point with no dialog.
        assertEquals(View.GONE, resumed.get().binding.movieResumeDialog.visibility)
        assertTrue(resumed.get().player!!.currentPosition >= 40_000L)
        // A few seconds from the start over: under 15 s nothing is kept, on the card either.
        PlaybackResumePromptStorage.save(app, true)
        resumed.pause().stop().destroy()
        val restarted = startPlayer(intent)
        restarted.get().binding.movieStartOverButton.performClick()
        await("duration known") { restarted.get().position().endsWith(" / 01:00") }
        // Five seconds is under the 15 s threshold named above, so stopping clears the entry and
        // resets the card.
        play(5)
        restarted.pause().stop().destroy()
        assertNull(MovieResumeStorage(app).loadEntry(portalUrl, "201", "Blast Point"))
        assertEquals(0, MovieStateStorage(app).loadHistoryMovies(portalUrl).single().resumeSeconds)
    }
}
