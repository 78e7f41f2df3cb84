/*
 * Loads the movie catalog through the portal client, returning it unchanged.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.network.PortalClient

suspend fun loadMovieCatalogFirstAttempt(client: PortalClient): MovieCatalog {
    return client.loadMovieCatalog()
}
