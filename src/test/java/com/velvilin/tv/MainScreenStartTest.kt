/*
 * Holds the shared helpers for main-screen tests, plus tests of MainActivity start-up, connection,
 * refresh and the licence check. awaitMain advances the main looper in small steps while network
 * work finishes on other threads. setupForTest and closeStartedActivities work as a pair, so every
 * activity a test starts is destroyed after it. startMainScreenTestHost prepares the test server,
 * a device id and an empty runtime cache. The tests read state from the activity,
 * MainActivityRuntimeCache, the storages and the test server's request log, and often compare
 * request counts before and after an action.
 */
package com.velvilin.tv

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.widget.doAfterTextChanged
import android.graphics.drawable.ColorDrawable
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.network.ActivationResponse
import java.nio.file.Paths
import standin.StandIn
import java.time.Duration
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the main looper and waits (the network runs on Dispatchers.IO) until the condition holds;
 * fails after the timeout.
 */
internal fun awaitMain(timeoutMs: Long = 20_000, message: String = "condition", condition: () -> Boolean) {
    // The deadline uses wall-clock time, because the looper's clock is advanced by hand and would
    // say nothing of how long threads really ran.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idleFor moves the looper clock 50 ms ahead and runs what falls due, including delayed
        // posts. The sleep then gives background threads real time, so each round takes about 25
        // ms of real time plus the work it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // The condition is tested before the deadline on every round, so a condition that turns
        // true on the last round still passes.
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $message")
        Thread.sleep(25)
    }
}

/**
 * A file-level list shared by every test in the process. closeStartedActivities empties it.
 */
private val startedActivities = mutableListOf<ActivityController<*>>()

/** Creates, starts and resumes the activity, as setup() does, and keeps it for closeStartedActivities. */
internal fun <T : Activity> ActivityController<T>.setupForTest(): ActivityController<T> =
    setup().also { startedActivities += it }

/**
 * Destroys what the test started. Work it left running would otherwise lay out its screens
 * while Robolectric sets up the next test, before that test has an application.
 */
internal fun closeStartedActivities() {
    // Each controller is closed once, then dropped so a later call does not close it again.
    startedActivities.forEach { it.close() }
    startedActivities.clear()
}

/**
 * What every main-screen test starts from: the stand-ins running, a device id (Robolectric's
 * device has none) and no runtime cache left by an earlier test.
 */
