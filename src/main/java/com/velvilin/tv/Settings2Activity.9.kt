package com.velvilin.tv

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PlaybackAutoHideControlsStorage
import com.velvilin.tv.data.PlaybackAutoNextEpisodeStorage
import com.velvilin.tv.data.PlaybackClockStorage
import com.velvilin.tv.data.PlaybackResumePromptStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode

class Settings2Activity : AppCompatActivity() {
    private lateinit var homeLayoutClassicCard: View
    private lateinit var homeLayoutGridCard: View
    private lateinit var posterLayoutBackRow: View
    private lateinit var posterLabelsRow: View
    private lateinit var posterLabelsSwitch: SwitchMaterial
    private lateinit var posterSizeRow: View
    private lateinit var posterSizeBackRow: View
    private lateinit var posterCornerRow: View
    private lateinit var posterCornerBackRow: View
    private lateinit var playbackResumePromptRow: View
    private lateinit var playbackResumePromptSwitch: SwitchMaterial
    private lateinit var playbackAutoNextRow: View
    private lateinit var playbackAutoNextSwitch: SwitchMaterial
    private lateinit var playbackClockRow: View
    private lateinit var playbackClockSwitch: SwitchMaterial
    private lateinit var playbackAutoHideControlsRow: View
    private lateinit var playbackAutoHideControlsSwitch: SwitchMaterial

    private val themeOptionCards = linkedMapOf<AppThemeMode, View>()
    private val posterLayoutOptionCards = mutableMapOf<HomeLayoutMode, View>()
    private val posterLayoutOptionLabels = mutableMapOf<HomeLayoutMode, TextView>()
    private val posterSizeOptionCards = mutableMapOf<MoviePosterSizeMode, View>()
    private val posterSizeOptionLabels = mutableMapOf<MoviePosterSizeMode, TextView>()
    private val posterCornerOptionCards = mutableMapOf<PosterCornerStyleMode, View>()
    private val posterCornerOptionLabels = mutableMapOf<PosterCornerStyleMode, TextView>()

    // When set, switch changes made in code are not treated as user toggles.
    private var suppressSelectionCallbacks = false

    private fun refreshPosterLayoutSelection() {
        refreshPosterVisualSelection(
            cards = posterLayoutOptionCards,
            labels = posterLayoutOptionLabels,
            selectedMode = HomeLayoutStorage.load(this)
        )
    }

    private fun refreshPosterSizeSelection() {
        refreshPosterVisualSelection(
            cards = posterSizeOptionCards,
            labels = posterSizeOptionLabels,
            selectedMode = MoviePosterSizeStorage.load(this)
        )
    }

    private fun refreshPosterCornerSelection() {
        refreshPosterVisualSelection(
            cards = posterCornerOptionCards,
            labels = posterCornerOptionLabels,
            selectedMode = PosterCornerStyleStorage.load(this)
        )
    }

