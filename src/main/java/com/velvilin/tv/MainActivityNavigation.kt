package com.velvilin.tv

import android.view.View
import androidx.core.view.isVisible
import com.velvilin.tv.MainActivity.NavDestination

/**
 * The content view that stands for each destination; exactly one of them is visible.
 */
internal fun MainActivity.destinationContentViews(): Map<NavDestination, View> = mapOf(
    NavDestination.HOME to binding.homeContentView,
    NavDestination.LIVE to binding.liveContentView,
    NavDestination.MOVIES to binding.moviesContentView,
    NavDestination.RADIO to binding.radioContentView,
    NavDestination.SERVER to binding.serverContentView,
    NavDestination.SETTINGS to binding.settingsContentView
)

/**
 * The nav rail entries that open a destination of this screen. Home has none: it is the start.
 */
internal fun MainActivity.destinationNavButtons(): Map<NavDestination, View> = mapOf(
    NavDestination.LIVE to binding.navLiveButton,
    NavDestination.MOVIES to binding.navMoviesButton,
    NavDestination.RADIO to binding.navRadioButton,
    NavDestination.SERVER to binding.navServerButton,
    NavDestination.SETTINGS to binding.navSettingsButton
)

internal fun MainActivity.bindNavRail() {
    destinationNavButtons().forEach { (destination, button) ->
        button.setOnClickListener { showDestination(destination) }
    }
}

/**
 * Shows the destination's content view, hides the others and marks its nav entry as selected.
 */
internal fun MainActivity.showDestination(destination: NavDestination) {
    currentDestination = destination
    destinationContentViews().forEach { (candidate, view) ->
        view.isVisible = candidate == destination
    }
    destinationNavButtons().forEach { (candidate, button) ->
        button.isSelected = candidate == destination
    }
    onDestinationShown(destination)
}
