package com.velvilin.tv

import android.view.KeyEvent
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.MainActivity.NavDestination
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.LiveTvStateStorage
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ids of the rows above the portal's categories; "__" keeps them apart from the portal's ids. */
internal const val LIVE_ALL_CATEGORY_ID = "__all"
internal const val LIVE_FAVOURITES_CATEGORY_ID = "__favourites"
internal const val LIVE_HISTORY_CATEGORY_ID = "__history"

/** How close to the end of a channel list the next page of a paged category is asked for. */
private const val LIVE_PAGE_PREFETCH_ROWS = 3

private const val LIVE_TAG = "VelviLinFireTV"

/**
 * The live screen's lists, the home "continue TV" row and the preview pane's buttons.
 */
internal fun MainActivity.setupLiveScreen() {
    binding.categoriesRecycler.layoutManager = LinearLayoutManager(this)
    binding.categoriesRecycler.adapter = liveCategoryAdapter
    mapOf(
        binding.liveEmbeddedChannelsRecycler to liveBrowseChannelAdapter,
        binding.channelsRecycler to liveChannelAdapter
    ).forEach { (list, adapter) ->
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (last >= adapter.itemCount - LIVE_PAGE_PREFETCH_ROWS) loadNextLiveChannelPage()
            }
        })
    }
    binding.homeTvHistoryRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    binding.homeTvHistoryRecycler.adapter = homeLiveHistoryAdapter
    listOf(binding.liveFavouriteButton, binding.liveBrowseFavouriteButton).forEach {
        it.setOnClickListener { toggleSelectedLiveFavourite() }
    }
    listOf(binding.liveSearchButton, binding.liveBrowseInlineSearchButton).forEach {
        it.setOnClickListener { showLiveSearchDialog() }
    }
    binding.liveBrowseSortButton.setOnClickListener { toggleLiveSortOrder() }
    // The preview only shows the picture: no transport controls.
    binding.livePreviewPlayerView.useController = false
    binding.liveBrowsePreviewPlayerView.useController = false
    // Back from the player (or another app): the history may have grown, and Live previews again.
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_START) return@LifecycleEventObserver
        refreshLiveHistoryViews()
        if (currentDestination == NavDestination.LIVE) selectedLiveChannel?.let { startLivePreview(it) }
    })
}

/**
 * A new portal's catalogue: the live screen starts afresh with its categories, and the portal's
 * favourites are loaded.
 */
internal fun MainActivity.onLiveCatalogLoaded() {
    stopLivePreview()
    liveStreamCache.clear()
    knownLiveChannels.clear()
    allChannels.forEach { knownLiveChannels[it.id] = it }
    liveUnlockedIds.clear()
    expandedLiveGroupIds.clear()
    currentLiveCategory = null
    selectedLiveChannel = null
    liveCategoryChannels = emptyList()
    liveChannelsNextPage = 0
    refreshLiveCategoryRows()
    renderLiveChannels()
    refreshHomeLiveHistory()
    val client = currentClient ?: return
    lifecycleScope.launch {
        val favourites = onIoOrNull("live_favourites_load_failed") { loadFavoriteIds(client) } ?: emptySet()
        if (currentClient !== client) return@launch
        favoriteLiveChannelIds = favourites
        publishRuntimeCache()
        refreshLiveCategoryRows()
        updateLiveFavouriteButtons()
    }
}

/**
 * Live always opens on the browse page; the preview plays only while Live is shown. With nothing
 * selected yet, it opens on the channel played last.
 */
internal fun MainActivity.onLiveDestinationShown(destination: NavDestination) {
    binding.liveChannelsContentView.isVisible = false
    when (destination) {
        NavDestination.LIVE -> {
            refreshLiveCategoryRows()
            selectedLiveChannel?.let { startLivePreview(it) }
            if (currentLiveCategory == null) showLastPlayedLiveSelection()
        }
        NavDestination.HOME -> {
            stopLivePreview()
            refreshHomeLiveHistory()
        }
        else -> stopLivePreview()
    }
}

/**
 * The category the last channel was played from (All when it was played there) is selected, its
 * group opened, and that channel focused. A category no longer listed leaves the lists as they are.
 */
