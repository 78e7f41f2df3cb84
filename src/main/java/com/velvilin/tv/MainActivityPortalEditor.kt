package com.velvilin.tv

import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.MainActivity.CompletedPortalQrPayload
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.databinding.DialogServerPortalEditorBinding
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.network.FIRE_TV_PLATFORM
import com.velvilin.tv.network.PortalActivationSyncRequest
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val EDITOR_TAG = "VelviLinFireTV"

/**
 * The portal editor for a card: null adds a portal, the locked demo portal can only be connected,
 * a saved portal can be changed, connected or deleted. Adding or changing a portal can also be
 * done from a phone through the QR code, which the dialog shows while it is open; closing the
 * dialog cancels that pairing.
 */
internal fun MainActivity.showServerPortalEditor(portal: ServerPortal?) {
    val dialogBinding = DialogServerPortalEditorBinding.inflate(layoutInflater)
    val isAddPortal = portal == null
    val isDemo = portal?.locked == true
    val title = when {
        isAddPortal -> getString(R.string.server_portal_editor_add_title)
        isDemo -> getString(R.string.server_portal_editor_demo_title)
        else -> getString(R.string.server_portal_editor_portal_title, portal?.name.orEmpty().ifBlank { extractHostLabel(portal?.baseUrl.orEmpty()) })
    }
    dialogBinding.serverPortalDialogBodyText.setText(
        when {
            isAddPortal -> R.string.server_portal_editor_add_body
            isDemo -> R.string.server_portal_editor_demo_body
            else -> R.string.server_portal_editor_custom_body
        }
    )
    dialogBinding.serverPortalDialogNameEdit.setText(portal?.name.orEmpty())
    dialogBinding.serverPortalDialogUrlEdit.setText(if (isDemo) demoPortalConfig().baseUrl else portal?.baseUrl.orEmpty())
    dialogBinding.serverPortalDialogUrlEdit.isEnabled = !isDemo
    dialogBinding.serverPortalDialogMacValueText.text = portal?.macAddress?.takeIf { VIRTUAL_MAC_REGEX.matches(it) } ?: resolvedCurrentVirtualMac()
    dialogBinding.serverPortalDialogDefaultCheck.isChecked = portal != null && portal.id == portalStorage.loadActivePortalId()
    dialogBinding.serverPortalDialogNameGroup.isVisible = !isDemo
    dialogBinding.serverPortalDialogDefaultCheck.isVisible = !isDemo
    dialogBinding.serverPortalDialogQrPanel.isVisible = !isDemo
    dialogBinding.serverPortalDialogSaveButton.isVisible = !isDemo
    dialogBinding.serverPortalDialogDeleteButton.isVisible = !isDemo && !isAddPortal
    AppFontScaleHelper.applyToViewTree(dialogBinding.root)

    val qrPairingSeq = Ref.IntRef()
    val qrPairingStarting = Ref.BooleanRef().apply { element = true }
    val qrPairingTerminal = Ref.BooleanRef()
    val qrPairIdRef = Ref.ObjectRef<String?>()
    val pendingQrCompletedPayload = Ref.ObjectRef<CompletedPortalQrPayload?>()
    val dialogRef = Ref.ObjectRef<AlertDialog?>()
    val qrScope = CoroutineScope(lifecycleScope.coroutineContext + SupervisorJob(lifecycleScope.coroutineContext[Job]))

    val dialog = AlertDialog.Builder(this, AppThemeStorage.load(this).dialogThemeResId)
        .setTitle(title)
        .setView(dialogBinding.root)
        .create()
    dialogRef.element = dialog
    dialogBinding.serverPortalDialogCancelButton.setOnClickListener { dialog.dismiss() }
    dialogBinding.serverPortalDialogSaveButton.setOnClickListener {
        if (submitServerPortalEditor(dialogBinding, portal, pendingQrCompletedPayload.element, connect = false)) dialog.dismiss()
    }
    dialogBinding.serverPortalDialogConnectButton.setOnClickListener {
        if (isDemo) {
            portalStorage.setActivePortal(DEMO_PORTAL_CARD_ID, demoPortalConfig())
            connectPortal(demoPortalConfig())
            dialog.dismiss()
        } else if (submitServerPortalEditor(dialogBinding, portal, pendingQrCompletedPayload.element, connect = true)) {
            dialog.dismiss()
        }
    }
    dialogBinding.serverPortalDialogDeleteButton.setOnClickListener {
        portal?.let { confirmDeleteServerPortal(it) { dialog.dismiss() } }
    }
    dialog.setOnDismissListener {
        // A newer sequence stops the polling run at its next check; the scope ends it at once.
        qrPairingSeq.element++
        qrScope.cancel()
        val pairId = qrPairIdRef.element
        if (pairId != null && !qrPairingTerminal.element) {
            lifecycleScope.launch { withContext(Dispatchers.IO) { stopPortalQrPairing(pairId) } }
        }
        serverPortalEditorDialog = null
    }
    serverPortalEditorDialog = dialog
    dialog.show()
    if (isDemo) return
    val deviceId = buildActivationDeviceId()
    if (deviceId.isBlank()) {
        setQrStatus(dialogBinding, getString(R.string.server_portal_qr_missing_device_id), true)
        return
    }
    startPortalQrPairing(
        qrScope, dialogBinding, deviceId, isAddPortal, portal,
        qrPairingSeq, qrPairingStarting, qrPairingTerminal, qrPairIdRef, pendingQrCompletedPayload, dialogRef
    )
}

