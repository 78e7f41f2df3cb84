/*
 * Drives MainActivity under Robolectric in a 1280x720 mdpi television configuration, working its
 * movie categories, grid, sort and search dialogs, detail page, series browser and home history
 * row as a remote-control user would. Each test stores the settings it needs, then calls
 * openMovies, which builds the activity, waits for the catalogue and switches to the movies page.
 * Tests snapshot the size of the server's request log before an action, so portalCalls counts only
 * the vod requests that action caused. Asynchronous results are checked by waiting on a visible
 * condition through awaitMain rather than by reading state at once.
 */
package com.velvilin.tv

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.MovieFavoriteStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.MovieResumeStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PosterCornerStyleMode
import com.velvilin.tv.network.PortalClient
import com.velvilin.tv.ui.SeriesBrowserAdapter
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.StandIn

/**
 * The movies and series of the main screen, used as a user would on the stand-in demo portal
 * (on a TV screen, so the grid's cards have room for their posters).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class MainActivityMoviesTest {
    /**
     * Read on each access, so storage objects built from it use the application the runner created
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by openMovies; touching activity or controller before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it keeps returning the controller's activity after controller.pause().resume().
     */
    private val activity get() = controller.get()

    /**
     * Runs before each test; closeActivities runs after each, so activities started by one test do
     * not carry into the next.
     */
    @Before
    fun standIn() = startMainScreenTestHost()

    @After
    fun closeActivities() = closeStartedActivities()

    /** The main screen on its movies page once the catalogue's "All" titles show. */
    private fun openMovies(mac: String? = null): MainActivity {
        // Stored before the activity is built, so its first connection already uses this MAC; the
        // paging tests pass the MAC that gets two titles a page.
        mac?.let { PortalStorage(app).updateDefaultMac(it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setupForTest()
        // A non-empty adapter means the catalogue's "All" titles have arrived, so the movies page
        // opens with content rather than mid-load.
        awaitMain(message = "movie catalogue") { activity.movieAdapter.itemCount > 0 }
        activity.binding.navMoviesButton.performClick()
        return activity
    }

    /**
     * drop(since) skips everything recorded before the snapshot: with since = 5 and 8 requests
     * logged, only the last 3 are filtered by action and by type "vod".
     */
    private fun portalCalls(since: Int, action: String): List<StandIn.Request> =
        TestStandIn.server.requests().drop(since).filter { it.query["action"] == action && it.query["type"] == "vod" }

    /**
     * scrollToPosition only asks for a layout, so the holder may not exist until the main looper
     * has run; the wait ensures the !! below finds one.
     */
    private fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        awaitMain(message = "row $position") { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun clickTitle(title: String) {
        // The grid's load and its rows must be done: until then they may show the previous category.
        awaitMain(message = title) { activity.movieGridJob?.isActive != true && activity.movieAdapter.itemCount == activity.movieGridMovies.size &&
            activity.movieGridMovies.any { it.title == title } }
        // The wait above checked that adapter and list sizes match, so the list index is also the
        // adapter position to click.
        activity.binding.movieRecycler.row(activity.movieGridMovies.indexOfFirst { it.title == title }).performClick()
    }

    /**
     * Positions whose itemAt returns null are dropped, so only rows that carry a title are listed.
     */
    private fun rowTitles(recycler: RecyclerView): List<String> {
        val adapter = recycler.adapter as SeriesBrowserAdapter
        return (0 until adapter.itemCount).mapNotNull { adapter.itemAt(it)?.title }
    }

    /**
     * Waits for the title to be listed first, because seasons, episodes and qualities arrive
     * asynchronously after the previous click.
     */
    private fun clickSeriesRow(recycler: RecyclerView, title: String) {
        awaitMain(message = title) { title in rowTitles(recycler) }
        recycler.row(rowTitles(recycler).indexOf(title)).performClick()
    }

    /**
     * getLatestDialog returns the most recently created dialog; the cast throws ClassCastException
     * if that one is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog {
        awaitMain(message = "dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first: returns the view itself if it is an EditText, otherwise the first match found
     * among its children in order, and null for any other leaf.
     */
    private fun View.firstEditText(): EditText? =
        this as? EditText ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).firstEditText() } }

    /**
     * nextStartedActivity removes the intent from the shadow's queue, so the block captures it
     * when seen, and every call waits for a fresh start.
     */
    private fun awaitPlayer(): Intent {
        var intent: Intent? = null
        awaitMain(message = "player") { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(PlayerActivity::class.java.name, intent!!.component?.className)
        return intent!!
    }

    /** Every extra of the player's intent, as text: the title, the stream URL and the rest. */
    private fun Intent.extrasText(): String = extras!!.keySet().joinToString(" ") { extras!!.get(it).toString() }

    @Test
    fun browsesCategoriesWithGroupsAndWithoutHiddenOnes() {
        // Hiding id 14 for the demo portal's base URL before the activity starts means the
        // category list is built without it.
        CategoryVisibilityStorage(app).setHidden(
            CategoryVisibilityStorage.Kind.MOVIE, PortalStorage.buildDemoConfig(app, "").baseUrl, "14", true
        )
        openMovies()
        // A lambda so each call reads the rows again after the list changes; row scrolls to every
        // position so off-screen rows are read too.
        val titles = { activity.movieCategoryAdapter.let { a -> (0 until a.itemCount).map { activity.binding.movieCategoriesRecycler.row(it) } }
            .map { it.findViewById<TextView>(R.id.categoryTitleText)!!.text.toString() } }
        // The group at position 1 starts collapsed, shown with a "+" prefix.
        assertEquals(listOf("All", "+ Movies", "Adult", "Series"), titles())
        val since = TestStandIn.server.requests().size
        activity.binding.movieCategoriesRecycler.row(1).performClick()
        // Four titles is the union of the two children's first pages.
        awaitMain(message = "group titles") { activity.movieGridMovies.size == 4 }
        // Opening the group turns "+" into "-" and inserts its children, Action and Comedy, right
        // below it.
        assertEquals(listOf("All", "- Movies", "Action", "Comedy", "Adult", "Series"), titles())
        // The group's titles are gathered from the first page of each of its children.
        assertEquals(setOf("10", "11"), portalCalls(since, "get_ordered_list").map { it.query["category"] }.toSet())
        assertEquals(setOf("Blast Point", "Bridge Run", "Beach Week", "Quiet Neighbours"), activity.movieGridMovies.map { it.title }.toSet())
    }

    @Test
    fun allOnAnXtreamServerComesFromItsFirstPageWithItsCount() {
        openMovies()
        // A get.php URL with username, password and type parameters on the test server, which
        // connectPortal treats as an Xtream server.
        val xtream = PortalConfig("${TestStandIn.server.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus", "")
        // What a licensed device's connect runs once the check has let it through: the catalogue
        // of an Xtream server holds its categories and no titles.
        activity.connectPortal(xtream)
        // Both conditions are needed: the verified config confirms the switch happened, and 8
        // titles show the grid was refilled from the new server.
        awaitMain(message = "Xtream titles") { activity.verifiedConnectedPortalConfig == xtream && activity.movieGridMovies.size == 8 }
        val all = activity.binding.movieCategoriesRecycler.row(0)
        // Title and count text joined with "|", so the expected "All|8" checks both views in one
        // assertion.
        assertEquals("All|8", listOf(R.id.categoryTitleText, R.id.categoryCountText).joinToString("|") { all.findViewById<TextView>(it)!!.text })
    }

    @Test
    fun gridLoadsNextPagesAsTheSelectionReachesTheEndWithStoredPosterSettings() {
        // Poster settings are saved before the activity starts, so the first bind of every card
        // already uses them.
        MoviePosterSizeStorage.save(app, MoviePosterSizeMode.LARGE)
        PosterLabelsStorage.save(app, false)
        PosterCornerStyleStorage.save(app, PosterCornerStyleMode.ROUNDED)
        val since = TestStandIn.server.requests().size
        openMovies(mac = "00:1A:79:00:0B:02")
        // Two titles a page: the first row shown already reaches the end, so page 2 follows.
        awaitMain(message = "second page") { activity.movieAdapter.itemCount == 4 }
        // Selecting position 3, the last of the four loaded titles, reaches the end again and
        // requests page 3.
        activity.binding.movieRecycler.selectedPosition = 3
        awaitMain(message = "third page") { activity.movieAdapter.itemCount == 6 }
        // The catalogue's first page of all titles, then the grid's pages 2 and 3.
        assertEquals(listOf("1", "2", "3"), portalCalls(since, "get_ordered_list").map { it.query["p"] })
        // The status reports 6 titles loaded out of the catalogue's total of 7.
        assertEquals(activity.getString(R.string.status_titles_loaded_partial, 6, 7), activity.binding.statusText.text.toString())
        val card = activity.binding.movieRecycler.row(0)
        // mdpi has density 1.0, so the large size's 176dp is expected as 176 px; toInt truncates
        // at other densities.
        assertEquals((176 * app.resources.displayMetrics.density).toInt(), card.layoutParams.height)
        // With labels saved off, the card's info panel stays hidden.
        assertFalse(card.findViewById<View>(R.id.movieInfoPanel)!!.isVisible)
        // Expected radius of the ROUNDED style, compared with a 0.01 tolerance.
        assertEquals(22f, (card.background as GradientDrawable).cornerRadius, 0.01f)
    }

    @Test
    fun postersComeFromThePortalsCandidateUrls() {
        openMovies()
        val card = activity.binding.movieRecycler.row(0)
        awaitMain(message = "poster") { card.findViewById<ImageView>(R.id.moviePosterImage)!!.drawable != null }
        // Keyed by the portal's poster path; the value is the candidate URL that loaded, here the
        // server base plus that path.
        assertEquals(TestStandIn.server.baseUrl() + "/media/poster.png", activity.moviePosterSuccessUrls["/media/poster.png"])
    }

    @Test
    fun sortsByNameByDateAddedAndByLetter() {
        openMovies()
        // Clicks an item in whichever dialog is showing, then idles the main looper so a dialog
        // opened by that click is showing for the next item.
        fun pick(vararg items: Int) = items.forEach { item ->
            val dialog = latestDialog()
            dialog.listView.performItemClick(null, item, 0)
            shadowOf(Looper.getMainLooper()).idle()
        }
        activity.binding.movieSortButton.performClick()
        // Item 0 sorts by name, so "After Hours" comes first and the button shows the name label.
        pick(0)
        awaitMain(message = "by name") { activity.movieGridMovies.firstOrNull()?.title == "After Hours" }
        assertEquals(activity.getString(R.string.movie_sort_active_name), activity.binding.movieSortButtonText.text.toString())
        activity.binding.movieSortButton.performClick()
        // Item 2 leads to a second list, where item 1 limits the grid to titles starting with B.
        pick(2, 1)
        awaitMain(message = "letter B") { activity.movieGridMovies.map { it.title } == listOf("Beach Week", "Blast Point", "Bridge Run") }
        activity.binding.movieSortButton.performClick()
        // Item 1 sorts by date added; all 7 titles return, so choosing it also drops the letter
        // filter.
        pick(1)
        awaitMain(message = "recent") { activity.movieGridMovies.firstOrNull()?.title == "Quiet Neighbours" }
        assertEquals(7, activity.movieGridMovies.size)
    }

    @Test
    fun searchesTitlesOnThePortalAndIgnoresAnEmptyQuery() {
        openMovies()
        // The query is typed into the first EditText of the dialog and confirmed with its positive
        // button.
        fun search(query: String) {
            activity.binding.movieSearchButton.performClick()
            val dialog = latestDialog()
            dialog.window!!.decorView.firstEditText()!!.setText(query)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        val since = TestStandIn.server.requests().size
        // A query of spaces only is ignored: the grid keeps its 7 titles and no get_ordered_list
        // request is sent.
        search("  ")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, activity.movieGridMovies.size)
        assertTrue(portalCalls(since, "get_ordered_list").isEmpty())
        search("bridge")
        awaitMain(message = "search results") { activity.movieGridMovies.map { it.title } == listOf("Bridge Run") }
        // Exactly one search request was made since the snapshot, carrying "bridge" as its search
        // parameter.
        assertEquals(listOf("bridge"), portalCalls(since, "get_ordered_list").map { it.query["search"] })
    }

    @Test
    fun detailPageShowsTheTitleAndKeepsItsFavourite() {
        openMovies()
        clickTitle("Blast Point")
        val binding = activity.binding
        assertTrue(binding.movieDetailContentView.isVisible)
        assertEquals("Blast Point", binding.movieDetailTitleText.text.toString())
        // Year and running time joined with a bullet.
        assertEquals("2019 • 104 min", binding.movieDetailMetaText.text.toString())
        assertEquals("Heist on a dam", binding.movieDetailDescriptionText.text.toString())
        assertEquals(activity.getString(R.string.movie_detail_cast, "Ann Cole, Tom Reed"), binding.movieDetailCastText.text.toString())
        assertEquals(activity.getString(R.string.movie_detail_director, "R. Vale"), binding.movieDetailDirectorText.text.toString())
        awaitMain(message = "poster and backdrop") {
            binding.movieDetailCompactPosterImage.drawable != null && binding.movieDetailBackdropImage.drawable != null
        }
        // The favourite is stored under the title's id, "201", for the current portal's base URL.
        binding.movieDetailFavoriteButton.performClick()
        val portalUrl = activity.currentPortalConfig!!.baseUrl
        assertEquals(setOf("201"), MovieFavoriteStorage(app).loadFavoriteKeys(portalUrl))
        assertEquals(activity.getString(R.string.movie_favorite_button_remove), binding.movieDetailFavoriteButton.text.toString())
        // The grid's copy of the title is updated too, not only the detail page.
        assertTrue(activity.movieGridMovies.first { it.id == "201" }.isFavorite)
        binding.movieDetailFavoriteButton.performClick()
        assertTrue(MovieFavoriteStorage(app).loadFavoriteKeys(portalUrl).isEmpty())
        // Back closes the detail page and returns to the grid.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(binding.movieDetailContentView.isVisible)
    }

    @Test
    fun playsAMovieWithItsStreamResolvedWhileTheDetailPageShows() {
        openMovies()
        val since = TestStandIn.server.requests().size
        clickTitle("Blast Point")
        // The link is asked for before Play is pressed.
        awaitMain(message = "prefetch") { activity.cachedMovieStreams.isNotEmpty() }
        // One create_link request while the detail page shows, before Play is pressed.
        assertEquals(1, portalCalls(since, "create_link").size)
        // Play is pressed only after the probe ends, so its result cannot change the playback path
        // mid-test.
        awaitMain(message = "probe") { !activity.movieSeriesProbeInProgress }
        activity.binding.movieDetailPlayButton.performClick()
        val player = awaitPlayer().extrasText()
        assertTrue(player, player.contains("Blast Point") && player.contains("/stalker_portal/stream/vod/file_201.m3u8?play_token="))
        // Still one request: Play used the cached stream instead of asking for a new link.
        assertEquals(1, portalCalls(since, "create_link").size)
    }

    /**
     * The player started from Play knows the movie: it asks to resume when a position is stored
     * and the prompt is on, and plays on from there when the prompt is off.
     */
    @Test
    fun playedMovieOffersToResumeOnlyWithThePromptOn() {
        openMovies()
        // A stored position of 20_000 out of 60_000 for title 201, enough for the player to offer
        // resuming.
        MovieResumeStorage(app).saveProgress(activity.currentPortalConfig!!.baseUrl, "201", "Blast Point", 20_000, 60_000, false)
        clickTitle("Blast Point")
        awaitMain(message = "probe") { !activity.movieSeriesProbeInProgress }
        activity.binding.movieDetailPlayButton.performClick()
        val asking = startPlayer(awaitPlayer()).get()
        assertEquals(View.VISIBLE, asking.binding.movieResumeDialog.visibility)
        // Finishing the first player before Play is pressed again, now with the prompt switched
        // off.
        asking.finish()
        PlaybackResumePromptStorage.save(app, false)
        activity.binding.movieDetailPlayButton.performClick()
        val playing = startPlayer(awaitPlayer()).get()
        assertEquals(View.GONE, playing.binding.movieResumeDialog.visibility)
    }

    @Test
    fun playsAnEpisodeOfASeriesAndOffersItAgainToContinue() {
        openMovies(mac = "00:1A:79:00:0B:02")
        // Position 3 of the category list is "Series".
        activity.binding.movieCategoriesRecycler.row(3).performClick() // "Series"
        clickTitle("Harbor Lights")
        val binding = activity.binding
        awaitMain(message = "seasons") { rowTitles(binding.movieDetailSeriesSeasonRecycler).size == 2 }
        assertEquals(activity.getString(R.string.movie_detail_label_series), binding.movieDetailTypeText.text.toString())
        assertEquals(activity.getString(R.string.movie_series_select_button), binding.movieDetailPlayButton.text.toString())
        clickSeriesRow(binding.movieDetailSeriesSeasonRecycler, "Season 1")
        // Two episodes a page: the third comes once the last one shown is focused.
        awaitMain(message = "first page") { rowTitles(binding.movieDetailSeriesRecycler) == listOf("1. Arrival", "2. Storm") }
        // Focusing the last episode shown, the second, triggers the next page of episodes.
        binding.movieDetailSeriesRecycler.row(1).requestFocus()
        awaitMain(message = "second page") { rowTitles(binding.movieDetailSeriesRecycler).size == 3 }
        clickSeriesRow(binding.movieDetailSeriesRecycler, "1. Arrival")
        // Choosing an episode replaces the episode list with its qualities.
        awaitMain(message = "qualities") { rowTitles(binding.movieDetailSeriesRecycler) == listOf("720p", "1080p") }
        clickSeriesRow(binding.movieDetailSeriesRecycler, "1080p")
        val player = awaitPlayer().extrasText()
        // The player's title combines series and episode names, and the URL names the season 1
        // file of title 702.
        assertTrue(player, player.contains("Harbor Lights - Arrival") && player.contains("/stream/vod/file_702-s1.m3u8"))
        // Back on the page, Play and the seasons' "continue" row offer the episode watched last.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.movie_series_resume_button), binding.movieDetailPlayButton.text.toString())
        assertEquals("Continue: Arrival", rowTitles(binding.movieDetailSeriesSeasonRecycler).first())
        binding.movieDetailPlayButton.performClick()
        assertTrue(awaitPlayer().extrasText().contains("/stream/vod/file_702-s1.m3u8"))
    }

    @Test
    fun homeRowShowsRecentTitlesWithProgressOpensAndRemovesThem() {
        openMovies()
        clickTitle("Blast Point")
        awaitMain(message = "probe") { !activity.movieSeriesProbeInProgress }
        activity.binding.movieDetailPlayButton.performClick()
        awaitPlayer()
        // The player keeps the position on the history entry; back on the main screen the home
        // row and the card show it.
        MovieStateStorage(app).updateHistoryResumeProgress(activity.currentPortalConfig!!.baseUrl, "201", "Blast Point", 1248, false, 6240)
        controller.pause().resume()
        activity.binding.navMoviesButton.performClick()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // The grid's title now carries the stored position.
        assertEquals(1248, activity.movieGridMovies.first { it.id == "201" }.resumeSeconds)
        controller.get().showDestination(MainActivity.NavDestination.HOME)
        val row = activity.binding.homeMovieHistoryRecycler
        val card = row.row(0)
        assertEquals("Blast Point", card.findViewById<TextView>(R.id.homeMovieTitleText)!!.text.toString())
        assertTrue(card.findViewById<View>(R.id.homeMovieProgressContainer)!!.isVisible)
        card.performClick()
        assertTrue(activity.binding.movieDetailContentView.isShown)
        assertEquals("Blast Point", activity.binding.movieDetailTitleText.text.toString())
        activity.showDestination(MainActivity.NavDestination.HOME)
        row.row(0).requestFocus()
        // Menu on the focused home card removes the entry, leaving the row empty and its empty
        // text shown.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        assertEquals(0, activity.homeMovieHistoryAdapter.itemCount)
        assertTrue(activity.binding.homeMovieHistoryEmptyText.isVisible)
    }

    @Test
    fun aSeriesOpenedFromTheHomeRowReturnsToItsEpisode() {
        openMovies()
        activity.binding.movieCategoriesRecycler.row(3).performClick() // "Series"
        clickTitle("Harbor Lights")
        val binding = activity.binding
        // Season 2, episode 2 is played, so the home row's entry should reopen on it.
        clickSeriesRow(binding.movieDetailSeriesSeasonRecycler, "Season 2")
        clickSeriesRow(binding.movieDetailSeriesRecycler, "2. Tides")
        awaitPlayer()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        activity.showDestination(MainActivity.NavDestination.HOME)
        activity.binding.homeMovieHistoryRecycler.row(0).performClick()
        // The focused child appears only once the episode list has loaded and the played episode
        // was restored.
        awaitMain(message = "episode restored") { binding.movieDetailSeriesRecycler.focusedChild != null }
        assertEquals(listOf("1. Return", "2. Tides"), rowTitles(binding.movieDetailSeriesRecycler))
        val focused = binding.movieDetailSeriesRecycler.getChildAdapterPosition(binding.movieDetailSeriesRecycler.focusedChild)
        // Position 1 is "2. Tides", the episode played.
        assertEquals(1, focused)
        assertEquals(
            activity.getString(R.string.movie_detail_feedback_continue_series, activity.getString(R.string.series_browser_continue_playing, "Tides")),
            binding.movieDetailWatchFeedbackText.text.toString()
        )
    }

    /**
     * The catalogue is asked once more when its first load fails; a failing portal search falls
     * back to the titles shown.
     */
    @Test
    fun catalogueRetriedOnceAndSearchFallsBackToTheTitlesShown() {
        openMovies()
        val real = activity.currentClient!!
        var catalogCalls = 0
        // Delegation with `by real` forwards every other call to the real client; only catalogue
        // loading and search change.
        activity.currentClient = object : PortalClient by real {
            override fun loadMovieCatalog(): MovieCatalog {
                catalogCalls += 1
                // Only the first call fails, so a single retry succeeds and calls reach 2.
                if (catalogCalls == 1) throw IOException("first attempt")
                return real.loadMovieCatalog()
            }

            override fun searchMovies(query: String, page: Int, sortBy: String, categoryId: String, letterFilter: String?): MoviePage =
                throw IOException("search down")
        }
        // Clearing the categories and the cached first page makes loadMoviesIfNeeded load the
        // catalogue again instead of reusing it.
        activity.portalMovieCategories = emptyList()
        activity.movieCatalogFirstPage = null
        activity.loadMoviesIfNeeded()
        awaitMain(message = "retried catalogue") { activity.portalMovieCategories.isNotEmpty() }
        assertEquals(2, catalogCalls)
        awaitMain(message = "all titles") { activity.movieGridMovies.size == 7 }
        // The portal search throws, so results come from the 7 titles shown; "point" matches
        // "Blast Point" despite the case difference.
        activity.runMovieSearch("point")
        awaitMain(message = "local results") { activity.movieSearchQuery != null && activity.movieGridMovies.map { it.title } == listOf("Blast Point") }
    }

    /**
     * A candidate that fails for good is remembered and the next one tried; when none loads, the
     * title stays in the poster's place and the poster is not asked again.
     */
    @Test
    fun posterFallsBackToTheNextCandidateThenToTheTitle() {
        openMovies()
        val base = TestStandIn.server.baseUrl()
        val movie = activity.movieGridMovies.first()
        val image = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(100, 150) }
        val text = TextView(activity)
        // A relative path: the first candidate under /stalker_portal fails and is recorded as
        // failed, then the base URL plus the path loads.
        activity.bindMoviePoster(movie.copy(posterUrl = "media/poster.png"), image, text)
        awaitMain(message = "second candidate") { activity.moviePosterSuccessUrls["media/poster.png"] != null }
        assertEquals("$base/media/poster.png", activity.moviePosterSuccessUrls["media/poster.png"])
        assertTrue(activity.failedMoviePosterRequestUrls.contains("$base/stalker_portal/media/poster.png"))
        // No candidate loads this path, so its source is recorded as failed, the image is hidden
        // and the text view shows the title instead.
        activity.bindMoviePoster(movie.copy(posterUrl = "/missing.png"), image, text)
        awaitMain(message = "no poster") { "/missing.png" in activity.failedMoviePosterSources }
        assertFalse(image.isVisible)
        assertEquals(movie.title, text.text.toString())
    }
}
