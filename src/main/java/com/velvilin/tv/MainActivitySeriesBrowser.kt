/*
 * Runs the season and episode browser of a series dialog, where one list shows in turn a season's
 * episodes, an episode's qualities and a "continue" row. Rows carry an id prefix and a
 * contentIndex; selection maps them back into lists cached in the shared SeriesDialogState, keyed
 * by season id. Portal loads run on Dispatchers.IO, and each result is applied only if
 * `seriesDialogState` is still the same object, so a closed or replaced dialog drops late answers.
 * Episodes come page by page, reaching the last row asks for the next page, and picking an episode
 * loads its qualities before one is resolved and played.
 */
package com.velvilin.tv

import androidx.core.view.doOnNextLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velvilin.tv.MainActivity.SeriesDialogState
import com.velvilin.tv.MainActivity.SeriesEpisodePageState
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.model.SeriesSeason
import com.velvilin.tv.ui.SeriesBrowserRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The season stage's row that plays the episode watched last. */
internal const val SERIES_CONTINUE_ROW_ID = "continue"

/**
 * Row ids are this prefix plus the episode id; onSeriesBrowserRowSelected and
 * onSeriesBrowserRowFocused tell episode rows from other rows by it.
 */
private const val EPISODE_ROW_PREFIX = "episode:"
/**
 * Quality rows are told apart by this prefix; their contentIndex points into
 * `state.qualityOptions`.
 */
private const val QUALITY_ROW_PREFIX = "quality:"