/**
 * Saves the editor's portal into its slot (a new portal into the lowest free one), and with
 * connect also connects it, which only a licence allows. A blank name or URL is refused. True
 * when the dialog may close.
 */
internal fun MainActivity.submitServerPortalEditor(
    dialogBinding: DialogServerPortalEditorBinding,
    portal: ServerPortal?,
    qrPayload: CompletedPortalQrPayload?,
    connect: Boolean
): Boolean {
    val url = dialogBinding.serverPortalDialogUrlEdit.text.toString().trim()
    val name = dialogBinding.serverPortalDialogNameEdit.text.toString().trim()
    val refusal = when {
        name.isBlank() -> getString(R.string.portal_name_required)
        url.isBlank() -> getString(R.string.portal_url_required)
        connect && !isCustomPortalAccessAllowed() -> buildActivationRestrictionStatusMessage()
        else -> null
    }
    if (refusal != null) {
        setQrStatus(dialogBinding, refusal, true)
        updateStatus(refusal, isError = true)
        return false
    }
    val saved = saveServerPortal(
        ServerPortal(
            slot = portal?.slot ?: 0,
            name = name,
            baseUrl = url,
            macAddress = dialogBinding.serverPortalDialogMacValueText.text.toString(),
            remotePortalId = qrPayload?.portalId?.takeIf { it.isNotBlank() } ?: portal?.remotePortalId.orEmpty()
        ),
        isNew = portal == null
    ) ?: return false
    if (dialogBinding.serverPortalDialogDefaultCheck.isChecked) portalStorage.setDefaultPortalId(saved.id)
    val statusRes = when {
        qrPayload != null && portal == null -> R.string.server_portal_qr_added_status
        qrPayload != null -> R.string.server_portal_qr_updated_status
        portal == null -> R.string.server_portal_saved_status
        else -> R.string.server_portal_updated_status
    }
    updateStatus(getString(statusRes, saved.name))
    refreshServerPage()
    if (connect) connectCustomPortal(saved)
    return true
}

/**
 * Stores a portal: a new one in the lowest free slot, a changed one in its own. Null (with the
 * reason on the status line) when every slot is taken.
 */
internal fun MainActivity.saveServerPortal(candidate: ServerPortal, isNew: Boolean): ServerPortal? {
    val saved = if (isNew) portalStorage.addCustomPortal(candidate) else portalStorage.saveCustomPortal(candidate)
    if (saved == null) updateStatus(getString(R.string.server_portal_add_disabled_body), isError = true)
    return saved
}

/**
 * Asks before deleting a saved portal; onDeleted runs once it is gone.
 */
