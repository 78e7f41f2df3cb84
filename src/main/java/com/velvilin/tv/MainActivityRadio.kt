package com.velvilin.tv

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velvilin.tv.MainActivity.NavDestination
import com.velvilin.tv.data.RadioVisibilityStorage
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The radio groups' ids: synthetic, "__"-prefixed like the live screen's own entries. */
internal const val RADIO_GROUP_ALL = "__radio_all"
internal const val RADIO_GROUP_FAVOURITES = "__radio_favourites"
internal const val RADIO_GROUP_RECENT = "__radio_recent"

/** The letter groups: a station belongs to the one its title's first letter falls in. */
private val RADIO_LETTER_GROUPS = listOf(
    Triple("__radio_af", R.string.radio_group_af, 'A'..'F'),
    Triple("__radio_gl", R.string.radio_group_gl, 'G'..'L'),
    Triple("__radio_mr", R.string.radio_group_mr, 'M'..'R'),
    Triple("__radio_st", R.string.radio_group_st, 'S'..'T'),
    Triple("__radio_uw", R.string.radio_group_uw, 'U'..'W'),
    Triple("__radio_xz", R.string.radio_group_xz, 'X'..'Z')
)

/** Name order (A to Z); the station number breaks ties. */
private val RADIO_NAME_ORDER = RadioCatalogNumberComparator(RadioCatalogTitleComparator<LiveChannel>())

/** Z to A by name; the number still breaks ties upwards. */
private val RADIO_NAME_ORDER_DESCENDING =
    RadioCatalogNumberComparator(RadioCatalogTitleComparator<LiveChannel>().reversed())

internal fun MainActivity.setupRadioScreen() {
    binding.radioGroupsRecycler.layoutManager = LinearLayoutManager(this)
    binding.radioGroupsRecycler.adapter = radioGroupAdapter
    binding.radioStationsRecycler.layoutManager = LinearLayoutManager(this)
    binding.radioStationsRecycler.adapter = radioStationAdapter
    binding.radioSearchButton.setOnClickListener { showRadioSearchDialog() }
    binding.radioInlineSearchButton.setOnClickListener { showRadioSearchDialog() }
    binding.radioSortButton.setOnClickListener { toggleRadioSort() }
    binding.radioFavouriteButton.setOnClickListener { toggleSelectedRadioFavourite() }
    applyRadioVisibility()
}

/**
 * Shows the Radio entry of the nav rail as Settings leaves it; hidden while shown, the screen
 * goes home (which stops the station).
 */
internal fun MainActivity.applyRadioVisibility() {
    val shown = RadioVisibilityStorage.load(this)
    binding.navRadioButton.isVisible = shown
    if (!shown && currentDestination == NavDestination.RADIO) showDestination(NavDestination.HOME)
}

/**
 * A new portal connected: its radio catalogue replaces the old one, now when the radio page is
 * shown, else when it is next opened.
 */
internal fun MainActivity.onRadioCatalogNeeded() {
    stopRadioPlayback()
    radioCatalogJob?.cancel()
    radioCatalogClient = null
    radioStations = emptyList()
    selectedRadioStation = null
    if (currentDestination == NavDestination.RADIO) loadRadioCatalog()
}

internal fun MainActivity.onRadioDestinationShown(destination: NavDestination) {
    if (destination != NavDestination.RADIO) {
        stopRadioPlayback()
        return
    }
    if (radioCatalogClient !== currentClient) loadRadioCatalog() else renderRadioGroups()
}

/**
 * Loads the connected portal's stations (on the IO dispatcher) and shows the groups.
 */
internal fun MainActivity.loadRadioCatalog() {
    val client = currentClient ?: return
    radioCatalogJob?.cancel()
    radioCatalogClient = client
    updateStatus(getString(R.string.status_loading_radio))
    radioCatalogJob = lifecycleScope.launch {
        try {
            radioStations = withContext(Dispatchers.IO) { client.loadRadioCatalog() }.stations
            updateStatus(getString(R.string.status_radio_loaded, radioStations.size))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.e("VelviLinFireTV", "radio_catalog_failed", error)
            radioStations = emptyList()
            updateStatus(buildThrowableMessageSummary(error), isError = true)
        }
        renderRadioGroups()
    }
}

/**
 * The groups with their station counts (All, Favourites, Recent, then the letter ranges) and the
 * stations of the group shown; with onlyGroup, the stations only when that group is the one shown.
 */
internal fun MainActivity.renderRadioGroups(onlyGroup: String? = null) {
    if (!canUpdateActivityUi()) return
    val groups = if (radioCatalogClient == null) {
        emptyList()
    } else {
        (listOf(RADIO_GROUP_ALL, RADIO_GROUP_FAVOURITES, RADIO_GROUP_RECENT) + RADIO_LETTER_GROUPS.map { it.first }).map { id ->
            LiveCategory(id, radioGroupTitle(id), radioGroupStations(id).size)
        }
    }
    radioGroupAdapter.submitItems(groups)
    radioGroupAdapter.setActiveCategory(groups.firstOrNull { it.id == selectedRadioGroupId })
    binding.radioGroupsEmptyText.isVisible = groups.isEmpty()
    if (onlyGroup == null || onlyGroup == selectedRadioGroupId) renderRadioStations()
}

internal fun MainActivity.selectRadioGroup(groupId: String) {
    if (groupId == selectedRadioGroupId) return
    selectedRadioGroupId = groupId
    radioSearchQuery = ""
    renderRadioGroups()
}

/**
 * The group's stations, searched and sorted as chosen; Recent keeps its newest-first order.
 */
