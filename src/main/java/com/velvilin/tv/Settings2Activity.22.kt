package com.velvilin.tv

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.AppLocaleStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode

class Settings2Activity : AppCompatActivity() {

    /**
     * Until another page is chosen, this is the page shown.
     */
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO

    private lateinit var menuAppearanceItem: View
    private lateinit var menuLayoutItem: View
    private lateinit var menuPlaybackItem: View
    private lateinit var menuDeviceInfoItem: View
    private lateinit var menuApplicationInfoItem: View
    private lateinit var menuUpdateMacItem: View
    private lateinit var menuClearCacheItem: View
    private lateinit var menuManageCategoriesItem: View
    private lateinit var menuSupportItem: View

    private lateinit var supportPanel: View

    private lateinit var deviceInfoPanel: View

    private lateinit var themeRow: View
    private lateinit var posterLayoutBackRow: View
    private lateinit var posterSizeBackRow: View
    private lateinit var posterCornerBackRow: View
    private lateinit var themeBackRow: View
    private lateinit var transparencyBackRow: View
    private lateinit var languageBackRow: View
    private lateinit var fontFamilyBackRow: View
    private lateinit var fontSizeBackRow: View
    private lateinit var backgroundBackRow: View
    private lateinit var homeLayoutGridCard: View
    private lateinit var playbackResumePromptRow: View
    private lateinit var clearTemporaryCacheRow: View
    private lateinit var showRadioRow: View

    private lateinit var macAddressEdit: EditText
    private lateinit var activationCodeEdit: EditText
    private lateinit var clearCacheActionButton: Button

    /**
     * Each map keeps its cards in the order they were added.
     */
    private val themeOptionCards = LinkedHashMap<AppThemeMode, View>()
    private val backgroundOptionCards = LinkedHashMap<AppBackgroundMode, View>()
    private val transparencyOptionCards = LinkedHashMap<AppTransparencyMode, View>()
    private val languageOptionCards = LinkedHashMap<String, View>()
    private val fontFamilyOptionCards = LinkedHashMap<AppFontFamilyMode, View>()
    private val fontSizeOptionCards = LinkedHashMap<AppFontSizeMode, View>()
    private val posterLayoutOptionCards = LinkedHashMap<HomeLayoutMode, View>()
    private val posterSizeOptionCards = LinkedHashMap<MoviePosterSizeMode, View>()
    private val posterCornerOptionCards = LinkedHashMap<PosterCornerStyleMode, View>()

    private var clearCacheBusy: Boolean = false

    private fun clearSettings2MenuSelection() {
        menuAppearanceItem.isSelected = false
        menuLayoutItem.isSelected = false
        menuPlaybackItem.isSelected = false
        menuDeviceInfoItem.isSelected = false
        menuApplicationInfoItem.isSelected = false
        menuUpdateMacItem.isSelected = false
        menuClearCacheItem.isSelected = false
        menuManageCategoriesItem.isSelected = false
        menuSupportItem.isSelected = false
    }

    private fun menuViewForPage(page: Settings2Page): View? {
        return when (normalizeSettings2Page(page)) {
            Settings2Page.APPEARANCE -> menuAppearanceItem
            Settings2Page.LAYOUT -> menuLayoutItem
            Settings2Page.PLAYBACK -> menuPlaybackItem
            Settings2Page.DEVICE_INFO -> menuDeviceInfoItem
            Settings2Page.APPLICATION_INFO -> menuApplicationInfoItem
            Settings2Page.UPDATE_MAC -> menuUpdateMacItem
            Settings2Page.CLEAR_CACHE -> menuClearCacheItem
            Settings2Page.MANAGE_CATEGORIES -> menuManageCategoriesItem
            Settings2Page.SUPPORT -> menuSupportItem
            // Appearance sub-pages have no menu item of their own, so the Appearance item stays
            // highlighted for them.
            Settings2Page.POSTER_LAYOUT,
            Settings2Page.POSTER_SIZE,
            Settings2Page.POSTER_CORNER,
            Settings2Page.THEME,
            Settings2Page.TRANSPARENCY,
            Settings2Page.LANGUAGE,
            Settings2Page.FONT_FAMILY,
            Settings2Page.FONT_SIZE,
            Settings2Page.BACKGROUND -> menuAppearanceItem
        }
    }

