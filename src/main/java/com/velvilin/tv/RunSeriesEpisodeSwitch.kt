/*
 * Runs one series episode switch. It resolves the new playback within 45 seconds and drops the
 * result if a newer request or another episode took over. Otherwise it applies the result as an
 * explicit selection or a delta step, and the finally block releases the busy state.
 */
package com.velvilin.tv

import com.velvilin.tv.PlayerActivity.SeriesEpisodePlaybackState
import com.velvilin.tv.model.SeriesEpisode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun PlayerActivity.runSeriesEpisodeSwitch(
    requestSeq: Int,
    baseState: SeriesEpisodePlaybackState,
    targetEpisode: SeriesEpisode?,
    delta: Int,
    autoplay: Boolean,
) {
    // Clears the busy state only while this request is still the latest one.
    fun finishSwitch() {
        if (requestSeq == seriesSwitchRequestSeq) {
            seriesSwitchInProgress = false
            setSeriesEpisodeSwitchBusy(false)
            renderEpisodeStrip()
        }
    }
    try {
        val playback =
            withTimeout(45_000L) {
                resolvedPlaybackForSeriesEpisodeSwitch(delta, baseState, targetEpisode)
            }
        // A newer switch began while this one was resolving, so this stale result is dropped;
        // finishSwitch then leaves the busy state to that newer request.
        if (requestSeq != seriesSwitchRequestSeq) {
            return
        }
        // Also dropped when the playing episode no longer has the state key this switch started
        // from; a null current playback yields null, which never equals a non-null key.
        if (currentSeriesEpisodePlayback?.let { buildSeriesEpisodeStateKey(it) } != buildSeriesEpisodeStateKey(baseState)) {
            return
        }
        episodeStripExpanded = false
        // A non-null target is applied directly as an explicit selection; with null,
        // applySeriesEpisodeSwitch steps by delta and gets autoplay.
        if (targetEpisode != null) {
            tracePlayback("episode_switch_resolved", "explicit=true")
            applyResolvedSeriesEpisodePlayback(
                playback,
                "series-selected",
                true,
                true,
                binding.moviePlayPauseButton,
                null,
                true,
            )
        } else {
            applySeriesEpisodeSwitch(playback, delta, autoplay)
        }
    } catch (_: TimeoutCancellationException) {
        if (requestSeq == seriesSwitchRequestSeq) {
            episodeStripMessage = getString(R.string.movie_player_episode_switch_timeout)
            showMovieChrome(false)
            showMovieStatus(getString(R.string.movie_player_episode_switch_timeout))
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates; this clause must follow the timeout one,
        // because TimeoutCancellationException is itself a CancellationException.
        throw cancellation
    } catch (error: Exception) {
        if (requestSeq == seriesSwitchRequestSeq) {
            // With autoplay on, an error that isSeriesEpisodeUnavailableError accepts for this
            // delta is swallowed without message or log.
            if (!(autoplay && isSeriesEpisodeUnavailableError(error, delta))) {
                episodeStripMessage = error.message ?: getString(R.string.playback_error)
                tracePlayback("episode_switch_failed", "direction=$delta cause=${BrowseDiagnostics.failure(error)}")
                showMovieStatus(error.message ?: getString(R.string.playback_error))
                AppLogging.w(
                    "VelviLinFireTV",
                    "series_episode_switch_failed delta=$delta autoplay=$autoplay title=${binding.moviePlaybackTitleText.text}",
                    error,
                )
            }
        }
    } finally {
        // Runs after success, error, timeout and cancellation alike, so the latest request always
        // clears its busy state.
        finishSwitch()
    }
}
