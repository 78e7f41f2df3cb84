package com.velvilin.tv

import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.ServerPortal
import com.velvilin.tv.network.FIRE_TV_PLATFORM
import com.velvilin.tv.network.PortalActivationSyncRequest
import com.velvilin.tv.network.PortalClient
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val CONNECT_TAG = "VelviLinFireTV"

/** Six hex pairs joined by colons, upper case: the form a virtual MAC is stored in. */
internal val VIRTUAL_MAC_REGEX = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")

/**
 * The start: the licence check first; a licensed device then connects its active portal, while a
 * refused one has the demo portal enforced by the check itself.
 */
internal fun MainActivity.startMainScreen() {
    updateStatus(getString(R.string.status_connecting))
    showHomeStage(getString(R.string.home_stage_connecting), busy = true)
    requestActivationStatusCheck("startup") { allowed ->
        if (allowed) connectPortal(activePortalConfig(), portalStorage.loadActivePortal())
    }
}

/**
 * Refresh: reads the network state and checks the account again, then validates the portal anew
 * and reloads its catalogue.
 */
internal fun MainActivity.refreshMainScreen() {
    if (activationValidationInProgress || portalConnectJob?.isActive == true) {
        updateStatus(getString(R.string.status_refresh_busy))
        return
    }
    updateNetworkState()
    updateStatus(getString(R.string.status_refresh_checking_account))
    requestActivationStatusCheck("home_refresh") {
        // A blocked check may already have started the demo portal's connect.
        if (portalConnectJob?.isActive != true) {
            val config = currentPortalConfig ?: activePortalConfig()
            connectPortal(config, portalStorage.loadActivePortal()?.takeIf { it.toConfig() == config }, refresh = true)
        }
    }
}

/**
 * Connects a saved custom portal, which only a licence allows; otherwise the restriction is
 * shown and nothing changes. True when the connect started.
 */
internal fun MainActivity.connectCustomPortal(portal: ServerPortal): Boolean {
    if (!isCustomPortalAccessAllowed()) {
        updateStatus(buildActivationRestrictionStatusMessage(), isError = true)
        return false
    }
    val config = portal.toConfig()
    portalStorage.setActivePortal(portal.id, config)
    connectPortal(config, portal)
    return true
}

/**
 * Starts connecting the config, cancelling a connect still running. portal is the saved custom
 * portal the config belongs to (reported to the backend once connected); null for the demo.
 */
internal fun MainActivity.connectPortal(config: PortalConfig, portal: ServerPortal? = null, refresh: Boolean = false) {
    portalConnectJob?.cancel()
    currentPortalConfig = config
    verifiedConnectedPortalConfig = null
    portalConnectJob = lifecycleScope.launch { loadConnectedPortal(config, portal, refresh) }
}

/**
 * The connect path: the client for the config, its live catalogue, the validation that the
 * portal serves live TV to this MAC. On success the members take the new portal and every area
 * is told (onPortalCatalogLoaded); on failure the status line gives the reason. True on success.
 */
internal suspend fun MainActivity.loadConnectedPortal(config: PortalConfig, portal: ServerPortal?, refresh: Boolean): Boolean {
    binding.loadingProgress.isVisible = true
    try {
        val client = withContext(Dispatchers.IO) { refreshedPortalClient(config) }
            ?: throw IllegalStateException(config.safeDisplayUrl())
        if (refresh) {
            updateStatus(getString(R.string.status_refresh_validating_portal))
            withContext(Dispatchers.IO) { client.refreshAuthorizedSession() }
            updateStatus(getString(R.string.status_refresh_loading_portal))
        } else {
            updateStatus(getString(R.string.status_loading_live))
        }
        showHomeStage(getString(R.string.home_stage_loading_live), busy = true)
        val catalog = withContext(Dispatchers.IO) { loadCatalogForPortal(client) }
        validateConnectedPortal(client, catalog)
        val parentalPassword = withContext(Dispatchers.IO) { runCatching { client.parentalPassword() }.getOrDefault("") }
        currentClient = client
        verifiedConnectedPortalConfig = config
        allChannels = catalog.channels
        portalLiveCategories = catalog.categories
        liveParentalPassword = parentalPassword
        val host = client.displayPortalHost()
        updateStatus(getString(R.string.status_connected_loaded_live, host, catalog.channels.size))
        showHomeStage(getString(R.string.home_stage_ready_title), getString(R.string.home_stage_connected, host))
        onPortalCatalogLoaded()
        if (portal != null) syncSuccessfulCustomPortal(portal, config)
        return true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        AppLogging.e(CONNECT_TAG, "portal_connect_failed url=${config.safeDisplayUrl()}", error)
        val summary = buildThrowableMessageSummary(error)
        updateStatus(getString(R.string.home_stage_failed, summary), isError = true)
        showHomeStage(getString(R.string.server_portal_connection_failed_title), summary)
        refreshServerPage()
        return false
    } finally {
        binding.loadingProgress.isVisible = false
    }
}

