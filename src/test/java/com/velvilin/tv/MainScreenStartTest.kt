package com.velvilin.tv

import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.PortalSourceType
import java.time.Duration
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

/**
 * Runs the main looper and waits (the network runs on Dispatchers.IO) until the condition holds;
 * fails after the timeout.
 */
internal fun awaitMain(timeoutMs: Long = 20_000, message: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $message")
        Thread.sleep(25)
    }
}

/**
 * What every main-screen test starts from: the stand-ins running, a device id (Robolectric's
 * device has none) and no runtime cache left by an earlier test.
 */
internal fun startMainScreenTestHost() {
    TestStandIn.server
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    MainActivityRuntimeCache.state = null
}

/**
 * The main screen started as the launcher starts it, against the stand-in backend (which refuses
 * every licence) and the stand-in demo portal.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenStartTest {

    @Before
    fun standIn() = startMainScreenTestHost()

    @Test
    fun startsInDemoModeWithTheDemoCatalogueAndStoredAppearance() {
        val app = RuntimeEnvironment.getApplication()
        AppThemeStorage.save(app, AppThemeMode.EMERALD)
        AppLocaleStorage.save(app, "es")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }

        assertEquals(0xFF34C27A.toInt(), activity.resolveThemeColor(R.attr.stbColorAccent))
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The backend refused: demo only, the notice on home, the banner on the server page.
        assertEquals("inactive", ActivationStorage(app).load().status)
        assertFalse(activity.isCustomPortalAccessAllowed())
        assertTrue(activity.binding.homeDemoPortalNoticePanel.isShown)
        assertTrue(activity.binding.serverActivationExpiredBanner.visibility == android.view.View.VISIBLE)
        val demo = activity.demoPortalConfig()
        assertEquals(TestStandIn.server.baseUrl() + "/stalker_portal/c/", demo.baseUrl)
        assertEquals(PortalSourceType.STALKER, activity.currentClient?.sourceType)
        assertEquals(demo, activity.verifiedConnectedPortalConfig)
        assertTrue(activity.allChannels.isNotEmpty() && activity.portalLiveCategories.isNotEmpty())
        // What Settings2Activity reads of this screen.
        val cached = MainActivityRuntimeCache.state!!
        assertEquals(demo, cached.portalConfig)
        assertEquals(activity.portalLiveCategories, cached.portalLiveCategories)
        assertEquals("DEMO_ONLY", cached.activationAuthorizationModeName)
        assertEquals(
            activity.getString(R.string.status_connected_loaded_live, activity.currentClient!!.displayPortalHost(), activity.allChannels.size),
            activity.binding.statusText.text.toString()
        )
    }
}
