/*
 * Gets a station's stream URL by delegating to the portal client; playRadioStation runs it on
 * Dispatchers.IO.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.network.PortalClient

internal fun resolveRadioStreamUrl(client: PortalClient, station: LiveChannel): String {
    return client.resolveRadioStream(station)
}
