/*
 * Checks that the normal and TV launcher intents both start MainActivity, and that each nav rail
 * button shows its own content view and hides all the others.
 */
package com.velvilin.tv

import android.os.Looper
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun closeActivities() = closeStartedActivities()

    @Test
    fun launcherStartsMainActivityAndNavRailShowsEachDestination() {
        val app = RuntimeEnvironment.getApplication()
        val launchers = listOf(
            app.packageManager.getLaunchIntentForPackage(app.packageName),
            app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)
        )
        launchers.forEach { assertEquals(MainActivity::class.java.name, it?.component?.className) }

        // Started from the TV launcher intent, the screen must open on home.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchers[1]).setupForTest().get()
        val binding = activity.binding
        val contentViews = listOf(
            binding.homeContentView, binding.liveContentView, binding.moviesContentView,
            binding.radioContentView, binding.serverContentView, binding.settingsContentView
        )
        fun assertOnlyShown(shown: View) = contentViews.forEach {
            // The failure message names the view's resource id, with "shown" after it.
            assertEquals(it.resources.getResourceEntryName(it.id) + " shown", it === shown, it.isShown)
        }
        assertOnlyShown(binding.homeContentView)
        listOf(
            binding.navLiveButton to binding.liveContentView,
            binding.navMoviesButton to binding.moviesContentView,
            binding.navRadioButton to binding.radioContentView,
            binding.navServerButton to binding.serverContentView
        ).forEach { (button, content) ->
            button.performClick()
            // Runs the main looper so the switch is applied before visibility is read.
            shadowOf(Looper.getMainLooper()).idle()
            assertOnlyShown(content)
        }
    }
}
