package com.velvilin.tv

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode

class Settings2Activity : AppCompatActivity() {

    private lateinit var binding: ActivitySettings2Binding
    /**
     * Linked maps keep insertion order, which is the grid order, so values.toList() hands the
     * focus wiring the cards as laid out.
     */
    private val fontSizeOptionCards = linkedMapOf<AppFontSizeMode, View>()
    private val fontSizeOptionLabels = linkedMapOf<AppFontSizeMode, TextView>()
    private val posterLayoutOptionCards = linkedMapOf<HomeLayoutMode, View>()
    private val posterLayoutOptionLabels = linkedMapOf<HomeLayoutMode, TextView>()
    private val posterSizeOptionCards = linkedMapOf<MoviePosterSizeMode, View>()
    private val posterSizeOptionLabels = linkedMapOf<MoviePosterSizeMode, TextView>()
    private val posterCornerOptionCards = linkedMapOf<PosterCornerStyleMode, View>()
    private val posterCornerOptionLabels = linkedMapOf<PosterCornerStyleMode, TextView>()

    private lateinit var fontSizeBackRow: View
    private lateinit var fontSizeGrid: GridLayout
    private lateinit var posterLayoutBackRow: View
    private lateinit var posterLayoutGrid: GridLayout
    private lateinit var posterSizeBackRow: View
    private lateinit var posterSizeGrid: GridLayout
    private lateinit var posterCornerBackRow: View
    private lateinit var posterCornerGrid: GridLayout

    /**
     * Rebuilds the font size cards from scratch; the views and both maps are cleared first so no
     * stale card stays reachable.
     */
    private fun buildFontSizeGrid() {
        fontSizeGrid.removeAllViews()
        fontSizeOptionCards.clear()
        fontSizeOptionLabels.clear()
        AppFontSizeMode.entries.forEach { mode ->
            val (card, label) = createAppearanceChoiceCard(mode.labelResId)
            card.setOnClickListener {
                // Picking the stored mode again skips the save, rescale and result update.
                if (mode != AppFontSizeStorage.load(this)) {
                    AppFontSizeStorage.save(this, mode)
                    refreshFontSizeSelection()
                    refreshAppearanceRows()
                    // Runs after the save because the scaling and the refresh calls below read the
                    // stored mode.
                    AppFontScaleHelper.applyToViewTree(binding.root)
                    // Comes after the tree is rescaled, so the fixed per-mode label sizes are the
                    // last sizes applied.
                    refreshFontChoicePreviews()
                    updateResultState()
                }
                // Posted so focus lands after this click and any relayout from the refresh and
                // rescaling; it runs even when the mode is unchanged.
                binding.root.post { fontSizeOptionCards[mode]?.requestFocus() }
            }
            fontSizeGrid.addView(card)
            fontSizeOptionCards[mode] = card
            fontSizeOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(fontSizeOptionCards.values.toList(), 3, fontSizeBackRow)
        refreshFontSizeSelection()
    }

    private fun openFontSizePage() {
        refreshFontSizeSelection()
        // The selection is refreshed before the page is shown, and focus waits for a post so it
        // goes to visible views.
        selectPage(Settings2Page.FONT_SIZE, false)
        binding.root.post {
            // Focus the card of the stored mode, or the back row when none matches.
            val selectedCard = fontSizeOptionCards[AppFontSizeStorage.load(this)]
            // Down from the back row goes to the selected card; NO_ID clears any link left from an
            // earlier visit.
            fontSizeBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: fontSizeBackRow).requestFocus()
        }
    }

    private fun refreshFontSizeSelection() {
        val selectedMode = AppFontSizeStorage.load(this)
        for ((mode, card) in fontSizeOptionCards) {
            val selected = mode == selectedMode
            card.isSelected = selected
            fontSizeOptionLabels[mode]?.let { label ->
                // Each label is shown at the size it stands for.
                val textSizeSp = when (mode) {
                    // Fixed sizes are set on every refresh; they do not follow the scaled font
                    // size.
                    AppFontSizeMode.COMPACT -> 12f
                    AppFontSizeMode.STANDARD -> 15f
                    AppFontSizeMode.LARGE -> 20f
                }
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
                label.setTextColor(
                    resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
                )
            }
        }
    }

    private fun refreshFontChoicePreviews() {
        refreshFontFamilySelection()
        refreshFontSizeSelection()
    }