    private fun <T> refreshPosterVisualSelection(
        cards: Map<T, View>,
        labels: Map<T, TextView>,
        selectedMode: T
    ) {
        // Iterates cards, not labels. A mode with a card but no label still gets its selected
        // state, and a label with no card is never recolored.
        cards.forEach { (mode, card) ->
            val selected = mode == selectedMode
            // The selected highlight comes from the card background's selected state. The label
            // color repeats it: accent when selected, normal text otherwise.
            card.isSelected = selected
            labels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
            )
        }
    }

    private fun createPosterVisualChoiceCard(
        labelResId: Int,
        buildPreview: LinearLayout.() -> Unit
    ): Pair<View, TextView> {
        val card = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            stateListAnimator = null
            // Worked height: 154dp minus 9dp top and bottom padding leaves 136dp. The 108dp
            // preview and 5dp label margin then leave 23dp for the one-line label.
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(210)
                height = dp(154)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
        }
        val preview = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(108)
            )
        }
        // The caller's builder fills the preview row before the row is added to the card. Children
        // share its 108dp height.
        buildPreview(preview)
        val label = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(5) }
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setText(labelResId)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(preview)
        card.addView(label)
        return card to label
    }

    /**
     * width, height and radius are pixel values. Only the 1dp stroke is converted here.
     */
    private fun createPosterSample(width: Int, height: Int, radius: Int): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(width, height)
            // The gradient runs from accent at the top-left to background at the bottom-right, so
            // the sample follows the current theme.
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(
                    resolveThemeColor(R.attr.stbColorAccent),
                    resolveThemeColor(R.attr.stbColorBg)
                )
            ).apply {
                cornerRadius = radius.toFloat()
                setStroke(dp(1), resolveThemeColor(R.attr.stbColorTextSoft))
            }
        }
    }

    private fun createPreviewSpacer(width: Int): View {
        return View(this).apply {
            layoutParams = LinearLayout.LayoutParams(width, dp(1))
        }
    }

    private fun createDetailLine(width: Int, emphasized: Boolean): View {
        return View(this).apply {
            // Emphasized lines are 8dp tall in accent color, others 5dp in muted color. Each has a
            // 7dp gap below it.
            layoutParams = LinearLayout.LayoutParams(width, dp(if (emphasized) 8 else 5)).apply {
                bottomMargin = dp(7)
            }
            background = GradientDrawable().apply {
                cornerRadius = dp(3).toFloat()
                setColor(
                    resolveThemeColor(
                        if (emphasized) R.attr.stbColorAccent else R.attr.stbColorTextMuted
                    )
                )
            }
        }
    }

    /**
     * Cards are 72dp tall. The label may wrap to two lines; the subtitle gets one line.
     */
    private fun createAppearanceChoiceCard(labelResId: Int, subtitle: CharSequence? = null): Pair<View, TextView> {
        val card = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            stateListAnimator = null
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(210)
                height = dp(72)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
        }
        val label = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setText(labelResId)
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(label)
        // A null or blank subtitle adds no hint view, leaving the label alone in the card.
        if (!subtitle.isNullOrBlank()) {
            val hint = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(3) }
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                text = subtitle
                setTextColor(resolveThemeColor(R.attr.stbColorTextMuted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            }
            card.addView(hint)
        }
        return card to label
    }

    private fun languageOptions(): List<Pair<String?, Int>> {
        // null stands for following the system language. List order is display order.
        return listOf(
            null to R.string.settings2_language_system,
            "en" to R.string.settings2_language_english,
            "es" to R.string.settings2_language_spanish,
            "hi" to R.string.settings2_language_hindi,
            "ur" to R.string.settings2_language_urdu,
            "pa" to R.string.settings2_language_punjabi,
            "gu" to R.string.settings2_language_gujarati,
        )
    }

    /**
     * A null result from normalizeLocaleTag becomes an empty string, so the key is never null.
     */
    private fun languageOptionKey(localeTag: String): String = normalizeLocaleTag(localeTag).orEmpty()

    private fun bindLayoutControls() {
        homeLayoutClassicCard.setOnClickListener { openPosterLayoutPage() }
        homeLayoutGridCard.setOnClickListener { openPosterLayoutPage() }
        // Both layout cards open the same page. Going back always moves focus to the classic card.
        posterLayoutBackRow.setOnClickListener { returnToAppearancePage(homeLayoutClassicCard) }

        bindSwitchRow(posterLabelsRow, posterLabelsSwitch) { enabled ->
            if (enabled != PosterLabelsStorage.load(this)) {
                // Saving and updateResultState run only when the new value differs from the stored
                // one, so toggling back to the current value records no change.
                PosterLabelsStorage.save(this, enabled)
                updateResultState()
            }
        }
        posterSizeRow.setOnClickListener { openPosterSizePage() }
        posterSizeBackRow.setOnClickListener { returnToAppearancePage(posterSizeRow) }
        posterCornerRow.setOnClickListener { openPosterCornerPage() }
        posterCornerBackRow.setOnClickListener { returnToAppearancePage(posterCornerRow) }
    }

    private fun bindPlaybackControls() {
        bindSwitchRow(playbackResumePromptRow, playbackResumePromptSwitch) { enabled ->
            if (enabled != PlaybackResumePromptStorage.load(this)) {
                PlaybackResumePromptStorage.save(this, enabled)
                updateResultState()
            }
        }
        bindSwitchRow(playbackAutoNextRow, playbackAutoNextSwitch) { enabled ->
            if (enabled != PlaybackAutoNextEpisodeStorage.load(this)) {
                PlaybackAutoNextEpisodeStorage.save(this, enabled)
                updateResultState()
            }
        }
        bindSwitchRow(playbackClockRow, playbackClockSwitch) { enabled ->
            if (enabled != PlaybackClockStorage.load(this)) {
                PlaybackClockStorage.save(this, enabled)
                updateResultState()
            }
        }
        bindSwitchRow(playbackAutoHideControlsRow, playbackAutoHideControlsSwitch) { enabled ->
            if (enabled != PlaybackAutoHideControlsStorage.load(this)) {
                PlaybackAutoHideControlsStorage.save(this, enabled)
                updateResultState()
            }
        }
    }

    private fun bindSwitchRow(
        row: View,
        switchView: SwitchMaterial,
        onToggle: (Boolean) -> Unit
    ) {
        // Clicking the row only flips the switch. Saving happens in the checked-change listener
        // below, so touch on the row and on the switch itself take the same path.
        row.setOnClickListener {
            switchView.isChecked = !switchView.isChecked
        }
        // Code that sets isChecked while suppressSelectionCallbacks is true updates the switch
        // without reaching onToggle, so no storage write or result update happens.
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (suppressSelectionCallbacks) return@setOnCheckedChangeListener
            onToggle(isChecked)
        }
    }

    private fun updateThemeMode(themeMode: AppThemeMode) {
        // Choosing the theme already stored only moves focus to its card. It skips the save and
        // recreate(), which would otherwise rebuild the screen for nothing.
        if (themeMode == AppThemeStorage.load(this)) {
            themeOptionCards[themeMode]?.requestFocus()
            return
        }
        // The save must come before recreate(), so the new activity instance loads the new theme
        // when it starts.
        AppThemeStorage.save(this, themeMode)
        refreshThemeCards()
        updateResultState()
        // recreate() runs last, after the result state is updated, because the current instance is
        // torn down afterwards.
        recreate()
    }

    private fun updateHomeLayoutMode(layoutMode: HomeLayoutMode) {
        // Choosing the stored layout again is a no-op, so no change is recorded.
        if (layoutMode == HomeLayoutStorage.load(this)) return
        HomeLayoutStorage.save(this, layoutMode)
        refreshLayoutCards()
        updateResultState()
    }

}
