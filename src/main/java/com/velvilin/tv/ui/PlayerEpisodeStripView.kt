/*
 * Shows an episode strip for the player: a heading, an optional status line and a row of five
 * fixed cards that hold a window of episodes around the selected one. The strip itself takes focus
 * and blocks its children, and the cards are hidden from accessibility, so the view's own
 * contentDescription carries the title, the selected episode and the message. Each render call
 * rewrites every card's visibility, height, text and background from the given data. In expanded
 * mode the cards are taller and multi-line, and the selected card is highlighted.
 */
package com.velvilin.tv.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.velvilin.tv.R
import com.velvilin.tv.model.SeriesEpisode

class PlayerEpisodeStripView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    private val heading = TextView(context)
    private val status = TextView(context)
    private val row = LinearLayout(context)
    /**
     * The five cards match the window size of five used in render.
     */
    private val cards = List(5) { TextView(context) }

    init {
        orientation = VERTICAL; isFocusable = true; isFocusableInTouchMode = true
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS; setPadding(0, dp(10), 0, 0)
        heading.setTextColor(Color.WHITE); heading.textSize = 15f; heading.setTypeface(null, Typeface.BOLD); heading.maxLines = 1; heading.ellipsize = TextUtils.TruncateAt.END; addView(heading, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        status.setTextColor(Color.LTGRAY); status.textSize = 12f; addView(status, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        row.orientation = HORIZONTAL; addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        cards.forEach { view ->
            view.setTextColor(Color.WHITE); view.textSize = 12f; view.gravity = Gravity.CENTER_VERTICAL
            view.setPadding(dp(10), dp(6), dp(10), dp(6)); view.ellipsize = TextUtils.TruncateAt.END
            view.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            row.addView(
                view,
                LayoutParams(0, dp(38), 1f).apply { marginEnd = dp(6) },
            )
        }
    }

    fun render(
        episodes: List<SeriesEpisode>, selected: Int, playing: Int, expanded: Boolean,
        title: String, message: String,
    ) {
        heading.text = title; status.text = message; status.visibility = if (message.isBlank()) GONE else VISIBLE
        // First visible episode: keep the selection near the middle without running past the end
        val start = (selected - 2).coerceAtLeast(0).coerceAtMost((episodes.size - 5).coerceAtLeast(0))
        cards.forEachIndexed { laneIndex, view ->
            val absoluteIndex = start + laneIndex
            val episode = episodes.getOrNull(absoluteIndex)
            // INVISIBLE rather than GONE keeps empty cards in their slots, so the filled cards
            // keep their widths.
            view.visibility = if (episode == null) INVISIBLE else VISIBLE
            view.layoutParams = (view.layoutParams as LayoutParams).apply { height = dp(if (expanded) 112 else 38) }
            if (episode != null) {
                val episodeNumber = context.getString(
                    R.string.series_episode_number,
                    episode.seriesIndex.takeIf { it > 0 } ?: absoluteIndex + 1,
                )
                val playbackState = if (absoluteIndex == playing) {
                    context.getString(R.string.player_episode_strip_playing)
                } else {
                    ""
                }
                view.text = if (expanded) {
                    // Blank parts are dropped, so a card that is not playing shows two lines.
                    listOf(episodeNumber, episode.title, playbackState)
                        .filter(String::isNotBlank)
                        .joinToString("\n")
                } else {
                    episode.title.ifBlank { episodeNumber }
                }
                view.maxLines = if (expanded) 5 else 1
                // The selection is highlighted only in expanded mode. The playing card gets a
                // thicker cyan border in both modes.
                val highlighted = expanded && absoluteIndex == selected
                view.background = GradientDrawable().apply {
                    cornerRadius = dp(6).toFloat()
                    setColor(if (highlighted) Color.rgb(18, 105, 145) else Color.rgb(21, 62, 104))
                    val border = when {
                        highlighted || absoluteIndex == playing -> 2
                        else -> 1
                    }
                    val color = when {
                        highlighted -> Color.WHITE
                        absoluteIndex == playing -> Color.CYAN
                        else -> Color.rgb(54, 87, 121)
                    }
                    setStroke(dp(border), color)
                }
            }
        }
        // An out-of-range selected index contributes an empty title segment.
        contentDescription = listOf(title, episodes.getOrNull(selected)?.title.orEmpty(), message).joinToString(". ")
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 6 dp becomes 15.75 + 0.5, which is 16 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