    private fun buildPosterLayoutGrid() {
        posterLayoutGrid.removeAllViews()
        posterLayoutOptionCards.clear()
        posterLayoutOptionLabels.clear()
        // Only these two modes get a card; for any other stored mode the page finds no card and
        // focuses the back row.
        listOf(HomeLayoutMode.CLASSIC, HomeLayoutMode.GRID).forEach { mode ->
            val (card, label) = createPosterVisualChoiceCard(mode.labelResId) { preview ->
                if (mode == HomeLayoutMode.CLASSIC) {
                    preview.addView(createPosterSample(dp(48), dp(78), dp(10)))
                    preview.addView(createPreviewSpacer(dp(10)))
                    val details = LinearLayout(this)
                    details.orientation = LinearLayout.VERTICAL
                    details.gravity = Gravity.CENTER_VERTICAL
                    repeat(3) { index ->
                        details.addView(createDetailLine(if (index == 0) dp(70) else dp(54), index == 0))
                    }
                    preview.addView(details)
                } else {
                    // Three posters with a spacer only between them: 3 × 42 + 2 × 7 = 140 dp wide.
                    repeat(3) { index ->
                        if (index > 0) {
                            preview.addView(createPreviewSpacer(dp(7)))
                        }
                        preview.addView(createPosterSample(dp(42), dp(70), dp(8)))
                    }
                }
            }
            card.setOnClickListener {
                updateHomeLayoutMode(mode)
                refreshPosterLayoutSelection()
                refreshAppearanceRows()
                // Focus goes back to the clicked card after the refresh has run.
                binding.root.post { posterLayoutOptionCards[mode]?.requestFocus() }
            }
            posterLayoutGrid.addView(card)
            posterLayoutOptionCards[mode] = card
            posterLayoutOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(posterLayoutOptionCards.values.toList(), 2, posterLayoutBackRow)
        refreshPosterLayoutSelection()
    }

    private fun buildPosterSizeGrid() {
        posterSizeGrid.removeAllViews()
        posterSizeOptionCards.clear()
        posterSizeOptionLabels.clear()
        MoviePosterSizeMode.entries.forEach { mode ->
            val sampleSize = when (mode) {
                // Each size keeps its poster shape, from 42×66 dp up to 64×96 dp.
                MoviePosterSizeMode.COMPACT -> dp(42) to dp(66)
                MoviePosterSizeMode.STANDARD -> dp(52) to dp(80)
                MoviePosterSizeMode.LARGE -> dp(64) to dp(96)
            }
            val (card, label) = createPosterVisualChoiceCard(mode.labelResId) { preview ->
                preview.addView(createPosterSample(sampleSize.first, sampleSize.second, dp(10)))
            }
            card.setOnClickListener {
                if (mode != MoviePosterSizeStorage.load(this)) {
                    MoviePosterSizeStorage.save(this, mode)
                    refreshLayoutRows()
                    updateResultState()
                }
                // Runs outside the check so the marks are redrawn on every click.
                refreshPosterSizeSelection()
                binding.root.post { posterSizeOptionCards[mode]?.requestFocus() }
            }
            posterSizeGrid.addView(card)
            posterSizeOptionCards[mode] = card
            posterSizeOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(posterSizeOptionCards.values.toList(), 3, posterSizeBackRow)
        refreshPosterSizeSelection()
    }

    private fun buildPosterCornerGrid() {
        posterCornerGrid.removeAllViews()
        posterCornerOptionCards.clear()
        posterCornerOptionLabels.clear()
        PosterCornerStyleMode.entries.forEach { mode ->
            val (card, label) = createPosterVisualChoiceCard(mode.labelResId) { preview ->
                preview.addView(createPosterSample(dp(62), dp(92), dp(mode.radiusDp)))
            }
            card.setOnClickListener {
                if (mode != PosterCornerStyleStorage.load(this)) {
                    PosterCornerStyleStorage.save(this, mode)
                    refreshLayoutRows()
                    updateResultState()
                }
                refreshPosterCornerSelection()
                binding.root.post { posterCornerOptionCards[mode]?.requestFocus() }
            }
            posterCornerGrid.addView(card)
            posterCornerOptionCards[mode] = card
            posterCornerOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(posterCornerOptionCards.values.toList(), 3, posterCornerBackRow)
        refreshPosterCornerSelection()
    }

    private fun openPosterLayoutPage() {
        refreshPosterLayoutSelection()
        selectPage(Settings2Page.POSTER_LAYOUT, false)
        binding.root.post {
            val selectedCard = posterLayoutOptionCards[HomeLayoutStorage.load(this)]
            posterLayoutBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: posterLayoutBackRow).requestFocus()
        }
    }

    private fun openPosterSizePage() {
        refreshPosterSizeSelection()
        selectPage(Settings2Page.POSTER_SIZE, false)
        binding.root.post {
            val selectedCard = posterSizeOptionCards[MoviePosterSizeStorage.load(this)]
            posterSizeBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: posterSizeBackRow).requestFocus()
        }
    }

    private fun openPosterCornerPage() {
        refreshPosterCornerSelection()
        selectPage(Settings2Page.POSTER_CORNER, false)
        binding.root.post {
            val selectedCard = posterCornerOptionCards[PosterCornerStyleStorage.load(this)]
            posterCornerBackRow.nextFocusDownId = selectedCard?.id ?: View.NO_ID
            (selectedCard ?: posterCornerBackRow).requestFocus()
        }
    }
}
