/*
 * Checks that MainActivity applies what Settings2Activity changed once the user leaves it with
 * Back. inSettings plays the round trip by hand: it clicks a nav entry, takes the intent
 * MainActivity started for a result, builds Settings2Activity from a copy of that intent with a
 * start page, runs the test's actions there, and presses Back until it finishes. It then hands
 * MainActivity first the intent Settings2 started and then its result. The activity property reads
 * through the controller, so after a recreation it gives the new instance, which the theme and MAC
 * tests rely on.
 */
package com.velvilin.tv

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.RadioStateStorage
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Settings2 opened from the nav rail, used, left by Back; what it returns is applied here. */
@RunWith(RobolectricTestRunner::class)
class MainActivitySettingsReturnTest {
    /**
     * The application context that the storages read and write, shared with both activities.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, not a stored value: after MainActivity is recreated, controller.get() returns the
     * new instance.
     */
    private val activity get() = controller.get()

    @After
    fun closeActivities() = closeStartedActivities()

    @Before
    fun start() {
        startMainScreenTestHost()
        controller = Robolectric.buildActivity(MainActivity::class.java).setupForTest()
        awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }
    }

    /**
     * Opens Settings2 from the nav entry (on the page asked, as the user would go there), acts in
     * it, then Back: its result and its CLEAR_TOP intent both reach this screen.
     */
    private fun inSettings(entry: View, page: String = "DEVICE_INFO", act: Settings2Activity.() -> Unit = {}): Intent {
        // The click must have started Settings2 for a result; the launch is read from the shadow's
        // record of it.
        entry.performClick()
        val launch = shadowOf(activity).nextStartedActivityForResult.intent
        // The start page is added to a copy, so the launch intent stays exactly as MainActivity
        // sent it and can be returned unchanged.
        val settings = Robolectric.buildActivity(Settings2Activity::class.java, Intent(launch).putExtra("extra_start_page", page))
            .setupForTest().get()
        awaitMain { true }
        settings.act()
        // Back is sent as a down/up pair and repeated until the screen is finishing, so further
        // Backs are sent if one is not enough to close it.
        while (!settings.isFinishing) {
            settings.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            settings.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            awaitMain { true }
        }
        // The new intent is delivered before the result, as the docstring's CLEAR_TOP return. The
        // theme test expects only one recreation from these two deliveries.
        controller.newIntent(shadowOf(settings).nextStartedActivity)
        shadowOf(activity).receiveResult(launch, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        awaitMain { true }
        // Returned so a test can check the target class and the return-destination extra.
        return launch
    }

    private fun Settings2Activity.click(id: Int) {
        findViewById<View>(id)!!.performClick()
        awaitMain { true }
    }

    /**
     * Presses the positive button of the dialog shown last.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The text the settings page shows in a view, awaited. */
    private fun Settings2Activity.awaitText(id: Int, text: Int) =
        awaitMain(message = getString(text)) { findViewById<TextView>(id)!!.text.toString() == getString(text) }

    /**
     * Counts licence checks in the test server's log; the tests compare the count before and after
     * a trip.
     */
    private fun backendChecks() = TestStandIn.server.requests().count { it.path() == "/api/v1/devices/check" }

    @Test
    fun bothSettingsEntriesOpenSettings2AndANewThemeComesBackRecreatedOnTheSamePage() {
        // Radio is opened first so the return destination can be checked.
        activity.binding.navRadioButton.performClick()
        // A trip that changes nothing must leave the radio page showing.
        inSettings(activity.binding.navSettings2Button)
        assertEquals(MainActivity.NavDestination.RADIO, activity.currentDestination)
        val before = activity
        val checks = backendChecks()
        // The theme is saved while inside Settings2; the return must rebuild MainActivity so the
        // new theme takes effect.
        val launch = inSettings(activity.binding.navSettingsButton) { AppThemeStorage.save(app, AppThemeMode.EMERALD) }
        assertEquals(Settings2Activity::class.java.name, launch.component?.className)
        assertEquals("RADIO", launch.getStringExtra("extra_return_destination"))
        awaitMain(message = "demo catalogue again") { activity.verifiedConnectedPortalConfig != null }
        // Recreated once (each new screen checks the licence), though the return came twice.
        assertTrue(before !== activity)
        // The rebuilt screen ran exactly one more licence check.
        assertEquals(checks + 1, backendChecks())
        // The new accent is the value the test expects for EMERALD, and the rebuilt screen is
        // still on radio.
        assertEquals(0xFF34C27A.toInt(), activity.resolveThemeColor(R.attr.stbColorAccent))
        assertTrue(activity.binding.radioContentView.isShown)
    }

    @Test
    fun aFontSizePickedInSettingsShowsOnReturn() {
        // The text size in pixels, taken before the change.
        val before = activity.binding.statusText.textSize
        inSettings(activity.binding.navSettingsButton, "APPEARANCE") {
            click(R.id.settings2FontSizeRow)
            // The grid's children follow the enum order, so LARGE.ordinal picks the LARGE cell.
            findViewById<ViewGroup>(R.id.settings2FontSizeGrid)!!.getChildAt(AppFontSizeMode.LARGE.ordinal).performClick()
        }
        // The new size is the old one times the LARGE multiplier, within 0.01.
        assertEquals(before * AppFontSizeMode.LARGE.scaleMultiplier, activity.binding.statusText.textSize, 0.01f)
    }

    @Test
    fun aNewMacReadsTheLicenceAgainAndReconnects() {
        // Settings2 sends the MAC to the backend only while the device is online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability so that Settings2 treats the device as
        // online.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        val checks = backendChecks()
        inSettings(activity.binding.navSettingsButton, "UPDATE_MAC") {
            findViewById<EditText>(R.id.settings2MacAddressEdit)!!.setText("00:1A:79:5E:77:02")
            // Submitting through IME Done opens a confirmation dialog. Only after it is confirmed
            // does the saved status appear.
            findViewById<EditText>(R.id.settings2MacAddressEdit)!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
            awaitMain { true }
            confirmDialog()
            awaitText(R.id.settings2UpdateMacStatusText, R.string.settings_update_mac_saved)
        }
        // Back on the main screen, the portal connects again with the new MAC and runs one more
        // licence check.
        awaitMain(message = "reconnected") { activity.verifiedConnectedPortalConfig?.macAddress == "00:1A:79:5E:77:02" }
        assertEquals(checks + 1, backendChecks())
    }

    @Test
    fun hiddenRadioAndLiveCategoryClearedRecentAndAmoledApplyOnReturn() {
        // Records station "3" as recent under the portal's base URL, so "Recently played" (group
        // 2) counts 1.
        RadioStateStorage(app).recordRecentKey(activity.currentPortalConfig!!.baseUrl, "3")
        activity.binding.navRadioButton.performClick()
        awaitMain(message = "radio groups") { activity.radioGroupAdapter.itemAt(2)?.channelCount == 1 }
        inSettings(activity.binding.navSettingsButton, "CLEAR_CACHE") {
            // Clears history and cache and confirms, then enables AMOLED before leaving, so the
            // return carries both changes.
            click(R.id.settings2ClearHistoryRow)
            click(R.id.settings2ClearCacheActionButton)
            confirmDialog()
            awaitText(R.id.settings2ClearCacheStatusText, R.string.settings_clear_cache_complete)
            AppAmoledStorage.saveEnabled(app, true)
        }
        // After the return, recent is empty and the root background is black.
        assertEquals(0, activity.radioGroupAdapter.itemAt(2)?.channelCount)
        assertEquals(Color.BLACK, (activity.binding.root.background as ColorDrawable).color)

        fun liveRows() = (0 until activity.liveCategoryAdapter.itemCount).map { activity.liveCategoryAdapter.itemAt(it)!!.title }
        assertTrue("Music" in liveRows())
        inSettings(activity.binding.navSettingsButton, "MANAGE_CATEGORIES") {
            // The first click hides radio. The loop then scrolls to each position until its row
            // exists and stops at the category titled "Music".
            click(R.id.settings2ShowRadioRow)
            val tv = findViewById<RecyclerView>(R.id.settings2ManageCategoriesTvRecycler)!!
            val music = (0 until tv.adapter!!.itemCount).first { position ->
                tv.scrollToPosition(position)
                awaitMain { tv.findViewHolderForAdapterPosition(position) != null }
                tv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.categoryTitleText)!!.text == "Music"
            }
            // Clicking the Music row hides that live category.
            tv.findViewHolderForAdapterPosition(music)!!.itemView.performClick()
            awaitMain { true }
        }
        assertFalse(activity.binding.navRadioButton.isShown)
        // With radio hidden, its nav entry disappears and the screen falls back from radio to
        // HOME.
        assertEquals(MainActivity.NavDestination.HOME, activity.currentDestination)
        assertFalse("Music" in liveRows())
        // A second trip toggles radio back on.
        inSettings(activity.binding.navSettingsButton, "MANAGE_CATEGORIES") { click(R.id.settings2ShowRadioRow) }
        assertTrue(activity.binding.navRadioButton.isShown)
    }
}
