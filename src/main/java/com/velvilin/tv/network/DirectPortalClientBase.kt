/*
 * Supplies default PortalClient behaviour for direct sources. Catalog, EPG, radio, movie and
 * series loaders return empty results, and stream resolution trims the cmd already stored on a
 * channel, movie or episode option. Favorite live-channel ids live in a private SharedPreferences
 * file under a key hashed from the trimmed base URL, so each base URL keeps its own set.
 * Subclasses override the loaders they support, and matchesPortal compares against their
 * sourceType.
 */
package com.velvilin.tv.network

import android.content.Context
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.LiveEpgProgram
import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.RadioCatalog
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesEpisodePage
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.model.SeriesSeasonLoadResult
import java.security.MessageDigest

abstract class DirectPortalClientBase(
    context: Context,
    protected val config: PortalConfig,
) : PortalClient {

    private val preferences = context.getSharedPreferences("direct_portal_favorites", Context.MODE_PRIVATE)
    /**
     * Base URLs differing only in surrounding whitespace share a key, but a difference in letter
     * case gives a different key.
     */
    private val favoriteKey = "live_${stableHash(config.baseUrl.trim())}"

    companion object {
        const val DIRECT_USER_AGENT = "VelviLinFireTV/1.4.9"
        const val MOVIE_PAGE_SIZE = 100
    }

    // Hex of the first 12 bytes of the SHA-256 digest.
    protected fun stableHash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 24 characters.
        return bytes.take(12).joinToString("") { "%02x".format(it) }
    }

    override fun loadLiveEpgPrograms(channelId: String, date: String, maxPrograms: Int): List<LiveEpgProgram> = emptyList()

    override fun loadRadioCatalog(): RadioCatalog = RadioCatalog(emptyList(), 0, 1, 0)

    override fun loadMovieCatalog(): MovieCatalog = MovieCatalog(emptyList(), emptyList(), 0, 1, 0)

    override fun loadMoviesPage(categoryId: String, page: Int, sortBy: String, letterFilter: String?): MoviePage {
        // The requested page is echoed back clamped to at least 1, so page 0 or -3 yields an empty
        // page numbered 1.
        return MoviePage(
            emptyList(),
            0,
            page.coerceAtLeast(1),
            1,
            0,
        )
    }

    /**
     * The query is ignored; a subclass overriding loadMoviesPage therefore returns its plain
     * category listing for any search.
     */
    override fun searchMovies(
        query: String,
        page: Int,
        sortBy: String,
        categoryId: String,
        letterFilter: String?,
    ): MoviePage = loadMoviesPage(categoryId, page, sortBy, letterFilter)

    override fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult {
        return SeriesSeasonLoadResult(
            false,
            false,
            emptyList(),
        )
    }

    override fun loadSeriesEpisodesPage(
        movie: MovieItem,
        seasonId: Int,
        page: Int,
        rowHint: String?,
    ): SeriesEpisodePage {
        return SeriesEpisodePage(
            emptyList(),
            0,
            page.coerceAtLeast(1),
            1,
            0,
        )
    }

    override fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode> = emptyList()

    override fun loadSeriesQualityOptions(
        movie: MovieItem,
        seasonId: Int,
        episode: SeriesEpisode,
    ): List<SeriesQualityOption> = emptyList()

    override fun resolveSeriesStream(
        movie: MovieItem,
        option: SeriesQualityOption,
    ): String = option.cmd.trim().ifEmpty {
        // A blank or whitespace-only cmd throws instead of returning an empty URL.
        throw IllegalArgumentException("Series stream URL is unavailable.")
    }

    override fun resolveMovieStream(movie: MovieItem): String = movie.cmd.trim().ifEmpty {
        throw IllegalArgumentException("Movie stream URL is unavailable.")
    }

    override fun posterRequestUrls(posterUrl: String): List<String> {
        return listOf(posterUrl.trim())
            .filter { it.startsWith("http://") || it.startsWith("https://") }
    }

    override fun resolveLiveStream(channel: LiveChannel): String = channel.cmd.trim().ifEmpty {
        throw IllegalArgumentException("Live stream URL is unavailable.")
    }

    /**
     * Radio stations resolve exactly like live channels, including the exception on a blank cmd.
     */
    override fun resolveRadioStream(station: LiveChannel): String = resolveLiveStream(station)

    override fun matchesPortal(config: PortalConfig): Boolean {
        // Only the incoming config is normalized; this.config's baseUrl is compared as stored,
        // ignoring case.
        val normalized = config.normalized()
        return normalized.sourceType == sourceType && normalized.baseUrl.equals(this.config.baseUrl, ignoreCase = true)
    }

    override fun parentalPassword(): String = ""

    override fun playbackHeaders(): Map<String, String> = mapOf("User-Agent" to DIRECT_USER_AGENT)

    /**
     * Copies the stored set, since sets returned by SharedPreferences must not be modified.
     */
    override fun loadFavoriteChannelIds(): Set<String> = preferences.getStringSet(favoriteKey, emptySet()).orEmpty().toSet()

    override fun setFavoriteChannelIds(channelIds: Collection<String>) {
        // Ids are trimmed and blanks dropped; the new set replaces the old one wholesale and
        // apply() writes it asynchronously.
        preferences.edit().putStringSet(favoriteKey, channelIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()).apply()
    }

    /**
     * Accepts any category list without checks.
     */
    override fun validateCatalogAccess(categories: List<LiveCategory>) = Unit
}
