/*
 * Defines the one contract the app uses for any portal backend. It covers browsing and searching
 * live, radio, movie and series catalogs, and reading and writing favorites. It also turns a
 * chosen item into a playable stream string and gives the headers to send with it. Callers hold
 * only this interface, so the factory picks the concrete backend once and keeps it hidden. Most
 * members return plain values or Unit, so failures can reach callers only as thrown exceptions.
 */
package com.velvilin.tv.network

import com.velvilin.tv.model.LiveCatalog
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.LiveEpgProgram
import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.model.RadioCatalog
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesEpisodePage
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.model.SeriesSeasonLoadResult

interface PortalClient {
    val sourceType: PortalSourceType
    /**
     * The default getter returns false, so an implementation that needs gentler browsing must
     * override it.
     */
    val usesConservativeBrowse: Boolean get() = false

    fun matchesPortal(config: PortalConfig): Boolean
    fun validateCatalogAccess(categories: List<LiveCategory>)

    fun loadLiveCatalog(): LiveCatalog
    /**
     * When callers omit page, it defaults to 1.
     */
    fun loadLiveChannelsForCategory(categoryId: String, page: Int = 1): List<LiveChannel>
    fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int): List<LiveEpgProgram>

    fun loadRadioCatalog(): RadioCatalog

    fun loadMovieCatalog(): MovieCatalog
    fun loadMoviesPage(
        categoryId: String,
        page: Int,
        sortBy: String,
        letterFilter: String? = null
    ): MoviePage

    fun searchMovies(
        query: String,
        page: Int,
        sortBy: String,
        categoryId: String,
        letterFilter: String? = null
    ): MoviePage

    fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult
    fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode>
    fun loadSeriesEpisodesPage(
        movie: MovieItem,
        seasonId: Int,
        page: Int,
        rowHint: String? = null
    ): SeriesEpisodePage

    fun loadSeriesQualityOptions(
        movie: MovieItem,
        seasonId: Int,
        episode: SeriesEpisode
    ): List<SeriesQualityOption>

    fun loadFavoriteChannelIds(): Set<String>
    /**
     * The matching getter returns a Set, so ids read back through loadFavoriteChannelIds come
     * without duplicates.
     */
    fun setFavoriteChannelIds(channelIds: Collection<String>)

    fun resolveLiveStream(channel: LiveChannel): String
    fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String
    fun resolveMovieStream(movie: MovieItem): String
    fun resolveRadioStream(station: LiveChannel): String

    fun playbackHeaders(): Map<String, String>
    fun parentalPassword(): String
    fun posterRequestUrls(posterUrl: String): List<String>
    fun displayPortalHost(): String
    fun refreshAuthorizedSession()
}
