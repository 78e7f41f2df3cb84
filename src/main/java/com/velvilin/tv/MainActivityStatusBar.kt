package com.velvilin.tv

import android.text.format.DateFormat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Date

private const val STATUS_CLOCK_INTERVAL_MS = 15_000L

/**
 * The parts of the screen this area owns: the status row (status line, clock, network, MAC
 * badge), Refresh in the nav rail and the server page.
 */
internal fun MainActivity.setupCoreScreen() {
    binding.navRefreshButton.setOnClickListener { refreshMainScreen() }
    setupServerPage()
    updateMacBadge()
    // The network is read again each time the screen starts (back from the player or Settings).
    lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) updateNetworkState() })
    statusClockTicker = Runnable {
        updateStatusClock()
        if (canUpdateActivityUi()) binding.root.postDelayed(statusClockTicker, STATUS_CLOCK_INTERVAL_MS)
    }
    statusClockTicker?.run()
}

internal fun MainActivity.stopStatusClock() {
    statusClockTicker?.let { binding.root.removeCallbacks(it) }
    statusClockTicker = null
}

/**
 * The stored background, transparency and font size, applied to the whole screen (the theme and
 * locale are applied before the views inflate).
 */
internal fun MainActivity.applyStoredAppearance() {
    AppBackgroundHelper.apply(binding.root)
    AppTransparencyHelper.apply(binding.root)
    AppFontScaleHelper.applyToViewTree(binding.root)
}

/**
 * Writes the status line; an error shows in the theme's danger colour.
 */
fun MainActivity.updateStatus(message: String, isError: Boolean = false) {
    if (!canUpdateActivityUi()) return
    binding.statusText.text = message
    binding.statusText.setTextColor(
        resolveThemeColor(if (isError) R.attr.stbColorDanger else R.attr.stbColorTextSoft)
    )
    AppLogging.i("VelviLinFireTV", "status error=$isError message=$message")
}

/**
 * False once the activity is finishing or destroyed: views must not be touched any more.
 */
internal fun MainActivity.canUpdateActivityUi(): Boolean = !isFinishing && !isDestroyed

/**
 * The home stage panel: a title, a body and a spinner while something loads.
 */
internal fun MainActivity.showHomeStage(title: String, body: String = "", busy: Boolean = false) {
    if (!canUpdateActivityUi()) return
    binding.homeStageTitleText.text = title
    binding.homeStageBodyText.text = body
    binding.homeStageBodyText.isVisible = body.isNotBlank()
    binding.homeStageProgress.isVisible = busy
}

internal fun MainActivity.updateStatusClock() {
    val time = DateFormat.getTimeFormat(this).format(Date())
    binding.systemTimeText.text = time
    binding.serverHeaderTimeText.text = time
    binding.settingsHeaderTimeText.text = time
}

internal fun MainActivity.updateNetworkState() {
    val online = hasActiveNetworkConnection()
    binding.wifiStatusIcon.setImageResource(if (online) R.drawable.wifi_on else R.drawable.wifi_off)
    binding.wifiStatusText.setText(if (online) R.string.wifi_online else R.string.wifi_offline)
}

/**
 * The MAC in effect, on the home badge and the server page header.
 */
internal fun MainActivity.updateMacBadge() {
    val mac = resolvedCurrentVirtualMac()
    binding.homeMacBadge.text = getString(R.string.mac_badge_format, mac)
    binding.serverHeaderMacText.text = getString(R.string.server_header_mac_value, mac)
}


internal fun MainActivity.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
