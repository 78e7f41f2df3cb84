/*
 * Drives the server page of the main screen: a row of portal cards, a form below them, and four
 * side panels picked from a menu. refreshServerPage builds the cards (the locked demo portal, each
 * saved portal and "add") from PortalStorage and the verified connection, and keeps
 * `serverPortalCards` for later lookups. Focusing a card fills the form through
 * selectServerPortalCard, and serverPortalForCard maps a card id back to its portal. Connect
 * checks the typed URL, the MAC and the licence, then either connects the demo with the typed MAC
 * or saves the portal, redraws the cards and connects it.
 */
package com.velvilin.tv

import android.os.Build
import java.util.Locale
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.velvilin.tv.MainActivity.ServerPage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.model.ServerPortalCard

/** The id of the "add a portal" card; saved portals use their slot ids, the demo its own. */
internal const val ADD_PORTAL_CARD_ID = "add-portal"

/** The id the model gives the locked demo portal. */
internal val DEMO_PORTAL_CARD_ID = ServerPortal(baseUrl = "", macAddress = "", locked = true).id

/**
 * Wires the cards, the menu buttons and the form buttons, then opens the server panel.
 */
internal fun MainActivity.setupServerPage() {
    binding.serverPortalRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    binding.serverPortalRecycler.adapter = serverPortalAdapter
    mapOf(
        binding.serverMenuServerButton to ServerPage.SERVER,
        binding.serverMenuDeviceInfoButton to ServerPage.DEVICE_INFO,
        binding.serverMenuPlaybackButton to ServerPage.PLAYBACK,
        binding.serverMenuAboutButton to ServerPage.ABOUT
    ).forEach { (button, page) -> button.setOnClickListener { showServerPage(page) } }
    binding.connectButton.setOnClickListener { connectFromServerForm() }
    binding.cancelPortalButton.setOnClickListener {
        // Cancel selects the card again, which rewrites the form from the stored portal and drops
        // the typed edits.
        serverPortalCards.firstOrNull { it.id == selectedServerPortalCardId }?.let { selectServerPortalCard(it) }
    }
    binding.deletePortalButton.setOnClickListener {
        // The demo portal is locked and "add" has no portal, so Delete acts only on a saved
        // portal.
        serverPortalForCard(selectedServerPortalCardId)?.takeUnless { it.locked }?.let { confirmDeleteServerPortal(it) {} }
    }
    showServerPage(ServerPage.SERVER)
}

/**
 * Shows one of the server page's panels with its title and subtitle.
 */
internal fun MainActivity.showServerPage(page: ServerPage) {
    currentServerPage = page
    binding.serverSetupPanel.isVisible = page == ServerPage.SERVER
    binding.serverDeviceInfoPanel.isVisible = page == ServerPage.DEVICE_INFO
    binding.serverPlaybackPanel.isVisible = page == ServerPage.PLAYBACK
    binding.serverAboutPanel.isVisible = page == ServerPage.ABOUT
    // The `when` covers every page, so each ServerPage has a title and subtitle.
    val (title, subtitle) = when (page) {
        ServerPage.SERVER -> R.string.server_page_title_server to R.string.server_page_subtitle_server
        ServerPage.DEVICE_INFO -> R.string.server_page_title_device_info to R.string.server_page_subtitle_device_info
        ServerPage.PLAYBACK -> R.string.server_page_title_playback to R.string.server_page_subtitle_playback
        ServerPage.ABOUT -> R.string.server_page_title_about to R.string.server_page_subtitle_about
    }
    binding.serverPageTitleText.setText(title)
    binding.serverPageSubtitleText.setText(subtitle)
    binding.serverMenuServerButton.isSelected = page == ServerPage.SERVER
    binding.serverMenuDeviceInfoButton.isSelected = page == ServerPage.DEVICE_INFO
    binding.serverMenuPlaybackButton.isSelected = page == ServerPage.PLAYBACK
    binding.serverMenuAboutButton.isSelected = page == ServerPage.ABOUT
    // Device info is read each time its panel opens, so the MAC and portal shown are current.
    if (page == ServerPage.DEVICE_INFO) updateServerDeviceInfo()
}

