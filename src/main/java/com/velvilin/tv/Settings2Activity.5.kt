package com.velvilin.tv

import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.databinding.ActivitySettings2Binding
import com.velvilin.tv.model.AppThemeMode

class Settings2Activity : AppCompatActivity() {
    private lateinit var binding: ActivitySettings2Binding
    private lateinit var themeGrid: GridLayout
    private lateinit var themeRow: View
    private lateinit var amoledModeRow: View
    private lateinit var pureBlackSurfacesRow: View
    private lateinit var backgroundRow: View
    private lateinit var transparencyRow: View
    private lateinit var languageRow: View
    private lateinit var fontRow: View
    private lateinit var fontSizeRow: View
    private lateinit var amoledModeSwitch: SwitchMaterial
    private lateinit var pureBlackSurfacesSwitch: SwitchMaterial
    private lateinit var backgroundBackRow: View
    private lateinit var transparencyBackRow: View
    private lateinit var languageBackRow: View
    private lateinit var fontFamilyBackRow: View
    private lateinit var fontSizeBackRow: View
    private lateinit var themeBackRow: View
    private lateinit var themeWhiteCard: View
    private lateinit var themeCrimsonCard: View
    private lateinit var themeOceanCard: View
    private lateinit var themeVioletCard: View
    private lateinit var themeEmeraldCard: View
    private lateinit var themeAmberCard: View
    private lateinit var themeRoseCard: View
    /**
     * Linked maps keep the order of themeChoices(), which is the order the cards are added to the
     * grid.
     */
    private val themeOptionCards = linkedMapOf<AppThemeMode, View>()
    private val themeOptionLabels = linkedMapOf<AppThemeMode, TextView>()

    private fun bindAppearanceControls() {
        // The pure-black row shares the AMOLED row's up and down targets, and the AMOLED row moves
        // down straight to the background row, so D-pad down from the AMOLED row skips the
        // pure-black row.
        themeRow.nextFocusDownId = amoledModeRow.id
        amoledModeRow.nextFocusUpId = themeRow.id
        amoledModeRow.nextFocusDownId = backgroundRow.id
        pureBlackSurfacesRow.nextFocusUpId = themeRow.id
        pureBlackSurfacesRow.nextFocusDownId = backgroundRow.id
        backgroundRow.nextFocusUpId = amoledModeRow.id

        themeRow.setOnClickListener { openThemePage() }
        // Each back row gets the row that opened its page, so that row is the one returned to.
        themeBackRow.setOnClickListener { returnToAppearancePage(themeRow) }
        themeWhiteCard.setOnClickListener { updateThemeMode(AppThemeMode.WHITE) }
        themeCrimsonCard.setOnClickListener { updateThemeMode(AppThemeMode.CRIMSON) }
        themeOceanCard.setOnClickListener { updateThemeMode(AppThemeMode.FIRE_TV_NATIVE_DARK) }
        themeVioletCard.setOnClickListener { updateThemeMode(AppThemeMode.SIMPLE_BOTTOM) }
        themeEmeraldCard.setOnClickListener { updateThemeMode(AppThemeMode.EMERALD) }
        themeAmberCard.setOnClickListener { updateThemeMode(AppThemeMode.CINEMATIC_PLAYER) }
        themeRoseCard.setOnClickListener { updateThemeMode(AppThemeMode.ROSE) }

        bindSwitchRow(amoledModeRow, amoledModeSwitch) { enabled ->
            val current = AppAmoledStorage.load(this)
            // Only a real change is stored and reapplied; a report of the state already stored
            // does nothing.
            if (enabled != current.enabled) {
                AppAmoledStorage.saveEnabled(this, enabled)
                applyStoredSurfaceAppearance()
                refreshAppearanceRows()
                updateResultState()
                // Focus is posted so it is requested after the appearance refresh above has
                // finished, not during it.
                binding.root.post {
                    amoledModeRow.requestFocus()
                }
            }
        }
        bindSwitchRow(pureBlackSurfacesRow, pureBlackSurfacesSwitch) { enabled ->
            val current = AppAmoledStorage.load(this)
            if (enabled != current.pureBlackSurfaces) {
                AppAmoledStorage.savePureBlackSurfaces(this, enabled)
                applyStoredSurfaceAppearance()
                refreshAppearanceRows()
                updateResultState()
                binding.root.post { pureBlackSurfacesRow.requestFocus() }
            }
        }
        // The background page is only reachable while AMOLED mode is off.
        backgroundRow.setOnClickListener {
            // Storage is read at click time, so toggling AMOLED mode takes effect here without
            // rebinding the listener.
            if (!AppAmoledStorage.load(this).enabled) {
                openBackgroundPage()
            }
        }
        backgroundBackRow.setOnClickListener { returnToAppearancePage(backgroundRow) }
        transparencyRow.setOnClickListener { openTransparencyPage() }
        transparencyBackRow.setOnClickListener { returnToAppearancePage(transparencyRow) }
        fontRow.setOnClickListener { openFontFamilyPage() }
        fontFamilyBackRow.setOnClickListener { returnToAppearancePage(fontRow) }
        fontSizeRow.setOnClickListener { openFontSizePage() }
        fontSizeBackRow.setOnClickListener { returnToAppearancePage(fontSizeRow) }
        languageRow.setOnClickListener { openLanguagePage() }
        languageBackRow.setOnClickListener { returnToAppearancePage(languageRow) }
    }

    private fun buildThemeGrid() {
        // Clearing the grid and both maps first lets this run again without leaving stale cards or
        // old entries.
        themeGrid.removeAllViews()
        themeOptionCards.clear()
        themeOptionLabels.clear()
        themeChoices().forEach { choice ->
            val (card, labelView) = createThemeChoiceCard(choice)
            card.setOnClickListener { updateThemeMode(choice.mode) }
            themeGrid.addView(card)
            themeOptionCards[choice.mode] = card
            themeOptionLabels[choice.mode] = labelView
        }
        // Focus links are wired only after every card is in the grid and the maps.
        wireThemeFocusGraph()
        refreshThemeSelection()
    }

}
