/*
 * Drives MainActivity's Live TV screen end to end against the demo portal at TestStandIn.server.
 * It reads back what a user would see: category and channel rows, status text, dialogs, preview
 * panes and started activities. Each test calls start, which builds the activity, waits until the
 * portal connection is verified and only then presses Live (or runs another action). That way the
 * catalogue is loaded before any row is touched. Row and key helpers act and then idle the main
 * looper, while awaitMain polls for work that finishes later, such as paging, previews and
 * favourite updates. History, hidden categories or favourites are seeded before start, through
 * storage classes or a portal client.
 */
package com.velvilin.tv

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.LiveTvStateStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.PortalClientFactory
import com.velvilin.tv.ui.CategoryAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Live TV on the stand-in's demo portal, used as a user would: focus, OK, Menu, Back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class MainActivityLiveTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the URL is built from the server's base URL each time it is read; history,
     * hidden categories and last-played state are all keyed by it.
     */
    private val demoUrl get() = TestStandIn.server.baseUrl() + "/stalker_portal/c/"

    @Before
    fun standIn() = startMainScreenTestHost()

    @After
    fun closeActivities() = closeStartedActivities()

    /**
     * The destination runs on the Live nav button; it clicks by default, while start { } leaves
     * the activity on its home screen.
     */
    private fun start(destination: View.() -> Unit = { performClick() }): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setupForTest().get()
        // Nothing is touched until the connected portal config is set; calling the destination
        // earlier would act on an empty catalogue.
        awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }
        activity.binding.navLiveButton.destination()
        idle()
        return activity
    }

    /**
     * Runs every task already queued on the main looper; posted work with a delay or on other
     * threads is left to awaitMain.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun RecyclerView.row(position: Int): View {
        // Scrolling first makes the RecyclerView bind a holder for the position; without it
        // findViewHolderForAdapterPosition returns null for rows off screen and the !! throws.
        scrollToPosition(position)
        idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Each row becomes its non-empty TextView children joined with "|", e.g. title and count as
     * "All channels|32". Every child must be a TextView or the cast fails.
     */
    private fun RecyclerView.texts(): List<String> = (0 until adapter!!.itemCount).map { position ->
        val row = row(position) as ViewGroup
        (0 until row.childCount).map { (row.getChildAt(it) as TextView).text }.filter { it.isNotEmpty() }.joinToString("|")
    }

    private fun MainActivity.category(title: String): View {
        val adapter = binding.categoriesRecycler.adapter as CategoryAdapter
        // Takes the first row whose item has this exact title and throws if none has it; with a
        // group expanded, a child title can appear more than once.
        val position = (0 until adapter.itemCount).first { adapter.itemAt(it)?.title == title }
        return binding.categoriesRecycler.row(position)
    }

    private fun MainActivity.key(code: Int) {
        // Both down and up are sent, as a remote would, before idling so the handlers' effects are
        // visible.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    private fun MainActivity.status() = binding.statusText.text.toString()

    /**
     * Counts the requests the server has recorded whose path starts with the prefix, over the
     * whole test so far.
     */
    private fun streamRequests(path: String) = TestStandIn.server.requests().count { it.path().startsWith(path) }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types into the dialog shown last and presses its positive button; gives its text field. */
    private fun answerDialog(text: String): EditText {
        // Depth-first search that returns the first EditText found under this view, or null.
        fun View.editText(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }
        val input = latestDialog().window!!.decorView.editText()!!
        input.setText(text)
        // The positive button runs the dialog's handler, which may set an error on the returned
        // field instead of closing.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return input
    }

    @Test
    fun categoriesWithAllFavouritesHistoryGroupsAndCounts() {
        // "+" marks a collapsed group and "-" an expanded one; UK's 26 is Kids 1 + News 23 +
        // Sports 2.
        val activity = start()
        val list = activity.binding.categoriesRecycler
        assertEquals(
            listOf("All channels|32", "Favourites|0", "History|0", "+ UK|26", "+ FR|2", "Adult|1", "Music|1", "Other|2"),
            list.texts()
        )
        assertEquals("8 categories", activity.binding.categoriesCountText.text.toString())
        activity.category("UK").performClick()
        // Expanding inserts UK's three children right after it, pushing FR from row 4 to row 7.
        assertEquals(listOf("- UK|26", "Kids|1", "News|23", "Sports|2", "+ FR|2"), list.texts().subList(3, 8))
        assertEquals("UK opened", activity.status())
        activity.category("UK").performClick()
        assertEquals("+ UK|26", list.texts()[3])
        // Collapsing removes the child rows again, back to the original 8.
        assertEquals(8, list.adapter!!.itemCount)
    }

    @Test
    fun oneCategoryIdInTwoGroupsKeepsTwoRowIds() {
        val adapter = CategoryAdapter(onFocused = {}, onSelected = {})
        adapter.submitItems(listOf(LiveCategory("1", "News", 3, parentGroupId = "UK"), LiveCategory("1", "News", 2, parentGroupId = "FR")))
        // The same category id "1" under two parent groups must give distinct item ids, so the row
        // id has to depend on the group as well.
        assertNotEquals(adapter.getItemId(0), adapter.getItemId(1))
    }

    @Test
    fun channelsOfACategoryWithNumbersAndMorePagesWhileScrolling() {
        // A portal served page by page (five channels a page): the catalogue comes without channels.
        val mac = "00:1A:79:00:0B:14"
        PortalStorage(app).updateDefaultMac(mac)
        PortalClientFactory.create(app, PortalConfig(demoUrl, mac)).loadLiveChannelsForCategory("1", 1)
        val activity = start()
        val channels = activity.binding.liveEmbeddedChannelsRecycler
        activity.category("UK").performClick()
        activity.category("News").requestFocus()
        // Waits for at least one page of five and for the loading job to stop before checking that
        // not all 23 arrived.
        awaitMain(message = "first pages") { channels.adapter!!.itemCount >= 5 && activity.liveChannelsJob?.isActive != true }
        val firstCount = channels.adapter!!.itemCount
        assertTrue(firstCount < 23)
        assertEquals("101  UK News 1", (channels.row(0) as ViewGroup).let { (it.getChildAt(0) as TextView).text.toString() })
        // Each pass binds the last loaded row, which should trigger the next page, then waits for
        // the count to grow; 23 channels at five a page take five pages.
        while (channels.adapter!!.itemCount < 23) {
            val before = channels.adapter!!.itemCount
            channels.row(before - 1)
            awaitMain(message = "next page") { channels.adapter!!.itemCount > before }
        }
        assertEquals("123  UK News 23", (channels.row(22) as ViewGroup).let { (it.getChildAt(0) as TextView).text.toString() })
        // The total of 23 is shown even though the list was filled in pages.
        assertEquals("Channel 1 of 23", activity.binding.liveEmbeddedChannelCountText.text.toString())
    }

    @Test
    fun focusedChannelPreviewsWithNowNextAndAFailingOneShowsTheErrorAfterOneRetry() {
        val activity = start()
        val binding = activity.binding
        activity.category("All channels").requestFocus()
        binding.liveEmbeddedChannelsRecycler.row(0).requestFocus()
        // The preview counts as playing once its overlay is hidden and the guide line starting
        // "Now " is shown.
        awaitMain(message = "preview playing") { !binding.liveBrowsePreviewOverlay.isShown && binding.liveBrowsePreviewMetaText.text.startsWith("Now ") }
        assertEquals("11  Sport Two", binding.liveBrowsePreviewTitleText.text.toString())
        // Now and next as the portal's guide gives them for today (one programme late at night).
        val guide = activity.currentClient!!.loadLiveEpgPrograms("202", activity.livePreviewEpgDateParam(), 3)
        assertEquals(
            guide.take(2).joinToString("\n") { "${it.timeRangeText()}: ${it.title}" },
            binding.liveBrowsePreviewMetaText.text.toString().replace(Regex("(?m)^(Now|Next) "), "")
        )
        // The preview must have fetched this channel's stream from the portal.
        assertTrue(streamRequests("/stalker_portal/stream/direct/202") > 0)

        val offAir = activity.allChannels.indexOfFirst { it.title == "Off Air" }
        binding.liveEmbeddedChannelsRecycler.row(offAir).requestFocus()
        awaitMain(message = "preview error") { binding.liveBrowsePreviewStatusText.text == app.getString(R.string.live_preview_error) }
        val attempts = streamRequests("/media/off-air")
        // Two attempts, the first and its one retry, of four requests each (ExoPlayer's own three
        // load retries); then nothing more.
        assertEquals(8, attempts)
        // awaitMain with an always-false condition just lets three seconds pass; runCatching
        // swallows its timeout, then the request count must not have grown.
        runCatching { awaitMain(3_000) { false } }
        assertEquals(attempts, streamRequests("/media/off-air"))
        assertTrue(binding.liveBrowsePreviewOverlay.isShown)
    }

    @Test
    fun channelPlaysFullScreenWithItsLinkAndHeadersAndIsRecordedInTheHistory() {
        val activity = start()
        activity.category("UK").performClick()
        activity.category("News").requestFocus()
        // Row 1 of News is UK News 2, channel 102.
        activity.binding.liveEmbeddedChannelsRecycler.row(1).performClick()
        awaitMain(message = "player started") { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        val extras = intent.extras!!
        assertEquals("UK News 2", extras.getString("extra_title"))
        assertTrue(extras.getString("extra_url")!!.contains("/stalker_portal/stream/itv/102.m3u8?play_token="))
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val headers = extras.getSerializable("extra_headers") as Map<String, String>
        assertEquals(activity.currentClient!!.playbackHeaders(), headers)
        assertTrue(headers.values.any { it.startsWith("Bearer ") })
        assertEquals(PlayerActivity.CONTENT_TYPE_LIVE, extras.getString("extra_content_type"))
        // The player gets the channel's id, number, command and the id of the category it was
        // opened from.
        assertEquals(listOf("102", "102", "ffmpeg http://localhost/ch/102_", "1"),
            listOf("extra_channel_id", "extra_channel_number", "extra_channel_cmd", "extra_category_id").map { extras.getString(it) })
        assertEquals(listOf("102"), LiveTvStateStorage(app).loadHistoryChannelIds(demoUrl))
        assertEquals("1", LiveTvStateStorage(app).loadLastPlayedSelection(demoUrl)?.categoryId)
        // The History row's count updates right after playback starts, without reopening Live.
        assertEquals("History|1", activity.binding.categoriesRecycler.texts()[2])
    }

    @Test
    fun liveOpensOnTheChannelPlayedLastInsideItsGroup() {
        // Played last (as the player records a channel zapped to): UK News 2 in News, inside UK.
        LiveTvStateStorage(app).recordHistoryChannelId(demoUrl, "102", "1")
        val activity = start()
        // Opening Live expands UK and selects News, the category recorded with channel 102.
        assertEquals(listOf("- UK|26", "Kids|1", "News|23"), activity.binding.categoriesRecycler.texts().subList(3, 6))
        assertEquals("1" to "UK News 2", activity.currentLiveCategory?.id to activity.selectedLiveChannel?.title)
        assertTrue(activity.binding.liveEmbeddedChannelsRecycler.row(1).isFocused)
        // A category no longer listed leaves Live as it opens with nothing played.
        CategoryVisibilityStorage(app).setHidden(CategoryVisibilityStorage.Kind.TV, demoUrl, "1", true)
        val hidden = start()
        // With News hidden, UK counts 26 − 23 = 3 and no category is selected.
        assertEquals(null to "+ UK|3", hidden.currentLiveCategory to hidden.binding.categoriesRecycler.texts()[3])
    }

    @Test
    fun protectedChannelAndCategoryAskForTheParentalPassword() {
        val activity = start()
        val binding = activity.binding
        activity.category("All channels").requestFocus()
        val lateNight = binding.liveEmbeddedChannelsRecycler.row(activity.allChannels.indexOfFirst { it.title == "Late Night" })
        lateNight.requestFocus()
        // Focusing a protected channel shows the locked message instead of previewing it.
        assertEquals(app.getString(R.string.live_parental_preview_locked), binding.liveBrowsePreviewStatusText.text.toString())
        lateNight.performClick()
        idle()
        // Cancelling the password prompt must leave the channel locked and start no player.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Late Night stays locked", activity.status())
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        activity.category("Adult").requestFocus()
        assertEquals(app.getString(R.string.live_parental_category_locked), binding.liveEmbeddedChannelsEmptyText.text.toString())
        activity.category("Adult").performClick()
        idle()
        // A blank answer and a wrong one each set a different error on the field and keep the
        // prompt open.
        assertEquals(app.getString(R.string.live_parental_password_blank), answerDialog("").error.toString())
        assertEquals(app.getString(R.string.live_parental_password_invalid), answerDialog("1234").error.toString())
        assertTrue(latestDialog().isShowing)
        // The demo portal accepts "0000", which opens the category's own channel list.
        answerDialog("0000")
        assertFalse(latestDialog().isShowing)
        assertTrue(binding.liveChannelsContentView.isShown)
        assertEquals(listOf("50  Late Night"), binding.channelsRecycler.texts())
        // Back leaves that list for the Live browse view.
        activity.key(KeyEvent.KEYCODE_BACK)
        assertTrue(binding.liveContentView.isShown && !binding.liveChannelsContentView.isShown)
    }

    @Test
    fun favouriteChannelsAreKeptOnThePortalAndShownInFavourites() {
        val portal = PortalClientFactory.create(app, PortalConfig(demoUrl, PortalStorage(app).loadDefaultMac()))
        // Favourites are seeded on the portal itself, not locally, before the activity starts.
        portal.setFavoriteChannelIds(listOf("201"))
        val activity = start()
        val binding = activity.binding
        // Favourites load separately from the catalogue, so the count is only checked after they
        // arrive.
        awaitMain(message = "favourites loaded") { activity.favoriteLiveChannelIds.isNotEmpty() }
        assertEquals("Favourites|1", binding.categoriesRecycler.texts()[1])
        activity.category("Music").requestFocus()
        binding.liveEmbeddedChannelsRecycler.row(0).requestFocus()
        binding.liveBrowseFavouriteButton.performClick()
        awaitMain(message = "added") { activity.status() == "Music Box added to favourites" }
        // The add is written back to the portal, which now holds both ids.
        assertEquals(setOf("201", "401"), portal.loadFavoriteChannelIds())
        assertEquals("Remove from favourites", binding.liveBrowseFavouriteText.text.toString())
        activity.category("Favourites").requestFocus()
        // Sport One (12) sorts before Music Box (40) although Music Box was added later.
        assertEquals(listOf("12  Sport One", "40  Music Box"), binding.liveEmbeddedChannelsRecycler.texts())

        binding.liveEmbeddedChannelsRecycler.row(0).requestFocus()
        binding.liveBrowseFavouriteButton.performClick()
        awaitMain(message = "removed") { activity.status() == "Sport One removed from favourites" }
        assertEquals(setOf("401"), portal.loadFavoriteChannelIds())
        assertEquals(listOf("40  Music Box"), binding.liveEmbeddedChannelsRecycler.texts())
        // The count stays 1 because one favourite was added and one removed.
        assertEquals("Favourites|1", binding.categoriesRecycler.texts()[1])
    }

    @Test
    fun channelsSortByNameAndAreSearchedByName() {
        val activity = start()
        val binding = activity.binding
        activity.category("UK").performClick()
        activity.category("News").requestFocus()
        val browse = binding.liveEmbeddedChannelsRecycler
        // Before sorting, channels are in number order.
        assertEquals(listOf("101  UK News 1", "102  UK News 2"), browse.texts().take(2))
        binding.liveBrowseSortButton.performClick()
        assertEquals("Channels sorted A–Z", activity.status())
        // A–Z compares titles as plain text, so "UK News 10" and "UK News 11" come before "UK News
        // 2".
        assertEquals(listOf("101  UK News 1", "110  UK News 10", "111  UK News 11"), browse.texts().take(3))
        assertEquals("Sort Z–A", binding.liveBrowseSortText.text.toString())
        binding.liveBrowseSortButton.performClick()
        // The second press reverses the order, so "UK News 9" is first.
        assertEquals(listOf("109  UK News 9", "108  UK News 8"), browse.texts().take(2))

        // Clicking News opens its full channel list, where the search runs.
        activity.category("News").performClick()
        binding.liveSearchButton.performClick()
        idle()
        answerDialog("news 2")
        assertEquals(
            listOf("123  UK News 23", "122  UK News 22", "121  UK News 21", "120  UK News 20", "102  UK News 2"),
            binding.channelsRecycler.texts()
        )
        assertEquals("5 channels found for “news 2”", activity.status())
        assertEquals("Results for “news 2”", binding.channelsHeader.text.toString())
    }

    @Test
    fun homeContinueTvRowOpensAndRemovesRecentChannels() {
        // Recorded oldest first: 401, then 201.
        LiveTvStateStorage(app).recordHistoryChannelId(demoUrl, "401")
        LiveTvStateStorage(app).recordHistoryChannelId(demoUrl, "201")
        val activity = start { }
        val row = activity.binding.homeTvHistoryRecycler
        // The most recent channel, 201 (Sport One), comes first.
        assertEquals(listOf("12  Sport One", "40  Music Box"), row.texts())
        row.row(1).requestFocus()
        // Menu on a focused history row removes that channel from the row and from storage.
        activity.key(KeyEvent.KEYCODE_MENU)
        assertEquals("Music Box removed from history", activity.status())
        assertEquals(listOf("12  Sport One"), row.texts())
        assertEquals(listOf("201"), LiveTvStateStorage(app).loadHistoryChannelIds(demoUrl))

        row.row(0).performClick()
        awaitMain(message = "player started") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("201", shadowOf(activity).nextStartedActivity.getStringExtra("extra_channel_id"))
        row.row(0).requestFocus()
        activity.key(KeyEvent.KEYCODE_MENU)
        // Removing the last entry shows the empty text instead of the row.
        assertTrue(activity.binding.homeTvHistoryEmptyText.isShown)
    }

    @Test
    fun hiddenCategoriesAreLeftOutAndSearchTellsBlankAndEmptyApart() {
        listOf("2", "4", "7", "8").forEach {
            // Categories 2, 4, 7 and 8 are hidden for TV on this portal before the activity
            // starts.
            CategoryVisibilityStorage(app).setHidden(CategoryVisibilityStorage.Kind.TV, demoUrl, it, true)
        }
        val activity = start()
        val binding = activity.binding
        assertEquals(
            listOf("All channels|32", "Favourites|0", "History|0", "+ UK|24", "Adult|1", "Other|2"),
            binding.categoriesRecycler.texts()
        )
        assertEquals("4 categories", binding.categoriesCountText.text.toString())
        activity.category("UK").performClick()
        // Sports is gone from UK's children, and Adult follows them as the next top-level row.
        assertEquals(listOf("- UK|24", "Kids|1", "News|23", "Adult|1"), binding.categoriesRecycler.texts().subList(3, 7))

        activity.category("Other").requestFocus()
        binding.liveBrowseInlineSearchButton.performClick()
        answerDialog("zzz")
        assertEquals("No channels found for “zzz”", activity.status())
        // An empty result clears the list and shows the empty-search text.
        assertEquals(app.getString(R.string.empty_search_channels), binding.liveEmbeddedChannelsEmptyText.text.toString())
        assertTrue(binding.liveEmbeddedChannelsEmptyText.isShown)
        binding.liveBrowseInlineSearchButton.performClick()
        answerDialog("  ")
        assertEquals(app.getString(R.string.status_live_search_blank), activity.status())
        // A blank query is refused with its own status and brings back the category's two
        // channels, not the empty result.
        assertEquals(listOf("60  Misc TV", "61  Off Air"), binding.liveEmbeddedChannelsRecycler.texts())
    }
}
