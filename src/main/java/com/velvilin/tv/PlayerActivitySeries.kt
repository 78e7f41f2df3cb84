/*
 * Carries a series episode from the launching intent into the player and moves between the
 * episodes of its season. putSeriesEpisodeExtras and readSeriesEpisodeExtras pass the series and
 * episode fields through intent extras into currentSeriesMovie and currentSeriesEpisodePlayback,
 * and setUpSeriesEpisodePlayback then builds the buttons, the strip and the prefetch from them.
 * Episode switches and strip loads raise their own request counter, show a busy or loading state,
 * and hand the new number to work launched on lifecycleScope. Each portal call goes through
 * requireSeriesPortalClient, and every entry point first checks that the current portal is a
 * Stalker portal.
 */
package com.velvilin.tv

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.data.MovieStateStorage
import com.velvilin.tv.model.MovieItem
import com.velvilin.tv.model.PortalConfig
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.model.SeriesEpisode
import com.velvilin.tv.model.SeriesQualityOption
import com.velvilin.tv.network.StalkerPortalClient
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * putSeriesEpisodeExtras and readSeriesEpisodeExtras share these keys, so renaming a key on one
 * side only loses that field.
 */
private const val EXTRA_SERIES_ID = "extra_series_id"
private const val EXTRA_SERIES_TITLE = "extra_series_title"
private const val EXTRA_SERIES_CMD = "extra_series_cmd"
private const val EXTRA_SERIES_FORCED_STORAGE = "extra_series_forced_storage"
private const val EXTRA_SERIES_ROW_HINT = "extra_series_row_hint"
private const val EXTRA_SEASON_ID = "extra_season_id"
private const val EXTRA_EPISODE_ID = "extra_episode_id"
private const val EXTRA_EPISODE_INDEX = "extra_episode_index"
private const val EXTRA_EPISODE_FILE_ID = "extra_episode_file_id"
private const val EXTRA_EPISODE_TITLE = "extra_episode_title"

/** The series fields the portal calls use, and the episode file the player starts with. */
internal fun Intent.putSeriesEpisodeExtras(movie: MovieItem, option: SeriesQualityOption): Intent = putExtras(
    bundleOf(
        EXTRA_SERIES_ID to movie.id, EXTRA_SERIES_TITLE to movie.title, EXTRA_SERIES_CMD to movie.cmd,
        EXTRA_SERIES_FORCED_STORAGE to movie.forcedStorage, EXTRA_SERIES_ROW_HINT to movie.rowHint,
        EXTRA_SEASON_ID to option.seasonId, EXTRA_EPISODE_ID to option.episodeId, EXTRA_EPISODE_INDEX to option.seriesIndex,
        EXTRA_EPISODE_FILE_ID to option.fileId, EXTRA_EPISODE_TITLE to option.episodeTitle,
    ),
)

internal fun PlayerActivity.readSeriesEpisodeExtras() {
    // Without a series id the intent is not an episode playback, and currentSeriesMovie and
    // currentSeriesEpisodePlayback keep their old values.
    val seriesId = intent.getStringExtra(EXTRA_SERIES_ID) ?: return
    // Only the id, title, cmd, forced storage and row hint travel in the extras. The seven blank
    // strings fill the MovieItem fields that are not sent.
    val movie = MovieItem(
        seriesId, intent.getStringExtra(EXTRA_SERIES_TITLE).orEmpty(), intent.getStringExtra(EXTRA_SERIES_CMD).orEmpty(),
        "", "", "", "", "", "", "",
        forcedStorage = intent.getStringExtra(EXTRA_SERIES_FORCED_STORAGE).orEmpty(),
        isSeries = true,
        rowHint = intent.getStringExtra(EXTRA_SERIES_ROW_HINT).orEmpty(),
    )
    currentSeriesMovie = movie
    // A missing int extra reads as 0, so an intent without EXTRA_SEASON_ID gives season 0. The
    // series title goes in last, beside the episode title.
    currentSeriesEpisodePlayback = PlayerActivity.SeriesEpisodePlaybackState(
        seriesId,
        intent.getIntExtra(EXTRA_SEASON_ID, 0),
        intent.getIntExtra(EXTRA_EPISODE_ID, 0),
        intent.getIntExtra(EXTRA_EPISODE_INDEX, 0),
        intent.getIntExtra(EXTRA_EPISODE_FILE_ID, 0),
        intent.getStringExtra(EXTRA_EPISODE_TITLE).orEmpty(),
        movie.title,
    )
}

