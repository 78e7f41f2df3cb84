package com.velvilin.tv

import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.network.PortalClient
import com.velvilin.tv.network.PortalClientFactory

// Reuses the current client when it still targets the same portal; any failure yields null.
internal suspend fun MainActivity.refreshedPortalClient(config: PortalConfig): PortalClient? = runCatching {
    // A client that still targets the same portal is kept, so its session is not rebuilt.
    when (val current = currentClient) {
        // With no current client, one is always built from the given config.
        null -> PortalClientFactory.create(this, config)
        else -> if (current.matchesPortal(config)) current else PortalClientFactory.create(this, config)
    }
}.getOrNull()
