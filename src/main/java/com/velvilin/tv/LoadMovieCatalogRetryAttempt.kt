/*
 * Loads the movie catalog through the portal client, making the same call as the first-attempt
 * function.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.network.PortalClient

suspend fun loadMovieCatalogRetryAttempt(client: PortalClient): MovieCatalog {
    return client.loadMovieCatalog()
}
