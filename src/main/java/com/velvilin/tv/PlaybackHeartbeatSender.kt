package com.velvilin.tv

import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.StalkerPortalClient

/** Sends a playback heartbeat to the portal for the given session. */
internal fun PlayerActivity.sendPlaybackHeartbeat(config: PortalConfig, sessionToken: String) {
    // A new client is built from the passed config for each heartbeat.
    StalkerPortalClient(applicationContext, config).playbackHeartbeat(sessionToken)
}
