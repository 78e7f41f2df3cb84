/*
 * Adapts a StalkerPortalClient to the PortalClient interface so callers can handle a Stalker
 * portal through the same contract as any other source. Every member except sourceType forwards
 * its arguments to the delegate unchanged and returns its result directly. The adapter adds no
 * caching, retries, error handling or call ordering of its own, so any session or ordering rules
 * come from the delegate. matchesPortal is the one member that adds a check before delegating.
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

class StalkerPortalClientAdapter(
    private val config: PortalConfig,
    private val delegate: StalkerPortalClient
) : PortalClient {
    /**
     * Fixed to STALKER regardless of config, so callers can branch on the source type without
     * asking the delegate.
     */
    override val sourceType: PortalSourceType = PortalSourceType.STALKER

    /**
     * Custom getter re-reads the delegate on every access instead of storing a copy at
     * construction.
     */
    override val usesConservativeBrowse: Boolean
        get() = delegate.usesConservativeBrowse

    override fun loadLiveCatalog(): LiveCatalog = delegate.loadLiveCatalog()

    /**
     * Page numbering and bounds are whatever the delegate accepts; both arguments pass through
     * untouched.
     */
    override fun loadLiveChannelsForCategory(categoryId: String, page: Int): List<LiveChannel> =
        delegate.loadLiveChannelsForCategory(categoryId, page)

    override fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int): List<LiveEpgProgram> =
        delegate.loadLiveEpgPrograms(channelId, date, maxPrograms)

    override fun loadRadioCatalog(): RadioCatalog = delegate.loadRadioCatalog()

    override fun loadMovieCatalog(): MovieCatalog = delegate.loadMovieCatalog()

    override fun loadFavoriteChannelIds(): Set<String> = delegate.loadFavoriteChannelIds()

    /**
     * Forwards the collection as given; any replacement, merging or deduplication of ids happens
     * in the delegate.
     */
    override fun setFavoriteChannelIds(channelIds: Collection<String>) {
        delegate.setFavoriteChannelIds(channelIds)
    }

    override fun loadMoviesPage(
        categoryId: String,
        page: Int,
        sortBy: String,
        letterFilter: String?
    ): MoviePage = delegate.loadMoviesPage(categoryId, page, sortBy, letterFilter)

    override fun searchMovies(
        query: String,
        page: Int,
        sortBy: String,
        categoryId: String,
        letterFilter: String?
    ): MoviePage = delegate.searchMovies(query, page, sortBy, categoryId, letterFilter)

    override fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult =
        delegate.probeMovieSeries(movie)

    /**
     * rowHint is nullable and forwarded unchanged, so null reaches the delegate as null.
     */
    override fun loadSeriesEpisodesPage(
        movie: MovieItem,
        seasonId: Int,
        page: Int,
        rowHint: String?
    ): SeriesEpisodePage = delegate.loadSeriesEpisodesPage(movie, seasonId, page, rowHint)

    override fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode> =
        delegate.loadSeriesEpisodes(movie, seasonId)

    override fun loadSeriesQualityOptions(
        movie: MovieItem,
        seasonId: Int,
        episode: SeriesEpisode
    ): List<SeriesQualityOption> = delegate.loadSeriesQualityOptions(movie, seasonId, episode)

    override fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String =
        delegate.resolveSeriesStream(movie, option)

    override fun resolveMovieStream(movie: MovieItem): String = delegate.resolveMovieStream(movie)

    override fun posterRequestUrls(posterUrl: String): List<String> = delegate.posterRequestUrls(posterUrl)

    override fun resolveLiveStream(channel: LiveChannel): String = delegate.resolveLiveStream(channel)

    /**
     * Returns nothing itself; a failed check can only surface as whatever the delegate throws,
     * since nothing here catches it.
     */
    override fun validateCatalogAccess(categories: List<LiveCategory>) {
        delegate.validateCatalogAccess(categories)
    }

    override fun resolveRadioStream(station: LiveChannel): String = delegate.resolveRadioStream(station)

    override fun displayPortalHost(): String = delegate.displayPortalHost()

    /**
     * Short-circuits: a config whose sourceType is not STALKER yields false without calling the
     * delegate. The parameter shadows the config field, so this tests the argument, not the
     * adapter's own config.
     */
    override fun matchesPortal(config: PortalConfig): Boolean =
        config.sourceType == PortalSourceType.STALKER && delegate.matchesPortal(config)

    override fun parentalPassword(): String = delegate.parentalPassword()

    override fun playbackHeaders(): Map<String, String> = delegate.playbackHeaders()

    /**
     * Holds no session state here; the refresh runs entirely in the delegate.
     */
    override fun refreshAuthorizedSession() {
        delegate.refreshAuthorizedSession()
    }
}
