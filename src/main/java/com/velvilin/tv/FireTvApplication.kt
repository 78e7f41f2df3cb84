/*
 * Application subclass that turns Media3 logging off once at process start.
 */
package com.velvilin.tv

import android.app.Application
import androidx.media3.common.util.Log

class FireTvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
    }
}
