package com.velvilin.tv

import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.network.PortalClient

private class LoadMoviesIfNeededCatalog(
    private val client: PortalClient
) {
    /**
     * Every invocation calls the client again; nothing is cached in this class.
     */
    suspend operator fun invoke(): MovieCatalog =
        client.loadMovieCatalog()
}