/**
 * Checks on the IO dispatcher that the portal really serves live TV for this MAC; the client's
 * error (with its portal_connect_error_* message) reaches the caller.
 */
internal suspend fun MainActivity.validateRefreshedPortalAccess(client: PortalClient, categories: List<LiveCategory>) {
    withContext(Dispatchers.IO) { client.validateCatalogAccess(categories) }
}

/**
 * Reports the connected custom portal to the backend as the device's active portal and keeps the
 * id the backend gives it. A failure is only logged: the portal stays connected.
 */
internal suspend fun MainActivity.syncConnectedPortalActivationToBackend(portal: ServerPortal, config: PortalConfig) {
    val request = PortalActivationSyncRequest(
        deviceId = buildActivationDeviceId(),
        platform = FIRE_TV_PLATFORM,
        portalId = portal.remotePortalId,
        portalName = portal.name.ifBlank { extractHostLabel(config.baseUrl) },
        portalUrl = config.baseUrl
    )
    val response = runCatching { withContext(Dispatchers.IO) { activationService.activatePortal(request) } }
        .onFailure { AppLogging.w(CONNECT_TAG, "portal_activation_sync_failed", it) }
        .getOrNull() ?: return
    val remoteId = response.payload?.optString("portal_id").orEmpty().trim()
    if (response.ok && remoteId.isNotBlank() && remoteId != portal.remotePortalId) {
        portalStorage.saveCustomPortal(portal.copy(remotePortalId = remoteId))
    }
}

/** The demo portal, with the device's default MAC. */
internal fun MainActivity.demoPortalConfig(): PortalConfig =
    PortalStorage.buildDemoConfig(this, portalStorage.loadDefaultMac())

/**
 * The portal in use: the one connecting or connected, else the stored active one, else the demo.
 */
internal fun MainActivity.activePortalConfig(): PortalConfig =
    currentPortalConfig ?: portalStorage.loadActivePortal()?.toConfig() ?: demoPortalConfig()

internal fun MainActivity.currentActiveServerPortal(): ServerPortal? = portalStorage.loadActivePortal()

/**
 * The MAC in effect: the active portal's when it is a valid MAC, else the device's default.
 */
internal fun MainActivity.resolvedCurrentVirtualMac(): String =
    activePortalConfig().macAddress.trim().uppercase(Locale.US).takeIf { VIRTUAL_MAC_REGEX.matches(it) }
        ?: portalStorage.loadDefaultMac()

/**
 * The host of a portal URL, for a label; "Custom Portal" when there is none.
 */
internal fun extractHostLabel(url: String): String =
    url.trim().removeSuffix("/").substringAfter("://").substringBefore("/").ifBlank { "Custom Portal" }

/**
 * Keeps what Settings2Activity reads of this screen (portal, client, catalogue, the page shown)
 * in MainActivityRuntimeCache. Nothing is kept before a client exists.
 */
internal fun MainActivity.publishRuntimeCache() {
    val config = currentPortalConfig ?: return
    val client = currentClient ?: return
    MainActivityRuntimeCache.state = CachedMainActivityRuntimeState(
        portalConfig = config,
        verifiedConnectedPortalConfig = verifiedConnectedPortalConfig,
        client = client,
        activationAuthorizationModeName = activationAuthorizationMode.name,
        allChannels = allChannels,
        portalLiveCategories = portalLiveCategories,
        portalMovieCategories = portalMovieCategories,
        favoriteLiveChannelIds = favoriteLiveChannelIds,
        liveParentalPassword = liveParentalPassword,
        selectedServerPortalCardId = selectedServerPortalCardId,
        destinationName = currentDestination.name,
        settingsPageName = currentSettingsPageName,
        serverPageName = currentServerPage.name
    )
}
