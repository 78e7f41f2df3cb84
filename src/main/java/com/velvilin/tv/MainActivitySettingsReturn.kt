package com.velvilin.tv

import android.content.Intent
import com.velvilin.tv.MainActivity.NavDestination
import com.velvilin.tv.MainActivity.ServerPage

/** Extras Settings2Activity sends back with MainActivity's own intent (CLEAR_TOP). */
internal const val EXTRA_RETURN_FROM_SETTINGS2 = "extra_return_from_settings2"
private const val EXTRA_RETURN_DESTINATION = "extra_return_destination"
private const val EXTRA_RETURN_SETTINGS_PAGE = "extra_return_settings_page"
private const val EXTRA_RETURN_SERVER_PAGE = "extra_return_server_page"

/** Saved state: a Settings2 return is still to be applied. */
internal const val STATE_SETTINGS_RETURN_PENDING = "state_settings_return_pending"

/**
 * The radio page, and the way to Settings and back: both Settings entries of the nav rail open
 * Settings2Activity (the in-screen settings page does the same jobs).
 */
internal fun MainActivity.setupRadioAndSettingsReturn() {
    setupRadioScreen()
    binding.navSettingsButton.setOnClickListener { openSettings2() }
    binding.navSettings2Button.setOnClickListener { openSettings2() }
}

/**
 * Opens Settings2 with the pages to come back to; what it returns is applied once, on its result
 * or on the new intent it starts this screen with, whichever comes first.
 */
internal fun MainActivity.openSettings2() {
    settingsReturnPending = true
    settings2Launcher.launch(
        Settings2Activity.createIntent(
            this,
            returnDestinationName = currentDestination.name,
            returnSettingsPageName = currentSettingsPageName,
            returnServerPageName = currentServerPage.name
        )
    )
}

/**
 * Applies what Settings2 changed, once: a new theme or language recreates the screen (it comes
 * back on the same pages); otherwise the font size and the appearance are applied again, hidden
 * categories and the Radio entry follow, a changed portal or MAC reconnects after the licence is
 * read again, and cleared history and favourites leave the lists.
 */
internal fun MainActivity.applySettingsReturn(data: Intent) {
    if (!settingsReturnPending) return
    settingsReturnPending = false
    fun changed(key: String) = data.getBooleanExtra(key, false)
    val returnUi = PendingSettingsReturnUiState(
        data.getStringExtra(EXTRA_RETURN_DESTINATION) ?: currentDestination.name,
        data.getStringExtra(EXTRA_RETURN_SETTINGS_PAGE) ?: currentSettingsPageName,
        data.getStringExtra(EXTRA_RETURN_SERVER_PAGE) ?: currentServerPage.name
    )
    if (changed(Settings2Activity.RESULT_RECREATE_MAIN)) {
        MainActivityRuntimeCache.pendingSettingsReturnUiState = returnUi
        MainActivityRuntimeCache.pendingSettingsReturnRestore = true
        recreate()
        return
    }
    restoreSettingsReturnUi(returnUi)
    // The font size leaves no flag of its own: the font pass runs on every return.
    AppFontScaleHelper.applyToViewTree(binding.root)
    if (changed(Settings2Activity.RESULT_APPLY_AMOLED) || changed(Settings2Activity.RESULT_APPLY_BACKGROUND) ||
        changed(Settings2Activity.RESULT_APPLY_TRANSPARENCY)
    ) {
        AppBackgroundHelper.apply(binding.root)
        AppTransparencyHelper.apply(binding.root)
        refreshMovieSurfaceStyle()
    }
    if (changed(Settings2Activity.RESULT_APPLY_HOME_LAYOUT) || changed(Settings2Activity.RESULT_APPLY_POSTER_LABELS) ||
        changed(Settings2Activity.RESULT_APPLY_POSTER_SIZE) || changed(Settings2Activity.RESULT_APPLY_POSTER_CORNER)
    ) {
        applyStoredPosterOptions()
    }
    if (changed(Settings2Activity.RESULT_CATEGORIES_CHANGED)) {
        applyRadioVisibility()
        refreshLiveCategoryRows()
        onMovieCategoriesChanged()
    }
    if (changed(Settings2Activity.RESULT_LIVE_FAVORITES_CLEARED)) {
        favoriteLiveChannelIds = emptySet()
        refreshLiveCategoryRows()
        updateLiveFavouriteButtons()
    }
    if (changed(Settings2Activity.RESULT_PERSONAL_DATA_CHANGED) || changed(Settings2Activity.RESULT_PLAYBACK_PROGRESS_CLEARED)) {
        renderRadioGroups()
        refreshLiveHistoryViews()
        refreshHomeMovieHistory()
    }
    val portalChanged = changed(Settings2Activity.RESULT_PORTAL_CONFIG_CHANGED)
    if (portalChanged || changed(Settings2Activity.RESULT_ACTIVATION_CHANGED)) {
        // Settings2 leaves the new portal in the runtime cache; a refused licence keeps the demo
        // portal, which takes a new MAC, if one was set, as any portal does.
        val config = MainActivityRuntimeCache.state?.portalConfig ?: activePortalConfig()
        activationState = activationStorage.load()
        requestActivationStatusCheck("settings_return") { allowed ->
            if (portalChanged && (allowed || config.baseUrl == demoPortalConfig().baseUrl)) {
                connectPortal(config, portalStorage.loadActivePortal()?.takeIf { it.toConfig() == config })
            }
        }
    }
}

/**
 * After a recreate for Settings: the destination and the settings and server pages it showed.
 */
internal fun MainActivity.restorePendingSettingsReturnUi() {
    if (!MainActivityRuntimeCache.pendingSettingsReturnRestore) return
    MainActivityRuntimeCache.pendingSettingsReturnRestore = false
    MainActivityRuntimeCache.pendingSettingsReturnUiState?.let(::restoreSettingsReturnUi)
    MainActivityRuntimeCache.pendingSettingsReturnUiState = null
}

internal fun MainActivity.restoreSettingsReturnUi(state: PendingSettingsReturnUiState) {
    currentSettingsPageName = state.settingsPageName
    ServerPage.entries.firstOrNull { it.name == state.serverPageName }?.let(::showServerPage)
    val destination = NavDestination.entries.firstOrNull { it.name == state.destinationName } ?: return
    if (destination != currentDestination) showDestination(destination)
}