/** Focuses a row of the browser, once the list has laid it out. */
internal fun focusSeriesRow(recycler: RecyclerView, position: Int) {
    // Scrolling comes first so the row gets bound. If no view holder exists yet at that position,
    // focus is asked once more after the next layout. A holder that refuses focus gets no retry.
    recycler.scrollToPosition(position)
    recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
        ?: recycler.doOnNextLayout { recycler.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
}

/** "Continue: Storm", or "Continue: Episode 2" for an episode without a name. */
internal fun MainActivity.seriesContinueTitle(watched: MovieItem): String =
    getString(
        R.string.series_browser_continue_playing,
        watched.seriesEpisodeTitle.ifBlank { getString(R.string.series_browser_continue_default_episode, watched.seriesIndex) }
    )

/**
 * A season's episodes: those already loaded, or its first page asked from the portal (its next
 * pages come as the list is scrolled to its end).
 */
internal fun MainActivity.showSeriesSeason(movie: MovieItem, state: SeriesDialogState, season: SeriesSeason) {
    val client = currentClient ?: return
    state.selectedSeasonId = season.id
    seriesSeasonAdapter.setSelectedId("season:${season.id}")
    // A season already cached is only redrawn. getOrPut keeps an existing page state, so paging
    // progress survives switching seasons.
    if (state.seriesEpisodesBySeasonId.containsKey(season.id)) {
        state.episodePageStateBySeasonId.getOrPut(season.id) {
            val page = state.seriesEpisodePageBySeasonId[season.id]
            // Rebuilt from the last stored page: a stored page 3 of lastPage 5 gives nextPage 4.
            // With no stored page it gives nextPage 2 and lastPage 1, so no more pages are asked.
            SeriesEpisodePageState(season.id, page?.pageSize ?: 0, (page?.page ?: 1) + 1, page?.lastPage ?: 1)
        }
        renderSeriesEpisodes(state)
        return
    }
    updateStatus(getString(R.string.status_loading_series_episodes_for_season, season.title))
    lifecycleScope.launch {
        try {
            val page = withContext(Dispatchers.IO) { loadSeriesEpisodePage(client, movie, season, state.seasons.indexOf(season)) }
            state.seriesEpisodesBySeasonId[season.id] = page.episodes
            state.seriesEpisodePageBySeasonId[season.id] = page
            state.episodePageStateBySeasonId[season.id] = SeriesEpisodePageState(season.id, page.pageSize, page.page + 1, page.lastPage)
            // The cache is filled even if the user has moved on. The list is redrawn only if this
            // dialog is still open and this season is still selected.
            if (seriesDialogState === state && state.selectedSeasonId == season.id) renderSeriesEpisodes(state)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a cancelled lifecycle scope is not reported as a
            // failed load.
            throw error
        } catch (error: Exception) {
            AppLogging.e("VelviLinFireTV", "series_episodes_failed movieId=${movie.id}", error)
            updateStatus(getString(R.string.status_series_episode_empty), isError = true)
        }
    }
}

/** The selected season's episodes as rows of the browser. */
internal fun MainActivity.renderSeriesEpisodes(state: SeriesDialogState) {
    val client = currentClient ?: return
    val episodes = state.selectedSeasonId?.let { state.seriesEpisodesBySeasonId[it] }.orEmpty()
    binding.movieDetailSeriesTitleText.setText(R.string.series_browser_title_episodes)
    binding.movieDetailSeriesSubtitleText.setText(R.string.series_browser_subtitle_episodes)
    seriesBrowserAdapter.submitItems(
        episodes.mapIndexed { index, episode ->
            SeriesBrowserRow(
                EPISODE_ROW_PREFIX + episode.id,
                "${episode.seriesIndex}. ${episode.title}",
                contentIndex = index,
                thumbnailUrl = client.posterRequestUrls(episode.thumbnailUrl).firstOrNull().orEmpty()
            )
        }
    )
    updateStatus(getString(R.string.series_episode_count, episodes.size))
    // Rendering also resets the feedback line, which is why restoreSeriesEpisode sets its own text
    // again afterwards.
    updateMovieDetailFeedback(getString(if (episodes.isEmpty()) R.string.status_series_episode_empty else R.string.movie_detail_feedback_pick_episode))
}

/** The last episode row focused: the season's next page, when the portal has more. */
internal fun MainActivity.onSeriesBrowserRowFocused(row: SeriesBrowserRow) {
    val movie = selectedMovie ?: return
    val state = seriesDialogState ?: return
    val seasonId = state.selectedSeasonId ?: return
    val pageState = state.episodePageStateBySeasonId[seasonId] ?: return
    val episodes = state.seriesEpisodesBySeasonId[seasonId].orEmpty()
    // Only the last episode row starts paging: with 20 episodes, focusing contentIndex 19 loads
    // more and focusing 18 does not.
    if (!row.id.startsWith(EPISODE_ROW_PREFIX) || row.contentIndex < episodes.size - 1) return
    // Nothing is loaded while a request is running, or once nextPage is past lastPage (for example
    // nextPage 3 with lastPage 2).
    if (pageState.loading || pageState.nextPage > pageState.lastPage) return
    val client = currentClient ?: return
    val loadMore = LoadMoreSeriesEpisodesAppendedEpisodes(this, client, movie, pageState, false)
    // The flag is set before launch, so repeated focus events on the last row start no second
    // request.
    pageState.loading = true
    lifecycleScope.launch {
        val added = try {
            loadMore()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.w("VelviLinFireTV", "series_more_episodes_failed page=${pageState.nextPage} error=${error.message}")
            emptyList()
        } finally {
            // The flag is reset in finally, so a failed or cancelled load lets a later focus try
            // again.
            pageState.loading = false
        }
        if (added.isEmpty() || seriesDialogState !== state) return@launch
        // New episodes are added to the cached season even when another season is now shown, but
        // they are drawn only if this season is still selected.
        state.seriesEpisodesBySeasonId[seasonId] = state.seriesEpisodesBySeasonId[seasonId].orEmpty() + added
        if (state.selectedSeasonId == seasonId) renderSeriesEpisodes(state)
    }
}

/** A season tab, an episode, a quality or "continue", picked in the browser. */
internal fun MainActivity.onSeriesBrowserRowSelected(row: SeriesBrowserRow) {
    val movie = selectedMovie ?: return
    val state = seriesDialogState ?: return
    when {
        row.isContinueAction -> rememberedSeriesHistoryForMovie(movie)?.let { playSeriesHistoryEpisode(movie, it) }
        // getOrNull drops an index that no longer matches the list held in the state.
        row.isSeasonTab -> state.seasons.getOrNull(row.contentIndex)?.let { showSeriesSeason(movie, state, it) }
        row.id.startsWith(EPISODE_ROW_PREFIX) ->
            state.selectedSeasonId?.let { state.seriesEpisodesBySeasonId[it] }?.getOrNull(row.contentIndex)
                ?.let { pickSeriesEpisode(movie, state, it) }
        row.id.startsWith(QUALITY_ROW_PREFIX) -> state.qualityOptions.getOrNull(row.contentIndex)?.let { playSeriesOption(movie, it) }
    }
}

/**
 * An episode's files: one plays at once, several are offered as qualities. With fileId, the file
 * of that id plays (the one the episode was watched with), or else the first.
 */
internal fun MainActivity.pickSeriesEpisode(movie: MovieItem, state: SeriesDialogState, episode: SeriesEpisode, fileId: Int? = null) {
    val client = currentClient ?: return
    updateStatus(getString(R.string.status_loading_series_qualities, episode.title))
    lifecycleScope.launch {
        val options = try {
            withContext(Dispatchers.IO) { client.loadSeriesQualityOptions(movie, episode.seasonId, episode) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.e("VelviLinFireTV", "series_qualities_failed episodeId=${episode.id}", error)
            // A failed load counts as no qualities, so the user sees the empty-episode error
            // below.
            emptyList()
        }
        if (seriesDialogState !== state) return@launch
        // Stored before the rows are built so that a quality row's contentIndex resolves against
        // these options.
        state.qualityOptions = options
        when {
            options.isEmpty() -> updateStatus(getString(R.string.status_series_quality_empty_episode, episode.title), isError = true)
            // The remembered file plays if the episode still offers it, and otherwise the first
            // option plays. The empty case is checked above, so first() cannot throw here.
            fileId != null -> playSeriesOption(movie, options.firstOrNull { it.fileId == fileId } ?: options.first())
            options.size == 1 -> playSeriesOption(movie, options.first())
            else -> {
                binding.movieDetailSeriesTitleText.setText(R.string.series_browser_title_qualities)
                binding.movieDetailSeriesSubtitleText.setText(R.string.series_browser_subtitle_qualities)
                seriesBrowserAdapter.submitItems(
                    options.mapIndexed { index, option -> SeriesBrowserRow(QUALITY_ROW_PREFIX + option.id, option.label, contentIndex = index) }
                )
                updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_pick_quality))
                // Focus goes to the first quality so the remote can pick one at once.
                focusSeriesRow(binding.movieDetailSeriesRecycler, 0)
            }
        }
    }
}

