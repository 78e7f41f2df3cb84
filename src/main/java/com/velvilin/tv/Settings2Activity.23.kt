package com.velvilin.tv

import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.LiveTvStateStorage
import com.velvilin.tv.data.MovieFavoriteStorage
import com.velvilin.tv.data.MovieResumeStorage
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.data.RadioStateStorage
import com.velvilin.tv.network.PortalClientFactory
import com.velvilin.tv.network.PortalCompatibility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Settings2Activity : AppCompatActivity() {
    private lateinit var clearCacheActionButton: Button
    private lateinit var clearTemporaryCacheSwitch: SwitchMaterial
    private lateinit var clearHistorySwitch: SwitchMaterial
    private lateinit var clearPlaybackProgressSwitch: SwitchMaterial
    private lateinit var clearLocalFavoritesSwitch: SwitchMaterial
    private lateinit var clearLiveFavoritesSwitch: SwitchMaterial
    private lateinit var resetAppearanceSwitch: SwitchMaterial
    private var cacheSizeRefreshJob: Job? = null
    private var currentPage = Settings2Page.DEVICE_INFO
    private var clearCacheBusy = false
    private var clearedPersonalData = false
    private var clearedPlaybackProgress = false
    private var clearedLiveFavorites = false
    private var resetAppearanceToDefaults = false

    private fun currentClearDataSelection(): ClearDataSelection {
        return ClearDataSelection(
            temporaryCache = clearTemporaryCacheSwitch.isChecked,
            history = clearHistorySwitch.isChecked,
            playbackProgress = clearPlaybackProgressSwitch.isChecked,
            localFavorites = clearLocalFavoritesSwitch.isChecked,
            liveProviderFavorites = clearLiveFavoritesSwitch.isChecked,
            resetAppearance = resetAppearanceSwitch.isChecked
        )
    }

    private fun clearDataLabels(selection: ClearDataSelection): List<String> {
        return buildList {
            if (selection.temporaryCache) add(getString(R.string.settings_clear_temporary_cache_title))
            if (selection.history) add(getString(R.string.settings_clear_history_title))
            if (selection.playbackProgress) add(getString(R.string.settings_clear_playback_progress_title))
            if (selection.localFavorites) add(getString(R.string.settings_clear_local_favorites_title))
            if (selection.liveProviderFavorites) add(getString(R.string.settings_clear_live_favorites_title))
            if (selection.resetAppearance) add(getString(R.string.settings_clear_reset_appearance_title))
        }
    }

    private fun clearSelectedData(selection: ClearDataSelection) {
        // Re-entry guard: the flag is set before the coroutine starts and cleared only when it
        // finishes, so repeated presses during a clear are ignored.
        if (clearCacheBusy) return
        clearCacheBusy = true
        // Stops any pending size refresh so it cannot report a size from the middle of the clear;
        // a fresh refresh runs once the clear finishes.
        cacheSizeRefreshJob?.cancel()
        clearCacheActionButton.isEnabled = false
        clearCacheActionButton.alpha = 0.65f
        setClearCacheStatus(getString(R.string.settings_clear_cache_clearing), isError = false)

        // Glide's memory cache is cleared here on the main thread, while its disk cache is cleared
        // later on the IO dispatcher.
        if (selection.temporaryCache) {
            Glide.get(this).clearMemory()
            PortalCompatibility.resetLearnedPolicies(this)
        }

        lifecycleScope.launch {
            val result = try {
                withContext(Dispatchers.IO) {
                    performSelectedDataClear(selection)
                }
            } catch (error: Exception) {
                AppLogging.e("STBAirSettings2", "settings_clear_cache_failed", error)
                ClearDataResult(
                    failedLabels = clearDataLabels(selection),
                    localDataChanged = false,
                    playbackProgressCleared = false,
                    liveFavoritesCleared = false,
                    appearanceReset = false
                )
            }
            // These flags only ever change to true, so results from earlier clears in this screen
            // are kept.
            if (result.localDataChanged) clearedPersonalData = true
            if (result.playbackProgressCleared) clearedPlaybackProgress = true
            if (result.liveFavoritesCleared) {
                clearedLiveFavorites = true
                // Drops favorites from the cached main-screen state so it does not keep showing
                // the cleared channels.
                MainActivityRuntimeCache.state = MainActivityRuntimeCache.state?.copy(favoriteChannelIds = emptySet())
            }
            if (result.appearanceReset) resetAppearanceToDefaults = true
            updateResultState()

            val failedOperationLabels = result.failedLabels
            val status = when {
                failedOperationLabels.isEmpty() -> getString(R.string.settings_clear_cache_complete)
                // The failure count is compared with the selection count: for example, 3 of 3
                // failed shows the full-failure message, and 1 of 3 lists that one label.
                failedOperationLabels.size == clearDataLabels(selection).size -> getString(R.string.settings_clear_cache_failed)
                else -> getString(R.string.settings_clear_cache_partial, failedOperationLabels.joinToString())
            }
            setClearCacheStatus(status, isError = failedOperationLabels.isNotEmpty())
            clearCacheBusy = false
            clearCacheActionButton.isEnabled = true
            clearCacheActionButton.alpha = 1f
            // On any failure the switches stay set so the user can retry the same selection.
            if (failedOperationLabels.isEmpty()) resetClearDataSelections()
            refreshCacheSize()
            if (currentPage == Settings2Page.CLEAR_CACHE) {
                clearCacheActionButton.requestFocus()
            }
        }
    }

    internal fun performSelectedDataClear(selection: ClearDataSelection): ClearDataResult {
        val failedLabels = mutableListOf<String>()
        // A thrown exception counts as a failure, and each failed operation adds its label exactly
        // once.
        fun runOperation(labelResId: Int, block: () -> Boolean): Boolean {
            val success = runCatching(block).getOrElse { error ->
                AppLogging.e("STBAirSettings2", "settings_clear_operation_failed label=${getString(labelResId)}", error)
                false
            }
            if (!success) failedLabels += getString(labelResId)
            return success
        }

        // Local data counts as changed once any of these operations was attempted, whatever its outcome.
        val localDataChanged = selection.history || selection.playbackProgress || selection.localFavorites
        var liveFavoritesCleared = false
        var appearanceReset = false

        if (selection.temporaryCache) {
            runOperation(R.string.settings_clear_temporary_cache_title) {
                // The Glide result is captured first, so the cache directory is cleared even if
                // Glide throws, and both must succeed.
                val imageCacheCleared = runCatching { Glide.get(applicationContext).clearDiskCache() }.isSuccess
                clearCacheDirectoryContents() && imageCacheCleared
            }
        }
        if (selection.history) {
            runOperation(R.string.settings_clear_history_title) {
                // listOf evaluates every clear before all checks the results, so a false from one
                // store does not skip the others.
                listOf(
                    LiveTvStateStorage(applicationContext).clearAllHistory(),
                    MovieStateStorage(applicationContext).clearAllHistory(),
                    RadioStateStorage(applicationContext).clearAllRecent()
                ).all { it }
            }
        }
        // Only this outcome is reported as playback progress cleared; failed history or favorites
        // do not affect it.
        val resumeProgressCleared = if (selection.playbackProgress) runOperation(R.string.settings_clear_playback_progress_title) {
            listOf(
                MovieResumeStorage(applicationContext).clearAll(),
                MovieStateStorage(applicationContext).clearAllResumeProgress()
            ).all { it }
        } else false
        if (selection.localFavorites) {
            runOperation(R.string.settings_clear_local_favorites_title) {
                listOf(
                    MovieFavoriteStorage(applicationContext).clearAll(),
                    RadioStateStorage(applicationContext).clearAllFavorites()
                ).all { it }
            }
        }
        if (selection.liveProviderFavorites) {
            liveFavoritesCleared = runOperation(R.string.settings_clear_live_favorites_title, ::clearLiveProviderFavorites)
        }
        if (selection.resetAppearance) {
            // resetAppearanceDefaults returns no status, so only an exception marks it failed.
            appearanceReset = runOperation(R.string.settings_clear_reset_appearance_title) {
                resetAppearanceDefaults()
                true
            }
        }

        return ClearDataResult(
            failedLabels = failedLabels,
            localDataChanged = localDataChanged,
            playbackProgressCleared = resumeProgressCleared,
            liveFavoritesCleared = liveFavoritesCleared,
            appearanceReset = appearanceReset
        )
    }

    /**
     * Returns true unless an exception is thrown.
     */
    internal fun clearLiveProviderFavorites(): Boolean {
        val config = activePortalConfig().normalized()
        // Reuses the running client when it targets the same portal, compared by base URL and MAC
        // without regard to case, so its in-memory favorites are cleared too.
        MainActivityRuntimeCache.state?.takeIf {
            it.portalConfig.baseUrl.equals(config.baseUrl, ignoreCase = true) &&
                it.portalConfig.macAddress.equals(config.macAddress, ignoreCase = true)
        }?.client?.let {
            it.setFavoriteChannelIds(emptySet())
            return true
        }
        // Otherwise a new client is created for the active portal just to clear its favorites.
        return PortalClientFactory.create(applicationContext, config)
            .apply { setFavoriteChannelIds(emptySet()) }
        .let { true }
    }

}
