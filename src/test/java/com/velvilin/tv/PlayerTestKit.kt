package com.velvilin.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandIn

/** What the player tests share: starting it, the requests the stand-in saw, and waiting on it. */
internal fun startPlayer(intent: Intent): ActivityController<PlayerActivity> =
    Robolectric.buildActivity(PlayerActivity::class.java, intent).setupForTest()

/** What the stand-in saw from this MAC (or, without one, on this path), oldest first. */
internal fun seen(mac: String?, action: String? = null, path: String = ""): List<StandIn.Request> =
    TestStandIn.server.requests().filter {
        (mac == null || it.headers()["cookie"].orEmpty().startsWith("mac=" + URLEncoder.encode(mac, "UTF-8"))) &&
            (action == null || it.query()["action"] == action) && it.path().startsWith(path)
    }

/** Runs the main looper (and the player's threads in real time) until check holds. */
internal fun await(what: String, check: () -> Boolean) {
    repeat(150) {
        if (check()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    fail("never: $what")
}

/** Lets playback run for seconds of the app's clock, a second at a time. */
internal fun play(seconds: Int) = repeat(seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    Thread.sleep(30)
}

internal fun PlayerActivity.key(vararg codes: Int) = codes.forEach {
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun PlayerActivity.meta() = binding.playerMetaText.text.toString()