/**
 * Plays one file of an episode; the history keeps it as the series' last episode, with the
 * fields that play it again.
 */
internal fun MainActivity.playSeriesOption(movie: MovieItem, option: SeriesQualityOption) {
    val client = currentClient ?: return
    val title = "${movie.title} - ${option.episodeTitle}"
    updateStatus(getString(R.string.status_resolving_series_episode, option.episodeTitle))
    updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_preparing_playback))
    lifecycleScope.launch {
        val stream = try {
            withContext(Dispatchers.IO) { client.resolveSeriesStream(movie, option) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppLogging.e("VelviLinFireTV", "series_resolve_failed episodeId=${option.episodeId}", error)
            updateStatus(getString(R.string.status_movie_load_failed, buildThrowableMessageSummary(error)), isError = true)
            // On failure nothing is played and the history is not touched.
            return@launch
        }
        updateMovieDetailFeedback("")
        // These are the fields playSeriesHistoryEpisode reads back to replay the same episode and
        // file. resumeSeconds is stored as 0.
        val historyItem = movie.copy(
            isSeries = true,
            isSeriesEpisode = true,
            seriesSeasonId = option.seasonId,
            seriesEpisodeId = option.episodeId,
            seriesIndex = option.seriesIndex,
            seriesFileId = option.fileId,
            seriesStorageId = option.storageId,
            seriesEpisodeTitle = option.episodeTitle,
            seriesParentTitle = movie.title,
            resumeSeconds = 0
        )
        startEpisodePlayer(movie, option, historyItem, title, stream)
    }
}

/** The episode watched last, played again with the file it was played with. */
internal fun MainActivity.playSeriesHistoryEpisode(movie: MovieItem, watched: MovieItem) {
    val state = seriesDialogState ?: return
    val episode = SeriesEpisode(
        watched.seriesEpisodeId, watched.seriesSeasonId, watched.seriesEpisodeTitle, watched.seriesIndex, "", watched.seriesFileId
    )
    // Passing the watched file id makes pickSeriesEpisode play that file directly instead of
    // offering qualities, falling back to the first option when the file is gone.
    pickSeriesEpisode(movie, state, episode, watched.seriesFileId)
}

/**
 * Back from the home row to a series: the season of the episode watched, all its episodes, and
 * that episode picked and focused.
 */
internal fun MainActivity.restoreSeriesEpisode(movie: MovieItem, state: SeriesDialogState, watched: MovieItem) {
    val client = currentClient ?: return
    // Falls back to the first season when the watched one is no longer listed, and stops if the
    // series has no seasons.
    val season = state.seasons.firstOrNull { it.id == watched.seriesSeasonId } ?: state.seasons.firstOrNull() ?: return
    state.selectedSeasonId = season.id
    // The season stage is shown before the episodes arrive so the screen answers at once.
    showSeriesSeasonStage(state = state, preferLastFocus = true, backEnabled = true)
    updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_continue_series, seriesContinueTitle(watched)))
    lifecycleScope.launch {
        // Cached episodes are reused only if they already contain the watched episode. Otherwise
        // the full list is loaded, and a failed load ends silently.
        val episodes = state.seriesEpisodesBySeasonId[season.id]?.takeIf { loaded -> loaded.any { it.id == watched.seriesEpisodeId } }
            ?: runCatching { withContext(Dispatchers.IO) { loadSeriesEpisodes(client, movie, season) } }.getOrNull()
            ?: return@launch
        if (seriesDialogState !== state) return@launch
        state.seriesEpisodesBySeasonId[season.id] = episodes
        // nextPage 2 with lastPage 1 marks the list as complete, so focusing its last row asks for
        // no more pages.
        state.episodePageStateBySeasonId[season.id] = SeriesEpisodePageState(season.id, episodes.size, 2, 1)
        renderSeriesEpisodes(state)
        updateMovieDetailFeedback(getString(R.string.movie_detail_feedback_continue_series, seriesContinueTitle(watched)))
        val index = episodes.indexOfFirst { it.id == watched.seriesEpisodeId }
        // If the watched episode is not in the list, it is shown without a selection or focus.
        if (index < 0) return@launch
        seriesBrowserAdapter.setSelectedId(EPISODE_ROW_PREFIX + watched.seriesEpisodeId)
        focusSeriesRow(binding.movieDetailSeriesRecycler, index)
    }
}
