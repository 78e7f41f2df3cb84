/*
 * Runs Settings2Activity under Robolectric in a landscape TV configuration, opening it on a chosen
 * page through createIntent and acting through its views, D-pad keys and dialogs. Each test then
 * checks the stores the screen wrote and the result intent it leaves for the main screen.
 * onlineDevice gives every test a fresh Android id and a network with internet before launch.
 * clearProcessState afterwards resets process-wide state: started activities, the main screen's
 * runtime cache and the app locale. settle advances the main looper in 100 ms steps, for up to 20
 * s of real time, so background calls to the test server can finish. backendPaths limits the
 * server log to the requests made since the test began.
 */
package com.velvilin.tv

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.Settings2Activity.Companion.RESULT_ACTIVATION_CHANGED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_AMOLED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_BACKGROUND
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_FONT
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_HOME_LAYOUT
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_POSTER_CORNER
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_POSTER_LABELS
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_POSTER_SIZE
import com.velvilin.tv.Settings2Activity.Companion.RESULT_APPLY_TRANSPARENCY
import com.velvilin.tv.Settings2Activity.Companion.RESULT_CATEGORIES_CHANGED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_LIVE_FAVORITES_CLEARED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_PERSONAL_DATA_CHANGED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_PLAYBACK_CHANGED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_PLAYBACK_PROGRESS_CLEARED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_PORTAL_CONFIG_CHANGED
import com.velvilin.tv.Settings2Activity.Companion.RESULT_RECREATE_MAIN
import com.velvilin.tv.Settings2Activity.Companion.RESULT_REFRESH_MAIN
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.data.PlaybackAutoNextEpisodeStorage
import com.velvilin.tv.data.PlaybackClockStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.data.RadioVisibilityStorage
import com.velvilin.tv.model.ActivationErrorPolicy
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PosterCornerStyleMode
import com.velvilin.tv.network.ActivationResponse
import com.velvilin.tv.network.PortalClientFactory
import java.io.File
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The settings screen as a user runs it: opened by Settings2Activity.createIntent, driven through
 * its views, with the device backend played by the stand-in (which refuses every licence).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Settings2ActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The size of the server's request log at the start of the test; backendPaths drops everything
     * before it.
     */
    private var requestsBefore = 0

    @Before
    fun onlineDevice() {
        // Taken before launch so any request the screen makes on start counts as this test's.
        requestsBefore = TestStandIn.server.requests().size
        // A device id of its own per test keeps the stand-in's device records apart.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "s2-${System.nanoTime()}")
        // The connectivity shadow reports internet on the active network, so the screen sees the
        // device as online; typedMacRules later takes the capability away.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    @After
    fun clearProcessState() {
        // The activities are closed before the process-wide state below is reset.
        closeStartedActivities()
        // The runtime cache is static, so a portal set by connectPortal would otherwise carry into
        // the next test.
        MainActivityRuntimeCache.state = null
        // languageIsChosenForTheWholeApp sets Spanish for the whole process, so the locale list is
        // emptied here.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * DEVICE_INFO is the default start page; launch settles once before returning so the page's
     * first load has run.
     */
    private fun launch(page: String = "DEVICE_INFO"): Settings2Activity {
        val activity = Robolectric.buildActivity(
            Settings2Activity::class.java,
            Settings2Activity.createIntent(app, startPage = page)
        ).setupForTest().get()
        // The support page loads its QR image from an outside URL: no request may leave.
        Glide.with(activity).pauseRequests()
        settle()
        return activity
    }

    /** Runs the main looper (and its clock) until the condition holds; background calls finish meanwhile. */
    private fun settle(condition: () -> Boolean = { true }) {
        // The deadline is in real time while each pass advances looper time by 100 ms, so slow
        // background work still gets its 20 seconds.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The condition is checked after idling, so the default of true returns after exactly
            // one pass.
            if (condition()) return
            Thread.sleep(10)
        }
        // Reached only when 20 s of real time pass without the condition holding.
        throw AssertionError("condition not reached")
    }

    /**
     * The non-null assertion fails at once if the id is not in the current layout.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    private fun Activity.text(id: Int): String = v<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        v<View>(id).performClick()
        // Settling after the click lets posted work and background results reach the views.
        settle()
    }

    /** The card at [index] of a choice page's grid, clicked. */
    private fun Activity.clickCard(gridId: Int, index: Int) {
        // The index is the child's position in the grid, which most tests take from the mode's
        // ordinal.
        v<ViewGroup>(gridId).getChildAt(index).performClick()
        settle()
    }

    /** Opens a choice page from its appearance row and picks the card at [index]. */
    private fun Activity.choose(rowId: Int, gridId: Int, index: Int) {
        click(rowId)
        clickCard(gridId, index)
    }

    /** The appearance row shows [label] and the result carries [flag]. */
    private fun Activity.assertShown(valueId: Int, label: Int, flag: String) {
        assertEquals(app.getString(label), text(valueId))
        assertTrue(flag, resultFlags().getBooleanExtra(flag, false))
    }

    /** A D-pad key as the window gives it: to the focused view first, else a focus move. */
    private fun Activity.dpad(keyCode: Int) {
        // dispatchKeyEvent returns false when no view used the key; the window would then move
        // focus, which is done here by focusSearch.
        if (!dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
            val direction = when (keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
                KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
                KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
                else -> View.FOCUS_RIGHT
            }
            // Both lookups are asserted non-null, so a missing focus or no view in that direction
            // fails the test.
            window.decorView.findFocus()!!.focusSearch(direction)!!.requestFocus()
        }
        // The key-up is sent as well because Back is handled on key up.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        settle()
    }

    private fun Activity.back() = dpad(KeyEvent.KEYCODE_BACK)

    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)

    /**
     * The cast fails if no AppCompat AlertDialog has been shown.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The result intent is the one set with setResult; the change flags are its boolean extras.
     */
    private fun Activity.resultFlags(): Intent = shadowOf(this).resultIntent

    /** The settings layout's root, which carries the screen background. */
    private fun Activity.screen(): View = v<ViewGroup>(android.R.id.content).getChildAt(0)

    private fun isShown(activity: Activity, id: Int) = activity.v<View>(id).visibility == View.VISIBLE

    @Test
    fun menuPagesFollowTheDpadAndBackLeavesForTheMainScreen() {
        val activity = launch()
        // Focus is placed on the first menu item so the D-pad steps start from a known place.
        activity.v<View>(R.id.settings2MenuDeviceInfoItem).requestFocus()

        // Moving focus down the menu switches the page shown beside it.
        activity.dpad(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(isShown(activity, R.id.settings2ApplicationInfoPanel))
        // Two more steps pass the next item and land on Appearance.
        activity.dpad(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.dpad(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(isShown(activity, R.id.settings2AppearancePanel))
        // RIGHT leaves the menu for the page's first row, the theme row.
        activity.dpad(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activity.v<View>(R.id.settings2ThemeRow).isFocused)

        activity.click(R.id.settings2ThemeRow)
        assertTrue(isShown(activity, R.id.settings2ThemePanel))
        // Back from a choice page returns to the appearance page and gives focus back to the row
        // that opened it.
        activity.back()
        assertTrue(isShown(activity, R.id.settings2AppearancePanel))
        assertTrue(activity.v<View>(R.id.settings2ThemeRow).isFocused)

        // Back from the top page finishes the screen and starts MainActivity with
        // extra_return_from_settings2 set.
        activity.back()
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("extra_return_from_settings2", false))
    }

    @Test
    fun choosingAThemeSavesItAndRecreatesTheScreenInIt() {
        // Every activity created from here on is recorded so the recreated settings screen can be
        // found.
        val created = mutableListOf<Activity>()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { created += activity }
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        val activity = launch("APPEARANCE")
        activity.click(R.id.settings2ThemeRow)
        // The grid follows themeChoices(): Ice is the ninth card.
        activity.clickCard(R.id.settings2ThemeGrid, 8)

        assertEquals(AppThemeMode.ICE, AppThemeStorage.load(app))
        // Saving the theme destroys this instance and creates a new one.
        assertTrue(activity.isDestroyed)
        val recreated = created.last()
        assertTrue(recreated !== activity)
        // The background colour resolved from the Ice theme must match the one the new instance
        // resolves.
        val iceBg = ContextThemeWrapper(app, AppThemeMode.ICE.activityThemeResId).themeColor(R.attr.stbColorBg)
        assertEquals(iceBg, recreated.themeColor(R.attr.stbColorBg))
        // The new instance reopens on the theme page instead of the start page.
        assertTrue(isShown(recreated, R.id.settings2ThemePanel))
    }

    @Test
    fun amoledModeAndPureBlackSurfaces() {
        val activity = launch("APPEARANCE")
        // Pure black surfaces stay disabled until AMOLED mode is on.
        assertFalse(activity.v<View>(R.id.settings2PureBlackSurfacesRow).isEnabled)

        activity.click(R.id.settings2AmoledModeRow)
        assertTrue(AppAmoledStorage.load(app).enabled)
        assertTrue(activity.v<View>(R.id.settings2PureBlackSurfacesRow).isEnabled)
        // With AMOLED on, the background row is disabled, shows the disabled label and the screen
        // root is painted plain black.
        assertFalse(activity.v<View>(R.id.settings2BackgroundRow).isEnabled)
        assertEquals(app.getString(R.string.settings2_amoled_background_disabled), activity.text(R.id.settings2BackgroundValueText))
        assertEquals(Color.BLACK, (activity.screen().background as ColorDrawable).color)

        activity.click(R.id.settings2PureBlackSurfacesRow)
        assertTrue(AppAmoledStorage.load(app).pureBlackSurfaces)
        // The result carries RESULT_APPLY_AMOLED for the main screen.
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_APPLY_AMOLED, false))
    }

    @Test
    fun backgroundIsPreviewedOnFocusAndSavedOnClick() {
        val activity = launch("APPEARANCE")
        val root = activity.screen()
        activity.click(R.id.settings2BackgroundRow)
        assertTrue(isShown(activity, R.id.settings2BackgroundPanel))
        // The grid follows the enum order, so the DEFAULT card sits at DEFAULT.ordinal.
        val defaultCard = activity.v<ViewGroup>(R.id.settings2BackgroundGrid).getChildAt(AppBackgroundMode.DEFAULT.ordinal)

        // Focus alone previews the background on the root but saves nothing; the store still holds
        // INSTALL_DEFAULT.
        defaultCard.requestFocus()
        assertTrue(root.background is ColorDrawable)
        assertEquals(AppBackgroundMode.INSTALL_DEFAULT, AppBackgroundStorage.load(app))
        // Leaving the page without a click restores the earlier background.
        activity.back()
        assertFalse(root.background is ColorDrawable)

        activity.click(R.id.settings2BackgroundRow)
        // The card is clicked directly, since the reference from before still points at it.
        defaultCard.performClick()
        activity.back()
        // A click saves the choice and the background stays applied after Back.
        assertEquals(AppBackgroundMode.DEFAULT, AppBackgroundStorage.load(app))
        assertTrue(root.background is ColorDrawable)
        assertEquals(app.getString(R.string.settings2_background_default), activity.text(R.id.settings2BackgroundValueText))
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_APPLY_BACKGROUND, false))
    }

    @Test
    fun transparencyFontFamilyHomeLayoutAndPosterOptionsAreChosen() {
        val activity = launch("APPEARANCE")
        // Each triple is the row that opens a page, that page's grid and the card to pick; index 1
        // of the layout grid is GRID.
        listOf(
            Triple(R.id.settings2TransparencyRow, R.id.settings2TransparencyGrid, AppTransparencyMode.GLASS.ordinal),
            Triple(R.id.settings2FontRow, R.id.settings2FontFamilyGrid, AppFontFamilyMode.SERIF.ordinal),
            Triple(R.id.settings2HomeLayoutGridCard, R.id.settings2PosterLayoutGrid, 1),
            Triple(R.id.settings2PosterSizeRow, R.id.settings2PosterSizeGrid, MoviePosterSizeMode.LARGE.ordinal),
            Triple(R.id.settings2PosterCornerRow, R.id.settings2PosterCornerGrid, PosterCornerStyleMode.ROUNDED.ordinal)
        ).forEach { (row, grid, index) ->
            activity.choose(row, grid, index)
            // Back returns to the appearance page so the next row can be clicked.
            activity.back()
        }
        // Poster labels is a toggle on the row itself, turned from on to off.
        activity.click(R.id.settings2PosterLabelsRow)

        assertEquals(AppTransparencyMode.GLASS, AppTransparencyStorage.load(app))
        assertEquals(AppFontFamilyMode.SERIF, AppFontFamilyStorage.load(app))
        assertEquals(HomeLayoutMode.GRID, HomeLayoutStorage.load(app))
        assertEquals(MoviePosterSizeMode.LARGE, MoviePosterSizeStorage.load(app))
        assertEquals(PosterCornerStyleMode.ROUNDED, PosterCornerStyleStorage.load(app))
        assertFalse(PosterLabelsStorage.load(app))
        // Each row must show the chosen label and the result must carry that option's apply flag.
        activity.assertShown(R.id.settings2TransparencyValueText, R.string.settings2_transparency_glass, RESULT_APPLY_TRANSPARENCY)
        activity.assertShown(R.id.settings2FontValueText, R.string.settings2_font_serif, RESULT_APPLY_FONT)
        activity.assertShown(R.id.settings2HomeLayoutValueText, R.string.settings2_home_layout_grid, RESULT_APPLY_HOME_LAYOUT)
        activity.assertShown(R.id.settings2PosterSizeValueText, R.string.movie_poster_size_large, RESULT_APPLY_POSTER_SIZE)
        activity.assertShown(R.id.settings2PosterCornerValueText, R.string.settings2_corner_rounded, RESULT_APPLY_POSTER_CORNER)
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_APPLY_POSTER_LABELS, false))
    }

    @Test
    fun languageIsChosenForTheWholeApp() {
        val activity = launch("APPEARANCE")
        // System, English, Spanish, ...
        activity.choose(R.id.settings2LanguageRow, R.id.settings2LanguageGrid, 2)

        assertEquals("es", AppLocaleStorage.load(app))
        // The language is applied app-wide through AppCompatDelegate, and the main screen is asked
        // to recreate.
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        activity.assertShown(R.id.settings2LanguageValueText, R.string.settings2_language_spanish, RESULT_RECREATE_MAIN)
    }

    @Test
    fun fontSizeIsChosenAndTheScreenRescaled() {
        val activity = launch("APPEARANCE")
        // The text size is read before the change so the rescale can be seen.
        val before = activity.v<TextView>(R.id.settings2ThemeValueText).textSize
        activity.choose(R.id.settings2FontSizeRow, R.id.settings2FontSizeGrid, AppFontSizeMode.LARGE.ordinal)

        assertEquals(AppFontSizeMode.LARGE, AppFontSizeStorage.load(app))
        // The large font size reuses the poster size's large label.
        assertEquals(app.getString(R.string.movie_poster_size_large), activity.text(R.id.settings2FontSizeValueText))
        assertTrue(activity.v<TextView>(R.id.settings2ThemeValueText).textSize > before)
    }

    @Test
    fun theFourPlaybackSwitches() {
        val activity = launch("PLAYBACK")
        // Each of the four switches starts on and one click turns it off.
        listOf(
            R.id.settings2PlaybackResumePromptRow, R.id.settings2PlaybackAutoNextRow,
            R.id.settings2PlaybackClockRow, R.id.settings2PlaybackAutoHideControlsRow
        ).forEach { activity.click(it) }

        assertFalse(PlaybackResumePromptStorage.load(app))
        assertFalse(PlaybackAutoNextEpisodeStorage.load(app))
        assertFalse(PlaybackClockStorage.load(app))
        assertFalse(PlaybackAutoHideControlsStorage.load(app))
        // The switch widget follows the stored value.
        assertFalse(activity.v<SwitchMaterial>(R.id.settings2PlaybackClockSwitch).isChecked)
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_PLAYBACK_CHANGED, false))
    }

    @Test
    fun showRadioSwitch() {
        val activity = launch("MANAGE_CATEGORIES")
        // Radio starts shown.
        assertTrue(activity.v<SwitchMaterial>(R.id.settings2ShowRadioSwitch).isChecked)
        activity.click(R.id.settings2ShowRadioRow)

        assertFalse(RadioVisibilityStorage.load(app))
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_CATEGORIES_CHANGED, false))
    }

    /** The connected portal as MainActivity leaves it in the runtime cache. */
    private fun connectPortal(config: PortalConfig) {
        // Both portal configs are set to the same one so the screen treats it as verified and
        // connected; the categories hold an "All" entry, a plain one and a group with one child.
        MainActivityRuntimeCache.state = CachedMainActivityRuntimeState(
            portalConfig = config,
            verifiedConnectedPortalConfig = config,
            client = PortalClientFactory.create(app, config),
            activationAuthorizationModeName = "",
            allChannels = emptyList(),
            portalLiveCategories = listOf(
                LiveCategory("__all", "All", 12),
                LiveCategory("news", "News", 4),
                LiveCategory("sport", "Sport", 0, isGroup = true, children = listOf(LiveCategory("football", "Football", 8)))
            ),
            portalMovieCategories = listOf(MovieCategory("drama", "Drama", 30)),
            favoriteLiveChannelIds = setOf("1"),
            liveParentalPassword = "",
            selectedServerPortalCardId = "",
            destinationName = "SETTINGS",
            settingsPageName = "",
            serverPageName = ""
        )
    }

    /**
     * Lazy so the server's base URL is read when a test first uses it.
     */
    private val playlist by lazy { PortalConfig(TestStandIn.server.baseUrl() + "/m3u/playlist.m3u", "00:1A:79:5E:77:04") }

    @Test
    fun tvAndMovieCategoriesOfTheConnectedPortalAreHiddenAndShown() {
        connectPortal(playlist)
        val activity = launch("MANAGE_CATEGORIES")
        val tv = activity.v<RecyclerView>(R.id.settings2ManageCategoriesTvRecycler)
        val movies = activity.v<RecyclerView>(R.id.settings2ManageCategoriesMovieRecycler)
        // Two TV rows remain: News and the Sport group flattened to its child; "All" is not
        // listed.
        assertEquals(2, tv.adapter!!.itemCount)
        assertEquals(1, movies.adapter!!.itemCount)
        // The child row is titled by its parent and its own name.
        val football = tv.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Sport / Football", football.findViewById<TextView>(R.id.categoryTitleText)!!.text.toString())

        // Clicking a row hides that category; settle lets the change be saved.
        football.performClick()
        settle()
        movies.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle()
        val storage = CategoryVisibilityStorage(app)
        // Hidden ids are stored per kind and per portal base URL.
        assertEquals(setOf("football"), storage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, playlist.baseUrl))
        assertEquals(setOf("drama"), storage.loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, playlist.baseUrl))
        // The view holder is fetched again after the rebind so the switch reflects the stored
        // state.
        val footballSwitch = tv.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<SwitchMaterial>(R.id.categoryEnabledCheck)
        assertFalse(footballSwitch!!.isChecked)

        // A second click shows the category again and its id leaves the hidden set.
        tv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle()
        assertEquals(emptySet<String>(), storage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, playlist.baseUrl))
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_CATEGORIES_CHANGED, false))
    }

    @Test
    fun clearCacheAndTheChosenDataAfterConfirmation() {
        connectPortal(playlist)
        // A 4096-byte file under cacheDir/images gives the cache a size to show and delete.
        File(app.cacheDir, "images").apply { mkdirs() }.resolve("poster.bin").writeBytes(ByteArray(4096))
        // A non-default theme is saved so the appearance reset can be seen.
        AppThemeStorage.save(app, AppThemeMode.ROSE)
        val activity = launch("CLEAR_CACHE")
        // The size is computed in the background, so the page is settled until the text contains
        // "4".
        settle { activity.text(R.id.settings2ClearCacheSizeText).contains("4") }
        // Each row adds that kind of data to what the action clears.
        listOf(
            R.id.settings2ClearHistoryRow, R.id.settings2ClearPlaybackProgressRow, R.id.settings2ClearLocalFavoritesRow,
            R.id.settings2ClearLiveFavoritesRow, R.id.settings2ResetAppearanceRow
        ).forEach { activity.click(it) }

        activity.click(R.id.settings2ClearCacheActionButton)
        val dialog = latestDialog()
        // The confirmation dialog lists what will be cleared, here including the live favourites.
        assertTrue(dialog.message().contains(app.getString(R.string.settings_clear_live_favorites_title)))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Clearing runs after confirmation and ends with the complete status.
        settle { activity.text(R.id.settings2ClearCacheStatusText) == app.getString(R.string.settings_clear_cache_complete) }

        assertFalse(File(app.cacheDir, "images/poster.bin").exists())
        // The appearance reset puts the theme back to the default mode.
        assertEquals(AppThemeMode.DEFAULT_MODE, AppThemeStorage.load(app))
        // The live favourites are cleared in the runtime cache too.
        assertEquals(emptySet<String>(), MainActivityRuntimeCache.state!!.favoriteLiveChannelIds)
        // Each kind of cleared data leaves its own flag for the main screen.
        val flags = activity.resultFlags()
        listOf(
            RESULT_PERSONAL_DATA_CHANGED, RESULT_PLAYBACK_PROGRESS_CLEARED,
            RESULT_LIVE_FAVORITES_CLEARED, RESULT_RECREATE_MAIN
        ).forEach { assertTrue(it, flags.getBooleanExtra(it, false)) }
    }

    @Test
    fun deviceInfo() {
        val activity = launch()
        assertEquals("VelviLin TV", activity.text(R.id.settings2DeviceInfoAppValueText))
        // Online follows from the capability set in onlineDevice.
        assertEquals("online", activity.text(R.id.settings2DeviceInfoNetworkValueText))
        // The Android id is the per-test one from onlineDevice.
        assertTrue(activity.text(R.id.settings2DeviceInfoAndroidIdValueText).startsWith("s2-"))
        // The virtual MAC row starts with the stored default MAC.
        assertTrue(activity.text(R.id.settings2DeviceInfoVirtualMacValueText).startsWith(PortalStorage(app).loadDefaultMac()))
        // The portal row shows the test server's Stalker portal URL.
        assertEquals(TestStandIn.server.baseUrl() + "/stalker_portal/c/", activity.text(R.id.settings2DeviceInfoPortalValueText))
    }

    private fun backendPaths(): List<String> = TestStandIn.server.requests().drop(requestsBefore).map { it.path() }

    @Test
    fun licencePageShowsTheRefusedStatusExpiryDeviceIdAndQr() {
        // The test server refuses every licence, so the page settles at Inactive.
        val activity = launchLicencePage()

        // A refused licence has no expiry, shown as "-".
        assertEquals("-", activity.text(R.id.settings2ActivationExpiryValueText))
        assertEquals(
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID),
            activity.text(R.id.settings2ActivationDeviceIdValueText)
        )
        // The QR is drawn locally as a bitmap.
        assertTrue(activity.v<ImageView>(R.id.settings2ActivationQrImage).drawable is BitmapDrawable)
        assertEquals("inactive", ActivationStorage(app).load().status)
        // The backend's "Enter a license code to activate it." as the screen words it.
        assertEquals(app.getString(R.string.settings_activation_message_code_required), activity.text(R.id.settings2ActivationMessageText))
        // The status check changed the stored state, so the result carries
        // RESULT_ACTIVATION_CHANGED.
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_ACTIVATION_CHANGED, false))
    }

    /** The licence page once its status check has come back. */
    private fun launchLicencePage(): Settings2Activity = launch("APPLICATION_INFO").also { activity ->
        settle { activity.text(R.id.settings2ActivationStatusValueText) == "Inactive" }
    }

    /**
     * Fills the code field and presses Activate, which settles.
     */
    private fun Settings2Activity.submitCode(code: String) {
        type(R.id.settings2ActivationCodeEdit, code)
        click(R.id.settings2ActivationActivateButton)
    }

    @Test
    fun licenceCodeIsRefusedWithTheBackendsMessageAndAnEmptyCodeRefused() {
        val activity = launchLicencePage()
        // Done from the keyboard on an empty field gives the code-required message.
        activity.v<EditText>(R.id.settings2ActivationCodeEdit).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(app.getString(R.string.settings_activation_message_code_required), activity.text(R.id.settings2ActivationMessageText))

        activity.submitCode("vltv-0000-0000")
        settle { "Invalid license code" in activity.text(R.id.settings2ActivationMessageText) }
        // A typed code is sent to the activate endpoint and the backend's refusal text is shown.
        assertTrue(backendPaths().contains("/api/v1/licenses/activate"))
    }

    @Test
    fun aCheckThatCannotReachTheBackendTurnsAnActiveLicenceExpired() {
        // A stored active licence with an expiry far ahead.
        ActivationStorage(app).save(AppActivationState(status = "active", expiryDate = "2999-01-02"))
        // The backend address comes from this system property; the old value is kept so it can be
        // restored.
        val backend = System.getProperty("velvilin.backend.url")
        // The check is pointed at an address it cannot reach.
        System.setProperty("velvilin.backend.url", "http://127.0.0.1:9")
        try {
            val activity = launch("APPLICATION_INFO")
            // The failed check turns the stored active status into expired.
            settle { activity.text(R.id.settings2ActivationStatusValueText) == "Expired" }
            assertEquals("expired", ActivationStorage(app).load().status)
            // The message names the address that failed.
            assertTrue(activity.text(R.id.settings2ActivationMessageText).contains("127.0.0.1:9"))
            // The device update menu item is hidden once the licence is expired.
            assertFalse(isShown(activity, R.id.settings2MenuUpdateMacItem))
        } finally {
            // Restored in finally so a failed assertion does not leave later tests on the
            // unreachable address.
            System.setProperty("velvilin.backend.url", backend)
        }
        // Only a failure that names a missing licence package is read as one.
        assertNull(ActivationErrorPolicy.packageNotFoundMessage("Failed to connect to /127.0.0.1:9"))
        assertTrue(ActivationErrorPolicy.packageNotFoundMessage("License package not found.")!!.isNotBlank())
    }

    @Test
    fun aCodeUsedOnAnotherDeviceAsksToMoveTheLicence() {
        val activity = launchLicencePage()
        // The test server answers this code as already used on another device, which brings up a
        // dialog.
        activity.submitCode("VLTV-MOVE-0001")
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = latestDialog()
        assertTrue(dialog.message().contains("already used on another device"))

        // Confirming the move sends it, and the server refuses with a cannot-be-activated message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { "cannot be activated" in activity.text(R.id.settings2ActivationMessageText) }
    }

    @Test
    fun aTypedVirtualMacIsConfirmedAndSentAndAMalformedOneRefused() {
        val activity = launch("UPDATE_MAC")
        // Dashes are refused as an invalid MAC before any request.
        activity.type(R.id.settings2MacAddressEdit, "00-1A-79-5E-77-01")
        activity.click(R.id.settings2UpdateMacActionButton)
        assertEquals(app.getString(R.string.settings_update_mac_invalid), activity.text(R.id.settings2UpdateMacStatusText))

        // Lower case with colons is accepted, and Done submits as the button does.
        activity.type(R.id.settings2MacAddressEdit, "00:1a:79:5e:77:01")
        activity.v<EditText>(R.id.settings2MacAddressEdit).onEditorAction(EditorInfo.IME_ACTION_DONE)
        settle()
        // A confirmation dialog comes first; the MAC is saved only after the positive button.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle { activity.text(R.id.settings2UpdateMacStatusText) == app.getString(R.string.settings_update_mac_saved) }

        // The stored MAC is upper-cased.
        assertEquals("00:1A:79:5E:77:01", PortalStorage(app).loadDefaultMac())
        // The new MAC is sent to the backend's update endpoint.
        assertTrue(backendPaths().contains("/api/v1/devices/virtual-mac/update"))
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_PORTAL_CONFIG_CHANGED, false))
    }

    /** Plays the phone: waits for the screen's pairing, then completes it with [json]. */
    private fun Settings2Activity.completePairingFromPhone(json: String) {
        // The QR page starts a pairing in the background; the test waits until it shows the
        // waiting status and its QR bitmap.
        settle { text(R.id.settings2UpdateMacQrStatusText) == app.getString(R.string.settings_device_update_qr_waiting) }
        assertTrue(v<ImageView>(R.id.settings2UpdateMacQrImage).drawable is BitmapDrawable)
        // The pairing id is read from this test's request paths, so a pairing from another test
        // cannot be picked.
        settle { backendPaths().any { it.matches(Regex("/api/v1/roku/pairings/pair\\d+")) } }
        val pairPath = backendPaths().last { it.matches(Regex("/api/v1/roku/pairings/pair\\d+")) }
        // The complete call is posted directly to the test server, as the phone would after
        // scanning.
        val request = Request.Builder().url(TestStandIn.server.baseUrl() + pairPath + "/complete")
            .post(json.toRequestBody("application/json".toMediaType())).build()
        // The response body is the failure message if the call is refused.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body!!.string(), it.isSuccessful) }
    }

    @Test
    fun deviceUpdateByQrPairingAppliesTheMacFromThePhone() {
        val activity = launch("UPDATE_MAC")
        activity.completePairingFromPhone("""{"virtual_mac":"00:1A:79:5E:77:03"}""")
        // The screen sees the completed pairing and applies the MAC.
        settle { activity.text(R.id.settings2UpdateMacQrStatusText) == app.getString(R.string.settings_device_update_applied_status) }

        assertEquals("00:1A:79:5E:77:03", PortalStorage(app).loadDefaultMac())
        // The device info page is updated with the new MAC as well.
        assertTrue(activity.text(R.id.settings2DeviceInfoVirtualMacValueText).startsWith("00:1A:79:5E:77:03"))
    }

    @Test
    fun deviceUpdateByQrPairingRefusesAPortalWithoutALicence() {
        val activity = launch("UPDATE_MAC")
        // The phone sends a portal instead of a MAC.
        activity.completePairingFromPhone("""{"portal_name":"Living room","portal_url":"http://portal.test/c/"}""")
        settle { activity.text(R.id.settings2UpdateMacQrStatusText) == app.getString(R.string.settings_activation_demo_only_unverified) }

        // Without a licence the portal is not stored and no active portal exists.
        assertNull(PortalStorage(app).loadActivePortal())
    }

    @Test
    fun supportPageShowsItsQrPanel() {
        val activity = launch()
        // The support page's outside QR image is held back by the pauseRequests in launch.
        activity.click(R.id.settings2MenuSupportItem)

        assertTrue(isShown(activity, R.id.settings2SupportPanel))
        assertEquals(app.getString(R.string.settings_page_title_support), activity.text(R.id.settings2PageTitleText))
    }

    @Test
    fun backReturnsToTheMainScreenWithTheFlagsOfWhatChanged() {
        val activity = launch("APPEARANCE")
        // Only poster labels changes here.
        activity.click(R.id.settings2PosterLabelsRow)
        activity.back()

        // Any change makes the result RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Back starts MainActivity with the same flags as extras.
        val main = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra(RESULT_APPLY_POSTER_LABELS, false))
        assertTrue(main.getBooleanExtra(RESULT_REFRESH_MAIN, false))
        // The default of true makes this pass only if RECREATE_MAIN is present and false.
        assertFalse(main.getBooleanExtra(RESULT_RECREATE_MAIN, true))
    }

    @Test
    fun typedMacRules() {
        val activity = launch("UPDATE_MAC")
        // The current MAC is read so an unchanged one can be typed and the final value compared.
        val current = PortalStorage(app).loadDefaultMac()
        // A single space counts as blank.
        activity.type(R.id.settings2MacAddressEdit, " ")
        activity.click(R.id.settings2UpdateMacActionButton)
        assertEquals(app.getString(R.string.settings_update_mac_blank), activity.text(R.id.settings2UpdateMacStatusText))
        // Five groups are refused as invalid.
        activity.type(R.id.settings2MacAddressEdit, "00:1A:79:12:34")
        activity.click(R.id.settings2UpdateMacActionButton)
        assertEquals(app.getString(R.string.settings_update_mac_invalid), activity.text(R.id.settings2UpdateMacStatusText))
        // The current MAC in lower case is already in sync, so no confirmation dialog appears.
        activity.type(R.id.settings2MacAddressEdit, current.lowercase())
        activity.click(R.id.settings2UpdateMacActionButton)
        assertEquals(app.getString(R.string.settings_update_mac_already_synced), activity.text(R.id.settings2UpdateMacStatusText))
        assertNull(ShadowDialog.getLatestDialog())

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities without internet make the device look offline.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        activity.type(R.id.settings2MacAddressEdit, "00:1A:79:5E:77:02")
        activity.click(R.id.settings2UpdateMacActionButton)
        // The offline error comes only after confirmation, and the stored MAC stays as it was.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(app.getString(R.string.portal_connect_error_no_network), activity.text(R.id.settings2UpdateMacStatusText))
        assertEquals(current, PortalStorage(app).loadDefaultMac())
    }

    @Test
    fun resultFlagsFollowWhatChanged() {
        val untouched = launch("PLAYBACK")
        untouched.back()
        // Leaving without a change gives RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).resultCode)

        // Font size is not among the compared values, so a size-only change reports nothing.
        val fontSize = launch("APPEARANCE")
        fontSize.choose(R.id.settings2FontSizeRow, R.id.settings2FontSizeGrid, AppFontSizeMode.COMPACT.ordinal)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fontSize).resultCode)

        // Playback changes give RESULT_OK without asking the main screen to refresh.
        val playback = launch("PLAYBACK")
        playback.click(R.id.settings2PlaybackClockRow)
        assertEquals(Activity.RESULT_OK, shadowOf(playback).resultCode)
        // The default of true makes this pass only if REFRESH_MAIN is present and false.
        assertFalse(playback.resultFlags().getBooleanExtra(RESULT_REFRESH_MAIN, true))
        // Switching back to the starting value is no change at all.
        playback.click(R.id.settings2PlaybackClockRow)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(playback).resultCode)
    }

    @Test
    fun activationResponsesAreReadAsTheBackendMeansThem() {
        val activity = launchLicencePage()
        // Feeds a backend answer straight into the handler with a fresh request and returns
        // whether access is granted.
        fun check(json: String): Boolean {
            val payload = JSONObject(json)
            // An ActivationResponse that is successful with HTTP 200, the parsed JSON, its message
            // and the raw text.
            val response = ActivationResponse(true, 200, payload, payload.optString("message"), json)
            return activity.handleActivationCheckResponse(response, activity.buildActivationRequest(), "test")
        }

        // is_valid false overrides an "active" status.
        assertFalse(check("""{"status":"active","is_valid":false}"""))
        // The refusal is stored as expired.
        assertEquals("expired", ActivationStorage(app).load().status)
        // A nested trial with a future expiry grants access; the expiry shows as a date.
        assertTrue(check("""{"data":{"status":"trial","expiration_date":"2999-01-02T10:00:00Z"}}"""))
        // The handler was called outside its usual flow, so the views are refreshed by hand.
        activity.updateActivationUi()
        assertEquals("2999-01-02", activity.text(R.id.settings2ActivationExpiryValueText))
        // success alone means active; the backend's MAC becomes the device's.
        assertTrue(check("""{"success":true,"virtual_mac":"00:1a:79:de:ad:01"}"""))
        assertEquals("active", ActivationStorage(app).load().status)
        // The backend's MAC is stored upper-cased as the default MAC.
        assertEquals("00:1A:79:DE:AD:01", PortalStorage(app).loadDefaultMac())
        // The portals the backend holds are restored, the marked one made active.
        assertTrue(check("""{"status":"active","active_portal_id":"p1","portals":[{"id":"p1","name":"Home","url":"http://home.test/c/"}]}"""))
        assertEquals("http://home.test/c/", PortalStorage(app).loadActivePortal()!!.baseUrl)
        // An answer without any activation state is a failed check.
        assertFalse(check("""{"message":"Service unavailable"}"""))
        // A failed check is stored as unverified.
        assertEquals("unverified", ActivationStorage(app).load().status)
        // Restoring the portals changed the portal config, so its flag is set.
        assertTrue(activity.resultFlags().getBooleanExtra(RESULT_PORTAL_CONFIG_CHANGED, false))
    }

    @Test
    fun anExpiredLicenceLeavesOnlyTheInfoPages() {
        // The expired status was checked just now for the current MAC.
        ActivationStorage(app).save(
            AppActivationState(
                status = "expired",
                lastCheckedAtMillis = System.currentTimeMillis(),
                checkedVirtualMac = PortalStorage(app).loadDefaultMac()
            )
        )
        // The Appearance page is asked for but not shown.
        val activity = launch("APPEARANCE")

        // The screen falls back to the application info page.
        assertTrue(isShown(activity, R.id.settings2ApplicationInfoPanel))
        listOf(
            R.id.settings2MenuUpdateMacItem, R.id.settings2MenuAppearanceItem,
            R.id.settings2MenuClearCacheItem, R.id.settings2MenuManageCategoriesItem
        ).forEach { assertFalse(isShown(activity, it)) }
        // Focus moves from application info straight down to support, skipping the hidden items.
        assertEquals(R.id.settings2MenuSupportItem, activity.v<View>(R.id.settings2MenuApplicationInfoItem).nextFocusDownId)
        // No device check is sent for this status.
        assertFalse(backendPaths().contains("/api/v1/devices/check"))
    }

    /**
     * Resolves the theme attribute, following references, and returns the resolved colour value.
     */
    private fun android.content.Context.themeColor(attr: Int): Int =
        TypedValue().also { theme.resolveAttribute(attr, it, true) }.data
}