    private fun firstFocusableForPage(page: Settings2Page): View {
        return when (normalizeSettings2Page(page)) {
            Settings2Page.APPEARANCE -> themeRow
            // Focus starts on the card for the stored value. If that value has no card, the page's
            // back row is used instead.
            Settings2Page.THEME -> themeOptionCards[AppThemeStorage.load(this)] ?: themeBackRow
            Settings2Page.TRANSPARENCY -> transparencyOptionCards[AppTransparencyStorage.load(this)] ?: transparencyBackRow
            // Language cards are keyed by a string derived from the stored locale, not by the
            // locale value itself.
            Settings2Page.LANGUAGE -> languageOptionCards[languageOptionKey(AppLocaleStorage.load(this))] ?: languageBackRow
            Settings2Page.FONT_FAMILY -> fontFamilyOptionCards[AppFontFamilyStorage.load(this)] ?: fontFamilyBackRow
            Settings2Page.FONT_SIZE -> fontSizeOptionCards[AppFontSizeStorage.load(this)] ?: fontSizeBackRow
            Settings2Page.POSTER_LAYOUT -> posterLayoutOptionCards[HomeLayoutStorage.load(this)] ?: posterLayoutBackRow
            Settings2Page.POSTER_SIZE -> posterSizeOptionCards[MoviePosterSizeStorage.load(this)] ?: posterSizeBackRow
            Settings2Page.POSTER_CORNER -> posterCornerOptionCards[PosterCornerStyleStorage.load(this)] ?: posterCornerBackRow
            Settings2Page.BACKGROUND -> backgroundOptionCards[AppBackgroundStorage.load(this)] ?: backgroundBackRow
            Settings2Page.LAYOUT -> homeLayoutGridCard
            Settings2Page.PLAYBACK -> playbackResumePromptRow
            Settings2Page.DEVICE_INFO -> deviceInfoPanel
            Settings2Page.APPLICATION_INFO -> activationCodeEdit
            Settings2Page.UPDATE_MAC -> macAddressEdit
            Settings2Page.CLEAR_CACHE -> clearTemporaryCacheRow
            Settings2Page.MANAGE_CATEGORIES -> showRadioRow
            Settings2Page.SUPPORT -> supportPanel
        }
    }

    private fun showClearCacheConfirmationDialog() {
        // Calls are ignored while a clear is in progress, so a second dialog cannot be opened on
        // top of it.
        if (clearCacheBusy) return

        // The selection is captured once here. The positive button then clears exactly what the
        // message lists, even if the choices change while the dialog is open.
        val selection = currentClearDataSelection()
        // With nothing selected, no dialog opens. A no-selection status is shown and focus goes
        // back to the cache row.
        if (!selection.hasSelection) {
            setClearCacheStatus(getString(R.string.settings_clear_cache_no_selection), true)
            clearTemporaryCacheRow.requestFocus()
            return
        }

        // Each label gets its own bulleted line. For example, two choices give "- A\n- B".
        val selectedLabels = clearDataLabels(selection)
            .joinToString(separator = "\n") { label -> "- $label" }

        // The wrapping context and the dialog style both use the stored theme's dialog theme.
        val dialog = MaterialAlertDialogBuilder(
            ContextThemeWrapper(this, AppThemeStorage.load(this).dialogThemeResId),
            AppThemeStorage.load(this).dialogThemeResId
        )
            .setTitle(R.string.settings_clear_cache_confirmation_title)
            .setMessage(getString(R.string.settings_clear_cache_confirmation_message, selectedLabels))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.settings_clear_selected_button) { _, _ ->
                clearSelectedData(selection)
            }
            .create()

        // The cancel button takes the initial focus so nothing is cleared by accident.
        dialog.setOnShowListener {
            // The buttons are looked up in the show listener because that is where they exist. The
            // null-safe calls skip styling for any button that is absent.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
                requestFocus()
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            }
        }
        dialog.setOnDismissListener {
            // Runs for every kind of dismissal. Focus returns to the clear button only when no
            // clear is in progress and the clear page is still showing. Otherwise focus is left
            // where it is.
            if (!clearCacheBusy && currentPage == Settings2Page.CLEAR_CACHE) {
                clearCacheActionButton.requestFocus()
            }
        }
        dialog.show()
        // This runs after show() because the dialog builds its views when first shown. Before that
        // there would be no buttons or message to scale or make transparent.
        dialog.window?.decorView?.let {
            AppFontScaleHelper.applyToViewTree(it)
            AppTransparencyHelper.apply(it)
        }
    }

}
