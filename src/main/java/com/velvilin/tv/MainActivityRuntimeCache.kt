/*
 * Process-wide singleton with mutable slots for cached runtime state and settings-return data.
 */
package com.velvilin.tv

internal object MainActivityRuntimeCache {
    var state: CachedMainActivityRuntimeState? = null
    var pendingSettingsReturnUiState: PendingSettingsReturnUiState? = null
    var pendingSettingsReturnRestore: Boolean = false
}
