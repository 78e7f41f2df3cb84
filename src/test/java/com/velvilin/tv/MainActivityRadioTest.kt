/*
 * Drives the radio page of MainActivity under Robolectric on a landscape TV configuration, and
 * reads every result from the activity's adapters, recycler rows and text views. Each test starts
 * in openRadio: the shared host setup, a created and resumed activity, a wait for the demo portal
 * connection, a click on the radio nav entry, and a wait until stations are loaded and laid out.
 * The helpers groups and stations turn the group adapter and the visible station rows into plain
 * strings, so assertions compare lists. Row clicks go through click, which scrolls a row into view
 * before pressing it, and search fills and confirms the search dialog.
 */
package com.velvilin.tv

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.model.LiveChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The radio page on the stand-in's demo portal, used through its views on a TV-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class MainActivityRadioTest {
    /**
     * Set in openRadio before every test; every helper below reads it.
     */
    private lateinit var activity: MainActivity

    @After
    fun closeActivities() = closeStartedActivities()

    @Before
    fun openRadio() {
        startMainScreenTestHost()
        // setupForTest records the controller so closeActivities destroys this activity after the
        // test.
        activity = Robolectric.buildActivity(MainActivity::class.java).setupForTest().get()
        // The connected config stays null until the demo portal has connected and loaded its
        // catalogue, and the radio page needs it.
        awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }
        activity.binding.navRadioButton.performClick()
        // Both conditions are needed: stations() reads laid-out child views only, so stations that
        // are loaded but not yet bound would give an empty list.
        awaitMain(message = "radio stations") { activity.radioStations.isNotEmpty() && activity.binding.radioStationsRecycler.childCount > 0 }
    }

    /**
     * Gives each group row as "title count", for example "A–F 2". itemAt is expected to be
     * non-null for every position below itemCount.
     */
    private fun groups() = (0 until activity.radioGroupAdapter.itemCount).map { activity.radioGroupAdapter.itemAt(it)!!.let { g -> "${g.title} ${g.channelCount}" } }

    /**
     * Reads only the rows attached as children, so the list holds the visible titles in screen
     * order and not the whole adapter. The tests expect all five stations to fit on this screen.
     */
    private fun stations() = activity.binding.radioStationsRecycler.let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.channelTitleText)!!.text.toString() }
    }

    /** Clicks the row, then lets the screen settle unless told not to. */
    private fun RecyclerView.click(position: Int, idle: Boolean = true) {
        // A row off screen has no view holder, so the list scrolls first and then waits for layout
        // before the !! below.
        scrollToPosition(position)
        awaitMain { findViewHolderForAdapterPosition(position) != null }
        findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // With idle false, the caller sees the state right after the click, such as the buffering
        // badge before playback goes live.
        if (idle) awaitMain { true }
    }

    /**
     * The child index of the title is used as the adapter position. This holds only while the list
     * is unscrolled and the title is visible.
     */
    private fun clickStation(title: String, idle: Boolean = true) =
        activity.binding.radioStationsRecycler.click(stations().indexOf(title), idle)

    private fun text(view: TextView) = view.text.toString()

    @Test
    fun groupsAllFavouritesRecentAndLetterRangesWithTheirStations() {
        // The group order is fixed: all, favourites, recent, then six letter ranges. The range
        // counts 2+1+1+0+0+1 add up to the 5 in "All stations".
        assertEquals(
            listOf("All stations 5", "Favourites 0", "Recently played 0", "A–F 2", "G–L 1", "M–R 1", "S–T 0", "U–W 0", "X–Z 1"),
            groups()
        )
        // The default order is by name, A to Z.
        assertEquals(listOf("Ambient Sky", "Classic Hall", "Jazz Wave", "Rock Road", "Zero Signal"), stations())
        // Position 3 is the A–F range.
        activity.binding.radioGroupsRecycler.click(3)
        assertEquals(listOf("Ambient Sky", "Classic Hall"), stations())
        // Position 2 is "Recently played", which is empty in a fresh test, so no rows show and the
        // empty text explains why.
        activity.binding.radioGroupsRecycler.click(2)
        assertEquals(emptyList<String>(), stations())
        assertEquals(activity.getString(R.string.empty_recent_radio), text(activity.binding.radioStationsEmptyText))
    }

    @Test
    fun sortByNameBothWaysAndSearchByName() {
        // One press switches from A–Z to Z–A. The list, the status line and the button label all
        // change.
        activity.binding.radioSortButton.performClick()
        awaitMain { true }
        assertEquals(listOf("Zero Signal", "Rock Road", "Jazz Wave", "Classic Hall", "Ambient Sky"), stations())
        assertEquals(activity.getString(R.string.status_radio_sort_z_to_a), text(activity.binding.statusText))
        assertEquals(activity.getString(R.string.sort_action_z_to_a), text(activity.binding.radioSortText))

        // The query is trimmed and matched without regard to case: "  WAVE " finds "Jazz Wave",
        // and the status repeats the trimmed "WAVE".
        search("  WAVE ")
        assertEquals(listOf("Jazz Wave"), stations())
        assertEquals(activity.getString(R.string.status_radio_search_results, 1, "WAVE"), text(activity.binding.statusText))
        search("nothing like it")
        assertEquals(activity.getString(R.string.empty_search_radio), text(activity.binding.radioStationsEmptyText))
        // An empty query brings back all five stations, with its own blank-search status.
        search("")
        assertEquals(5, stations().size)
        assertEquals(activity.getString(R.string.status_radio_search_blank), text(activity.binding.statusText))
    }

    /** Types the name into the search dialog and confirms. */
    private fun search(name: String) {
        // getLatestDialog returns the dialog shown last, so it must be read right after the click
        // opens it.
        activity.binding.radioSearchButton.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's view tree breadth-first and stops at the first EditText found.
        val views = ArrayDeque<View>(listOf(dialog.window!!.decorView))
        while (views.first() !is EditText) views.removeFirst().let { if (it is ViewGroup) (0 until it.childCount).forEach { i -> views += it.getChildAt(i) } }
        (views.first() as EditText).setText(name)
        // The positive button applies the query, and awaitMain lets the list rebind.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitMain { true }
    }

    @Test
    fun aStationPlaysInTheScreenAndJoinsRecent() {
        // idle false lets the buffering badge be read before the stream starts.
        clickStation("Jazz Wave", idle = false)
        assertEquals(activity.getString(R.string.radio_preview_badge_buffering), text(activity.binding.radioPlaybackBadgeText))
        assertEquals("Jazz Wave", text(activity.binding.radioPreviewTitleText))
        // The meta line holds "3 · All stations", ending with the title of the group the station
        // was picked from.
        assertEquals("3 · All stations", text(activity.binding.radioPreviewMetaText))
        awaitMain(message = "playing") { text(activity.binding.radioPlaybackBadgeText) == activity.getString(R.string.radio_preview_badge_live) }
        // Both requests come from the test server's request log, taking the last match of each.
        val stream = TestStandIn.server.requests().last { it.path() == "/stalker_portal/stream/direct/radio-1.m3u8" }
        val handshake = TestStandIn.server.requests().last { it.query()["action"] == "get_profile" }
        // The stream request must carry the same user-agent as the get_profile handshake.
        assertEquals(handshake.headers()["user-agent"], stream.headers()["user-agent"])
        // Once playback is live, the recent group's count goes from 0 to 1.
        assertEquals("Recently played 1", groups()[2])
        activity.binding.radioGroupsRecycler.click(2)
        assertEquals(listOf("Jazz Wave"), stations())
    }

    @Test
    fun aStationWhoseStreamCannotBeResolvedShowsTheError() {
        clickStation("Zero Signal")
        // For this station, create_link answers with an error. The badge ends at paused, the error
        // shows both on the visualizer and on the status line, and the station is not added to
        // recent.
        awaitMain(message = "error") { text(activity.binding.radioPlaybackBadgeText) == activity.getString(R.string.radio_preview_badge_paused) }
        assertEquals("create_link failed: nothing_to_play", text(activity.binding.radioVisualizerStatusText))
        assertEquals("create_link failed: nothing_to_play", text(activity.binding.statusText))
        assertEquals("Recently played 0", groups()[2])
    }

    @Test
    fun aStationPickedWhileAnotherFailsToResolvePlaysWithoutItsError() {
        val list = activity.binding.radioStationsRecycler
        // Both rows are looked up before either click, so the second click lands while the first
        // station's link is still resolving. The late failure of the first must not replace the
        // live playback of the second.
        listOf("Zero Signal", "Jazz Wave").map { list.findViewHolderForAdapterPosition(stations().indexOf(it))!!.itemView }
            .forEach { it.performClick() }
        awaitMain(message = "playing") { text(activity.binding.radioPlaybackBadgeText) == activity.getString(R.string.radio_preview_badge_live) }
        assertEquals("Jazz Wave", text(activity.binding.radioPreviewTitleText))
    }

    @Test
    fun aSelectionHeldOverAScrollGivesWayToANewerOne() {
        val list = activity.binding.radioStationsRecycler
        fun id(title: String) = activity.radioStations.first { it.title == title }.id
        // The first selection is made while a smooth scroll runs. stopScroll ends it, and only the
        // newer selection may end up marked selected.
        list.smoothScrollBy(0, 100)
        activity.radioStationAdapter.setSelectedId(id("Jazz Wave"))
        list.stopScroll()
        activity.radioStationAdapter.setSelectedId(id("Rock Road"))
        awaitMain { true }
        // Pairs each visible title with its child's isSelected flag by index.
        assertEquals(listOf("Rock Road"), stations().filterIndexed { index, _ -> list.getChildAt(index).isSelected })
    }

    @Test
    fun addAndRemoveAFavouriteStation() {
        // Selecting the station first makes the favourite button act on Rock Road.
        clickStation("Rock Road")
        // The button toggles: the first press adds the station, the count becomes 1 and the label
        // turns to "remove", and the second press undoes both.
        activity.binding.radioFavouriteButton.performClick()
        assertEquals("Favourites 1", groups()[1])
        assertEquals(activity.getString(R.string.remove_from_favourite), text(activity.binding.radioFavouriteText))
        assertEquals(activity.getString(R.string.status_radio_favourite_added, "Rock Road"), text(activity.binding.statusText))
        activity.binding.radioFavouriteButton.performClick()
        assertEquals("Favourites 0", groups()[1])
        assertEquals(activity.getString(R.string.add_to_favourite), text(activity.binding.radioFavouriteText))
    }

    @Test
    fun letterRangesNameOrderWithNumberTiesAndRecentOrder() {
        // Only the id, title and number are used by the checks below.
        fun station(id: String, title: String, number: String) = LiveChannel(id, title, number, "", emptyList())
        // Replacing radioStations swaps out the portal's stations for the rest of this test.
        activity.radioStations = listOf(
            station("1", "fm Twelve", "12"), station("2", "FM TWELVE", "7"), station("3", "Gold", "2"),
            station("4", "90s Hits", "1"), station("5", "Zulu", "3")
        )
        fun ids(groupId: String) = activity.radioGroupStations(groupId).map { it.id }
        // The letter range ignores case, so "fm Twelve" and "FM TWELVE" both fall in A–F. Station
        // 4, "90s Hits", is in none of the three ranges checked.
        assertEquals(listOf("1", "2"), ids("__radio_af"))
        assertEquals(listOf("3"), ids("__radio_gl"))
        assertEquals(listOf("5"), ids("__radio_xz"))
        activity.selectRadioGroup(RADIO_GROUP_ALL)
        // Name order ignores case and puts "90s Hits" first. The two equal names are ordered by
        // number as a numeral, 7 before 12, so 2 comes before 1; as text, "12" would sort first.
        assertEquals(listOf("4", "2", "1", "3", "5"), activity.visibleRadioStations().map { it.id })
        activity.toggleRadioSort()
        // Z–A reverses the names, but the tie still orders by ascending number, so 2 still comes
        // before 1.
        assertEquals(listOf("5", "3", "2", "1", "4"), activity.visibleRadioStations().map { it.id })
        // Recording 5, 4 and then 1 makes 1 the newest. Recent lists the newest first, 1, 4, 5,
        // whatever the Z–A sort says.
        listOf("5", "4", "1").forEach { activity.radioStateStorage.recordRecentKey(activity.radioPortalScope(), it) }
        activity.selectRadioGroup(RADIO_GROUP_RECENT)
        assertEquals(listOf("1", "4", "5"), activity.visibleRadioStations().map { it.id })
    }
}