internal fun MainActivity.confirmDeleteServerPortal(portal: ServerPortal, onDeleted: () -> Unit) {
    AlertDialog.Builder(this, AppThemeStorage.load(this).dialogThemeResId)
        .setTitle(R.string.server_portal_delete_title)
        .setMessage(getString(R.string.server_portal_delete_message, portal.name.ifBlank { extractHostLabel(portal.baseUrl) }))
        .setPositiveButton(R.string.server_portal_delete_button) { _, _ ->
            lifecycleScope.launch {
                deleteServerPortal(portal)
                onDeleted()
            }
        }
        .setNegativeButton(R.string.server_portal_cancel_button, null)
        .show()
}

/**
 * Deletes a saved portal here and on the backend. A portal the backend never knew (404) counts as
 * deleted there; any other backend failure is reported, the portal is gone here either way. The
 * active portal deleted leaves the demo portal active.
 */
internal suspend fun MainActivity.deleteServerPortal(portal: ServerPortal) {
    updateStatus(getString(R.string.server_portal_delete_progress))
    val request = PortalActivationSyncRequest(
        deviceId = buildActivationDeviceId(),
        platform = FIRE_TV_PLATFORM,
        portalId = portal.remotePortalId,
        portalName = portal.name,
        portalUrl = portal.baseUrl
    )
    val failure = runCatching { withContext(Dispatchers.IO) { deletePortalOnServer(request) } }
        .fold({ if (it.ok || it.statusCode == 404) null else it.errorMessage }, { buildThrowableMessageSummary(it) })
    val wasActive = portalStorage.loadActivePortalId() == portal.id
    portalStorage.saveCustomPortals(portalStorage.loadCustomPortals().filterNot { it.slot == portal.slot })
    if (wasActive) {
        portalStorage.setActivePortal(DEMO_PORTAL_CARD_ID, demoPortalConfig())
        if (currentPortalConfig == portal.toConfig()) connectPortal(demoPortalConfig())
    }
    if (failure == null) {
        updateStatus(getString(R.string.server_portal_deleted_status, portal.name))
    } else {
        AppLogging.w(EDITOR_TAG, "portal_delete_backend_failed slot=${portal.slot} error=$failure")
        updateStatus(getString(R.string.server_portal_delete_failed, failure), isError = true)
    }
    refreshServerPage()
}

internal fun MainActivity.setQrLoading(dialogBinding: DialogServerPortalEditorBinding, loading: Boolean) {
    dialogBinding.serverPortalDialogQrProgress.isVisible = loading
}

internal fun MainActivity.setQrStatus(dialogBinding: DialogServerPortalEditorBinding, text: String, isError: Boolean = false) {
    dialogBinding.serverPortalDialogQrStatusText.text = text
    dialogBinding.serverPortalDialogQrStatusText.setTextColor(
        resolveThemeColor(if (isError) R.attr.stbColorDanger else R.attr.stbColorTextMuted)
    )
}

/**
 * Renders the pairing's QR code off the main thread and shows it.
 */
internal suspend fun MainActivity.renderPortalQrCode(imageView: ImageView, qrUrl: String) {
    val bitmap = withContext(Dispatchers.Default) { renderQrBitmap(qrUrl) }
    imageView.setImageBitmap(bitmap)
}

/**
 * The portal a completed pairing carries, from its "portal" object (or the flat portal_* keys).
 * Null without both a name and a URL. A missing is_active counts as active.
 */
internal fun MainActivity.parseCompletedPortalQrPayload(json: JSONObject?): CompletedPortalQrPayload? {
    if (json == null) return null
    val portal = json.optJSONObject("portal") ?: JSONObject()
    fun text(key: String) = portal.optString(key).trim().takeIf { it.isNotBlank() && it != "null" }
        ?: json.optString("portal_$key").trim().takeIf { it != "null" }.orEmpty()
    val name = text("name")
    val url = text("url")
    if (name.isBlank() || url.isBlank()) return null
    val active = (portal.opt("is_active") ?: json.opt("is_active"))?.toString()?.trim()?.lowercase()
    return CompletedPortalQrPayload(
        portalId = text("id"),
        portalName = name,
        portalUrl = url,
        isActive = active !in setOf("false", "0", "no"),
        actionType = json.optString("action_type").trim()
    )
}
