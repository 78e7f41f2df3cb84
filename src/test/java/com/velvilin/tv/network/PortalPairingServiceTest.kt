/*
 * Walks a pairing session through the backend. The TV side creates, polls and cancels it through
 * PortalPairingService, while phoneCompletes posts the phone's answer to the session's qr_url. A
 * new session reads pending until the phone posts. After that it reads completed, with a payload
 * holding the action type, the portal and the virtual MAC. A cancelled one reads cancelled, and a
 * second cancel is refused with 409.
 */
package com.velvilin.tv.network

import com.velvilin.tv.TestStandIn
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PortalPairingService against the stand-in backend, with the test playing the phone. */
@RunWith(RobolectricTestRunner::class)
class PortalPairingServiceTest {
    private val service = PortalPairingService()

    @Before
    fun startBackend() {
        TestStandIn.server
    }

    /** What the phone posts after scanning the QR code. */
    private fun phoneCompletes(qrUrl: String, json: String) {
        // The JSON goes to the qr_url the backend returned, and any answer outside 2xx fails the
        // test.
        val request = Request.Builder().url(qrUrl).post(json.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }

    @Test
    fun pairingCompletedThroughThePhoneIsReadWithItsPayload() {
        val created = service.createPairing(
            PortalPairingCreateRequest(
                sessionType = "device_update", actionType = "device_update", deviceId = "pairing-device",
                currentPortalName = "Demo", currentVirtualMac = "00:1A:79:00:00:01"
            )
        ).payload!!
        val pairId = created.getString("pair_id")
        // The id is padded with spaces, and the lookup still finds the pending session.
        assertEquals("pending", service.getPairing(" $pairId ").payload!!.getString("status"))

        phoneCompletes(
            created.getString("qr_url"),
            """{"portal_name":"Living room","portal_url":"http://portal.test/c/","virtual_mac":"00:1A:79:AB:CD:EF"}"""
        )

        val polled = service.getPairing(pairId).payload!!
        // The phone's flat portal_name and portal_url come back nested as payload.portal.name and
        // url.
        val payload = polled.getJSONObject("payload")
        assertEquals("completed", polled.getString("status"))
        assertEquals("device_update", payload.getString("action_type"))
        assertEquals("Living room", payload.getJSONObject("portal").getString("name"))
        assertEquals("http://portal.test/c/", payload.getJSONObject("portal").getString("url"))
        assertEquals("00:1A:79:AB:CD:EF", payload.getString("virtual_mac"))
    }

    @Test
    fun pairingCancelledAndACancelledOneRefused() {
        // Only the action type and device id are set; the other fields keep the constructor's
        // defaults.
        val pairId = service.createPairing(PortalPairingCreateRequest(actionType = "add_portal", deviceId = "pairing-device"))
            .payload!!.getString("pair_id")

        assertTrue(service.cancelPairing(pairId).ok)
        assertEquals("cancelled", service.getPairing(pairId).payload!!.getString("status"))

        val again = service.cancelPairing(pairId)
        assertFalse(again.ok)
        // Cancelling twice gives 409 with its own message.
        assertEquals(409, again.statusCode)
        assertEquals("Pairing is already cancelled.", again.errorMessage)
    }
}
