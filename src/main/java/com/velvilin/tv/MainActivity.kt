package com.velvilin.tv

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.databinding.ActivityMainBinding
import com.velvilin.tv.model.AppThemeMode

/**
 * The launcher screen: a nav rail beside one content view per destination. Members stay internal
 * or public so that the MainActivity* extension files can use them.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The main screen's destinations, one content view each. Names are stored as they are (for
     * instance as Settings2's return destination), so they must not be renamed.
     */
    enum class NavDestination {
        HOME,
        LIVE,
        MOVIES,
        RADIO,
        SERVER,
        SETTINGS
    }

    internal lateinit var binding: ActivityMainBinding

    var currentDestination: NavDestination = NavDestination.HOME

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored theme mode comes with AppThemeStorage; until it is read here, the default
        // mode's theme applies.
        setTheme(AppThemeMode.DEFAULT_MODE.activityThemeResId)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bindNavRail()
        showDestination(NavDestination.HOME)
    }
}