internal fun MainActivity.showLastPlayedLiveSelection() {
    val portalUrl = currentPortalConfig?.baseUrl ?: return
    if (currentClient == null) return
    val last = LiveTvStateStorage(this).loadLastPlayedSelection(portalUrl) ?: return
    val groupId = portalLiveCategories.flatMap { it.children }.firstOrNull { it.id == last.categoryId }?.parentGroupId
    groupId?.let { expandedLiveGroupIds += it }
    refreshLiveCategoryRows()
    val rows = (0 until liveCategoryAdapter.itemCount).mapNotNull { liveCategoryAdapter.itemAt(it) }
    val position = rows.indexOfFirst { if (last.categoryId.isBlank()) it.id == LIVE_ALL_CATEGORY_ID else it.id == last.categoryId && !it.isGroup }
    if (position < 0) {
        groupId?.let { expandedLiveGroupIds -= it }
        refreshLiveCategoryRows()
        return
    }
    showLiveCategory(rows[position])
    binding.categoriesRecycler.scrollToPosition(position)
    val channels = shownLiveChannels()
    val channelPosition = channels.indexOfFirst { it.id == last.channelId }
    if (channelPosition < 0) return
    onLiveChannelFocused(channels[channelPosition])
    binding.liveEmbeddedChannelsRecycler.focusRow(channelPosition)
}

/**
 * Menu removes the focused channel from the history (home row or the History category); Back
 * leaves the channel page for the browse page.
 */
internal fun MainActivity.handleLiveKeyEvent(event: KeyEvent): Boolean {
    when (event.keyCode) {
        KeyEvent.KEYCODE_MENU -> {
            val channel = when {
                binding.homeTvHistoryRecycler.hasFocus() -> focusedHomeLiveChannel
                currentLiveCategory?.id == LIVE_HISTORY_CATEGORY_ID &&
                    (binding.liveEmbeddedChannelsRecycler.hasFocus() || binding.channelsRecycler.hasFocus()) -> selectedLiveChannel
                else -> null
            } ?: return false
            if (event.action == KeyEvent.ACTION_UP) removeLiveHistoryChannel(channel)
            return true
        }
        KeyEvent.KEYCODE_BACK -> {
            if (!binding.liveChannelsContentView.isVisible) return false
            if (event.action == KeyEvent.ACTION_UP) showLiveChannelsPage(false)
            return true
        }
    }
    return false
}

/**
 * The category rows: All, Favourites and History, then the portal's categories less those hidden
 * in Settings, an expanded group followed by its children.
 */
internal fun MainActivity.refreshLiveCategoryRows() {
    val portalUrl = currentPortalConfig?.baseUrl.orEmpty()
    val hiddenIds = CategoryVisibilityStorage(this).loadHiddenIds(CategoryVisibilityStorage.Kind.TV, portalUrl)
    val visible = portalLiveCategories.mapNotNull { category ->
        when {
            !category.isGroup -> category.takeUnless { it.id in hiddenIds }
            else -> category.children.filterNot { it.id in hiddenIds }.takeIf { it.isNotEmpty() }?.let { children ->
                category.copy(
                    channelCount = children.sumOf { it.channelCount },
                    childCount = children.size,
                    children = children,
                    isExpanded = category.id in expandedLiveGroupIds
                )
            }
        }
    }
    val historyCount = LiveTvStateStorage(this).loadHistoryChannelIds(portalUrl).size
    val rows = listOf(
        LiveCategory(LIVE_ALL_CATEGORY_ID, getString(R.string.live_all_category_title), allChannels.size),
        LiveCategory(LIVE_FAVOURITES_CATEGORY_ID, getString(R.string.favourite_category_title), favoriteLiveChannelIds.size),
        LiveCategory(LIVE_HISTORY_CATEGORY_ID, getString(R.string.history_category_title), historyCount)
    ) + visible.flatMap { if (it.isExpanded) listOf(it) + it.children else listOf(it) }
    liveCategoryAdapter.submitItems(rows)
    binding.categoriesEmptyText.isVisible = visible.isEmpty()
    binding.categoriesCountText.text =
        getString(R.string.categories_total_count, visible.sumOf { if (it.isGroup) it.childCount else 1 })
}

internal fun MainActivity.onLiveCategoryFocused(category: LiveCategory) {
    if (currentLiveCategory?.let { it.id == category.id && it.parentGroupId == category.parentGroupId } == true) return
    showLiveCategory(category)
}

