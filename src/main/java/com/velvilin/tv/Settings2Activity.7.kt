package com.velvilin.tv

import android.graphics.Typeface
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppTransparencyMode

class Settings2Activity : AppCompatActivity() {

    private lateinit var binding: ActivitySettings2Binding

    private lateinit var transparencyGrid: GridLayout
    private lateinit var transparencyBackRow: View
    private val transparencyOptionCards = linkedMapOf<AppTransparencyMode, View>()
    private val transparencyOptionLabels = linkedMapOf<AppTransparencyMode, TextView>()
    private var committedTransparencyMode = AppTransparencyMode.BALANCED

    private lateinit var languageGrid: GridLayout
    private lateinit var languageBackRow: View
    private val languageOptionCards = linkedMapOf<String, View>()
    private val languageOptionLabels = linkedMapOf<String, TextView>()

    private lateinit var fontFamilyGrid: GridLayout
    private lateinit var fontFamilyBackRow: View
    private val fontFamilyOptionCards = linkedMapOf<AppFontFamilyMode, View>()
    private val fontFamilyOptionLabels = linkedMapOf<AppFontFamilyMode, TextView>()

    private var currentPage = Settings2Page.DEVICE_INFO

    private fun buildTransparencyGrid() {
        committedTransparencyMode = AppTransparencyStorage.load(this)
        // The maps are cleared along with the views, so a rebuild leaves no stale cards for focus
        // wiring or selection.
        transparencyGrid.removeAllViews()
        transparencyOptionCards.clear()
        transparencyOptionLabels.clear()
        AppTransparencyMode.entries.forEach { mode ->
            val (card, label) = createAppearanceChoiceCard(
                labelResId = mode.labelResId,
                subtitle = transparencyPercentageLabel(mode),
            )
            // Focus only previews a mode and never saves it. The page check keeps focus changes
            // while another page is shown from repainting the screen.
            card.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && currentPage == Settings2Page.TRANSPARENCY) {
                    AppTransparencyHelper.apply(binding.root, mode)
                }
            }
            card.setOnClickListener {
                committedTransparencyMode = mode
                AppTransparencyStorage.save(this, mode)
                AppTransparencyHelper.apply(binding.root, mode)
                refreshTransparencySelection()
                refreshAppearanceRows()
                updateResultState()
                // Focus is requested on a later frame, after the refresh calls above have updated
                // the views.
                binding.root.post { card.requestFocus() }
            }
            transparencyGrid.addView(card)
            transparencyOptionCards[mode] = card
            transparencyOptionLabels[mode] = label
        }
        wireTransparencyFocusGraph()
        refreshTransparencySelection()
    }

    // Cards sit in two rows: three on top, two below.
    private fun wireTransparencyFocusGraph() {
        val cards = AppTransparencyMode.entries.mapNotNull { transparencyOptionCards[it] }
        // The positional picks below need exactly one card per mode, so a partial map leaves all
        // focus links untouched rather than failing on a missing index.
        if (cards.size != AppTransparencyMode.entries.size) return
        val solid = cards[0]
        val comfort = cards[1]
        val balanced = cards[2]
        val glass = cards[3]
        val auto = cards[4]

        // Pointing an edge card at itself keeps D-pad focus from leaving the grid at that edge.
        solid.nextFocusLeftId = solid.id
        solid.nextFocusRightId = comfort.id
        solid.nextFocusUpId = transparencyBackRow.id
        solid.nextFocusDownId = glass.id
        comfort.nextFocusLeftId = solid.id
        comfort.nextFocusRightId = balanced.id
        comfort.nextFocusUpId = transparencyBackRow.id
        comfort.nextFocusDownId = auto.id
        balanced.nextFocusLeftId = comfort.id
        balanced.nextFocusRightId = balanced.id
        balanced.nextFocusUpId = transparencyBackRow.id
        // The bottom row has no third card, so down from the last top card goes to the nearest
        // bottom card.
        balanced.nextFocusDownId = auto.id

        glass.nextFocusLeftId = glass.id
        glass.nextFocusRightId = auto.id
        glass.nextFocusUpId = solid.id
        glass.nextFocusDownId = glass.id
        auto.nextFocusLeftId = glass.id
        auto.nextFocusRightId = auto.id
        auto.nextFocusUpId = comfort.id
        auto.nextFocusDownId = auto.id
    }

    private fun transparencyPercentageLabel(mode: AppTransparencyMode): String {
        // The when is exhaustive, so a new mode does not compile until it has a label here.
        val value = when (mode) {
            AppTransparencyMode.SOLID -> "0%"
            AppTransparencyMode.COMFORT -> "28%"
            AppTransparencyMode.BALANCED -> "50%"
            AppTransparencyMode.GLASS -> "60%"
            AppTransparencyMode.AUTO -> "0-20%"
        }
        return getString(R.string.settings2_transparency_percentage, value)
    }

    private fun openTransparencyPage() {
        // With AMOLED enabled the transparency page never opens.
        if (AppAmoledStorage.load(this).enabled) return
        // Reloading and reapplying the stored mode replaces whatever a focus preview left applied
        // earlier.
        committedTransparencyMode = AppTransparencyStorage.load(this)
        AppTransparencyHelper.apply(binding.root, committedTransparencyMode)
        selectPage(Settings2Page.TRANSPARENCY, requestFocus = false)
        binding.root.post {
            val target = transparencyOptionCards[committedTransparencyMode]
            // Down from the back row lands on the committed card, or uses default focus search
            // when that card is absent.
            transparencyBackRow.nextFocusDownId = target?.id ?: View.NO_ID
            (target ?: transparencyBackRow).requestFocus()
        }
    }

    private fun refreshTransparencySelection() {
        transparencyOptionCards.forEach { (mode, view) ->
            val selected = mode == committedTransparencyMode
            view.isSelected = selected
            transparencyOptionLabels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText),
            )
        }
    }

    private fun buildLanguageGrid() {
        languageGrid.removeAllViews()
        languageOptionCards.clear()
        languageOptionLabels.clear()
        languageOptions().forEach { (localeTag, labelResId) ->
            val optionKey = languageOptionKey(localeTag)
            val (card, label) = createAppearanceChoiceCard(labelResId)
            card.setOnClickListener {
                // Normalized tags are compared so tags that normalize alike count as no change and
                // nothing is saved or reapplied.
                val currentTag = normalizeLocaleTag(AppLocaleStorage.load(this))
                val nextTag = normalizeLocaleTag(localeTag)
                if (nextTag != currentTag) {
                    AppLocaleStorage.save(this, localeTag)
                    refreshLanguageSelection()
                    refreshAppearanceRows()
                    updateResultState()
                    // The locale is applied last, after storage and the rows already reflect the
                    // new tag.
                    AppLocaleHelper.applyLocaleTag(localeTag)
                }
                // Focus is restored even when nothing changed, so a repeat click keeps the card
                // focused.
                binding.root.post { languageOptionCards[optionKey]?.requestFocus() }
            }
            languageGrid.addView(card)
            languageOptionCards[optionKey] = card
            languageOptionLabels[optionKey] = label
        }
        // Linked maps keep insertion order, so the focus links follow the grid's visual order.
        val languageCards = languageOptionCards.values.toList()
        wireClosedChoiceGridFocus(languageCards, columnCount = 3, backRow = languageBackRow)
        refreshLanguageSelection()
    }

    /**
     * With 5 cards and 3 columns, index 4 is column 1. Left goes to 3 and up goes to 1. Right
     * would be 5, which is out of range, so it stays on 4. Down would be 7, which also stays on 4.
     * Up from the top row goes to the back row.
     */
    private fun wireClosedChoiceGridFocus(
        cards: List<View>,
        columnCount: Int,
        backRow: View,
    ) {
        cards.forEachIndexed { index, card ->
            val currentColumn = index % columnCount
            val leftIndex = if (currentColumn > 0) index - 1 else index
            val rightIndex = if (currentColumn < columnCount - 1 && index + 1 < cards.size) {
                index + 1
            } else {
                index
            }
            val upIndex = index - columnCount
            val downIndex = index + columnCount
            card.nextFocusLeftId = cards[leftIndex].id
            card.nextFocusRightId = cards[rightIndex].id
            card.nextFocusUpId = if (upIndex >= 0) cards[upIndex].id else backRow.id
            card.nextFocusDownId = if (downIndex < cards.size) cards[downIndex].id else card.id
        }
    }

    private fun openLanguagePage() {
        refreshLanguageSelection()
        selectPage(Settings2Page.LANGUAGE, requestFocus = false)
        binding.root.post {
            val target = languageOptionCards[languageOptionKey(AppLocaleStorage.load(this))]
            languageBackRow.nextFocusDownId = target?.id ?: View.NO_ID
            (target ?: languageBackRow).requestFocus()
        }
    }

    private fun refreshLanguageSelection() {
        val selectedTag = languageOptionKey(AppLocaleStorage.load(this))
        languageOptionCards.forEach { (localeTag, view) ->
            val selected = localeTag == selectedTag
            view.isSelected = selected
            languageOptionLabels[localeTag]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText),
            )
        }
    }

    private fun buildFontFamilyGrid() {
        fontFamilyGrid.removeAllViews()
        fontFamilyOptionCards.clear()
        fontFamilyOptionLabels.clear()
        AppFontFamilyMode.entries.forEach { mode ->
            val (card, label) = createAppearanceChoiceCard(mode.labelResId)
            card.setOnClickListener {
                val currentMode = AppFontFamilyStorage.load(this)
                if (mode != currentMode) {
                    AppFontFamilyStorage.save(this, mode)
                    refreshFontFamilySelection()
                    refreshAppearanceRows()
                    AppFontScaleHelper.applyToViewTree(binding.root)
                    // Previews refresh after the tree-wide apply, so that pass does not overwrite
                    // what they set.
                    refreshFontChoicePreviews()
                    updateResultState()
                }
                binding.root.post { fontFamilyOptionCards[mode]?.requestFocus() }
            }
            fontFamilyGrid.addView(card)
            fontFamilyOptionCards[mode] = card
            fontFamilyOptionLabels[mode] = label
        }
        wireClosedChoiceGridFocus(
            cards = fontFamilyOptionCards.values.toList(),
            columnCount = 3,
            backRow = fontFamilyBackRow,
        )
        refreshFontFamilySelection()
    }

    private fun openFontFamilyPage() {
        refreshFontFamilySelection()
        selectPage(Settings2Page.FONT_FAMILY, requestFocus = false)
        binding.root.post {
            val target = fontFamilyOptionCards[AppFontFamilyStorage.load(this)]
            fontFamilyBackRow.nextFocusDownId = target?.id ?: View.NO_ID
            (target ?: fontFamilyBackRow).requestFocus()
        }
    }

    private fun refreshFontFamilySelection() {
        val selectedMode = AppFontFamilyStorage.load(this)
        fontFamilyOptionCards.forEach { (mode, view) ->
            val selected = mode == selectedMode
            view.isSelected = selected
            fontFamilyOptionLabels[mode]?.let { label ->
                label.typeface = mode.createTypeface(this, Typeface.BOLD)
                label.textSize = 15f
                label.setTextColor(
                    resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText),
                )
            }
        }
    }

}
