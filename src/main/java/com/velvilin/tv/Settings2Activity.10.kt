package com.velvilin.tv

import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode

class Settings2Activity : AppCompatActivity() {

    private lateinit var binding: ActivitySettings2Binding
    private var suppressSelectionCallbacks: Boolean = false
    private var activeSingleChoiceDialog: AlertDialog? = null

    // Theme card and badge references.
    private lateinit var themeValueText: TextView
    private lateinit var themeWhiteCard: View
    private lateinit var themeWhiteBadge: View
    private lateinit var themeCrimsonCard: View
    private lateinit var themeCrimsonBadge: View
    private lateinit var themeOceanCard: View
    private lateinit var themeOceanBadge: View
    private lateinit var themeVioletCard: View
    private lateinit var themeVioletBadge: View
    private lateinit var themeEmeraldCard: View
    private lateinit var themeEmeraldBadge: View
    private lateinit var themeAmberCard: View
    private lateinit var themeAmberBadge: View
    private lateinit var themeRoseCard: View
    private lateinit var themeRoseBadge: View

    private lateinit var homeLayoutValueText: TextView

    private fun showTransparencyDialog() {
        val modes = AppTransparencyMode.entries.toList()
        val labels = modes.map { getString(it.labelResId) }

        // indexOf gives -1 when the stored mode is not in the list, so no row is marked checked.
        showSingleChoiceDialog(R.string.settings2_transparency_title, labels, modes.indexOf(AppTransparencyStorage.load(this))) { index ->
            val selected = modes[index]
            // Compares against a fresh load rather than the value at dialog open, so picking the
            // current mode writes and refreshes nothing.
            if (selected != AppTransparencyStorage.load(this)) {
                AppTransparencyStorage.save(this, selected)
                AppTransparencyHelper.apply(binding.root, selected)
                refreshAppearanceRows()
                updateResultState()
            }
        }
    }

    private fun showHomeLayoutDialog() {
        val modes = listOf(
            HomeLayoutMode.CLASSIC,
            HomeLayoutMode.GRID
        )
        val labels = modes.map { getString(it.labelResId) }
        val currentMode = HomeLayoutStorage.load(this)
        showSingleChoiceDialog(
            titleResId = R.string.settings2_home_layout_title,
            options = labels,
            checkedIndex = modes.indexOf(currentMode).coerceAtLeast(0)
        ) { index ->
            modes.getOrNull(index)?.let { updateHomeLayoutMode(it) }
        }
    }

    private fun showLanguageDialog() {
        val languageOptions = listOf(
            null to R.string.settings2_language_system,
            "en" to R.string.settings2_language_english,
            "es" to R.string.settings2_language_spanish,
            "hi" to R.string.settings2_language_hindi,
            "ur" to R.string.settings2_language_urdu,
            "pa" to R.string.settings2_language_punjabi,
            "gu" to R.string.settings2_language_gujarati
        )
        val savedLanguageTag = normalizeLocaleTag(AppLocaleStorage.load(this))
        // Both sides go through normalizeLocaleTag, so spelling variants of the same tag match. An
        // unmatched saved tag falls back to the System row at index 0.
        val checkedIndex = languageOptions.indexOfFirst { normalizeLocaleTag(it.first) == savedLanguageTag }.coerceAtLeast(0)
        val labels = languageOptions.map { getString(it.second) }
        showSingleChoiceDialog(
            titleResId = R.string.settings2_language_title,
            options = labels,
            checkedIndex = checkedIndex
        ) { index ->
            val selectedLanguageTag = languageOptions.getOrNull(index)?.first
            // savedLanguageTag was captured when the dialog opened; a null tag selects the system
            // language.
            if (normalizeLocaleTag(selectedLanguageTag) != savedLanguageTag) {
                AppLocaleStorage.save(this, selectedLanguageTag)
                AppLocaleHelper.applyLocaleTag(selectedLanguageTag)
                refreshAppearanceRows()
                updateResultState()
                // recreate() rebuilds the screen so strings load in the new locale.
                recreate()
            }
        }
    }

    private fun showPosterSizeDialog() {
        val modes = MoviePosterSizeMode.entries.toList()
        val labels = modes.map { getString(it.labelResId) }

        showSingleChoiceDialog(R.string.settings2_poster_size_title, labels, modes.indexOf(MoviePosterSizeStorage.load(this))) { index ->
            val selected = modes[index]
            if (selected != MoviePosterSizeStorage.load(this)) {
                MoviePosterSizeStorage.save(this, selected)
                refreshLayoutRows()
                updateResultState()
            }
        }
    }

    private fun showPosterCornerDialog() {
        val modes = PosterCornerStyleMode.entries.toList()
        val labels = modes.map { getString(it.labelResId) }

        showSingleChoiceDialog(R.string.settings2_corner_title, labels, modes.indexOf(PosterCornerStyleStorage.load(this))) { index ->
            val selected = modes[index]
            if (selected != PosterCornerStyleStorage.load(this)) {
                PosterCornerStyleStorage.save(this, selected)
                refreshLayoutRows()
                updateResultState()
            }
        }
    }

