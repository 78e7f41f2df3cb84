package com.velvilin.tv

import android.os.Build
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

internal fun MainActivity.setupServerPage() {
    binding.serverPortalRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    binding.serverPortalRecycler.adapter = serverPortalAdapter
    mapOf(
        binding.serverMenuServerButton to ServerPage.SERVER,
        binding.serverMenuDeviceInfoButton to ServerPage.DEVICE_INFO,
        binding.serverMenuPlaybackButton to ServerPage.PLAYBACK,
        binding.serverMenuAboutButton to ServerPage.ABOUT
    ).forEach { (button, page) -> button.setOnClickListener { showServerPage(page) } }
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
        val canAdd = isCustomPortalAccessAllowed() && portals.size < PortalStorage.MAX_CUSTOM_PORTALS
        add(
            ServerPortalCard(
                id = ADD_PORTAL_CARD_ID,
                title = getString(R.string.server_portal_add_title),
                meta = getString(if (canAdd) R.string.server_portal_add_body else R.string.server_portal_add_disabled_body),
                isAddPortal = true
            )
        )
    }
    serverPortalAdapter.submitItems(cards)
    val activeId = if (isCustomPortalAccessAllowed()) portalStorage.loadActivePortalId() else DEMO_PORTAL_CARD_ID
    if (selectedServerPortalCardId.isBlank()) selectedServerPortalCardId = activeId
    serverPortalAdapter.setSelectedId(activeId)
    val activeCard = cards.firstOrNull { it.id == activeId } ?: cards.first()
    val config = currentPortalConfig ?: activePortalConfig()
    binding.serverActivePortalNameText.text = getString(R.string.server_active_portal_name, activeCard.title)
    binding.serverActivePortalMetaText.text = if (connected != null) {
        getString(R.string.server_active_portal_meta, config.safeDisplayUrl(), config.macAddress)
    } else {
        getString(R.string.server_active_portal_meta_placeholder)
    }
    updateMacBadge()
}

/**
 * A focused card becomes the selected one.
 */
internal fun MainActivity.selectServerPortalCard(card: ServerPortalCard) {
    selectedServerPortalCardId = card.id
}

internal fun MainActivity.onServerPortalCardClicked(card: ServerPortalCard) {
    selectServerPortalCard(card)
}

/**
 * The device-info panel: model, MAC, app version and the portal in use.
 */
internal fun MainActivity.updateServerDeviceInfo() {
    val model = listOf(Build.MANUFACTURER, Build.MODEL).map { it.orEmpty().trim() }.filter { it.isNotBlank() }.distinct()
    binding.serverDeviceModelText.text = getString(R.string.server_device_model_value, model.joinToString(" ").ifBlank { "-" })
    binding.serverDeviceMacText.text = getString(R.string.server_device_mac_value, resolvedCurrentVirtualMac())
    binding.serverDeviceAppText.text = getString(R.string.server_device_app_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    binding.serverDevicePortalText.text = getString(R.string.server_device_portal_value, activePortalConfig().safeDisplayUrl())
}
