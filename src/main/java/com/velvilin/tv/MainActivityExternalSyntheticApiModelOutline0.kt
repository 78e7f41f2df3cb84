package com.velvilin.tv

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

/**
 * Passes the flags value unchanged; the three-argument overload needs API 26 and returns the
 * sticky Intent or null.
 */
object MainActivityExternalSyntheticApiModelOutline0 {
    fun registerReceiver(mainActivity: Settings2Activity, broadcastReceiver: BroadcastReceiver, intentFilter: IntentFilter, i: Int): Intent? = mainActivity.registerReceiver(broadcastReceiver, intentFilter, i)
}