    private fun showSingleChoiceDialog(
        titleResId: Int,
        options: List<String>,
        checkedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        // The wrapper and the builder both use the stored theme's dialog style, so rows and dialog
        // chrome match.
        val dialogThemeResId = AppThemeStorage.load(this).dialogThemeResId
        val themedContext = ContextThemeWrapper(this, dialogThemeResId)
        val listContainer = LinearLayout(themedContext).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(2), dp(4), dp(2))
        }
        // Row that receives focus when the dialog opens: the checked one, else the first.
        var preferredFocusView: View? = null

        options.forEachIndexed { index, label ->
            val optionRow = LinearLayout(themedContext).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = getDrawable(R.drawable.bg_list_item)
                isClickable = true
                isFocusable = true
                // Lets rows take D-pad focus even in touch mode, which requestFocus on show relies
                // on.
                isFocusableInTouchMode = true
                minimumHeight = dp(60)
                setPadding(dp(16), dp(14), dp(16), dp(14))
            }

            val optionLabel = TextView(themedContext).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = label
                // The checked row is marked three ways: accent colour, bold text and a visible
                // badge.
                setTextColor(resolveThemeColor(if (index == checkedIndex) R.attr.stbColorAccent else R.attr.stbColorText))
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f)
                setTypeface(typeface, if (index == checkedIndex) Typeface.BOLD else Typeface.NORMAL)
            }

            val checkedBadge = TextView(themedContext).apply {
                text = getString(R.string.settings2_selected_badge)
                visibility = if (index == checkedIndex) View.VISIBLE else View.GONE
                background = getDrawable(R.drawable.bg_badge)
                setTextColor(resolveThemeColor(R.attr.stbColorText))
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(10), dp(4), dp(10), dp(4))
            }

            optionRow.addView(optionLabel)
            optionRow.addView(checkedBadge)
            optionRow.setOnClickListener {
                onSelected(index)
                // onSelected runs before dismiss, so a callback that calls recreate() still finds
                // this dialog in activeSingleChoiceDialog and dismisses it.
                activeSingleChoiceDialog?.dismiss()
            }

            val rowParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                if (index > 0) topMargin = dp(10)
            }

            listContainer.addView(optionRow, rowParams)
            // The first row claims focus because nothing has yet; the checked row later replaces
            // it. With checkedIndex -1, focus stays on the first row.
            if (index == checkedIndex || preferredFocusView == null) {
                preferredFocusView = optionRow
            }
        }

        val scrollContainer = ScrollView(themedContext).apply {
            isFillViewport = true
            addView(
                listContainer,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        // Scales only the option rows; the title and the cancel button are outside this tree.
        AppFontScaleHelper.applyToViewTree(scrollContainer)

        val dialog = MaterialAlertDialogBuilder(themedContext, dialogThemeResId)
            .setTitle(titleResId)
            .setView(scrollContainer)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        activeSingleChoiceDialog = dialog
        dialog.setOnShowListener {
            // Focus is requested on show, once the rows are attached to the dialog window.
            preferredFocusView?.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                resolveThemeColor(R.attr.stbColorAccent)
            )
        }
        dialog.setOnDismissListener {
            // Clears the field only if it still points at this dialog, so dismissing an older
            // dialog never drops the reference to a newer one.
            if (activeSingleChoiceDialog == dialog) {
                activeSingleChoiceDialog = null
            }
        }
        dialog.show()
        // Applied after show(), when the dialog's decor view holds the full content.
        dialog.window?.decorView?.let { AppTransparencyHelper.apply(it) }
    }

    private fun syncUiFromStorage() {
        // Raised while widgets are set from storage, so selection listeners can tell these changes
        // from user input.
        suppressSelectionCallbacks = true
        refreshThemeCards()
        refreshLayoutCards()
        refreshAppearanceRows()
        refreshLayoutRows()
        refreshPlaybackRows()
        refreshManageCategoriesRows()
        suppressSelectionCallbacks = false
    }

    private fun refreshThemeCards() {
        val currentMode = AppThemeStorage.load(this)
        themeValueText.setText(themeLabelResId(currentMode))
        updateSelectableCard(themeWhiteCard, themeWhiteBadge, currentMode == AppThemeMode.WHITE)
        updateSelectableCard(themeCrimsonCard, themeCrimsonBadge, currentMode == AppThemeMode.CRIMSON)
        // Card names differ from mode names; these pairings are what tie each card to its mode.
        updateSelectableCard(themeOceanCard, themeOceanBadge, currentMode == AppThemeMode.FIRE_TV_NATIVE_DARK)
        updateSelectableCard(themeVioletCard, themeVioletBadge, currentMode == AppThemeMode.SIMPLE_BOTTOM)
        updateSelectableCard(themeEmeraldCard, themeEmeraldBadge, currentMode == AppThemeMode.EMERALD)
        updateSelectableCard(themeAmberCard, themeAmberBadge, currentMode == AppThemeMode.CINEMATIC_PLAYER)
        updateSelectableCard(themeRoseCard, themeRoseBadge, currentMode == AppThemeMode.ROSE)
        refreshThemeSelection()
    }

    private fun refreshLayoutCards() {
        homeLayoutValueText.setText(HomeLayoutStorage.load(this).labelResId)
    }
}
