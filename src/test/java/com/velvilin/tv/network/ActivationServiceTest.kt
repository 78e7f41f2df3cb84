/*
 * Runs ActivationService and PortalPairingService against the TestStandIn backend. Each test uses
 * its own device id, because the backend keeps what one call stores for a device and a later call
 * reads it back. Answers are read through ok, statusCode, errorMessage, payload and appUpdate. A
 * refused check is fed back into AppActivationState and ActivationCheckPolicy to show it gives
 * neither a fresh cache nor grace. The last test points velvilin.backend.url at a closed port and
 * restores it afterwards.
 */
package com.velvilin.tv.network

import com.velvilin.tv.BuildConfig
import com.velvilin.tv.TestStandIn
import com.velvilin.tv.model.ActivationCheckPolicy
import com.velvilin.tv.model.AppActivationState
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ActivationService against the stand-in backend, a licence server that always refuses. */
@RunWith(RobolectricTestRunner::class)
class ActivationServiceTest {
    private val service = ActivationService()
    private val mac = "00:1A:79:00:00:01"

    @Before
    fun startBackend() {
        // Only referenced so the shared server exists before any request goes out.
        TestStandIn.server
    }

    /**
     * Builds a Fire TV request for the test MAC; only the device id, licence code and transfer
     * flag vary between tests.
     */
    private fun request(deviceId: String, licenseCode: String = "", confirmTransfer: Boolean = false) =
        ActivationRequest(
            deviceId = deviceId, platform = FIRE_TV_PLATFORM, virtualMac = mac, deviceVendor = "Amazon",
            deviceModel = "AFTMM", firmware = "9", serial = "-", ipAddress = "10.0.0.20",
            connectionStatus = "ONLINE", licenseCode = licenseCode, confirmTransfer = confirmTransfer
        )

    @Test
    fun deviceCheckIsRefusedAndReadAsNotLicensed() {
        val response = service.checkLicense(request("check-device"))

        val payload = response.payload!!
        val state = AppActivationState(
            status = payload.getString("status"),
            lastCheckedAtMillis = System.currentTimeMillis(),
            checkedVirtualMac = mac
        )
        // A refused check still comes back ok, with the refusal message as errorMessage, and its
        // status reads as blocked: no paid access, no fresh cache, no grace.
        assertTrue(response.ok)
        assertEquals(payload.getString("message"), response.errorMessage)
        assertTrue(state.isBlocked())
        assertFalse(state.allowsPaidAccess())
        assertFalse(ActivationCheckPolicy.isCacheFresh(state, mac))
        assertFalse(ActivationCheckPolicy.canUseTemporaryFailureGrace(state, mac))
        // app_version and app_build went out with this build's values.
        assertEquals(BuildConfig.VERSION_CODE, response.appUpdate!!.currentBuild)
        assertFalse(response.appUpdate!!.required)
    }

    @Test
    fun licenceCodesAreRefusedAndACodeUsedElsewhereIsATransferCase() {
        val refused = service.activateLicense(request("licence-device", licenseCode = " ABCD-1234 "))
        assertFalse(refused.ok)
        assertEquals("Invalid license code.", refused.errorMessage)
        // The refusal still carries a payload, with status inactive.
        assertEquals("inactive", refused.payload!!.getString("status"))

        val transfer = service.activateLicense(request("licence-device", licenseCode = "VLTV-MOVE-0001"))
        // A code bound to another device answers HTTP 409.
        assertEquals(409, transfer.statusCode)
        assertTrue(transfer.errorMessage.contains("another device"))

        val confirmed = service.activateLicense(request("licence-device", "VLTV-MOVE-0001", confirmTransfer = true))
        // Sent again with confirmTransfer, it no longer gets 409, though the licence is still
        // refused.
        assertFalse(confirmed.ok)
        assertNotEquals(409, confirmed.statusCode)
    }

    @Test
    fun virtualMacUpdateIsKeptByTheBackend() {
        val response = service.updateVirtualMac(
            VirtualMacUpdateRequest("mac-device", FIRE_TV_PLATFORM, mac, "00:1A:79:12:34:56")
        )

        assertTrue(response.ok)
        assertEquals("00:1A:79:12:34:56", response.payload!!.getString("virtual_mac"))
        // A later licence check for the same device id returns the updated virtual MAC.
        assertEquals("00:1A:79:12:34:56", service.checkLicense(request("mac-device")).payload!!.getString("virtual_mac"))
    }

    @Test
    fun portalDeletedOnTheBackend() {
        val added = service.activatePortal(
            PortalActivationSyncRequest("portal-device", FIRE_TV_PLATFORM, portalName = "Home", portalUrl = "http://portal.test/c/")
        )
        // The backend assigns the portal id, and the delete needs only that id, with empty name
        // and URL.
        val portalId = added.payload!!.getString("portal_id")

        val deleted = service.deletePortal(
            PortalActivationSyncRequest("portal-device", FIRE_TV_PLATFORM, portalId = portalId, portalName = "", portalUrl = "")
        )

        assertTrue(deleted.ok)
        // The delete answer lists the device's remaining portals, now none.
        assertEquals(0, deleted.payload!!.getJSONArray("portals").length())
    }

    @Test
    fun backendSettingPointsBothServicesAndUnreachableGivesIOException() {
        val standInUrl = System.getProperty("velvilin.backend.url")
        // Binding port 0 picks a free port, and closing the socket at once leaves it with no
        // listener.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            System.setProperty("velvilin.backend.url", "http://127.0.0.1:$closedPort")
            // Both services read the property when they make a request, so each call to the closed
            // port throws IOException.
            assertThrows(IOException::class.java) { service.checkLicense(request("offline-device")) }
            assertThrows(IOException::class.java) { PortalPairingService().getPairing("pair1") }

            System.clearProperty("velvilin.backend.url")
            // With the property cleared, the pairing URL falls back to the built-in base.
            assertEquals("https://activation.example/api/v1/roku/pairings", PortalPairingService.pairingsUrl())
        } finally {
            System.setProperty("velvilin.backend.url", standInUrl)
        }
    }
}
