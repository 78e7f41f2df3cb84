/*
 * Loads the live catalog through the given portal client and returns it.
 */
package com.velvilin.tv

import com.velvilin.tv.network.PortalClient

suspend fun loadCatalogForPortal(
    portalClient: PortalClient
) = portalClient.loadLiveCatalog()
