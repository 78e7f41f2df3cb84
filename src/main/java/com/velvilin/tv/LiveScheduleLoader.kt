/*
 * Fetches a channel's programme guide for one day with a 90-second timeout. Before caching and
 * showing the result, it checks that the request is still the latest one and still matches the
 * current channel and day. Stale results and stale failures are dropped silently. Ordinary
 * cancellation is passed on, while a timeout is handled like any other load error.
 */
package com.velvilin.tv

import android.os.SystemClock
import com.velvilin.tv.model.LiveChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Loads the EPG for a live channel day and shows it in the schedule overlay. */
internal suspend fun PlayerActivity.loadLiveSchedule(
    requestSeq: Int,
    channel: LiveChannel,
    dayOffset: Int,
    dateParam: String,
) {
    try {
        val programs = withTimeout(90_000L) {
            loadLiveEpgPrograms(channel, dayOffset)
        }
        if (requestSeq != liveEpgRequestSeq || currentLiveChannelId != channel.id || liveEpgDayOffset != dayOffset) {
            return
        }
        val cacheKey = liveEpgCacheKey(channel.id, liveEpgDateParam(dayOffset))
        liveEpgCache[cacheKey] = PlayerActivity.CachedLiveEpg(SystemClock.elapsedRealtime(), programs)
        // Each pass removes keys.first() until ten entries remain, so with an insertion-ordered
        // map the oldest days go first.
        while (liveEpgCache.size > 10) {
            liveEpgCache.remove(liveEpgCache.keys.first())
        }
        showLiveEpgOverlay(channel, dayOffset, programs)
    } catch (e: Exception) {
        // A timeout is itself a CancellationException, so it is excluded here and falls through to
        // the failure path instead of being rethrown.
        if (e is CancellationException && e !is TimeoutCancellationException) {
            throw e
        }
        if (requestSeq == liveEpgRequestSeq && currentLiveChannelId == channel.id && liveEpgDayOffset == dayOffset) {
            AppLogging.w(
                "VelviLinFireTV",
                "live_epg_load_failed channelId=${channel.id} title=${channel.title} date=$dateParam",
                e,
            )
            showLiveScheduleUnavailable(channel.title, dayOffset)
        }
    } finally {
        // Only the latest request clears the loading marker, so an older call that finishes late
        // cannot clear it while a newer load is running.
        if (requestSeq == liveEpgRequestSeq) {
            liveEpgLoadingChannelId = ""
        }
    }
}
