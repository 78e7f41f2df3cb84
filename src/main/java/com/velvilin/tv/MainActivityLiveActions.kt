package com.velvilin.tv

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.LiveTvStateStorage
import com.velvilin.tv.model.LiveChannel
import kotlinx.coroutines.launch

/** The channel lists' order: the portal's (by number), or by title A to Z or Z to A. */
internal enum class LiveSortOrder {
    NUMBER,
    A_TO_Z,
    Z_TO_A
}

/** Channels whose title holds the query, in any case; a blank query keeps them all. */
internal fun filterLiveChannels(channels: List<LiveChannel>, query: String): List<LiveChannel> {
    val needle = query.trim()
    return if (needle.isBlank()) channels else channels.filter { it.title.contains(needle, ignoreCase = true) }
}

/** Z to A by title then number (BrowseSort*Comparator), A to Z the reverse. */
internal fun sortLiveChannels(channels: List<LiveChannel>, order: LiveSortOrder): List<LiveChannel> {
    val descending = BrowseSortNumberComparator<LiveChannel>(BrowseSortTitleComparator())
    return when (order) {
        LiveSortOrder.NUMBER -> channels
        LiveSortOrder.A_TO_Z -> channels.sortedWith(descending.reversed())
        LiveSortOrder.Z_TO_A -> channels.sortedWith(descending)
    }
}

internal fun MainActivity.onLiveChannelSelected(channel: LiveChannel) {
    val category = currentLiveCategory
    // The player zaps within the category; Favourites, History and groups are not portal genres.
    val categoryId = when {
        category == null || category.id == LIVE_ALL_CATEGORY_ID -> ""
        category.isGroup || category.id.startsWith("__") -> channel.categoryIds.firstOrNull().orEmpty()
        else -> category.id
    }
    openLiveChannel(channel, categoryId, category?.parentGroupId.orEmpty())
}

/**
 * Plays the channel full screen, after the parental password when it is protected.
 */
internal fun MainActivity.openLiveChannel(channel: LiveChannel, categoryId: String, parentGroupId: String = "") {
    lifecycleScope.launch {
        if (unlockLiveChannel(channel)) playLiveChannel(channel, categoryId, parentGroupId)
    }
}

/**
 * Starts PlayerActivity with the channel's link and the portal's headers (and what it needs to
 * zap and refresh the link), and records the channel in the history.
 */
internal suspend fun MainActivity.playLiveChannel(channel: LiveChannel, categoryId: String, parentGroupId: String) {
    val client = currentClient ?: return
    val config = currentPortalConfig ?: return
    if (channel.cmd.isBlank()) {
        updateStatus(getString(R.string.status_selected_channel_no_playback_command, channel.title), isError = true)
        return
    }
    updateStatus(getString(R.string.status_starting_title, channel.title))
    val (url, headers) = onIoOrNull("live_play_resolve_failed channelId=${channel.id}") {
        liveStreamUrl(client, channel) to client.playbackHeaders()
    } ?: run {
        updateStatus(getString(R.string.live_preview_error), isError = true)
        return
    }
    stopLivePreview()
    LiveTvStateStorage(this).recordHistoryChannelId(config.baseUrl, channel.id, categoryId, parentGroupId)
    refreshLiveHistoryViews()
    startActivity(
        PlayerActivity.newIntent(
            this, channel.title, url, headers, PlayerActivity.CONTENT_TYPE_LIVE, client.sourceType.name,
            config.baseUrl, config.macAddress,
            channelId = channel.id, channelNumber = channel.number, channelCmd = channel.cmd, categoryId = categoryId
        )
    )
}

/**
 * Adds the selected channel to the portal's favourites, or removes it; the portal keeps the list.
 */
internal fun MainActivity.toggleSelectedLiveFavourite() {
    val channel = selectedLiveChannel ?: return
    val client = currentClient ?: return
    val adding = channel.id !in favoriteLiveChannelIds
    val next = if (adding) favoriteLiveChannelIds + channel.id else favoriteLiveChannelIds - channel.id
    updateStatus(getString(R.string.status_updating_favourite))
    lifecycleScope.launch {
        onIoOrNull("live_favourite_save_failed channelId=${channel.id}") { saveFavoriteChannelIds(client, next) } ?: run {
            updateStatus(getString(R.string.status_favourite_failed), isError = true)
            return@launch
        }
        favoriteLiveChannelIds = next
        publishRuntimeCache()
        updateStatus(getString(if (adding) R.string.status_favourite_added else R.string.status_favourite_removed, channel.title))
        updateLiveFavouriteButtons()
        refreshLiveCategoryRows()
        currentLiveCategory?.takeIf { it.id == LIVE_FAVOURITES_CATEGORY_ID }?.let { showLiveCategory(it) }
    }
}

