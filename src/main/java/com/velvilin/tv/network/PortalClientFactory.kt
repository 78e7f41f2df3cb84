/*
 * Builds the PortalClient for a config by normalizing it first, so that the branch choice and the
 * client both see the same values. Stalker clients are wrapped in an adapter.
 */
package com.velvilin.tv.network

import android.content.Context
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType

object PortalClientFactory {
    fun create(context: Context, config: PortalConfig): PortalClient {
        val normalized = config.normalized()
        // The when has no else branch, so every PortalSourceType value needs a branch here.
        return when (normalized.sourceType) {
            PortalSourceType.STALKER -> StalkerPortalClientAdapter(
                normalized,
                StalkerPortalClient(context = context, config = normalized)
            )
            PortalSourceType.M3U -> M3uPortalClient(context = context, config = normalized)
            PortalSourceType.XTREAM -> XtreamPortalClient(context = context, config = normalized)
        }
    }
}
