package com.velvilin.tv

import android.view.KeyEvent
import androidx.lifecycle.lifecycleScope
import com.velvilin.tv.model.LiveChannel
import com.velvilin.tv.model.PortalSourceType
import com.velvilin.tv.ui.LiveEpgGuideView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The guide's days: six back for catch-up, today and tomorrow. */
private val LIVE_EPG_DAY_OFFSETS = (-6..1).toList()

/** One row of the portal's EPG table (start and stop as Unix seconds; mark_archive 1 = recorded). */
internal fun parseLiveEpgProgram(row: JSONObject): PlayerActivity.LiveEpgProgram {
    return PlayerActivity.LiveEpgProgram(
        eventId = row.optString("id"),
        title = row.optString("name"),
        startSeconds = row.optLong("start_timestamp"),
        endSeconds = row.optLong("stop_timestamp"),
        description = row.optString("descr"),
        hasArchive = row.optInt("mark_archive") == 1,
    )
}

/** Live now, recorded (replay), past without a recording, or still to come. */
internal fun liveEpgStatus(program: PlayerActivity.LiveEpgProgram, nowSeconds: Long): Int = when {
    program.startSeconds > nowSeconds -> R.string.epg_status_upcoming
    nowSeconds < program.endSeconds -> R.string.epg_status_live
    program.hasArchive -> R.string.epg_status_replay
    else -> R.string.epg_status_unavailable
}

private fun PlayerActivity.liveEpgDayLabel(dayOffset: Int): String = when (dayOffset) {
    0 -> getString(R.string.epg_today)
    -1 -> getString(R.string.epg_yesterday)
    1 -> getString(R.string.player_live_schedule_tomorrow)
    else -> getString(R.string.epg_days_ago, -dayOffset)
}

internal fun PlayerActivity.renderLiveEpgGuide() {
    val dateFormat = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    val days = LIVE_EPG_DAY_OFFSETS.map { offset ->
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        LiveEpgGuideView.Day(liveEpgDayLabel(offset), dateFormat.format(day.time))
    }
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    val nowSeconds = System.currentTimeMillis() / 1000
    val programmes = liveEpgPrograms.map {
        LiveEpgGuideView.Programme(
            it.title,
            timeFormat.format(Date(it.startSeconds * 1000)) + " - " + timeFormat.format(Date(it.endSeconds * 1000)),
            getString(liveEpgStatus(it, nowSeconds)),
            it.description,
        )
    }
    binding.liveEpgOverlay.render(
        liveEpgTitle, days, LIVE_EPG_DAY_OFFSETS.indexOf(liveEpgDayOffset), programmes,
        liveEpgSelectedIndex, liveEpgFocus, liveEpgToolbarIndex, liveEpgMessage,
    )
}

/** Keys while the guide shows: dates, programmes and the toolbar (today / return to live). */
internal fun PlayerActivity.handleLiveEpgKey(keyCode: Int): Boolean {
    val dayIndex = LIVE_EPG_DAY_OFFSETS.indexOf(liveEpgDayOffset)
    val lastProgramme = liveEpgPrograms.lastIndex
    if (liveEpgPrograms.isNotEmpty()) liveEpgMessage = ""
    when (keyCode) {
        KeyEvent.KEYCODE_BACK -> return true.also { closeLiveEpgOverlay() }
        KeyEvent.KEYCODE_DPAD_UP -> when {
            liveEpgFocus == "DAYS" && dayIndex > 0 -> return true.also { openLiveSchedule(LIVE_EPG_DAY_OFFSETS[dayIndex - 1]) }
            liveEpgFocus == "PROGRAMS" && liveEpgSelectedIndex > 0 -> liveEpgSelectedIndex--
            else -> liveEpgFocus = "TOOLBAR"
        }
        KeyEvent.KEYCODE_DPAD_DOWN -> when {
            liveEpgFocus == "TOOLBAR" -> liveEpgFocus = if (lastProgramme < 0) "DAYS" else "PROGRAMS"
            liveEpgFocus == "DAYS" && dayIndex < LIVE_EPG_DAY_OFFSETS.lastIndex ->
                return true.also { openLiveSchedule(LIVE_EPG_DAY_OFFSETS[dayIndex + 1]) }
            liveEpgFocus == "PROGRAMS" && liveEpgSelectedIndex < lastProgramme -> liveEpgSelectedIndex++
        }
        KeyEvent.KEYCODE_DPAD_LEFT -> if (liveEpgFocus == "TOOLBAR") liveEpgToolbarIndex = 0 else liveEpgFocus = "DAYS"
        KeyEvent.KEYCODE_DPAD_RIGHT -> when {
            liveEpgFocus == "TOOLBAR" -> liveEpgToolbarIndex = 1
            lastProgramme >= 0 -> liveEpgFocus = "PROGRAMS"
        }
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> when (liveEpgFocus) {
            "TOOLBAR" -> return true.also { if (liveEpgToolbarIndex == 0) openLiveSchedule(0) else closeLiveEpgOverlay() }
            "DAYS" -> if (lastProgramme >= 0) liveEpgFocus = "PROGRAMS"
            else -> return true.also { playLiveEpgProgram(liveEpgSelectedIndex) }
        }
        else -> return false
    }
    renderLiveEpgGuide()
    return true
}

/** OK on a programme: live returns to live, a recorded one opens its recording. */
internal fun PlayerActivity.playLiveEpgProgram(index: Int) {
    val program = liveEpgPrograms.getOrNull(index) ?: return
    when (liveEpgStatus(program, System.currentTimeMillis() / 1000)) {
        R.string.epg_status_live -> closeLiveEpgOverlay()
        R.string.epg_status_replay -> {
            showEpgMessage(R.string.epg_opening_recording)
            liveEpgArchiveJob?.cancel()
            val generation = ++liveEpgRequestSeq
            val channelId = currentLiveChannelId
            liveEpgArchiveJob = lifecycleScope.launch { playSelectedEpgProgram(generation, channelId, program) }
        }
        R.string.epg_status_unavailable -> showEpgMessage(R.string.epg_no_recording)
        else -> showEpgMessage(R.string.epg_upcoming)
    }
}

/** Shows the programme on air in the meta line, from the channel's guide of today (Stalker). */
internal fun PlayerActivity.showLiveNowPlaying(channel: LiveChannel) {
    if (currentPortalSourceType != PortalSourceType.STALKER) return
    lifecycleScope.launch {
        val programs = runCatching { loadLiveSchedulePrograms(channel, 0) }.getOrNull() ?: return@launch
        val nowSeconds = System.currentTimeMillis() / 1000
        val onAir = programs.firstOrNull { it.startSeconds <= nowSeconds && nowSeconds < it.endSeconds } ?: return@launch
        if (currentLiveChannelId == channel.id && !isPlaybackFailed()) {
            binding.playerMetaText.text = listOf(channel.number, getString(R.string.player_live_schedule_now_playing, onAir.title))
                .filter { it.isNotBlank() }.joinToString(" · ")
        }
    }
}
