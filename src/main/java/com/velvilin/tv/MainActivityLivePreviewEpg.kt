/*
 * Loads a live channel's preview EPG programs by channel id, using livePreviewEpgDateParam() and a
 * fixed argument of 3.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.LiveEpgProgram
import com.velvilin.tv.network.PortalClient

internal suspend fun MainActivity.loadLivePreviewEpgPrograms(
    client: PortalClient,
    channel: LiveChannel
): List<LiveEpgProgram> = client.loadLiveEpgPrograms(channel.id, livePreviewEpgDateParam(), 3)
