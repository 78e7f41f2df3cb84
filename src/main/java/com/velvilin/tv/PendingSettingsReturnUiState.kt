package com.velvilin.tv

/**
 * What the main screen showed when a change made in Settings made it recreate itself: the
 * destination and the settings and server pages, by name, to be shown again afterwards.
 */
internal data class PendingSettingsReturnUiState(
    val destinationName: String,
    val settingsPageName: String,
    val serverPageName: String
)
