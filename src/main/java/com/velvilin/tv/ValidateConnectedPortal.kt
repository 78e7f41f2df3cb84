/*
 * Checks the portal's refreshed access using only the catalog's categories; the rest of the
 * catalog is not passed on.
 */
package com.velvilin.tv

import com.velvilin.tv.model.LiveCatalog
import com.velvilin.tv.network.PortalClient

suspend fun MainActivity.validateConnectedPortal(portalClient: PortalClient, liveCatalog: LiveCatalog) {
    validateRefreshedPortalAccess(portalClient, liveCatalog.categories)
}