internal fun MainActivity.visibleRadioStations(): List<LiveChannel> {
    val query = radioSearchQuery.trim()
    val stations = radioGroupStations(selectedRadioGroupId)
        .filter { query.isEmpty() || it.title.contains(query, ignoreCase = true) }
    if (selectedRadioGroupId == RADIO_GROUP_RECENT) return stations
    return stations.sortedWith(if (radioSortDescending) RADIO_NAME_ORDER_DESCENDING else RADIO_NAME_ORDER)
}

internal fun MainActivity.radioGroupStations(groupId: String): List<LiveChannel> {
    val portalScope = radioPortalScope()
    return when (groupId) {
        RADIO_GROUP_ALL -> radioStations
        RADIO_GROUP_FAVOURITES -> radioStateStorage.loadFavoriteKeys(portalScope).let { keys ->
            radioStations.filter { buildRadioStationKey(it) in keys }
        }
        RADIO_GROUP_RECENT -> radioStateStorage.loadRecentKeys(portalScope).mapNotNull { key ->
            radioStations.firstOrNull { buildRadioStationKey(it) == key }
        }
        else -> {
            val letters = RADIO_LETTER_GROUPS.firstOrNull { it.first == groupId }?.third ?: return emptyList()
            radioStations.filter { it.title.trim().uppercase(Locale.US).firstOrNull()?.let(letters::contains) == true }
        }
    }
}

internal fun MainActivity.radioGroupTitle(groupId: String): String = getString(
    when (groupId) {
        RADIO_GROUP_ALL -> R.string.radio_all_group_title
        RADIO_GROUP_FAVOURITES -> R.string.radio_favourites_group_title
        RADIO_GROUP_RECENT -> R.string.radio_recent_group_title
        else -> RADIO_LETTER_GROUPS.firstOrNull { it.first == groupId }?.second ?: R.string.radio_all_group_title
    }
)

/** Favourites and recent stations are kept per portal. */
internal fun MainActivity.radioPortalScope(): String = currentPortalConfig?.baseUrl.orEmpty()

internal fun MainActivity.renderRadioStations() {
    val stations = visibleRadioStations()
    radioStationAdapter.submitItems(stations)
    selectedRadioStation?.let { radioStationAdapter.setSelectedId(it.id) }
    binding.radioStationsEmptyText.setText(
        when {
            radioSearchQuery.isNotBlank() -> R.string.empty_search_radio
            selectedRadioGroupId == RADIO_GROUP_FAVOURITES -> R.string.empty_favourite_radio
            selectedRadioGroupId == RADIO_GROUP_RECENT -> R.string.empty_recent_radio
            else -> R.string.empty_radio_stations
        }
    )
    binding.radioStationsEmptyText.isVisible = stations.isEmpty()
    binding.radioInlineSearchText.text = radioSearchQuery.ifBlank { getString(R.string.radio_search_button) }
    binding.radioSortText.setText(if (radioSortDescending) R.string.sort_action_z_to_a else R.string.sort_action_a_to_z)
    updateRadioCount()
    updateRadioFavouriteButton()
}

/** The selected station's place in the list shown, out of its length. */
internal fun MainActivity.updateRadioCount() {
    val stations = visibleRadioStations()
    val position = stations.indexOfFirst { it.id == selectedRadioStation?.id } + 1
    binding.radioCountText.text = getString(R.string.radio_position_count, position, stations.size)
}

internal fun MainActivity.toggleRadioSort() {
    radioSortDescending = !radioSortDescending
    renderRadioStations()
    updateStatus(getString(if (radioSortDescending) R.string.status_radio_sort_z_to_a else R.string.status_radio_sort_a_to_z))
}

/**
 * Asks for a station name and shows the stations of the group whose names contain it; a blank
 * name ends the search.
 */
internal fun MainActivity.showRadioSearchDialog() {
    val input = EditText(this).apply {
        hint = getString(R.string.radio_search_hint)
        setSingleLine()
        setText(radioSearchQuery)
    }
    AlertDialog.Builder(this)
        .setTitle(getString(R.string.radio_search_title_scoped, radioGroupTitle(selectedRadioGroupId)))
        .setView(input)
        .setPositiveButton(R.string.radio_search_button) { _, _ -> searchRadioStations(input.text.toString()) }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

internal fun MainActivity.searchRadioStations(query: String) {
    radioSearchQuery = query.trim()
    renderRadioStations()
    val found = visibleRadioStations().size
    updateStatus(
        when {
            radioSearchQuery.isEmpty() -> getString(R.string.status_radio_search_blank)
            found == 0 -> getString(R.string.status_radio_search_empty, radioSearchQuery)
            else -> getString(R.string.status_radio_search_results, found, radioSearchQuery)
        }
    )
}

/** Adds the selected station to the portal's favourites, or removes it. */
internal fun MainActivity.toggleSelectedRadioFavourite() {
    val station = selectedRadioStation ?: return
    val key = buildRadioStationKey(station) ?: return
    val favourites = radioStateStorage.loadFavoriteKeys(radioPortalScope())
    val adding = key !in favourites
    radioStateStorage.saveFavoriteKeys(radioPortalScope(), if (adding) favourites + key else favourites - key)
    renderRadioGroups(onlyGroup = RADIO_GROUP_FAVOURITES)
    updateRadioFavouriteButton()
    updateStatus(
        getString(if (adding) R.string.status_radio_favourite_added else R.string.status_radio_favourite_removed, station.title)
    )
}

internal fun MainActivity.updateRadioFavouriteButton() {
    val favourite = buildRadioStationKey(selectedRadioStation)
        ?.let { it in radioStateStorage.loadFavoriteKeys(radioPortalScope()) } == true
    binding.radioFavouriteButton.isActivated = favourite
    binding.radioFavouriteText.setText(if (favourite) R.string.remove_from_favourite else R.string.add_to_favourite)
}