/**
 * The portal cards (the demo, each saved portal, "add"), the active portal's name and address,
 * and the MAC in the header.
 */
internal fun MainActivity.refreshServerPage() {
    if (!canUpdateActivityUi()) return
    val connected = verifiedConnectedPortalConfig
    val demoConfig = demoPortalConfig()
    val portals = portalStorage.loadCustomPortals()
    val cards = buildList {
        add(
            ServerPortalCard(
                id = DEMO_PORTAL_CARD_ID,
                title = getString(R.string.server_portal_demo_title),
                meta = getString(R.string.server_portal_demo_card_meta, extractHostLabel(demoConfig.baseUrl)),
                badge = getString(if (connected == demoConfig) R.string.server_portal_badge_connected else R.string.server_portal_badge_demo)
            )
        )
        portals.forEach { portal ->
            add(
                ServerPortalCard(
                    id = portal.id,
                    title = portal.name.ifBlank { getString(R.string.server_portal_slot_title, portal.slot) },
                    meta = getString(R.string.server_portal_saved_card_meta, extractHostLabel(portal.baseUrl)),
                    badge = if (connected != null && connected == portal.toConfig()) getString(R.string.server_portal_badge_connected) else ""
                )
            )
        }
        // The add card is listed even when every slot is taken, only with a different text;
        // onServerPortalCardClicked refuses the click.
        val canAdd = portals.size < PortalStorage.MAX_CUSTOM_PORTALS
        add(
            ServerPortalCard(
                id = ADD_PORTAL_CARD_ID,
                title = getString(R.string.server_portal_add_title),
                meta = getString(if (canAdd) R.string.server_portal_add_body else R.string.server_portal_add_disabled_body),
                isAddPortal = true
            )
        )
    }
    // Kept so Cancel can find the selected card without rebuilding the list.
    serverPortalCards = cards
    serverPortalAdapter.submitItems(cards)
    // Without custom-portal access the demo card is marked active, whatever id is stored.
    val activeId = if (isCustomPortalAccessAllowed()) portalStorage.loadActivePortalId() else DEMO_PORTAL_CARD_ID
    serverPortalAdapter.setSelectedId(activeId)
    // The demo and add cards are always added, so first() cannot fail here.
    val activeCard = cards.firstOrNull { it.id == activeId } ?: cards.first()
    // The form is refilled only when the selected card has gone, for example after a delete, so
    // edits on a card that is still listed survive a refresh.
    if (cards.none { it.id == selectedServerPortalCardId }) selectServerPortalCard(activeCard)
    val config = currentPortalConfig ?: activePortalConfig()
    binding.serverActivePortalNameText.text = getString(R.string.server_active_portal_name, activeCard.title)
    // The address and MAC are shown only while a connection is verified; otherwise a placeholder
    // is shown.
    binding.serverActivePortalMetaText.text = if (connected != null) {
        getString(R.string.server_active_portal_meta, config.safeDisplayUrl(), config.macAddress)
    } else {
        getString(R.string.server_active_portal_meta_placeholder)
    }
    updateMacBadge()
}

/**
 * A focused card becomes the selected one; the form below the cards shows its address and MAC.
 */
internal fun MainActivity.selectServerPortalCard(card: ServerPortalCard) {
    selectedServerPortalCardId = card.id
    val portal = serverPortalForCard(card.id)
    binding.serverPortalEditorTitleText.text = card.title
    binding.portalUrlEdit.setText(portal?.baseUrl.orEmpty())
    // The demo's URL cannot be edited, though its MAC can.
    binding.portalUrlEdit.isEnabled = portal?.locked != true
    // The add card, or a portal with a blank MAC, gets the device's resolved virtual MAC.
    binding.macAddressEdit.setText(portal?.macAddress?.takeIf { it.isNotBlank() } ?: resolvedCurrentVirtualMac())
    binding.deletePortalButton.isVisible = portal != null && !portal.locked
}

