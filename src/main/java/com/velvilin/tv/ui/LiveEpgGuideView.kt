/*
 * Builds a television programme guide screen as a FrameLayout of absolutely positioned TextViews
 * laid out in a 960x540 reference grid. label() creates each text view and records its reference
 * rectangle, and onSizeChanged scales every recorded rectangle to the real size and then reports
 * the live preview area through onPreviewBounds. render() fills eight visible date cards, six
 * visible programme rows and a detail panel from caller state, keeping the scroll offsets firstDay
 * and firstProgramme between calls. onDraw paints a diagonal gradient beneath the children.
 */
package com.velvilin.tv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.velvilin.tv.R

class LiveEpgGuideView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    data class Day(val label: String, val date: String)
    data class Programme(
        val title: String,
        val time: String,
        val status: String,
        val description: String
    )

    /**
     * Receives left, top, width and height in pixels of the preview area; it is invoked only from
     * onSizeChanged, so a callback set later waits for the next size change.
     */
    var onPreviewBounds: ((Int, Int, Int, Int) -> Unit)? = null
    private val navy = Color.rgb(9, 26, 53)
    private val cyan = Color.rgb(0, 199, 225)
    private val muted = Color.rgb(190, 211, 231)
    /**
     * Property initializers below run before init, so every label is registered here before the
     * first size change lays them out.
     */
    private val positions = mutableListOf<Positioned>()
    /**
     * Index of the first date card shown; it moves only when dayIndex leaves the visible window.
     */
    private var firstDay = 0
    /**
     * Index of the first programme row shown; it moves only when the selection leaves the visible
     * window.
     */
    private var firstProgramme = 0

    private data class Positioned(
        val view: TextView, val x: Int, val y: Int, val w: Int, val h: Int, val size: Float
    )

    /**
     * The new view has no layout params until onSizeChanged assigns them from the recorded
     * rectangle and text size.
     */
    private fun label(
        x: Int, y: Int, w: Int, h: Int, size: Float, bold: Boolean = false, lines: Int = 1
    ) = TextView(context).apply {
        setTextColor(Color.WHITE)
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        /**
         * Focus is tracked by the caller's focus string and drawn by card(), not by view focus.
         */
        isFocusable = false
        positions += Positioned(this, x, y, w, h, size)
        addView(this)
    }

    private val heading = label(24, 66, 590, 32, 21f, true)
    private val today = label(640, 24, 140, 34, 15f, true)
    private val live = label(788, 24, 148, 34, 15f, true)
    private val dateHeading = label(478, 85, 458, 26, 17f, true)
    private val status = label(24, 280, 288, 34, 14f)
    private val title = label(24, 315, 288, 52, 20f, true, 2)
    private val time = label(24, 369, 288, 26, 15f, true)
    private val description = label(24, 401, 288, 56, 14f, false, 3)
    private val count = label(478, 481, 458, 25, 13f)
    /**
     * Cards sit 45 units apart, so card 2 starts at y = 112 + 90 = 202.
     */
    private val dateCards = List(8) { label(330, 112 + it * 45, 134, 41, 14f, true, 2) }
    /**
     * Each row is a background card, a time label inset at its left, and a title/status pair; row
     * 3 starts at y = 112 + 183 = 295.
     */
    private val programmeCards = List(6) { rowIndex ->
        val y = 112 + rowIndex * 61
        Triple(
            label(478, y, 458, 55, 15f),
            label(488, y + 5, 76, 45, 14f, true, 2),
            label(570, y + 3, 354, 27, 17f, true) to label(570, y + 29, 354, 24, 14f)
        )
    }

    init {
        // FrameLayout skips onDraw by default; this lets the gradient background draw.
        setWillNotDraw(false)
        label(24, 24, 550, 30, 15f, true).setText(R.string.epg_guide_brand)
        label(330, 85, 140, 25, 15f, true).setText(R.string.epg_available_dates)
        label(24, 258, 288, 21, 13f).setText(R.string.epg_live_preview)
        label(24, 512, 912, 24, 13f).setText(R.string.epg_guide_keys)
        today.setText(R.string.epg_today_now)
        live.setText(R.string.epg_return_live_button)
        listOf(today, live).forEach { it.gravity = Gravity.CENTER }
        status.setTextColor(cyan)
        description.setTextColor(muted)
    }

    // Label positions are given in a 960x540 reference layout and scaled to the actual size.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Axes scale independently, and text uses the smaller factor so it fits both ways; at
        // 1920x1080 both are 2.0 and 14f text becomes 28px.
        val scale = w / 960f
        val vertical = h / 540f
        positions.forEach {
            it.view.layoutParams = LayoutParams(
                (it.w * scale).toInt(), (it.h * vertical).toInt()
            ).apply { leftMargin = (it.x * scale).toInt(); topMargin = (it.y * vertical).toInt() }
            it.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, it.size * minOf(scale, vertical))
        }
        val preview = previewBounds()
        onPreviewBounds?.invoke(preview.left, preview.top, preview.width(), preview.height())
    }

    fun previewBounds(): Rect {
        // Integer math on the current size; at 1920x1080 this gives left 48, top 212, right 624,
        // bottom 512.
        val left = width * 24 / 960
        val top = height * 106 / 540
        return Rect(left, top, width * 288 / 960 + left, height * 150 / 540 + top)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(
            0f, 0f, width.toFloat(), height.toFloat(),
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f, 0f, width.toFloat(), height.toFloat(),
                    navy, Color.rgb(13, 42, 77), Shader.TileMode.CLAMP
                )
            }
        )
    }

    /**
     * Focused views get cyan fill, a light stroke and navy text; selected-only views get a
     * different blue; others the base blue.
     */
    private fun card(view: TextView, selected: Boolean, focused: Boolean) {
        view.setTextColor(if (focused) navy else Color.WHITE)
        view.background = GradientDrawable().apply {
            cornerRadius = 6f * resources.displayMetrics.density
            setColor(if (focused) cyan else if (selected) Color.rgb(25, 82, 125) else Color.rgb(14, 65, 126))
            if (focused) setStroke(2, Color.rgb(159, 245, 255))
        }
    }

    /**
     * Indices refer to days and programmes; focus is compared with "DAYS", "PROGRAMS" and
     * "TOOLBAR", and toolbar 0 or 1 picks today or live.
     */
    fun render(
        channel: String,
        days: List<Day>,
        dayIndex: Int,
        programmes: List<Programme>,
        selected: Int,
        focus: String,
        toolbar: Int,
        message: String
    ) {
        heading.text = channel
        dateHeading.text = days.getOrNull(dayIndex)?.let { "${it.label} | ${it.date}" }.orEmpty()
        // With firstDay 0 and dayIndex 10, the next line sets firstDay to 3, showing days 3 to 10;
        // the clamp then keeps the window inside the list, giving 0 for five or fewer days.
        if (dayIndex < firstDay) firstDay = dayIndex.coerceAtLeast(0)
        if (dayIndex >= firstDay + 8) firstDay = dayIndex - 7
        firstDay = firstDay.coerceIn(0, (days.size - 8).coerceAtLeast(0))
        dateCards.forEachIndexed { offset, view ->
            val day = firstDay + offset
            // INVISIBLE rather than GONE keeps empty slots from shifting the absolute layout.
            view.visibility = if (day < days.size) View.VISIBLE else View.INVISIBLE
            view.text = days.getOrNull(day)?.let { "${it.label}\n${it.date}" }.orEmpty()
            // Padding follows the current width, so a render before the first layout gets zero
            // padding.
            view.setPadding((8f * width / 960f).toInt(), 0, 0, 0)
            card(view, day == dayIndex, focus == "DAYS" && day == dayIndex)
        }
        // Same windowing as the dates, six rows wide.
        if (selected < firstProgramme) firstProgramme = selected.coerceAtLeast(0)
        if (selected >= firstProgramme + 6) firstProgramme = selected - 5
        firstProgramme = firstProgramme.coerceIn(0, (programmes.size - 6).coerceAtLeast(0))
        programmeCards.forEachIndexed { offset, (card, time, labels) ->
            val programmeIndex = firstProgramme + offset
            val programme = programmes.getOrNull(programmeIndex)
            listOf(card, time, labels.first, labels.second).forEach {
                it.visibility = if (programme != null) View.VISIBLE else View.INVISIBLE
            }
            card(card, programmeIndex == selected, focus == "PROGRAMS" && programmeIndex == selected)
            // A range such as "20:00 - 21:00" is split onto two lines.
            time.text = programme?.time?.replace(" - ", "\n").orEmpty()
            labels.first.text = programme?.title.orEmpty()
            labels.second.text = programme?.status.orEmpty()
            time.setTextColor(
                if (focus == "PROGRAMS" && programmeIndex == selected) navy else Color.WHITE
            )
            labels.first.setTextColor(
                if (focus == "PROGRAMS" && programmeIndex == selected) navy else Color.WHITE
            )
            labels.second.setTextColor(
                if (focus == "PROGRAMS" && programmeIndex == selected) navy else cyan
            )
        }
        val current = programmes.getOrNull(selected)
        // A non-blank message replaces the selected programme's status.
        status.text = message.ifBlank { current?.status.orEmpty() }
        title.text = current?.title.orEmpty()
        time.text = current?.time.orEmpty()
        description.text = current?.description.orEmpty()
        card(today, false, focus == "TOOLBAR" && toolbar == 0)
        card(live, false, focus == "TOOLBAR" && toolbar == 1)
        // With no programmes the message is shown instead of the 1-based position and total.
        count.text = programmes.takeIf { it.isNotEmpty() }
            ?.let { context.getString(R.string.epg_programme_count, selected + 1, it.size) } ?: message
        // Gives accessibility services one spoken summary of the header and detail panel.
        contentDescription = listOf(
            channel, dateHeading.text, status.text, title.text, time.text
        ).joinToString(", ")
    }
}
