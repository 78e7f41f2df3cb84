/*
 * Talks to an Xtream-style player_api.php endpoint over HTTP and turns its JSON into the app's
 * live, movie and series models. Credentials and the API base are parsed once from the configured
 * URL. All network calls go through requestJson, which adds the username, password and an optional
 * action, category id or series id, then parses the body with JSONTokener. An account check in
 * ensureAuthenticated runs before the live and movie catalogs are fetched. Results are kept in
 * volatile fields and concurrent maps until refreshAuthorizedSession clears them and checks the
 * account again, while paging, sorting and search of movies and series run in memory over one
 * cached row list per category scope.
 */
package com.velvilin.tv.network

import android.content.Context
import com.velvilin.tv.model.LiveCatalog
import com.velvilin.tv.model.LiveCategory
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.MovieCatalog
import com.velvilin.tv.model.MovieCategory
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.MoviePage
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesEpisodePage
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.model.SeriesSeason
import com.velvilin.tv.model.SeriesSeasonLoadResult
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Builds its credentials in a field initializer, so an unparseable URL, or one without both
 * username and password, makes construction throw IllegalArgumentException.
 */
class XtreamPortalClient(
    context: Context,
    config: PortalConfig
) : DirectPortalClientBase(context, config) {

    override val sourceType = PortalSourceType.XTREAM
    /**
     * Holds the API base URL, login, live stream extension and display host that every request and
     * every built stream URL uses.
     */
    private val credentials = XtreamCredentials.parse(config.baseUrl)
    /**
     * One client per portal instance; redirects are followed, including switches between http and
     * https.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Volatile so the unlocked fast-path check in ensureAuthenticated sees a true written by
     * another thread inside the synchronized block.
     */
    @Volatile
    private var authenticated = false

    /**
     * Null until the first successful live load and again after refreshAuthorizedSession; once
     * set, later loads skip authentication and the network entirely.
     */
    @Volatile
    private var liveCatalogCache: LiveCatalog? = null

    /**
     * Only assigned when both the VOD and the series category requests succeeded.
     */
    @Volatile
    private var movieCatalogCache: MovieCatalog? = null

    /**
     * Keyed by the trimmed, lowercased category id; a key without a VOD or series prefix holds
     * every VOD row followed by every series row.
     */
    private val movieRowsByScope = ConcurrentHashMap<String, List<MovieItem>>()
    /**
     * Each list is already sorted by season, then by episode number, and is shared by every later
     * season and page lookup for that series.
     */
    private val episodesBySeriesId = ConcurrentHashMap<Int, List<SeriesEpisode>>()

    /**
     * Fetches categories and streams, maps each stream to one channel in one category, and counts
     * channels per category before caching the result.
     */
    override fun loadLiveCatalog(): LiveCatalog {
        liveCatalogCache?.let { return it }
        ensureAuthenticated()

        // A failed category request is tolerated and leaves only the fallback names, but a failed
        // stream request propagates to the caller.
        val categories = runCatching { requestArray("get_live_categories") }.getOrElse { JSONArray() }
        val streams = requestArray("get_live_streams")

        // Insertion order keeps the server's category order; categories only met through channels
        // are appended in the order their first channel appears.
        val categoryNames = linkedMapOf<String, String>()
        categories.objects().forEach { row ->
            val rawId = row.stringValue("category_id")
            // Categories without an id are dropped, so their channels fall back to the
            // "Uncategorized" name added below.
            if (rawId.isBlank()) return@forEach
            categoryNames[liveCategoryId(rawId)] = row.optString("category_name").ifBlank { "Other" }
        }

        // Rows without a positive stream id are dropped, but index still counts them, so an
        // unnamed fourth row becomes "Channel 4" even if an earlier row was skipped.
        val channels = streams.objects().mapIndexedNotNull { index, row ->
            val streamId = row.intValue("stream_id").takeIf { it > 0 } ?: return@mapIndexedNotNull null
            val rawCategory = row.stringValue("category_id").ifBlank { "uncategorized" }
            val categoryId = liveCategoryId(rawCategory)
            // putIfAbsent keeps a name already read from the category list and only fills in a
            // name for ids the list did not contain.
            categoryNames.putIfAbsent(categoryId, "Uncategorized")
            LiveChannel(
                id = "xtream_live_$streamId",
                title = row.optString("name").ifBlank { "Channel ${index + 1}" },
                number = row.stringValue("num").ifBlank { (index + 1).toString() },
                cmd = directSource(row).ifBlank {
                    // Used whenever the row has no http or https direct source, for example when
                    // it is empty or uses another scheme.
                    credentials.liveUrl(streamId)
                },
                categoryIds = listOf(categoryId),
                isProtected = row.intValue("is_adult") == 1
            )
        }

        // Categories with no channels get a count of 0; a category is marked protected when its
        // name contains "adult" or "xxx" in any case.
        val counts = channels.flatMap { it.categoryIds }.groupingBy { it }.eachCount()
        val catalog = LiveCatalog(
            categories = categoryNames.map { (id, name) ->
                LiveCategory(
                    id = id,
                    title = name,
                    channelCount = counts[id] ?: 0,
                    isProtected = name.contains("adult", true) || name.contains("xxx", true)
                )
            },
            channels = channels
        )
        liveCatalogCache = catalog
        return catalog
    }

    /**
     * The page argument is not used: a blank id or "all" returns every cached channel, and any
     * other id returns the channels matchesCategory accepts.
     */
    override fun loadLiveChannelsForCategory(categoryId: String, page: Int): List<LiveChannel> {
        val channels = loadLiveCatalog().channels
        return if (categoryId.isBlank() || categoryId.equals("all", true)) channels
        else channels.filter { it.matchesCategory(categoryId) }
    }

    /**
     * Returns only categories, VOD first and then series, each with a movie count of 0 and an
     * empty item list; titles are loaded later per scope.
     */
    override fun loadMovieCatalog(): MovieCatalog {
        movieCatalogCache?.let { return it }
        ensureAuthenticated()
        var listFailed = false
        // A failed request yields an empty list and sets listFailed, which keeps the catalog out
        // of the cache.
        val movieCategories = runCatching { requestArray("get_vod_categories") }.getOrElse { listFailed = true; JSONArray() }.objects().mapNotNull { row ->
            val raw = row.stringValue("category_id")
            // The prefix added here is what movieRowsForScope later uses to tell VOD scopes from
            // series scopes.
            if (raw.isBlank()) null else MovieCategory(
                id = vodCategoryId(raw),
                title = row.optString("category_name").ifBlank { "Movies" },
                movieCount = 0
            )
        }
        val seriesCategories = runCatching { requestArray("get_series_categories") }.getOrElse { listFailed = true; JSONArray() }.objects().mapNotNull { row ->
            val raw = row.stringValue("category_id")
            if (raw.isBlank()) null else MovieCategory(
                id = seriesCategoryId(raw),
                title = row.optString("category_name").ifBlank { "Series" },
                movieCount = 0
            )
        }
        val catalog = MovieCatalog(
            movieCategories + seriesCategories,
            emptyList(),
            0,
            1,
            MOVIE_PAGE_SIZE
        )
        // A list that failed is asked for again on the next load.
        if (!listFailed) movieCatalogCache = catalog
        return catalog
    }

    override fun loadMoviesPage(categoryId: String, page: Int, sortBy: String, letterFilter: String?): MoviePage {
        ensureAuthenticated()
        // "name" sorts by lowercased title, "rating" sorts highest first with non-numeric ratings
        // counted as 0.0, and any other value keeps server order.
        val items = movieRowsForScope(categoryId.trim()).filter { it.startsWithLetter(letterFilter) }
            .let { rows -> when (sortBy.trim().lowercase(Locale.US)) {
                "name" -> rows.sortedBy { it.title.lowercase(Locale.US) }
                "rating" -> rows.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
                else -> rows
            }}
        // Pages start at 1. With a page size of 50 and 120 items, page 3 covers indices 100 to 119
        // and lastPage is (120 + 49) / 50 = 3; a page past the end clamps both indices to the size
        // and returns an empty list.
        val safePage = page.coerceAtLeast(1)
        val fromIndex = ((safePage - 1) * MOVIE_PAGE_SIZE).coerceAtMost(items.size)
        val toIndex = (fromIndex + MOVIE_PAGE_SIZE).coerceAtMost(items.size)
        return MoviePage(
            movies = items.subList(fromIndex, toIndex),
            totalCount = items.size,
            page = safePage,
            lastPage = ((items.size + MOVIE_PAGE_SIZE - 1) / MOVIE_PAGE_SIZE).coerceAtLeast(1),
            pageSize = MOVIE_PAGE_SIZE
        )
    }

    override fun searchMovies(
        query: String,
        page: Int,
        sortBy: String,
        categoryId: String,
        letterFilter: String?
    ): MoviePage {
        val needle = query.trim().lowercase(Locale.US)
        // A blank query is handed to the base class instead of matching every row.
        if (needle.isBlank()) return super.searchMovies(query, page, sortBy, categoryId, letterFilter)
        // Matches the lowercased query as a substring of title, description or genre after the
        // letter filter, then sorts and pages exactly as loadMoviesPage does.
        val filtered = movieRowsForScope(categoryId).filter { it.startsWithLetter(letterFilter) }.filter { movie ->
            movie.title.lowercase(Locale.US).contains(needle) ||
                movie.description.lowercase(Locale.US).contains(needle) ||
                movie.genre.lowercase(Locale.US).contains(needle)
        }
        val ordered = when (sortBy.trim().lowercase(Locale.US)) {
            "name" -> filtered.sortedBy { it.title.lowercase(Locale.US) }
            "rating" -> filtered.sortedByDescending { it.rating.toDoubleOrNull() ?: 0.0 }
            else -> filtered
        }
        val safePage = page.coerceAtLeast(1)
        val fromIndex = ((safePage - 1) * MOVIE_PAGE_SIZE).coerceAtMost(ordered.size)
        val toIndex = (fromIndex + MOVIE_PAGE_SIZE).coerceAtMost(ordered.size)
        return MoviePage(
            movies = ordered.subList(fromIndex, toIndex),
            totalCount = ordered.size,
            page = safePage,
            lastPage = ((ordered.size + MOVIE_PAGE_SIZE - 1) / MOVIE_PAGE_SIZE).coerceAtLeast(1),
            pageSize = MOVIE_PAGE_SIZE
        )
    }

    /**
     * Turns one series row into seasons plus preloaded first pages of episodes, all from a single
     * cached get_series_info response.
     */
    override fun probeMovieSeries(movie: MovieItem): SeriesSeasonLoadResult {
        val seriesId = seriesId(movie)
        // Falls back to the base class when no series id can be parsed, or when neither the
        // isSeries flag nor the series row hint marks the item.
        if (seriesId <= 0 || !movie.isSeries && !movie.rowHint.startsWith(SERIES_ROW_PREFIX)) {
            return super.probeMovieSeries(movie)
        }
        val episodes = loadAllSeriesEpisodes(seriesId)
        val episodesBySeason = episodes.groupBy { it.seasonId }
        // Seasons are listed with the highest season number first and take their number as both id
        // and title.
        val seasons = episodesBySeason.entries
            .sortedByDescending { it.key }
            .map { (seasonId, seasonEpisodes) ->
                SeriesSeason(
                    id = seasonId,
                    title = "Season $seasonId",
                    episodeCount = seasonEpisodes.size,
                    seasonNumber = seasonId
                )
            }
        // Each season's first page holds up to 100 episodes; a season of 250 gives lastPage (250 +
        // 99) / 100 = 3.
        val initialPagesBySeason = episodesBySeason.mapValues { (_, seasonEpisodes) ->
            seasonEpisodes.take(100).let { pageItems ->
                SeriesEpisodePage(
                    episodes = pageItems,
                    totalCount = seasonEpisodes.size,
                    page = 1,
                    lastPage = ((seasonEpisodes.size + 99) / 100).coerceAtLeast(1),
                    pageSize = 100,
                    pageSignature = episodePageSignature(pageItems)
                )
            }
        }
        return SeriesSeasonLoadResult(
            isSeries = true,
            stableQualityRows = true,
            singleSeasonInitial = seasons.size == 1,
            seasons = seasons,
            preloadedEpisodesBySeasonId = episodesBySeason,
            preloadedEpisodePagesBySeasonId = initialPagesBySeason
        )
    }

    /**
     * rowHint is not used; pages are fixed at 100 episodes over the cached season list, so page 2
     * of 130 episodes holds items 100 to 129.
     */
    override fun loadSeriesEpisodesPage(
        movie: MovieItem,
        seasonId: Int,
        page: Int,
        rowHint: String?
    ): SeriesEpisodePage {
        val all = loadSeriesEpisodes(movie, seasonId)
        val safePage = page.coerceAtLeast(1)
        val fromIndex = ((safePage - 1) * 100).coerceAtMost(all.size)
        val pageItems = all.subList(fromIndex, (fromIndex + 100).coerceAtMost(all.size))
        return SeriesEpisodePage(
            episodes = pageItems,
            totalCount = all.size,
            page = safePage,
            lastPage = ((all.size + 99) / 100).coerceAtLeast(1),
            pageSize = 100,
            pageSignature = episodePageSignature(pageItems)
        )
    }

    /**
     * Throws when neither the row hint nor the item id yields a positive series id; otherwise
     * filters the cached episode list to one season.
     */
    override fun loadSeriesEpisodes(movie: MovieItem, seasonId: Int): List<SeriesEpisode> {
        val seriesId = seriesId(movie)
        if (seriesId <= 0) throw IllegalArgumentException("Xtream series ID is unavailable.")
        return loadAllSeriesEpisodes(seriesId).filter { it.seasonId == seasonId }
    }

    /**
     * Every episode gets exactly one option, whose stream is the episode command or, when that is
     * blank, a built series URL.
     */
    override fun loadSeriesQualityOptions(
        movie: MovieItem,
        seasonId: Int,
        episode: SeriesEpisode
    ): List<SeriesQualityOption> {
        // A blank storage id becomes the "mp4" extension inside cleanExtension.
        val stream = episode.cmd.ifBlank {
            credentials.seriesUrl(
                episodeId = episode.id,
                extension = episode.storageId.ifBlank { "" }
            )
        }
        return listOf(
            SeriesQualityOption(
                "xtream_${episode.id}",
                episode.title,
                stream,
                seriesId(movie),
                seasonId,
                episode.id,
                episode.seriesIndex,
                episode.id,
                episode.title,
                episode.storageId
            )
        )
    }

    /**
     * Prefers the option's stored command and only builds a URL from the episode id and storage id
     * when it is blank after trimming.
     */
    override fun resolveSeriesStream(movie: MovieItem, option: SeriesQualityOption): String {
        return option.cmd.trim().ifBlank {
            credentials.seriesUrl(
                episodeId = option.episodeId,
                extension = option.storageId.ifBlank { "" }
            )
        }
    }

    /**
     * The categories are not inspected; access counts as valid once the account check passes.
     */
    override fun validateCatalogAccess(categories: List<LiveCategory>) {
        ensureAuthenticated()
    }

    override fun displayPortalHost(): String = credentials.publicHost

    /**
     * Clears the flag and every cache before checking again, so if the check throws, the next load
     * still starts from an empty state.
     */
    override fun refreshAuthorizedSession() {
        authenticated = false
        liveCatalogCache = null
        movieCatalogCache = null
        movieRowsByScope.clear()
        episodesBySeriesId.clear()
        ensureAuthenticated()
    }

    /**
     * Double-checked: the locked re-check stops two threads from both sending the account request.
     * Any exception leaves the flag false, so the next call tries again.
     */
    private fun ensureAuthenticated() {
        if (authenticated) return
        synchronized(this) {
            if (authenticated) return
            // A call without an action asks the endpoint for account information only.
            val root = requestObject(null)
            val userInfo = root.optJSONObject("user_info")
                ?: throw IOException("Xtream server did not return account information.")
            val auth = userInfo.intValue("auth")
            val status = userInfo.optString("status")
            // Passes when either auth is 1 or status is "active" in any case.
            if (auth != 1 && !status.equals("active", true)) {
                throw IOException("Xtream account is not active.")
            }
            authenticated = true
        }
    }

    /**
     * A null category id sends no category_id and fetches every VOD stream; the row hint keeps the
     * stream id and container extension as "xtream:vod:<id>:<ext>".
     */
    private fun loadVodRows(rawCategoryId: String?): List<MovieItem> {
        return requestArray("get_vod_streams", rawCategoryId).objects().mapNotNull { row ->
            val streamId = row.intValue("stream_id").takeIf { it > 0 } ?: return@mapNotNull null
            val ext = row.optString("container_extension").ifBlank { "" }
            val rawCat = row.stringValue("category_id")
            MovieItem(
                id = "xtream_vod_$streamId",
                title = row.optString("name").ifBlank { "Movie $streamId" },
                cmd = directSource(row).ifBlank { credentials.movieUrl(streamId, ext) },
                categoryId = vodCategoryId(rawCat.ifBlank { rawCategoryId.orEmpty() }),
                posterUrl = row.optString("stream_icon"),
                description = row.optString("plot"),
                year = row.stringValue("year").ifBlank { row.optString("releaseDate").take(4) },
                rating = row.stringValue("rating").ifBlank { row.stringValue("") },
                duration = row.stringValue("duration"),
                genre = row.optString("genre"),
                director = row.optString("director").takeUnless { it == "null" }.orEmpty(),
                actors = row.optString("cast").takeUnless { it == "null" }.orEmpty(),
                rowHint = "xtream:vod:$streamId:$ext",
            )
        }
    }

    /** A blank letter keeps every title; a letter keeps the titles that start with it, in any case. */
    private fun MovieItem.startsWithLetter(letterFilter: String?): Boolean =
        letterFilter.isNullOrBlank() || title.trim().startsWith(letterFilter.trim(), ignoreCase = true)

    /**
     * Routes by prefix to one VOD category, one series category, or everything, and caches the
     * result under the lowercased key.
     */
    private fun movieRowsForScope(categoryId: String): List<MovieItem> {
        val cleanCategory = categoryId.trim()
        val key = cleanCategory.lowercase(Locale.US)
        return movieRowsByScope[key] ?: run {
            val rows = when {
                cleanCategory.startsWith(VOD_CATEGORY_PREFIX) -> {
                    loadVodRows(cleanCategory.removePrefix(VOD_CATEGORY_PREFIX))
                }
                cleanCategory.startsWith(SERIES_CATEGORY_PREFIX) -> {
                    loadSeriesRows(cleanCategory.removePrefix(SERIES_CATEGORY_PREFIX))
                }
                else -> loadVodRows(null) + loadSeriesRows(null)
            }
            // If another thread stored a list first, that list is returned, so every caller shares
            // one list per key.
            movieRowsByScope.putIfAbsent(key, rows) ?: rows
        }
    }

    /**
     * The command is not a playable URL; playback goes through the series methods, which read the
     * id back from the "xtream:series:<id>" row hint.
     */
    private fun loadSeriesRows(rawCategoryId: String?): List<MovieItem> {
        return requestArray("get_series", rawCategoryId).objects().mapNotNull { row ->
            val seriesId = row.intValue("series_id").takeIf { it > 0 } ?: return@mapNotNull null
            val rawCat = row.stringValue("category_id")
            MovieItem(
                id = "xtream_series_$seriesId",
                title = row.optString("name").ifBlank { "Series $seriesId" },
                cmd = "xtream-series:$seriesId",
                categoryId = seriesCategoryId(rawCat.ifBlank { rawCategoryId.orEmpty() }),
                posterUrl = row.optString("cover"),
                description = row.optString("plot"),
                year = row.optString("releaseDate").take(4),
                rating = row.stringValue("rating").ifBlank { row.stringValue("") },
                duration = row.stringValue("episode_run_time"),
                genre = row.optString("genre"),
                isSeries = true,
                rowHint = "xtream:series:$seriesId",
            )
        }
    }

    /**
     * Fetches one series' info once, flattens its episodes across seasons, and caches the sorted
     * list.
     */
    private fun loadAllSeriesEpisodes(seriesId: Int): List<SeriesEpisode> {
        episodesBySeriesId[seriesId]?.let { return it }
        val root = requestObject("get_series_info", seriesId = seriesId)
        // The series image is the thumbnail for any episode without its own.
        val seriesCover = root.optJSONObject("info")?.optString("movie_image").orEmpty()
        val episodesRoot = root.opt("episodes")
        // Episodes come either keyed by season number or as a flat list carrying a "season" field.
        val rawEpisodes = mutableListOf<Pair<Int, JSONObject>>()
        when (episodesRoot) {
            is JSONObject -> episodesRoot.keys().forEach { key ->
                val seasonKey = key.toIntOrNull() ?: 0
                episodesRoot.optJSONArray(key)?.objects()?.forEach { rawEpisodes.add(seasonKey to it) }
            }
            is JSONArray -> episodesRoot.objects().forEach { rawEpisodes.add(it.intValue("season") to it) }
            else -> Unit
        }
        // index runs over all seasons together, so an unnumbered episode that follows ten others
        // is numbered 11 even if it opens a new season.
        val episodes = rawEpisodes.mapIndexedNotNull { index, (fallbackSeason, episode) ->
            val episodeId = episode.intValue("id").takeIf { it > 0 }
                ?: episode.intValue("stream_id").takeIf { it > 0 }
                ?: return@mapIndexedNotNull null
            // A positive "season" field in the episode overrides the key it was listed under.
            val season = episode.intValue("season").takeIf { it > 0 } ?: fallbackSeason.coerceAtLeast(1)
            val number = episode.intValue("episode_num").takeIf { it > 0 } ?: (index + 1)
            val ext = episode.optString("container_extension").ifBlank { "" }
            SeriesEpisode(
                id = episodeId,
                seasonId = season,
                title = episode.optString("title").ifBlank { "Episode $number" },
                seriesIndex = number,
                cmd = directSource(episode).ifBlank { credentials.seriesUrl(episodeId, ext) },
                fileId = episodeId,
                storageId = ext,
                thumbnailUrl = episode.optJSONObject("info")?.optString("movie_image").orEmpty()
                    .ifBlank { seriesCover }
            )
        }.sortedWith(compareBy<SeriesEpisode> { it.seasonId }.thenBy { it.seriesIndex })
        // putIfAbsent keeps the first stored list when two threads load the same series at once.
        return episodesBySeriesId.putIfAbsent(seriesId, episodes) ?: episodes
    }

    private fun requestObject(
        action: String?,
        categoryId: String? = null,
        seriesId: Int? = null
    ): JSONObject {
        // A response of any other JSON type, such as an array, is reported as an IOException.
        return requestJson(action, categoryId, seriesId) as? JSONObject ?: throw IOException("Xtream server returned an invalid response.")
    }

    private fun requestArray(
        action: String,
        categoryId: String? = null
    ): JSONArray {
        return requestJson(action, categoryId, null) as? JSONArray ?: throw IOException("Xtream server returned an invalid list response.")
    }

    /**
     * Returns the top-level JSON value as parsed; requestObject and requestArray check its type.
     */
    private fun requestJson(
        action: String?,
        categoryId: String?,
        seriesId: Int?
    ): Any {
        val url = "${credentials.baseUrl}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", credentials.username)
            .addQueryParameter("password", credentials.password)
            .apply {
                // A null action sends no action parameter at all.
                action?.let { addQueryParameter("action", it) }
                // A blank category id and a series id of zero or less are left out of the query
                // instead of being sent empty.
                categoryId?.takeIf { it.isNotBlank() }?.let {
                    addQueryParameter("category_id", it)
                }
                seriesId?.takeIf { it > 0 }?.let {
                    addQueryParameter("series_id", it.toString())
                }
            }
            .build()
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", DIRECT_USER_AGENT)
            .get()
            .build()
        // execute() blocks the calling thread until the response arrives or a timeout fires; use
        // closes the response on every path.
        return httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Xtream server returned HTTP ${response.code}.")
            }
            // A missing or blank body is reported as an IOException before any parsing.
            val text = response.body?.string().orEmpty()
            if (text.isBlank()) throw IOException("Xtream server returned an empty response.")
            JSONTokener(text).nextValue()
        }
    }

    // Series id comes from the row hint first, then from the item id.
    private fun seriesId(movie: MovieItem): Int =
        movie.rowHint.removePrefix(SERIES_ROW_PREFIX).substringBefore(':').toIntOrNull()
            ?: movie.id.removePrefix("xtream_series_").toIntOrNull()
            ?: 0

    /**
     * Joins id and episode number for each episode, for example "501:1|502:2", so pages with the
     * same episodes in the same order get equal signatures.
     */
    private fun episodePageSignature(episodes: List<SeriesEpisode>): String =
        episodes.joinToString("|") { "${it.id}:${it.seriesIndex}" }

    /**
     * Only http or https sources count, in any case; anything else returns an empty string so
     * callers build a portal URL.
     */
    private fun directSource(row: JSONObject): String {
        val source = row.optString("direct_source").trim()
        return source.takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }.orEmpty()
    }

    /**
     * Blank raw ids all share the "uncategorized" suffix.
     */
    private fun liveCategoryId(rawId: String): String =
        "xtream_live_" + rawId.ifBlank { "uncategorized" }

    private fun vodCategoryId(rawId: String): String =
        VOD_CATEGORY_PREFIX + rawId.ifBlank { "uncategorized" }

    private fun seriesCategoryId(rawId: String): String =
        SERIES_CATEGORY_PREFIX + rawId.ifBlank { "uncategorized" }

    /**
     * Non-object entries in the array are skipped rather than failing the whole list.
     */
    private fun JSONArray.objects(): List<JSONObject> = buildList {
        for (i in 0 until length()) {
            optJSONObject(i)?.let { add(it) }
        }
    }

    /**
     * Numbers are truncated, so 4.7 becomes 4; numeric text such as "12" parses, while "12.5",
     * text, a missing key or a JSON null give 0.
     */
    private fun JSONObject.intValue(key: String): Int {
        val value = opt(key)
        if (value is Number) return value.toInt()
        return value?.toString()?.toIntOrNull() ?: 0
    }

    /**
     * Missing keys give an empty string, numbers turn into their text, and the result is trimmed.
     */
    private fun JSONObject.stringValue(key: String): String =
        opt(key)?.toString().orEmpty().trim()

    /**
     * These prefixes tie category ids and row hints to the parsing in movieRowsForScope and
     * seriesId, so changing one changes both.
     */
    companion object {
        private const val VOD_CATEGORY_PREFIX = "xtream_vod_category_"
        private const val SERIES_CATEGORY_PREFIX = "xtream_series_category_"
        private const val SERIES_ROW_PREFIX = "xtream:series:"
    }

    private data class XtreamCredentials(
        val baseUrl: String,
        val username: String,
        val password: String,
        val liveExtension: String,
        val publicHost: String
    ) {
        /**
         * The username and password are path-encoded, giving for example
         * "<base>/live/<user>/<pass>/123.ts".
         */
        fun liveUrl(streamId: Int): String =
            "$baseUrl/live/${encodePath(username)}/${encodePath(password)}/$streamId.$liveExtension"

        fun movieUrl(streamId: Int, extension: String): String =
            "$baseUrl/movie/${encodePath(username)}/${encodePath(password)}/$streamId.${cleanExtension(extension)}"

        /**
         * cleanExtension strips leading dots and whitespace, so ".mkv" becomes "mkv" and an empty
         * value becomes "mp4".
         */
        fun seriesUrl(episodeId: Int, extension: String): String =
            "$baseUrl/series/${encodePath(username)}/${encodePath(password)}/$episodeId.${cleanExtension(extension)}"

        companion object {
            fun parse(value: String): XtreamCredentials {
                val url = value.trim().toHttpUrlOrNull()
                    ?: throw IllegalArgumentException("Enter a valid Xtream get.php or player_api.php URL.")
                val username = url.queryParameter("username").orEmpty()
                val password = url.queryParameter("password").orEmpty()
                if (username.isBlank() || password.isBlank()) {
                    throw IllegalArgumentException("Xtream URL must include username and password.")
                }
                // The API base is the directory that holds get.php / player_api.php.
                val basePath = url.encodedPath.substringBeforeLast('/', "").trimEnd(*charArrayOf())
                // Query and fragment are removed so the credentials are not part of the base, and
                // an empty path becomes "/" before the trailing slash is trimmed.
                val baseUrl = url.newBuilder()
                    .query(null)
                    .fragment(null)
                    .encodedPath(basePath.ifBlank { "/" })
                    .build()
                    .toString()
                    .trimEnd('/')
                return XtreamCredentials(
                    baseUrl = baseUrl,
                    username = username,
                    password = password,
                    liveExtension = if (url.queryParameter("output").equals("m3u8", ignoreCase = true)) "m3u8" else "ts",
                    publicHost = "${url.scheme}://${url.host}${if (url.isDefaultPort) "" else ":${url.port}"}"
                )
            }

            /**
             * URLEncoder encodes for forms, writing a space as "+"; turning that into "%20" suits
             * a path, so "a b+c" becomes "a%20b%2Bc".
             */
            private fun encodePath(value: String): String =
                URLEncoder.encode(value, "UTF-8").replace("+", "%20")

            private fun cleanExtension(value: String): String =
                value.trim().trimStart('.').ifBlank { "mp4" }

            /**
             * Ports 80 for http and 443 for https are left out of publicHost, while any other port
             * is shown.
             */
            private val okhttp3.HttpUrl.isDefaultPort: Boolean
                get() = (scheme.equals("http", ignoreCase = true) && port == 80) ||
                    (scheme.equals("https", ignoreCase = true) && port == 443)
        }
    }
}