/**
 * The portal behind a card: the demo portal (locked), a saved portal, or null for "add".
 */
internal fun MainActivity.serverPortalForCard(cardId: String): ServerPortal? = when (cardId) {
    // The demo portal is rebuilt from demoPortalConfig on each call rather than read from storage.
    DEMO_PORTAL_CARD_ID -> demoPortalConfig().let { ServerPortal(baseUrl = it.baseUrl, macAddress = it.macAddress, locked = true) }
    ADD_PORTAL_CARD_ID -> null
    else -> portalStorage.loadCustomPortals().firstOrNull { it.id == cardId }
}

/**
 * A card opens the portal editor; "add" only while a slot is free.
 */
internal fun MainActivity.onServerPortalCardClicked(card: ServerPortalCard) {
    selectServerPortalCard(card)
    // The card is still selected first, so the form matches the card even when "add" is refused.
    if (card.isAddPortal && portalStorage.loadCustomPortals().size >= PortalStorage.MAX_CUSTOM_PORTALS) {
        updateStatus(getString(R.string.server_portal_add_disabled_body), isError = true)
        return
    }
    showServerPortalEditor(serverPortalForCard(card.id))
}

/**
 * Connect in the form: the selected card's portal with the URL and MAC typed there. An empty URL
 * or a MAC not of the form 00:1A:79:00:00:00 is refused; a custom portal needs a licence.
 */
internal fun MainActivity.connectFromServerForm() {
    val url = binding.portalUrlEdit.text.toString().trim()
    // Upper-casing with Locale.US lets a MAC typed in lower case pass the check.
    val mac = binding.macAddressEdit.text.toString().trim().uppercase(Locale.US)
    val selected = serverPortalForCard(selectedServerPortalCardId)
    val refusal = when {
        url.isBlank() -> getString(R.string.portal_url_required)
        !VIRTUAL_MAC_REGEX.matches(mac) -> getString(R.string.portal_mac_required)
        // A locked demo skips the licence check, while the add card (null) and saved portals both
        // need it.
        selected?.locked != true && !isCustomPortalAccessAllowed() -> buildActivationRestrictionStatusMessage()
        else -> null
    }
    if (refusal != null) {
        updateStatus(refusal, isError = true)
        return
    }
    if (selected?.locked == true) {
        // For the demo only the typed MAC is used, since its URL field cannot be edited.
        connectPortal(PortalStorage.buildDemoConfig(this, mac))
        return
    }
    val candidate = ServerPortal(
        slot = selected?.slot ?: 0,
        name = selected?.name ?: extractHostLabel(url),
        baseUrl = url,
        macAddress = mac,
        remotePortalId = selected?.remotePortalId.orEmpty()
    )
    // Connecting stops here when saving returns no portal.
    val saved = saveServerPortal(candidate, isNew = selected == null) ?: return
    // Cards are rebuilt before connecting so a newly saved portal is listed.
    refreshServerPage()
    connectCustomPortal(saved)
}

/**
 * The device-info panel: model, MAC, app version and the portal in use.
 */
internal fun MainActivity.updateServerDeviceInfo() {
    // Manufacturer and model are trimmed, blanks dropped and repeats removed, so "Google" and
    // "Google" give one word. When both are empty, "-" is shown.
    val model = listOf(Build.MANUFACTURER, Build.MODEL).map { it.orEmpty().trim() }.filter { it.isNotBlank() }.distinct()
    binding.serverDeviceModelText.text = getString(R.string.server_device_model_value, model.joinToString(" ").ifBlank { "-" })
    binding.serverDeviceMacText.text = getString(R.string.server_device_mac_value, resolvedCurrentVirtualMac())
    binding.serverDeviceAppText.text = getString(R.string.server_device_app_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    binding.serverDevicePortalText.text = getString(R.string.server_device_portal_value, activePortalConfig().safeDisplayUrl())
}
