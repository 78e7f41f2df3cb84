package com.velvilin.tv

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppThemeMode

class Settings2Activity : AppCompatActivity() {

    private lateinit var binding: ActivitySettings2Binding
    private lateinit var appearancePanel: View
    private lateinit var backgroundBackRow: View
    private lateinit var backgroundGrid: GridLayout
    private lateinit var themeBackRow: View

    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO
    private var committedBackgroundMode: AppBackgroundMode = AppBackgroundMode.DEFAULT

    /**
     * Insertion-ordered maps keep cards in the same order as the choices and entries they were
     * built from.
     */
    private val themeOptionCards = linkedMapOf<AppThemeMode, View>()
    private val themeOptionLabels = linkedMapOf<AppThemeMode, TextView>()
    private val backgroundOptionCards = linkedMapOf<AppBackgroundMode, View>()
    private val backgroundOptionLabels = linkedMapOf<AppBackgroundMode, TextView>()

    private fun createThemeChoiceCard(choice: ThemeChoice): Pair<View, TextView> {
        val card = LinearLayout(this).apply {
            id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundResource(R.drawable.bg_list_item)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            // Removing the state animator keeps focus and press from animating the card's
            // elevation.
            stateListAnimator = null
            layoutParams = GridLayout.LayoutParams().apply {
                width = dp(124)
                height = dp(92)
                setMargins(dp(4), dp(4), dp(4), dp(4))
            }
        }

        val sample = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(42)
            )
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(choice.backgroundColor)
                setStroke(dp(1), choice.accentColor)
            }
            setPadding(dp(8), dp(8), dp(8), dp(8))
        }
        sample.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            setBackgroundColor(choice.panelColor)
        })
        sample.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(8), ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(choice.backgroundColor)
        })
        // The sample strip is the panel colour at weight 1, an 8 dp gap in the background colour,
        // then the accent at weight 0.36. At 124 dp wide, 88 dp of strip is left after padding,
        // and the 80 dp that remain after the gap split into about 59 dp and 21 dp.
        sample.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.36f)
            setBackgroundColor(choice.accentColor)
        })

        val label = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(6)
            }
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setText(choice.labelResId)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(sample)
        card.addView(label)
        // The label is returned with the card so the selection refresh can recolour it.
        return card to label
    }

    // Theme cards sit in a five-column grid; link each card to its neighbours for D-pad navigation.
    private fun wireThemeFocusGraph() {
        // Choices without a card are dropped, so indexes follow the built cards only and the
        // column maths stays consistent with what is on screen.
        val cards = themeChoices().mapNotNull { themeOptionCards[it.mode] }
        cards.forEachIndexed { index, card ->
            val column = index % 5
            // Edges point at the card itself so the D-pad stops there instead of jumping to an
            // unrelated view.
            card.nextFocusLeftId = if (column > 0) cards[index - 1].id else card.id
            card.nextFocusRightId = if (column < 4 && index + 1 < cards.size) cards[index + 1].id else card.id
            card.nextFocusUpId = when {
                // Only the first row leaves the grid, and it goes up to the back row.
                index >= 5 -> cards[index - 5].id
                else -> themeBackRow.id
            }
            card.nextFocusDownId = if (index + 5 < cards.size) cards[index + 5].id else card.id
        }
    }

    private fun openThemePage() {
        selectPage(Settings2Page.THEME, requestFocus = false)
        // Posted so focus is requested after the newly selected page has been laid out.
        binding.root.post {
            val current = themeOptionCards[AppThemeStorage.load(this)]
            // The back row steps down into the active theme's card; without a matching card it has
            // no down target.
            themeBackRow.nextFocusDownId = current?.id ?: View.NO_ID
            (current ?: themeBackRow).requestFocus()
        }
    }

    private fun themeChoices(): List<ThemeChoice> = listOf(
        themeChoice(AppThemeMode.PERFORMANCE, R.string.settings2_color_performance, "#08090B", "#171A20", "#AAB7C4"),
        themeChoice(AppThemeMode.FIRE_TV_NATIVE_DARK, R.string.settings2_color_slate, "#0D0D0F", "#1A1F24", "#1E88E5"),
        themeChoice(AppThemeMode.CINEMATIC_PLAYER, R.string.settings2_color_cinema, "#0F0D0D", "#24201A", "#FB8C00"),
        themeChoice(AppThemeMode.SIMPLE_BOTTOM, R.string.settings2_color_ocean, "#0D0D0F", "#1F1A24", "#8E24AA"),
        themeChoice(AppThemeMode.CRIMSON, R.string.settings2_color_crimson, "#0D0D0D", "#241A1A", "#E53935"),
        themeChoice(AppThemeMode.EMERALD, R.string.settings2_color_emerald, "#0D0D0D", "#1A241A", "#43A047"),
        themeChoice(AppThemeMode.WHITE, R.string.settings2_color_white, "#0D0D0D", "#222222", "#F5F5F5"),
        themeChoice(AppThemeMode.ROSE, R.string.settings2_color_rose, "#0D0D0D", "#241A1F", "#D81B60"),
        themeChoice(AppThemeMode.ICE, R.string.settings2_color_ice, "#071017", "#122733", "#54CBEF"),
        themeChoice(AppThemeMode.BLUE_HAZE, R.string.settings2_color_blue_haze, "#0B1018", "#1A2635", "#4E86C6"),
        themeChoice(AppThemeMode.DEEP_FJORD, R.string.settings2_color_deep_fjord, "#071213", "#10292D", "#258F91"),
        themeChoice(AppThemeMode.MIST_GRAPHITE, R.string.settings2_color_mist_graphite, "#0E1012", "#22262B", "#8493A3"),
        themeChoice(AppThemeMode.ARCTIC_VEIL, R.string.settings2_color_arctic_veil, "#091117", "#172833", "#8ADCEA"),
        themeChoice(AppThemeMode.SILENT_TEAL, R.string.settings2_color_silent_teal, "#081110", "#142A27", "#2A837A"),
        themeChoice(AppThemeMode.VIOLET_FOG, R.string.settings2_color_violet_fog, "#100D14", "#28202F", "#8C6E9E")
    )

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    private fun themeChoice(
        mode: AppThemeMode,
        @StringRes labelResId: Int,
        background: String,
        panel: String,
        accent: String
    ) = ThemeChoice(
        mode,
        labelResId,
        Color.parseColor(background),
        Color.parseColor(panel),
        Color.parseColor(accent)
    )

    private fun refreshThemeSelection() {
        val active = AppThemeStorage.load(this)
        val current = themeOptionCards[active]
        themeBackRow.nextFocusDownId = current?.id ?: View.NO_ID
        themeOptionCards.forEach { (mode, card) ->
            val selected = mode == active
            card.isSelected = selected
            // The active choice's label uses the accent colour and every other label uses the
            // normal text colour.
            themeOptionLabels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
            )
        }
    }

    private fun buildBackgroundGrid() {
        // Loaded before the cards are built so the closing refresh marks the stored mode as
        // selected.
        committedBackgroundMode = AppBackgroundStorage.load(this)
        // Clearing both the grid and the maps lets the grid be rebuilt without keeping stale cards
        // or ids.
        backgroundGrid.removeAllViews()
        backgroundOptionCards.clear()
        backgroundOptionLabels.clear()

        AppBackgroundMode.entries.forEach { mode ->
            val card = LinearLayout(this).apply {
                id = View.generateViewId()
                orientation = LinearLayout.VERTICAL
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = true
                setBackgroundResource(R.drawable.bg_list_item)
                setPadding(dp(6), dp(6), dp(6), dp(6))
                stateListAnimator = null
                layoutParams = GridLayout.LayoutParams().apply {
                    width = dp(124)
                    height = dp(100)
                    setMargins(dp(4), dp(4), dp(4), dp(4))
                }
            }

            val thumb = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(60)
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A zero resource id means the mode has no preview image, so the theme background
                // colour is shown instead.
                if (mode.previewResId != 0) {
                    setImageResource(mode.previewResId)
                } else {
                    setBackgroundColor(resolveThemeColor(R.attr.stbColorBg))
                }
            }

            val label = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(5) }
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setText(mode.labelResId)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTypeface(typeface, Typeface.BOLD)
            }

            card.addView(thumb)
            card.addView(label)
            // Focusing a card previews its background without saving it.
            card.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus && currentPage == Settings2Page.BACKGROUND) {
                    AppBackgroundHelper.apply(binding.root, mode)
                    AppTransparencyHelper.apply(binding.root, backgroundMode = mode)
                }
            }
            card.setOnClickListener {
                committedBackgroundMode = mode
                // Saved before applying so the stored mode and the shown background agree.
                AppBackgroundStorage.save(this, committedBackgroundMode)
                AppBackgroundHelper.apply(binding.root, committedBackgroundMode)
                AppTransparencyHelper.apply(binding.root)
                refreshBackgroundSelection()
                refreshAppearanceRows()
                updateResultState()
                // Posted so focus returns to the clicked card after the refreshes above have run.
                binding.root.post { card.requestFocus() }
            }
            backgroundGrid.addView(card)
            backgroundOptionCards[mode] = card
            backgroundOptionLabels[mode] = label
        }

        // Cards are stored in entry order, so the first five are the top row and lead up to the
        // back row.
        backgroundOptionCards.values.take(5).forEach { card ->
            card.nextFocusUpId = backgroundBackRow.id
        }
        refreshBackgroundSelection()
    }

    private fun openBackgroundPage() {
        // Reapplying the stored mode clears any preview still shown from an earlier visit.
        committedBackgroundMode = AppBackgroundStorage.load(this)
        AppBackgroundHelper.apply(binding.root, committedBackgroundMode)
        selectPage(Settings2Page.BACKGROUND, requestFocus = false)
        binding.root.post {
            val current = backgroundOptionCards[committedBackgroundMode]
            backgroundBackRow.nextFocusDownId = current?.id ?: View.NO_ID
            (current ?: backgroundBackRow).requestFocus()
        }
    }

    private fun returnToAppearancePage(focusTarget: View) {
        // Leaving the page drops any unsaved focus preview and restores the stored background.
        AppBackgroundHelper.apply(binding.root, AppBackgroundStorage.load(this))
        AppTransparencyHelper.apply(binding.root)
        refreshAppearanceRows()
        selectPage(Settings2Page.APPEARANCE, requestFocus = false)
        focusTarget.requestFocus()
        // Focus is requested again after the next layout pass, and the appearance page is selected
        // again if it is no longer current or visible.
        binding.root.post {
            if (currentPage != Settings2Page.APPEARANCE || appearancePanel.visibility != View.VISIBLE) {
                selectPage(Settings2Page.APPEARANCE, requestFocus = false)
            }
            focusTarget.requestFocus()
        }
    }

    private fun refreshBackgroundSelection() {
        backgroundOptionCards.forEach { (mode, card) ->
            val selected = mode == committedBackgroundMode
            card.isSelected = selected
            backgroundOptionLabels[mode]?.setTextColor(
                resolveThemeColor(if (selected) R.attr.stbColorAccent else R.attr.stbColorText)
            )
        }
    }

}