/**
 * A group expands or collapses; another category (after the parental password, if protected)
 * opens the channel page.
 */
internal fun MainActivity.onLiveCategorySelected(category: LiveCategory) {
    if (category.isGroup) {
        val expanded = category.id !in expandedLiveGroupIds
        if (expanded) expandedLiveGroupIds += category.id else expandedLiveGroupIds -= category.id
        refreshLiveCategoryRows()
        updateStatus(
            getString(if (expanded) R.string.status_live_group_expanded else R.string.status_live_group_collapsed, category.title)
        )
        return
    }
    lifecycleScope.launch {
        if (!unlockLiveCategory(category)) return@launch
        showLiveCategory(category)
        showLiveChannelsPage(true)
    }
}

/**
 * Shows the category's channels: from the catalogue, or, when it came without them, from the
 * portal page by page. A protected category shows none until it is unlocked.
 */
internal fun MainActivity.showLiveCategory(category: LiveCategory) {
    liveChannelsJob?.cancel()
    currentLiveCategory = category
    liveSearchQuery = ""
    liveChannelsNextPage = 0
    liveCategoryAdapter.setActiveCategory(category)
    liveCategoryChannels = if (isLiveLocked(category)) emptyList() else catalogueLiveChannelsOf(category)
    val paged = category.id == LIVE_ALL_CATEGORY_ID || !(category.isGroup || category.id.startsWith("__"))
    if (liveCategoryChannels.isEmpty() && paged && !isLiveLocked(category)) {
        liveChannelsNextPage = 1
        loadNextLiveChannelPage()
    }
    renderLiveChannels()
}

/** The category's channels that the catalogue (or what has loaded) already holds. */
private fun MainActivity.catalogueLiveChannelsOf(category: LiveCategory): List<LiveChannel> = when {
    category.id == LIVE_ALL_CATEGORY_ID -> allChannels.ifEmpty { knownLiveChannels.values.toList() }
    category.id == LIVE_FAVOURITES_CATEGORY_ID -> knownLiveChannels.values.filter { it.id in favoriteLiveChannelIds }
    category.id == LIVE_HISTORY_CATEGORY_ID -> liveHistoryChannels()
    category.isGroup -> allChannels.filter { channel -> category.children.any { channel.matchesCategory(it.id) } }
    else -> allChannels.filter { it.matchesCategory(category.id) }
}

/**
 * Loads the next page of the category shown, when it is paged and no page is loading; a page
 * that brings nothing new ends the paging.
 */
internal fun MainActivity.loadNextLiveChannelPage() {
    val page = liveChannelsNextPage
    val category = currentLiveCategory ?: return
    val client = currentClient ?: return
    if (page <= 0 || liveChannelsJob?.isActive == true) return
    // The portal's own id for every channel is "all" (PortalClient maps it).
    val request = if (category.id == LIVE_ALL_CATEGORY_ID) category.copy(id = "all") else category
    liveChannelsJob = lifecycleScope.launch {
        val channels = onIoOrNull("live_channel_page_failed categoryId=${category.id} page=$page") {
            if (page == 1) fetchChannels(client, request) else client.loadLiveChannelsForCategory(request.id, page)
        } ?: emptyList()
        if (currentLiveCategory !== category) return@launch
        val known = liveCategoryChannels.map { it.id }.toSet()
        val fresh = channels.filter { it.id !in known }
        fresh.forEach { knownLiveChannels[it.id] = it }
        liveCategoryChannels = liveCategoryChannels + fresh
        liveChannelsNextPage = if (fresh.isEmpty()) 0 else page + 1
        renderLiveChannels()
    }
}

/** The category's channels as the lists show them: searched, then sorted. */
internal fun MainActivity.shownLiveChannels(): List<LiveChannel> =
    sortLiveChannels(filterLiveChannels(liveCategoryChannels, liveSearchQuery), liveSortOrder)

/**
 * Fills both channel lists with the category's channels, searched and sorted, with the header,
 * count, empty text and history hint that go with them.
 */