/** "Add to favourites" or "Remove from favourites" for the selected channel. */
internal fun MainActivity.updateLiveFavouriteButtons() {
    val favourite = selectedLiveChannel?.id?.let { it in favoriteLiveChannelIds } == true
    val label = getString(if (favourite) R.string.remove_from_favourite else R.string.add_to_favourite)
    binding.liveFavouriteText.text = label
    binding.liveBrowseFavouriteText.text = label
}

/** A to Z, then Z to A, and so on; the button names the order the next press gives. */
internal fun MainActivity.toggleLiveSortOrder() {
    liveSortOrder = if (liveSortOrder == LiveSortOrder.A_TO_Z) LiveSortOrder.Z_TO_A else LiveSortOrder.A_TO_Z
    val ascending = liveSortOrder == LiveSortOrder.A_TO_Z
    updateStatus(getString(if (ascending) R.string.status_live_sort_a_to_z else R.string.status_live_sort_z_to_a))
    binding.liveBrowseSortText.setText(if (ascending) R.string.sort_action_z_to_a else R.string.sort_action_a_to_z)
    renderLiveChannels()
}

/**
 * Asks for a name and shows the channels of the category shown (of all channels when none or
 * All is) whose title holds it.
 */
internal fun MainActivity.showLiveSearchDialog() {
    val scope = currentLiveCategory?.takeUnless { it.id == LIVE_ALL_CATEGORY_ID }
    val input = EditText(this).apply {
        hint = getString(R.string.live_search_hint)
        isSingleLine = true
        imeOptions = EditorInfo.IME_ACTION_DONE
        setText(liveSearchQuery)
    }
    val dialog = AlertDialog.Builder(this)
        .setTitle(
            if (scope == null) getString(R.string.live_search_title)
            else getString(R.string.live_search_title_scoped, CategoryLabelTranslator.translate(this, scope.title))
        )
        .setView(input)
        .setPositiveButton(R.string.live_search_button) { _, _ -> searchLiveChannels(input.text.toString()) }
        .setNegativeButton(android.R.string.cancel, null)
        .create()
    input.setOnEditorActionListener(LiveProtectionEditorActionListener(dialog))
    dialog.show()
}

internal fun MainActivity.searchLiveChannels(query: String) {
    val needle = query.trim()
    if (currentLiveCategory == null) {
        showLiveCategory(liveCategoryAdapter.itemAt(0) ?: return)
    }
    liveSearchQuery = needle
    renderLiveChannels()
    val found = filterLiveChannels(liveCategoryChannels, needle).size
    when {
        needle.isBlank() -> updateStatus(getString(R.string.status_live_search_blank))
        found == 0 -> updateStatus(getString(R.string.status_live_search_empty, needle))
        else -> updateStatus(getString(R.string.status_live_search_results, found, needle))
    }
}

/** The home "continue TV" row, newest first; its empty text when there is none. */
internal fun MainActivity.refreshHomeLiveHistory() {
    val channels = liveHistoryChannels()
    homeLiveHistoryAdapter.submitItems(channels)
    binding.homeTvHistoryEmptyText.isVisible = channels.isEmpty()
}

internal fun MainActivity.onHomeLiveHistoryFocused(channel: LiveChannel) {
    focusedHomeLiveChannel = channel
    homeLiveHistoryAdapter.setSelectedId(channel.id)
}

/** Removes the channel from the history, and says whether it was there. */
internal fun MainActivity.removeLiveHistoryChannel(channel: LiveChannel) {
    val portalUrl = currentPortalConfig?.baseUrl ?: return
    val removed = LiveTvStateStorage(this).removeHistoryChannelId(portalUrl, channel.id)
    updateStatus(
        getString(if (removed) R.string.status_live_history_removed else R.string.status_live_history_remove_failed, channel.title),
        isError = !removed
    )
    refreshLiveHistoryViews()
}

/** The home row, the History count and, when it is shown, the History category's list. */
internal fun MainActivity.refreshLiveHistoryViews() {
    refreshHomeLiveHistory()
    refreshLiveCategoryRows()
    currentLiveCategory?.takeIf { it.id == LIVE_HISTORY_CATEGORY_ID }?.let { showLiveCategory(it) }
}