internal fun startMainScreenTestHost() {
    // Reading the property initialises TestStandIn before the activity starts.
    TestStandIn.server
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    // Without this, the activity could pick up portal state cached by an earlier test.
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

    @After
    fun closeActivities() = closeStartedActivities()

    @Test
    fun startsInDemoModeWithTheDemoCatalogueAndStoredAppearance() {
        val app = RuntimeEnvironment.getApplication()
        // The stored appearance is saved before the activity is built, so the activity reads it
        // while starting.
        AppThemeStorage.save(app, AppThemeMode.EMERALD)
        AppLocaleStorage.save(app, "es")
        AppBackgroundStorage.save(app, AppBackgroundMode.DEFAULT)
        AppFontSizeStorage.save(app, AppFontSizeMode.LARGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setupForTest().get()
        awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }

        assertEquals(0xFF34C27A.toInt(), activity.resolveThemeColor(R.attr.stbColorAccent))
        assertEquals("es", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals(0xFF0C1712.toInt(), (activity.binding.root.background as ColorDrawable).color)
        // The status text is expected to start at 14 px, scaled by the LARGE multiplier.
        assertEquals(14f * AppFontSizeMode.LARGE.scaleMultiplier, activity.binding.statusText.textSize, 0.01f)
        // The backend refused: demo only, the notice on home, the banner on the server page.
        assertEquals("inactive", ActivationStorage(app).load().status)
        assertFalse(activity.isCustomPortalAccessAllowed())
        assertTrue(activity.binding.homeDemoPortalNoticePanel.isShown)
        assertTrue(activity.binding.serverActivationExpiredBanner.visibility == android.view.View.VISIBLE)
        val demo = activity.demoPortalConfig()
        // The demo portal URL is built from the test server's base URL.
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

    /**
     * Builds the screen and waits until the demo portal has connected.
     */
    private fun startedActivity(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setupForTest().get().also { activity ->
            awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }
        }

    /**
     * Counts only requests whose path matches exactly.
     */
    private fun requestCount(path: String) = TestStandIn.server.requests().count { it.path() == path }

    @Test
    fun connectPathLoadsStalkerXtreamAndM3uCataloguesBehindTheGate() {
        val activity = startedActivity()
        val base = TestStandIn.server.baseUrl()
        val stalker = ServerPortal(name = "Own", baseUrl = "$base/stalker_portal/c/", macAddress = "00:1A:79:00:00:01")
        // addCustomPortal is expected to return the stored portal, so !! holds here.
        val saved = PortalStorage(activity).addCustomPortal(stalker)!!
        listOf(
            PortalConfig("$base/get.php?username=demo&password=secret&type=m3u_plus", "") to PortalSourceType.XTREAM,
            PortalConfig("$base/m3u/playlist.m3u", "") to PortalSourceType.M3U,
            saved.toConfig() to PortalSourceType.STALKER
        ).forEach { (config, type) ->
            // What a licensed device's connect runs once the check has let it through.
            activity.connectPortal(config, saved.takeIf { type == PortalSourceType.STALKER })
            // Waits until the verified config equals this one, which also shows the previous
            // connection was replaced.
            awaitMain(message = "$type catalogue") { activity.verifiedConnectedPortalConfig == config }
            assertEquals(type, activity.currentClient?.sourceType)
            assertTrue(activity.allChannels.isNotEmpty())
            assertEquals(config, MainActivityRuntimeCache.state?.portalConfig)
        }
        // The connected custom portal was reported to the backend, which gave it an id.
        awaitMain(message = "backend sync") { activity.portalConnectJob?.isActive == false }
        assertTrue(PortalStorage(activity).loadCustomPortals().single().remotePortalId.isNotBlank())

        // A portal that refuses the MAC: the client's message on the status line, nothing verified.
        val blocked = PortalConfig("$base/stalker_portal/c/", "00:1A:79:00:0B:AD")
        activity.connectPortal(blocked)
        awaitMain(message = "refusal") { activity.portalConnectJob?.isActive == false }
        assertEquals(null, activity.verifiedConnectedPortalConfig)
        // home_stage_failed, formatted with an empty argument and trimmed, leaves its fixed
        // prefix. The check therefore holds whatever message the client gave.
        assertTrue(activity.binding.statusText.text.startsWith(activity.getString(R.string.home_stage_failed, "").trim()))
    }

    @Test
    fun refreshChecksTheAccountAgainAndReloadsTheCatalogue() {
        val activity = startedActivity()
        val checks = requestCount("/api/v1/devices/check")
        val handshakes = requestCount("/stalker_portal/server/load.php")
        // The status the click writes first: a check that answers at once may already show the next one.
        val shown = mutableListOf<String>()
        // Every status text is recorded, so the first one set can be checked even if the check
        // answers before the click returns.
        activity.binding.statusText.doAfterTextChanged { shown += it.toString() }
        activity.binding.navRefreshButton.performClick()
        assertEquals(activity.getString(R.string.status_refresh_checking_account), shown.first())
        // A second click while the refresh is still running only shows the busy status.
        activity.binding.navRefreshButton.performClick()
        assertEquals(activity.getString(R.string.status_refresh_busy), activity.binding.statusText.text.toString())
        awaitMain(message = "reloaded") {
            activity.portalConnectJob?.isActive == false && activity.verifiedConnectedPortalConfig != null &&
                activity.binding.statusText.text.startsWith("Connected")
        }
        // Two clicks cause exactly one licence check, and the portal is handshaken again.
        assertEquals(checks + 1, requestCount("/api/v1/devices/check"))
        assertTrue(requestCount("/stalker_portal/server/load.php") > handshakes)
        assertEquals(activity.demoPortalConfig(), activity.verifiedConnectedPortalConfig)
        // The home badge shows the resolved virtual MAC in its badge format.
        assertEquals(activity.getString(R.string.mac_badge_format, activity.resolvedCurrentVirtualMac()), activity.binding.homeMacBadge.text.toString())
        assertTrue(activity.binding.systemTimeText.text.contains(":"))
    }

    @Test
    fun theNetworkIsReadAgainOnRefreshAndWhenTheScreenStartsAgain() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // A capability set with internet; setting null later makes the device read as offline.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setupForTest()
        val activity = controller.get()
        awaitMain(message = "demo catalogue") { activity.verifiedConnectedPortalConfig != null }
        fun network() = activity.binding.wifiStatusText.text.toString()
        assertEquals(activity.getString(R.string.wifi_online), network())
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        // The refresh click reads the network again before anything else, so offline shows at
        // once.
        activity.binding.navRefreshButton.performClick()
        assertEquals(activity.getString(R.string.wifi_offline), network())
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        // Restarting the screen reads the network again without a click. The test then waits for
        // the connect job so nothing is still running when it ends.
        controller.pause().stop().restart().start().resume()
        assertEquals(activity.getString(R.string.wifi_online), network())
        awaitMain(message = "refreshed") { activity.portalConnectJob?.isActive == false }
    }

    @Test
    fun withTheServersStoppedTheStatusLineGivesTheConnectionError() {
        // Starting on port 0 and stopping at once gives a base URL on which nothing answers.
        val stopped = StandIn.start(0, Paths.get("stubs/data")).also { it.stop() }
        // The two properties are saved here and put back in finally, so later tests reach the
        // running servers.
        val saved = listOf("velvilin.backend.url", "velvilin.demo.portal.url").associateWith { System.getProperty(it) }
        try {
            System.setProperty("velvilin.backend.url", stopped.baseUrl())
            System.setProperty("velvilin.demo.portal.url", stopped.baseUrl() + "/stalker_portal/c/")
            // The properties are set before the activity is built.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setupForTest().get()
            awaitMain(message = "connect failure") {
                activity.binding.statusText.text.startsWith(activity.getString(R.string.home_stage_failed, "").trim())
            }
            // The check got no answer: unverified, demo only, the demo portal not reached.
            assertEquals("unverified", activity.activationState.normalizedStatus)
            assertFalse(activity.isCustomPortalAccessAllowed())
            assertEquals(null, activity.verifiedConnectedPortalConfig)
        } finally {
            saved.forEach { (key, value) -> System.setProperty(key, value!!) }
        }
    }

    @Test
    fun checkAnswersAndFailuresKeepTheDeviceOnTheDemo() {
        val activity = startedActivity()
        // A network failure after the backend said "inactive": no grace, still blocked.
        activity.markActivationValidationFailed("test", "timeout", transient = true)
        assertEquals("inactive", activity.activationState.normalizedStatus)
        assertEquals(MainActivity.ActivationAuthorizationMode.DEMO_ONLY, activity.activationAuthorizationMode)
        assertEquals(activity.getString(R.string.status_device_check_failed, "timeout"), activity.binding.statusText.text.toString())
        // A state never answered turns unverified.
        activity.activationState = AppActivationState()
        activity.markActivationValidationFailed("test", "HTTP 500", transient = false)
        assertEquals("unverified", ActivationStorage(activity).load().status)
        // A check waiting for the running one is told its outcome once.
        var told = 0
        // With a check marked as running, the request is queued rather than started, and its
        // callback waits for the flush.
        activity.activationValidationInProgress = true
        activity.requestActivationStatusCheck("startup") { told++ }
        activity.activationValidationInProgress = false
        activity.flushPendingActivationValidationCallbacks(false)
        // The second flush finds no queue left, so the callback counted only once.
        activity.flushPendingActivationValidationCallbacks(false)
        assertEquals(1, told)
        val request = activity.buildActivationRequest()
        // Builds a 200 answer whose body is the given JSON, or no body when json is null.
        fun answer(json: String?) = ActivationResponse(true, 200, json?.let { JSONObject(it) }, "", json.orEmpty())
        // is_valid false outweighs a status; nested states are read; no state is a failed check.
        assertFalse(activity.handleActivationCheckResponse(answer("""{"status":"active","is_valid":false}"""), request, "test"))
        assertEquals("expired", activity.activationState.normalizedStatus)
        assertFalse(activity.handleActivationCheckResponse(answer("""{"data":{"status":"blocked"}}"""), request, "test"))
        assertEquals("blocked", ActivationStorage(activity).load().status)
        assertEquals(request.virtualMac, activity.activationState.checkedVirtualMac)
        assertFalse(activity.handleActivationCheckResponse(answer(null), request, "test"))
        assertEquals("blocked", activity.activationState.normalizedStatus)
    }
}
