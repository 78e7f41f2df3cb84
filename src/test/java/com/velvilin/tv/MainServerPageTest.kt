/*
 * Runs MainActivity's server page under Robolectric in a landscape TV configuration, with one
 * custom portal ("Kitchen") saved before the activity starts. Setup waits for the demo portal to
 * be verified and then opens the server page, so every test starts with three cards: demo, Kitchen
 * and the add card. Tests act through the views, the editor AlertDialog and ShadowDialog. They
 * then check PortalStorage, the status text and the requests recorded by TestStandIn.server.
 * Pairing is completed with a plain OkHttp POST from the test.
 */
package com.velvilin.tv

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.ServerPortal
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.shadows.ShadowDialog

/**
 * The server page run as a user would against the stand-in: the portal cards, the editor dialog,
 * QR pairing with the stand-in playing the phone, and the restriction of an unlicensed device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class MainServerPageTest {
    /**
     * Assigned in startOnServerPage; tests read its binding and its state fields directly.
     */
    private lateinit var activity: MainActivity
    /**
     * Builds a new PortalStorage on each read, bound to the activity from setup, so reading it
     * before setup assigns activity makes the lateinit throw.
     */
    private val storage get() = PortalStorage(activity)

    @After
    fun closeActivities() = closeStartedActivities()

    @Before
    fun startOnServerPage() {
        // The order matters: the host is started, then Kitchen is stored through the application
        // context, then the activity is built, so the Kitchen card is already there on the first
        // load.
        startMainScreenTestHost()
        PortalStorage(RuntimeEnvironment.getApplication())
            .addCustomPortal(ServerPortal(name = "Kitchen", baseUrl = "http://kitchen.example/c/", macAddress = "00:1A:79:00:00:07"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setupForTest().get()
        // The demo has to be connected before the page opens, since the first test expects its
        // card to carry the connected badge.
        awaitMain(message = "demo connected") { activity.verifiedConnectedPortalConfig != null }
        activity.binding.navServerButton.performClick()
        // Three children are the demo, Kitchen and add cards. Waiting for the count means
        // card(index) finds laid-out children.
        awaitMain { activity.binding.serverPortalRecycler.childCount == 3 }
    }

    /**
     * Index is the RecyclerView child position, which matches the card order here because all
     * cards are attached after the wait in setup.
     */
    private fun card(index: Int) = activity.binding.serverPortalRecycler.getChildAt(index)

    /**
     * The !! fails the test with a NullPointerException when the card has no view with that id.
     */
    private fun cardText(index: Int, id: Int) = card(index).findViewById<TextView>(id)!!.text.toString()

    /**
     * Clicking any card opens the editor; the cast fails if the newest dialog is not an
     * AlertDialog.
     */
    private fun openEditor(cardIndex: Int): AlertDialog {
        card(cardIndex).performClick()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.edit(id: Int) = findViewById<EditText>(id)!!

    /**
     * The condition is always true, so awaitMain is used here only for what it does before its
     * first check, not to wait on a particular state.
     */
    private fun AlertDialog.click(id: Int) {
        findViewById<Button>(id)!!.performClick()
        awaitMain { true }
    }

    /**
     * With an empty suffix every pairing request matches, because endsWith("") is always true;
     * "/cancel" keeps only cancels.
     */
    private fun pairingRequests(suffix: String) =
        TestStandIn.server.requests().filter { it.path().startsWith("/api/v1/roku/pairings/") && it.path().endsWith(suffix) }

    @Test
    fun cardsShowTheDemoConnectedTheSavedPortalAndAdd() {
        assertEquals(activity.getString(R.string.server_portal_demo_title), cardText(0, R.id.serverPortalTitleText))
        assertEquals(activity.getString(R.string.server_portal_badge_connected), cardText(0, R.id.serverPortalBadgeText))
        assertEquals("Kitchen", cardText(1, R.id.serverPortalTitleText))
        assertEquals(activity.getString(R.string.server_portal_add_title), cardText(2, R.id.serverPortalTitleText))
        // Unlicensed: the demo is the active card, and the banner says why.
        assertTrue(card(0).isSelected && !card(1).isSelected)
        // The banner text must equal the same restriction message that connect attempts later put
        // in the status text.
        assertTrue(activity.binding.serverActivationExpiredBanner.isShown)
        assertEquals(activity.buildActivationRestrictionStatusMessage(), activity.binding.serverActivationExpiredText.text.toString())
    }

    @Test
    fun addEditAndDeleteAPortalInTheEditor() {
        // The add card opens an empty editor.
        val add = openEditor(2)
        add.edit(R.id.serverPortalDialogNameEdit).setText("Den")
        // Saving with only a name is refused with the URL message and leaves the dialog open, so
        // the same dialog is filled in again below.
        add.click(R.id.serverPortalDialogSaveButton)
        assertEquals(activity.getString(R.string.portal_url_required), activity.binding.statusText.text.toString())
        add.edit(R.id.serverPortalDialogUrlEdit).setText("http://den.example/c/")
        add.click(R.id.serverPortalDialogSaveButton)
        assertFalse(add.isShowing)
        // single fails if no portal or more than one portal is named Den.
        val den = storage.loadCustomPortals().single { it.name == "Den" }
        assertEquals(2, den.slot)
        // No MAC was typed in the editor, so the new portal takes the device's resolved virtual
        // MAC.
        assertEquals(activity.resolvedCurrentVirtualMac(), den.macAddress)

        // After the add, Den is at position 2 and the add card moves down, so this opens Den's
        // editor; saving rewrites slot 2 in place.
        val edit = openEditor(2)
        edit.edit(R.id.serverPortalDialogUrlEdit).setText("http://den2.example/c/")
        edit.click(R.id.serverPortalDialogSaveButton)
        assertEquals("http://den2.example/c/", storage.loadCustomPortals().single { it.slot == 2 }.baseUrl)

        // The count is taken first because the server log is shared, and the check below only
        // wants exactly one new delete request.
        val deletes = TestStandIn.server.requests().count { it.path() == "/api/v1/devices/portals/delete" }
        // Delete opens a confirmation AlertDialog; its positive button confirms it.
        openEditor(2).click(R.id.serverPortalDialogDeleteButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain(message = "deleted") { storage.loadCustomPortals().none { it.slot == 2 } }
        assertEquals(deletes + 1, TestStandIn.server.requests().count { it.path() == "/api/v1/devices/portals/delete" })
        // Back to three cards once Den is gone.
        awaitMain { activity.binding.serverPortalRecycler.childCount == 3 }
    }

    @Test
    fun customConnectIsRefusedWhileUnlicensedAndTheFormChecksUrlAndMac() {
        // Kept to show that the refused connect leaves the current portal unchanged.
        val demo = activity.verifiedConnectedPortalConfig
        card(1).requestFocus()
        activity.binding.macAddressEdit.setText("00:1A:79:XX")
        activity.binding.connectButton.performClick()
        assertEquals(activity.getString(R.string.portal_mac_required), activity.binding.statusText.text.toString())
        // The MAC is still malformed here, yet the URL message is shown for a blank URL.
        activity.binding.portalUrlEdit.setText(" ")
        activity.binding.connectButton.performClick()
        assertEquals(activity.getString(R.string.portal_url_required), activity.binding.statusText.text.toString())
        activity.binding.portalUrlEdit.setText("http://kitchen.example/c/")
        // A well-formed lowercase MAC and URL pass the form checks, so the refusal that follows
        // comes from the licence restriction alone.
        activity.binding.macAddressEdit.setText("00:1a:79:00:00:08")
        activity.binding.connectButton.performClick()
        assertEquals(activity.buildActivationRestrictionStatusMessage(), activity.binding.statusText.text.toString())
        // single requires exactly one custom portal, namely Kitchen. A direct call is refused as
        // well.
        assertFalse(activity.connectCustomPortal(storage.loadCustomPortals().single()))
        assertEquals(demo, activity.currentPortalConfig)
    }

    @Test
    fun theDemoPortalConnectedOnATypedMacKeepsItThroughRefresh() {
        // Typed in lowercase; the check below expects "00:1A:79:00:00:0C", so the MAC is kept
        // uppercased.
        activity.binding.macAddressEdit.setText("00:1a:79:00:00:0c")
        activity.binding.connectButton.performClick()
        awaitMain(message = "typed MAC") { activity.verifiedConnectedPortalConfig?.macAddress == "00:1A:79:00:00:0C" }
        activity.binding.navRefreshButton.performClick()
        // Waits until the connect job has finished and the status reads "Connected…", so the
        // checks below see the state after the refresh.
        awaitMain(message = "refreshed") { activity.portalConnectJob?.isActive == false && activity.binding.statusText.text.startsWith("Connected") }
        assertEquals(activity.demoPortalConfig().baseUrl, activity.verifiedConnectedPortalConfig?.baseUrl)
        assertEquals("00:1A:79:00:00:0C", activity.verifiedConnectedPortalConfig?.macAddress)
    }

    @Test
    fun qrPairingFromThePhoneFillsTheEditorWhichConnectsOrSaves() {
        // Opening the editor starts the pairing; its GET polls are what the next wait looks for.
        val dialog = openEditor(2)
        awaitMain(message = "first poll") { pairingRequests("").any { it.method() == "GET" } }
        // The pairing id is the path segment after the last slash of the first GET pairing
        // request.
        val pairId = pairingRequests("").first { it.method() == "GET" }.path().substringAfterLast('/')
        // No is_active: the phone's portal is to be made active, through Connect.
        val phone = """{"portal_name":"Phone portal","portal_url":"http://phone.example/c/"}"""
        // use closes the response once it has been checked as successful.
        OkHttpClient().newCall(
            Request.Builder().url("${TestStandIn.server.baseUrl()}/api/v1/roku/pairings/$pairId/complete")
                .post(phone.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { assertTrue(it.isSuccessful) }
        val restriction = activity.buildActivationRestrictionStatusMessage()
        // The phone's portal is connected at once and is refused while unlicensed, which sets the
        // restriction message.
        awaitMain(message = "connect refused") { activity.binding.statusText.text.toString() == restriction }
        // The dialog stays open with the phone's name filled in, and nothing is stored until Save.
        assertTrue(dialog.isShowing)
        assertEquals("Phone portal", dialog.edit(R.id.serverPortalDialogNameEdit).text.toString())
        assertTrue(storage.loadCustomPortals().none { it.name == "Phone portal" })

        dialog.click(R.id.serverPortalDialogSaveButton)
        assertFalse(dialog.isShowing)
        val saved = storage.loadCustomPortals().single { it.name == "Phone portal" }
        assertEquals("http://phone.example/c/", saved.baseUrl)
        // A saved QR portal carries a non-blank remote id.
        assertTrue(saved.remotePortalId.isNotBlank())
        assertEquals(activity.getString(R.string.server_portal_qr_added_status, "Phone portal"), activity.binding.statusText.text.toString())
    }

    @Test
    fun closingTheEditorCancelsThePairing() {
        // An existing portal's editor shows the QR pairing too.
        val dialog = openEditor(1)
        awaitMain(message = "qr shown") {
            dialog.findViewById<TextView>(R.id.serverPortalDialogQrStatusText)!!.text.toString() ==
                activity.getString(R.string.server_portal_qr_waiting)
        }
        dialog.click(R.id.serverPortalDialogCancelButton)
        awaitMain(message = "cancel sent") { pairingRequests("/cancel").isNotEmpty() }
        // Closing clears the activity's editor dialog reference.
        assertNull(activity.serverPortalEditorDialog)
    }

    @Test
    fun subPagesShowDeviceInfoPlaybackAndAbout() {
        activity.binding.serverMenuDeviceInfoButton.performClick()
        // The device-info panel replaces the setup panel rather than showing beside it.
        assertTrue(activity.binding.serverDeviceInfoPanel.isShown && !activity.binding.serverSetupPanel.isShown)
        assertEquals(activity.getString(R.string.server_device_mac_value, activity.resolvedCurrentVirtualMac()), activity.binding.serverDeviceMacText.text.toString())
        activity.binding.serverMenuPlaybackButton.performClick()
        assertTrue(activity.binding.serverPlaybackPanel.isShown)
        activity.binding.serverMenuAboutButton.performClick()
        assertTrue(activity.binding.serverAboutPanel.isShown)
        assertEquals(activity.getString(R.string.server_page_title_about), activity.binding.serverPageTitleText.text.toString())
    }
}