/** "Series · Episode". */
internal fun seriesEpisodePlaybackTitle(state: PlayerActivity.SeriesEpisodePlaybackState): String =
    listOf(state.seriesTitle, state.episodeTitle).filter { it.isNotBlank() }.distinct().joinToString(" · ")

/** The episode buttons, the strip and the next-episode prefetch of an episode. */
internal fun PlayerActivity.setUpSeriesEpisodePlayback() {
    // The buttons' visibility is set on every call, so a playback that is not a series hides them
    // before the early return.
    val series = isSeriesEpisodePlayback()
    listOf(binding.moviePrevEpisodeButton, binding.movieNextEpisodeButton).forEach {
        it.visibility = if (series) View.VISIBLE else View.GONE
    }
    if (!series) return
    binding.moviePrevEpisodeButton.contentDescription = getString(R.string.movie_player_previous_episode)
    binding.movieNextEpisodeButton.contentDescription = getString(R.string.movie_player_next_episode)
    // A null target means no episode was picked, and -1 or 1 alone names the move.
    binding.moviePrevEpisodeButton.setOnClickListener { startSeriesEpisodeSwitch(-1, null) }
    binding.movieNextEpisodeButton.setOnClickListener { startSeriesEpisodeSwitch(1, null) }
    // The hint is set before the first render, so the collapsed strip never shows an empty
    // message.
    episodeStripMessage = getString(R.string.player_episode_strip_hint)
    renderEpisodeStrip()
    scheduleSeriesEpisodePrefetch()
}

/** The portal client of the episode calls; switching works on Stalker portals only. */
internal fun PlayerActivity.requireSeriesPortalClient(): StalkerPortalClient {
    // This throws rather than returning null, and the exception's message is the string shown to
    // the user.
    if (currentPortalSourceType != PortalSourceType.STALKER) {
        throw IllegalStateException(getString(R.string.movie_player_episode_navigation_unavailable))
    }
    // A new client is built on each call from the live portal URL and MAC current at that moment.
    return StalkerPortalClient(this, PortalConfig(currentLivePortalUrl, currentLiveMacAddress))
}

/**
 * Any delta of 0 or more gives the next-episode message.
 */
internal fun PlayerActivity.seriesEpisodeUnavailableMessage(delta: Int): String =
    getString(if (delta < 0) R.string.movie_player_previous_episode_unavailable else R.string.movie_player_next_episode_unavailable)

/** The episode offset places from the state's in its season (blocking); past either end, unavailable. */
internal fun PlayerActivity.findAdjacentSeriesEpisode(
    client: StalkerPortalClient,
    state: PlayerActivity.SeriesEpisodePlaybackState,
    offset: Int,
): SeriesEpisode {
    // The whole season list is loaded on every call. requireNotNull throws when no series movie
    // was read from the intent.
    val episodes = client.loadSeriesEpisodes(requireNotNull(currentSeriesMovie), state.seasonId)
    val index = findSeriesEpisodeIndexForState(episodes, state)
    // If the playing episode is not in the season list, the result is "not found" and not
    // "unavailable".
    if (index < 0) throw NoSuchElementException(getString(R.string.movie_player_episode_not_found))
    // Past either end, getOrNull gives null. For example, index 0 with offset -1 asks for index -1
    // and gives the previous-episode unavailable message.
    return episodes.getOrNull(index + offset) ?: throw NoSuchElementException(seriesEpisodeUnavailableMessage(offset))
}