internal fun MainActivity.renderLiveChannels() {
    val category = currentLiveCategory
    val channels = shownLiveChannels()
    liveBrowseChannelAdapter.submitItems(channels)
    liveChannelAdapter.submitItems(channels)
    selectedLiveChannel?.let { selected ->
        liveBrowseChannelAdapter.setSelectedId(selected.id)
        liveChannelAdapter.setSelectedId(selected.id)
    }
    val header = when {
        liveSearchQuery.isNotBlank() -> getString(R.string.live_search_results_title, liveSearchQuery)
        category != null -> CategoryLabelTranslator.translate(this, category.title)
        else -> getString(R.string.channels_title)
    }
    binding.channelsHeader.text = header
    binding.liveEmbeddedChannelsHeader.text = header
    val emptyText = getString(
        when {
            category != null && isLiveLocked(category) -> R.string.live_parental_category_locked
            liveSearchQuery.isNotBlank() -> R.string.empty_search_channels
            category?.id == LIVE_FAVOURITES_CATEGORY_ID -> R.string.empty_favourite_channels
            category?.id == LIVE_HISTORY_CATEGORY_ID -> R.string.empty_history_channels
            else -> R.string.empty_channels
        }
    )
    listOf(binding.channelsEmptyText, binding.liveEmbeddedChannelsEmptyText).forEach {
        it.text = emptyText
        it.isVisible = category != null && channels.isEmpty() && liveChannelsJob?.isActive != true
    }
    val historyShown = category?.id == LIVE_HISTORY_CATEGORY_ID && channels.isNotEmpty()
    binding.liveHistoryHintText.isVisible = historyShown
    binding.liveEmbeddedHistoryHintText.isVisible = historyShown
    updateLiveChannelCount(channels)
}

/** "Channel n of m" for the channel selected in the list shown (the first when none is). */
internal fun MainActivity.updateLiveChannelCount(
    channels: List<LiveChannel> = shownLiveChannels()
) {
    if (currentLiveCategory == null) return
    val position = channels.indexOfFirst { it.id == selectedLiveChannel?.id }.coerceAtLeast(0) + 1
    val text = if (channels.isEmpty()) "" else getString(R.string.channels_position_count, position, channels.size)
    binding.liveChannelCountText.text = text
    binding.liveEmbeddedChannelCountText.text = text
}

/**
 * The channel page (a larger preview, opened from a category) or back to the browse page; the
 * preview moves with it.
 */
internal fun MainActivity.showLiveChannelsPage(show: Boolean) {
    binding.liveChannelsContentView.isVisible = show
    binding.liveContentView.isVisible = !show
    livePreviewPlayer?.let { player ->
        binding.livePreviewPlayerView.player = null
        binding.liveBrowsePreviewPlayerView.player = null
        shownLivePreviewPlayerView().player = player
    }
    // Focus goes to the channel selected, or back to the category it came from.
    if (show) {
        val channels = shownLiveChannels()
        binding.channelsRecycler.focusRow(channels.indexOfFirst { it.id == selectedLiveChannel?.id })
    } else {
        val rows = (0 until liveCategoryAdapter.itemCount).mapNotNull { liveCategoryAdapter.itemAt(it) }
        binding.categoriesRecycler.focusRow(rows.indexOfFirst { it.id == currentLiveCategory?.id })
    }
}

private fun RecyclerView.focusRow(position: Int) {
    val target = position.coerceAtLeast(0)
    scrollToPosition(target)
    post { findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() }
}

/** The channels of the history, newest first, as far as they are known. */
internal fun MainActivity.liveHistoryChannels(): List<LiveChannel> {
    val portalUrl = currentPortalConfig?.baseUrl ?: return emptyList()
    return LiveTvStateStorage(this).loadHistoryChannelIds(portalUrl).mapNotNull { knownLiveChannels[it] }
}

/**
 * Runs block on the IO dispatcher; a failure is logged with event and gives null (a cancellation
 * goes on to the caller).
 */
internal suspend fun <T : Any> onIoOrNull(event: String, block: suspend () -> T): T? = try {
    withContext(Dispatchers.IO) { block() }
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    AppLogging.w(LIVE_TAG, event, error)
    null
}

/** "number  title", the title in the app's language where the translator knows its words. */
internal fun MainActivity.liveChannelTitle(channel: LiveChannel): String {
    val title = ChannelLabelTranslator.translate(this, channel.title)
    return if (channel.number.isBlank()) title else "${channel.number}  $title"
}
