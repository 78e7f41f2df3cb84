/*
 * Starts PlayerActivity under Robolectric the way the main screen does and checks live playback,
 * channel zapping, the programme guide, archive recordings, link renewal, the watchdog heartbeat
 * and giving up on a dead stream. Each test builds its intent with liveIntent, which asks a portal
 * client for the category's channels and the stream link. It then starts the player with
 * startPlayer and polls with await, while seen picks the test server's logged requests by cookie
 * MAC, action or path. Every test uses a MAC of its own, so its requests can be told apart on the
 * shared server. closeActivities tears the players down after each test.
 */
package com.velvilin.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.PortalClientFactory
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The player started as the main screen starts it, on the stand-in's Stalker demo portal. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The test server is shared by every test class; portalUrl adds the Stalker portal path that
     * both the client and the intent use.
     */
    private val base = TestStandIn.server.baseUrl()
    private val portalUrl = "$base/stalker_portal/c/"

    /** The live intent for a channel of a category, with the client's link and headers. */
    private fun liveIntent(mac: String, categoryId: String, channelId: String, url: String? = null, cmd: String? = null): Intent {
        // A fresh client per intent carries the given MAC, so the profile and link requests it
        // makes are the ones seen() later finds by that MAC.
        val client = PortalClientFactory.create(app, PortalConfig(portalUrl, mac))
        // single fails the test unless page 1 of the category holds exactly one channel with that
        // id.
        val channel = client.loadLiveChannelsForCategory(categoryId, 1).single { it.id == channelId }
        // url and cmd let a test swap in a bad, expired or dead link while keeping the channel's
        // title, number and category; without them the client's resolved link and the channel's
        // own cmd are used.
        return PlayerActivity.newIntent(
            app, channel.title, url ?: client.resolveLiveStream(channel), client.playbackHeaders(),
            PlayerActivity.CONTENT_TYPE_LIVE, "STALKER", portalUrl, mac,
            channelId = channel.id, channelNumber = channel.number, channelCmd = cmd ?: channel.cmd, categoryId = categoryId,
        )
    }

    @After
    fun closeActivities() = closeStartedActivities()

    @Test
    fun liveChannelPlaysWithThePortalsHeadersTitleAndMeta() {
        // The MAC is unique to this test, so seen() returns only this test's traffic.
        val mac = "00:1A:79:00:12:01"
        val activity = startPlayer(liveIntent(mac, "1", "102")).get()
        // Playback starts asynchronously, so the stream request is waited for before its headers
        // are read.
        await("stream requested") { seen(mac, path = "/stalker_portal/stream/itv/102").isNotEmpty() }
        val stream = seen(mac, path = "/stalker_portal/stream/itv/102").first().headers()
        val profile = seen(mac, "get_profile").first().headers()
        // The stream must carry the same authorization and user agent as the portal's get_profile
        // call, which shows playbackHeaders() reached the player.
        assertEquals(profile["authorization"], stream["authorization"])
        assertEquals(profile["user-agent"], stream["user-agent"])
        assertEquals("UK News 2", activity.binding.playerTitleText.text.toString())
        // The meta line is the channel number, a separator and the programme on air, and it fills
        // in only once the guide answer arrives.
        await("programme on air in the meta") { activity.meta().startsWith("102 · Now playing: ") }
        assertEquals(View.VISIBLE, activity.binding.playerOverlay.visibility)
    }

    @Test
    fun streamThatCannotBePlayedShowsThePlaybackError() {
        val mac = "00:1A:79:00:12:02"
        // The intent points at a media file the player cannot play instead of the channel's link.
        val activity = startPlayer(liveIntent(mac, "1", "102", url = "$base/media/sample.m3u8")).get()
        await("error shown") { activity.meta() == app.getString(R.string.playback_error) }
        assertEquals(View.VISIBLE, activity.binding.playerOverlay.visibility)
        // No create_link request is made for this failure; the error is shown directly.
        assertTrue(seen(mac, "create_link").isEmpty())
    }

    @Test
    fun zapPreviousAndNextInTheCategoryWithTheLiveControls() {
        val mac = "00:1A:79:00:12:03"
        val activity = startPlayer(liveIntent(mac, "2", "202")).get()
        // Channel 202 is number 11 and the first of category 2, so LEFT only reports that it is
        // already first.
        await("programme on air") { activity.meta().startsWith("11 · Now playing") }
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        await("first channel message") { activity.meta() == app.getString(R.string.player_already_first_channel) }
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT zaps to channel 201, seen as a request for its stream.
        await("next channel plays") { seen(mac, path = "/stalker_portal/stream/itv/201").isNotEmpty() }
        // The zap shows the live controls with the new channel's title and number, and the player
        // title follows.
        assertEquals(View.VISIBLE, activity.binding.liveControlsOverlay.visibility)
        assertEquals("Sport One", activity.binding.liveControlsTitleText.text.toString())
        assertEquals("12", activity.binding.liveControlsChannelText.text.toString())
        assertEquals("Sport One", activity.binding.playerTitleText.text.toString())
        await("programme on air") { activity.meta().startsWith("12 · Now playing") }
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // 201 is the last channel of the category, so a further RIGHT only shows the message.
        await("last channel message") { activity.meta() == app.getString(R.string.player_already_last_channel) }
        // CHANNEL_DOWN is handled like LEFT and goes back to Sport Two.
        activity.key(KeyEvent.KEYCODE_CHANNEL_DOWN)
        await("previous channel plays") { activity.binding.playerTitleText.text.toString() == "Sport Two" }
    }

    @Test
    fun guideShowsTodayFromThePortalOtherDaysAndTheLivePreview() {
        val mac = "00:1A:79:00:12:04"
        val activity = startPlayer(liveIntent(mac, "1", "102")).get()
        // The count before MENU lets the guide's own request be picked out of the log.
        val before = seen(mac, "get_simple_data_table").size
        activity.key(KeyEvent.KEYCODE_MENU)
        // The server answers each day with six programmes.
        await("today's programmes") { activity.liveEpgPrograms.size == 6 }
        val today = seen(mac, "get_simple_data_table").drop(before).last().query()
        // Today is asked for by channel id and the local date in ISO form.
        assertEquals("102" to LocalDate.now().toString(), today["ch_id"] to today["date"])
        assertEquals("Night Loop", activity.liveEpgPrograms.first().title)
        assertEquals(View.VISIBLE, activity.binding.liveEpgOverlay.visibility)
        assertEquals(View.VISIBLE, activity.binding.liveEpgPreview.visibility)
        // The guide keeps a small live preview with its own player while it is open.
        assertNotNull(activity.binding.liveEpgPreview.player)
        // Left to the dates, up to yesterday: that day is asked of the portal.
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP)
        await("yesterday asked") { seen(mac, "get_simple_data_table").last().query()["date"] == LocalDate.now().minusDays(1).toString() }
        // liveEpgDayOffset counts days from today, so -1 is yesterday.
        await("yesterday shown") { activity.liveEpgDayOffset == -1 && activity.liveEpgPrograms.size == 6 }
        // Back closes the guide; today opens again from the cache.
        activity.key(KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, activity.binding.liveEpgOverlay.visibility)
        // Closing the guide leaves a player attached to the main view.
        assertNotNull(activity.binding.playerView.player)
        val asked = seen(mac, "get_simple_data_table").size
        activity.key(KeyEvent.KEYCODE_MENU)
        assertEquals(6, activity.liveEpgPrograms.size)
        // Reopening today makes no new get_simple_data_table request, so the six programmes come
        // from the cache.
        assertEquals(asked, seen(mac, "get_simple_data_table").size)
    }

    @Test
    fun channelWithoutScheduleShowsTheUnavailableMessage() {
        val mac = "00:1A:79:00:12:05"
        // Channel 601 of category 6 has no schedule on the test server.
        val activity = startPlayer(liveIntent(mac, "6", "601")).get()
        activity.key(KeyEvent.KEYCODE_MENU)
        await("unavailable message") { activity.liveEpgMessage == app.getString(R.string.player_live_schedule_unavailable) }
        assertTrue(activity.liveEpgPrograms.isEmpty())
    }

    @Test
    fun pastProgrammePlaysItsRecordingAndBackReturnsToLive() {
        val mac = "00:1A:79:00:12:06"
        // The controller is kept so the live screen can be paused and resumed around the
        // recording.
        val live = startPlayer(liveIntent(mac, "1", "102"))
        val activity = live.get()
        activity.key(KeyEvent.KEYCODE_MENU)
        await("today's programmes") { activity.liveEpgPrograms.isNotEmpty() }
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP)
        await("yesterday shown") { activity.liveEpgDayOffset == -1 && activity.liveEpgPrograms.isNotEmpty() }
        // RIGHT moves from the dates into the programme list and CENTER plays its first programme.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        await("recording opened") { shadowOf(activity).peekNextStartedActivity() != null }
        val link = seen(mac, "create_link").last().query()
        val yesterday = LocalDate.now().minusDays(1).toString().replace("-", "")
        // The archive link is asked for with type tv_archive and a cmd built from the channel id,
        // yesterday's date without dashes and a programme suffix.
        assertEquals("tv_archive" to "auto /media/102-$yesterday-1.mpg", link["type"] to link["cmd"])
        assertEquals(View.GONE, activity.binding.liveEpgOverlay.visibility)
        // The live screen is paused and stopped, as it would be when covered, before the activity
        // it launched is started.
        live.pause().stop()
        val recording = startPlayer(shadowOf(activity).nextStartedActivity).get()
        // A recording's title is the channel title and the programme title joined by " - ".
        assertEquals("UK News 2 - Night Loop", recording.binding.playerTitleText.text.toString())
        await("recording streamed") { seen(mac, path = "/stalker_portal/stream/tv_archive/102-$yesterday-1").isNotEmpty() }
        recording.key(KeyEvent.KEYCODE_BACK)
        assertTrue(recording.isFinishing)
        // The live stream requests are counted so the return to live can be seen as a new one.
        val liveStreams = seen(mac, path = "/stalker_portal/stream/itv/102").size
        live.restart().resume()
        await("live again") { seen(mac, path = "/stalker_portal/stream/itv/102").size > liveStreams }
    }

    @Test
    fun expiredLiveLinkIsPlayedAgainWithAFreshLink() {
        val mac = "00:1A:79:00:12:07"
        // The test server treats this play_token as expired.
        val activity = startPlayer(liveIntent(mac, "1", "102", url = "$base/stalker_portal/stream/itv/102.m3u8?play_token=expired")).get()
        await("fresh link streamed") {
            seen(mac, path = "/stalker_portal/stream/itv/102").any { it.query()["play_token"] != "expired" }
        }
        // Exactly one create_link is made, so the fresh link is asked for once and then played.
        assertEquals(1, seen(mac, "create_link").size)
        assertTrue(activity.meta() != app.getString(R.string.playback_error))
    }

    @Test
    fun heartbeatReachesThePortalWhilePlayingAndStopsWithPlayback() {
        val mac = "00:1A:79:00:12:08"
        val controller = startPlayer(liveIntent(mac, "1", "102"))
        await("first heartbeat") { seen(mac, "get_events").isNotEmpty() }
        // The heartbeat is a get_events request of type watchdog.
        assertEquals("watchdog", seen(mac, "get_events").first().query()["type"])
        // 61 seconds of looper time are enough for a second heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        await("second heartbeat") { seen(mac, "get_events").size == 2 }
        controller.pause().stop()
        // After stop, three minutes of looper time plus a real-time sleep for the player's threads
        // bring no further heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        Thread.sleep(300)
        assertEquals(2, seen(mac, "get_events").size)
    }

    @Test
    fun liveRetryIsTriedOnceAndARefusedRecordingLinkSaysSo() {
        val mac = "00:1A:79:00:12:09"
        val dead = "$base/media/dead-live.ts"
        // Both the link and the channel command point at the same dead path.
        val activity = startPlayer(liveIntent(mac, "1", "102", url = dead, cmd = "ffmpeg $dead")).get()
        await("error after the one retry") { activity.meta() == app.getString(R.string.playback_error) }
        // The media path is counted across all MACs, with no cookie filter.
        val attempts = seen(null, path = "/media/dead-live").size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(500)
        // Thirty more seconds bring no new attempt, so retrying has ended once the error shows.
        assertEquals(attempts, seen(null, path = "/media/dead-live").size)
        // A programme the portal has no recording for: the guide says the recording failed.
        activity.key(KeyEvent.KEYCODE_MENU)
        await("guide") { activity.liveEpgPrograms.isNotEmpty() }
        // A blank eventId gives a programme the portal has no recording for.
        val program = activity.liveEpgPrograms.first().copy(eventId = "")
        // playSelectedEpgProgram takes a generation number; it is taken from liveEpgRequestSeq
        // after the increment, so it is the newest one.
        val generation = ++activity.liveEpgRequestSeq
        // The call is suspending, so it runs in the activity's lifecycle scope.
        activity.lifecycleScope.launch { activity.playSelectedEpgProgram(generation, "102", program) }
        await("recording failed") { activity.liveEpgMessage == app.getString(R.string.epg_recording_failed) }
    }
}