/** Resolves targetEpisode on an IO thread; cancelling stops the client's requests. */
internal suspend fun PlayerActivity.resolveSeriesEpisodeOnIo(
    direction: Int,
    baseState: PlayerActivity.SeriesEpisodePlaybackState,
    client: StalkerPortalClient,
    targetEpisode: SeriesEpisode,
): PlayerActivity.ResolvedSeriesEpisodePlayback =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation(PendingRequestCanceller(client))
        // The cancellation handler is registered before the runnable is dispatched, so a cancel
        // that arrives while the request runs reaches the client. The runnable receives the
        // continuation and resumes it.
        Dispatchers.IO.dispatch(
            EmptyCoroutineContext,
            SeriesEpisodeSwitchRunnable(continuation, this, direction, baseState, client, targetEpisode),
        )
    }

/** Drops the last episode's prefetch and, on Stalker portals, prepares the next one 25 s in. */
internal fun PlayerActivity.scheduleSeriesEpisodePrefetch() {
    // With no episode playing, the old prefetch is left untouched.
    val state = currentSeriesEpisodePlayback ?: return
    // The old prefetch is always cleared, even when the portal is not Stalker and no new prefetch
    // is scheduled.
    prefetchedNextSeriesEpisodePlayback = null
    nextSeriesEpisodePrefetchDeferred?.cancel()
    nextSeriesEpisodePrefetchDeferred = null
    seriesEpisodePrefetchJob?.cancel()
    if (currentPortalSourceType != PortalSourceType.STALKER) return
    // The key ties the new prefetch to the episode that is playing at scheduling time.
    val key = buildSeriesEpisodeStateKey(state)
    seriesEpisodePrefetchJob = lifecycleScope.launch { scheduleNextSeriesEpisodePrefetch(key) }
}

/** The series' history entry (when the main screen made one) now names the episode playing. */
internal fun PlayerActivity.recordSeriesEpisodeHistory(state: PlayerActivity.SeriesEpisodePlaybackState) {
    val storage = MovieStateStorage(this)
    // Only an existing history entry is updated; a series with no entry records nothing.
    val entry = storage.loadHistoryMovies(currentLivePortalUrl).firstOrNull { it.id == state.movieId } ?: return
    storage.recordHistoryMovie(
        currentLivePortalUrl,
        entry.copy(
            isSeriesEpisode = true,
            seriesSeasonId = state.seasonId,
            seriesEpisodeId = state.episodeId,
            seriesIndex = state.seriesIndex,
            seriesFileId = state.fileId,
            seriesEpisodeTitle = state.episodeTitle,
            seriesParentTitle = state.seriesTitle,
            resumeSeconds = 0,
        ),
    )
}

/**
 * Plays the picked episode, or the one delta places away, behind the busy overlay. Off Stalker
 * portals it says switching is unavailable (auto-next stays silent).
 */
internal fun PlayerActivity.startSeriesEpisodeSwitch(delta: Int, targetEpisode: SeriesEpisode?, autoplay: Boolean = false) {
    val state = currentSeriesEpisodePlayback ?: return
    if (currentPortalSourceType != PortalSourceType.STALKER) {
        if (!autoplay) showMovieStatus(getString(R.string.movie_player_episode_navigation_unavailable))
        return
    }
    // The pre-increment gives each switch a new number, which is handed on to
    // runSeriesEpisodeSwitch.
    val requestSeq = ++seriesSwitchRequestSeq
    seriesSwitchInProgress = true
    binding.seriesEpisodeSwitchText.setText(
        when {
            // A picked episode takes precedence over the direction when the busy text is chosen.
            targetEpisode != null -> R.string.player_episode_strip_opening
            delta < 0 -> R.string.movie_player_previous_episode_loading
            else -> R.string.movie_player_next_episode_loading
        },
    )
    setSeriesEpisodeSwitchBusy(true)
    lifecycleScope.launch { runSeriesEpisodeSwitch(requestSeq, state, targetEpisode, delta, autoplay) }
}

