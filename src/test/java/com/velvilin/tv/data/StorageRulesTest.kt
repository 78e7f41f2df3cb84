/*
 * Checks the storage classes' persistence rules under Robolectric, where each test builds storages
 * from the application context. Most checks write through one instance and read through a new one
 * made from the same context, so they test what reaches storage rather than what one object holds
 * in memory. The portal tests cover the custom-slot limit, the active portal, backend sync and the
 * demo config. The last two tests cover the home layout and hidden categories, which are kept per
 * portal URL and kind.
 */
package com.velvilin.tv.data

import android.content.Context
import com.velvilin.tv.TestStandIn
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.model.ServerPortal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules of the portal and category-visibility storages, through fresh instances as the screens
 * make them.
 */
@RunWith(RobolectricTestRunner::class)
class StorageRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a portal whose URL comes from the name and whose MAC is lowercase, so the tests can
     * check that stored copies come back uppercased.
     */
    private fun portal(name: String, remoteId: String = "") =
        ServerPortal(
            name = name,
            baseUrl = "http://$name.test/c/",
            macAddress = "00:1a:79:00:00:01",
            remotePortalId = remoteId,
        )

    @Test
    fun customPortalsFillSlotsInOrderUpToTheLimit() {
        val storage = PortalStorage(context)
        // Fills every slot, and the !! fails the test at once if any add under the limit returns
        // null. Slots are expected to run from 1 to MAX_CUSTOM_PORTALS in add order: with a limit
        // of three, the slots are 1, 2 and 3.
        val added = (1..PortalStorage.MAX_CUSTOM_PORTALS).map { storage.addCustomPortal(portal("p$it"))!! }
        assertEquals((1..PortalStorage.MAX_CUSTOM_PORTALS).toList(), added.map { it.slot })
        assertEquals("00:1A:79:00:00:01", added.first().macAddress)
        // Once all slots are taken, a further add returns null.
        assertNull(storage.addCustomPortal(portal("extra")))

        // Saving rewrites its own slot only; a locked portal is never stored.
        storage.saveCustomPortal(added[1].copy(name = "renamed"))
        assertNull(storage.saveCustomPortal(added[2].copy(locked = true)))
        storage.setActivePortal(added[1].id, added[1].toConfig())
        // The rename is read back through a new instance after slot 2 is made active, which shows
        // that saveCustomPortal wrote it to storage.
        assertEquals("renamed", PortalStorage(context).loadActivePortal()?.name)
    }

    @Test
    fun activePortalFollowsSetActivePortalAcrossInstances() {
        val storage = PortalStorage(context)
        // Nothing chosen: the demo portal, which is not a stored portal.
        assertNull(storage.loadActivePortal())
        val first = storage.addCustomPortal(portal("one"))!!
        val second = storage.addCustomPortal(portal("two"))!!
        storage.setDefaultPortalId(first.id)
        assertEquals(first.id, PortalStorage(context).loadActivePortalId())

        // The config passed here has a different MAC from the stored portal. The reload shows that
        // the active portal takes this MAC, uppercased, and that its id is "slot-2" because the
        // second portal filled slot 2.
        storage.setActivePortal(second.id, second.toConfig().copy(macAddress = "00:1a:79:aa:bb:cc"))
        val reloaded = PortalStorage(context)
        assertEquals("slot-2", reloaded.loadActivePortalId())
        val active = reloaded.loadActivePortal()!!
        assertEquals("two", active.name)
        assertEquals("00:1A:79:AA:BB:CC", active.macAddress)
        assertTrue(active.isActive)
    }

    @Test
    fun backendSyncKeepsOrReplacesStoredPortals() {
        val storage = PortalStorage(context)
        storage.addCustomPortal(portal("local"))
        val fromBackend = listOf(
            portal("b1", remoteId = "r1").copy(slot = 1),
            portal("b2", remoteId = "r2").copy(slot = 2),
        )

        // The arguments are the backend portals, the active remote id "r2", a lowercase MAC with
        // spaces, the device id and false. The result keeps "local" and only "b2" from the backend
        // list, marks slot 2 active, and trims and uppercases the MAC, which also becomes the
        // default MAC.
        val kept = storage.syncPortalsFromBackend(fromBackend, "r2", " 00:1a:79:12:34:56 ", "firetv:x", false)
        assertEquals(listOf("local", "b2"), kept.portals.map { it.name })
        assertEquals(2, kept.activeSlot)
        assertEquals("00:1A:79:12:34:56", kept.virtualMac)
        assertEquals("b2", storage.loadActivePortal()?.name)
        assertEquals("00:1A:79:12:34:56", storage.loadDefaultMac())

        // With true, and an active id that matches no backend portal, the stored list becomes b1
        // and b2.
        val replaced = storage.syncPortalsFromBackend(fromBackend, "gone", "", "firetv:x", true)
        assertEquals(listOf("b1", "b2"), replaced.portals.map { it.name })
        // The backend names no active portal it sent, so the one already active stays.
        assertEquals(2, replaced.activeSlot)

        // An empty backend list with true leaves no portals, so the active slot is NO_ACTIVE_SLOT.
        val none = storage.syncPortalsFromBackend(emptyList(), "", "", "firetv:x", true)
        assertEquals(PortalStorage.NO_ACTIVE_SLOT, none.activeSlot)
        assertNull(PortalStorage(context).loadActivePortal())
    }

    @Test
    fun demoConfigCarriesTheMacAndDeviceIdIsStable() {
        val demo = PortalStorage.buildDemoConfig(context, "00:1a:79:aa:bb:cc")
        assertEquals("00:1A:79:AA:BB:CC", demo.macAddress)
        assertEquals(PortalSourceType.STALKER, demo.sourceType)
        // The expected URL is evaluated first, which starts the server and sets the portal URL
        // property before buildDemoConfig runs. The same URL is expected even with "x" as the MAC.
        assertEquals(TestStandIn.server.baseUrl() + "/stalker_portal/c/", PortalStorage.buildDemoConfig(context, "x").baseUrl)

        // A blank MAC takes the default MAC, which is made once and kept.
        val defaultMac = PortalStorage(context).loadDefaultMac()
        // Expects the fixed prefix followed by three uppercase hex pairs.
        assertTrue(defaultMac.matches(Regex("00:1A:79(:[0-9A-F]{2}){3}")))
        assertEquals(defaultMac, PortalStorage.buildDemoConfig(context, "").macAddress)

        val deviceId = PortalStorage.resolveStableDeviceId(context)
        assertTrue(deviceId.startsWith("firetv:"))
        // A second call, given the application context again, must return the same id.
        assertEquals(deviceId, PortalStorage.resolveStableDeviceId(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun eachHomeLayoutIsReadBackAsSaved() {
        // Saves and reads back each enum entry in turn, so any mode that load does not map back
        // fails here.
        HomeLayoutMode.entries.forEach {
            HomeLayoutStorage.save(context, it)
            assertEquals(it, HomeLayoutStorage.load(context))
        }
    }

    @Test
    fun hiddenCategoriesAreKeptPerPortalAndKind() {
        val storage = CategoryVisibilityStorage(context)
        storage.setHidden(CategoryVisibilityStorage.Kind.TV, "http://a.test/c/", "7", true)
        storage.setHidden(CategoryVisibilityStorage.Kind.TV, "http://a.test/c/", "9", true)
        val reloaded = CategoryVisibilityStorage(context)
        // Reads through a new instance with an uppercase scheme and host and no trailing slash,
        // and expects the same set, so the URL key must match across those differences.
        assertEquals(setOf("7", "9"), reloaded.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, "HTTP://A.test/c"))
        assertEquals(emptySet<String>(), reloaded.loadHiddenIds(CategoryVisibilityStorage.Kind.MOVIE, "http://a.test/c/"))
        assertEquals(emptySet<String>(), reloaded.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, "http://b.test/c/"))

        reloaded.setHidden(CategoryVisibilityStorage.Kind.TV, "http://a.test/c/", "7", false)
        // The unhide is made through the reloaded instance, and the test expects the original
        // instance to see it.
        assertEquals(setOf("9"), storage.loadHiddenIds(CategoryVisibilityStorage.Kind.TV, "http://a.test/c/"))
    }
}
