/*
 * Loads one page of the player's episode strip for a series season and writes it into the
 * activity's strip state. The work runs on Dispatchers.IO inside a cancellable suspension with a
 * 45-second timeout, and cancelling it also cancels the client load. A first load rebuilds rows
 * from cached pages, while a "more" load fetches nextPage, merges it with previous rows and caches
 * it by season key.
 */
package com.velvilin.tv

import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.network.StalkerPortalClient
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal suspend fun PlayerActivity.loadEpisodeStripPage(
    requestSeq: Int,
    key: String,
    more: Boolean,
    state: PlayerActivity.SeriesEpisodePlaybackState,
    advance: Boolean,
    previous: List<SeriesEpisode>,
    client: StalkerPortalClient,
    nextPage: Int?,
    baseMovie: MovieItem
) {
    // A newer request changes episodeStripRequestSeq or episodeStripContext, which makes this load
    // stale, and a stale load must not write strip state.
    fun isCurrent(): Boolean =
        requestSeq == episodeStripRequestSeq && episodeStripContext == key

    try {
        val page = withTimeout(45_000L) {
            suspendCancellableCoroutine<PlayerActivity.EpisodeStripPage> { cont ->
                cont.invokeOnCancellation { cancelEpisodeStripLoad(client) }
                Dispatchers.IO.dispatch(EmptyCoroutineContext, Runnable {
                    // Skips the fetch if the coroutine was cancelled or timed out before the IO
                    // task started.
                    if (!cont.isActive) return@Runnable
                    val result = runCatching {
                        val seasonKey = buildSeriesSeasonCacheKey(state.movieId, state.seasonId)
                        if (!more) {
                            val initial = loadCachedSeriesEpisodes(client, baseMovie, state)
                            val known = cachedSeriesPagesBySeasonKey[seasonKey].orEmpty()
                            // Only the unbroken run of cached pages from page 1 counts: with pages
                            // 1, 2 and 4 cached, takeWhile stops at the missing page 3, so page 4
                            // is ignored.
                            val loadedPages = (1..40)
                                .map { page -> known[page] }
                                .takeWhile { page -> page != null }
                                .filterNotNull()
                            // Rows are deduplicated by id plus seriesIndex, and the cached episode
                            // list is the fallback when no page is cached.
                            val rows = loadedPages
                                .flatMap { page -> page.episodes }
                                .distinctBy { row -> row.id to row.seriesIndex }
                                .ifEmpty { initial }
                            // A next page is offered only when the last page had episodes and is
                            // below both lastPage and 40; for example, page 3 of 5 gives nextPage
                            // 4.
                            PlayerActivity.EpisodeStripPage(
                                rows = rows,
                                nextPage = loadedPages.lastOrNull()?.takeIf { page ->
                                    page.episodes.isNotEmpty() &&
                                        page.page < page.lastPage &&
                                        page.page < 40
                                }?.page?.plus(1)
                            )
                        } else {
                            val targetPage = requireNotNull(nextPage)
                            val page = client.loadSeriesEpisodesPage(baseMovie, state.seasonId, targetPage)
                            val rows = (previous + page.episodes).distinctBy { row -> row.id to row.seriesIndex }
                            val known = cachedSeriesPagesBySeasonKey[seasonKey].orEmpty().toMutableMap()
                            known[targetPage] = page
                            cachedSeriesPagesBySeasonKey[seasonKey] = known.toMap()
                            PlayerActivity.EpisodeStripPage(
                                rows = rows,
                                nextPage = targetPage.takeIf {
                                    // A fetched page that adds no new distinct rows ends paging.
                                    rows.size > previous.size && it < page.lastPage && it < 40
                                }?.plus(1)
                            )
                        }
                    }
                    cont.resumeWith(result)
                })
            }
        }
        if (!isCurrent()) return
        // The result is also dropped if the playing episode's state key no longer matches this
        // request's key.
        if (currentSeriesEpisodePlayback?.let { buildSeriesEpisodeStateKey(it) } != key) return
        episodeStripRows = page.rows
        tracePlayback("episode_list_loaded", "rows=${page.rows.size} nextPage=${page.nextPage}")
        episodeStripNextPage = page.nextPage
        // A first load selects the current episode's row, or 0 if it is not found; an advancing
        // load jumps to the first new row, so 20 previous rows give index 20.
        episodeStripIndex = if (!more) {
            findSeriesEpisodeIndexForState(page.rows, state).coerceAtLeast(0)
        } else if (advance && page.rows.size > previous.size) previous.size else episodeStripIndex
        episodeStripMessage = if (page.rows.isEmpty()) getString(R.string.player_episode_strip_empty) else ""
    } catch (_: TimeoutCancellationException) {
        if (isCurrent()) episodeStripMessage = getString(R.string.movie_player_episode_switch_timeout)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        tracePlayback("episode_list_failed", "cause=${BrowseDiagnostics.failure(error)}")
        if (isCurrent()) episodeStripMessage = getString(R.string.player_episode_strip_empty)
    } finally {
        // Only the current request clears the job and re-renders, so a stale load cannot clear a
        // newer job.
        if (isCurrent()) {
            episodeStripJob = null
            renderEpisodeStrip()
        }
    }
}