/** Expands the strip with the season's episodes, loaded for the episode playing. */
internal fun PlayerActivity.openEpisodeStrip() {
    val state = currentSeriesEpisodePlayback ?: return
    if (currentPortalSourceType != PortalSourceType.STALKER) {
        showMovieStatus(getString(R.string.movie_player_episode_navigation_unavailable))
        return
    }
    episodeStripExpanded = true
    // The rows are reloaded only when they were last loaded for a different episode key. Reopening
    // the strip on the same episode keeps the loaded rows.
    if (episodeStripContext != buildSeriesEpisodeStateKey(state)) launchEpisodeStripLoad(more = false)
    binding.playerEpisodeStrip.requestFocus()
    renderEpisodeStrip()
    showMovieChrome(true)
}

/** The first page of the strip (more = false) or the next one, selecting its first new row. */
internal fun PlayerActivity.launchEpisodeStripLoad(more: Boolean) {
    val state = currentSeriesEpisodePlayback ?: return
    val movie = currentSeriesMovie ?: return
    val key = buildSeriesEpisodeStateKey(state)
    val requestSeq = ++episodeStripRequestSeq
    // Only a "more" load keeps the earlier rows, so the next page is added after them.
    val previous = if (more) episodeStripRows else emptyList()
    val nextPage = episodeStripNextPage
    // Any earlier strip load is cancelled first, so only the newest request can write rows.
    episodeStripJob?.cancel()
    episodeStripContext = key
    if (!more) {
        episodeStripRows = emptyList()
        episodeStripIndex = 0
        episodeStripNextPage = null
    }
    episodeStripMessage = getString(R.string.player_episode_strip_loading)
    renderEpisodeStrip()
    // This call throws off Stalker portals after the loading message has been rendered;
    // openEpisodeStrip checks the portal type before it gets here.
    val client = requireSeriesPortalClient()
    episodeStripJob = lifecycleScope.launch {
        loadEpisodeStripPage(requestSeq, key, more, state, more, previous, client, nextPage, movie)
    }
}

/** Left/right choose (loading the next page at the end), OK plays, Up or Back closes the strip. */
internal fun PlayerActivity.handleEpisodeStripKey(keyCode: Int): Boolean {
    when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            // At the first row, pressing left stays at index 0.
            episodeStripIndex = (episodeStripIndex - 1).coerceAtLeast(0)
            renderEpisodeStrip()
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> when {
            // Within the loaded rows, right moves one step. At the last row, the next page is
            // fetched only if one remains and no load is running.
            episodeStripIndex < episodeStripRows.size - 1 -> {
                episodeStripIndex++
                renderEpisodeStrip()
            }
            // A load that finished at once (from the cache) may leave its completed job behind.
            episodeStripNextPage != null && episodeStripJob?.isActive != true -> launchEpisodeStripLoad(more = true)
        }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> pickEpisodeStripRow()
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BACK -> closeEpisodeStrip()
        else -> return false
    }
    // Every listed key is consumed; any other key returns false, so the caller handles it.
    return true
}

private fun PlayerActivity.pickEpisodeStripRow() {
    val state = currentSeriesEpisodePlayback ?: return
    val episode = episodeStripRows.getOrNull(episodeStripIndex) ?: return
    val playing = findSeriesEpisodeIndexForState(episodeStripRows, state)
    // Picking the episode that is already playing only closes the strip.
    if (episodeStripIndex == playing) {
        closeEpisodeStrip()
        return
    }
    // The delta is the row's distance from the playing row. For example, row 5 while row 2 plays
    // gives 3.
    startSeriesEpisodeSwitch(episodeStripIndex - playing, episode)
}

private fun PlayerActivity.closeEpisodeStrip() {
    episodeStripExpanded = false
    renderEpisodeStrip()
    // Focus goes back to the play/pause button so that D-pad input leaves the strip.
    binding.moviePlayPauseButton.requestFocus()
    showMovieChrome(true)
}
