package com.velvilin.tv

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.data.CategoryVisibilityStorage
import com.velvilin.tv.data.PortalStorage
import com.velvilin.tv.data.RadioVisibilityStorage
import com.velvilin.tv.model.AppActivationState
import com.velvilin.tv.network.ActivationService
import com.velvilin.tv.network.AppUpdateInfo
import com.velvilin.tv.network.PortalPairingService
import com.velvilin.tv.ui.SettingsCategoryAdapter

class Settings2Activity : AppCompatActivity() {

    private lateinit var menuAppearanceItem: View
    private lateinit var menuLayoutItem: View
    private lateinit var menuPlaybackItem: View
    private lateinit var menuDeviceInfoItem: View
    private lateinit var menuApplicationInfoItem: View
    private lateinit var menuUpdateMacItem: View
    private lateinit var menuClearCacheItem: View
    private lateinit var menuManageCategoriesItem: View
    private lateinit var menuSupportItem: View

    private lateinit var showRadioRow: View
    private lateinit var clearTemporaryCacheRow: View
    private lateinit var clearHistoryRow: View
    private lateinit var clearPlaybackProgressRow: View
    private lateinit var clearLocalFavoritesRow: View
    private lateinit var clearLiveFavoritesRow: View
    private lateinit var resetAppearanceRow: View
    private lateinit var updateMacActionButton: Button
    private lateinit var clearCacheActionButton: Button
    private lateinit var manageCategoriesTvRecycler: RecyclerView
    private lateinit var manageCategoriesMovieRecycler: RecyclerView
    private lateinit var macAddressEdit: EditText
    private lateinit var deviceInfoUpdateDownloadButton: Button
    private lateinit var showRadioSwitch: SwitchMaterial
    private lateinit var clearTemporaryCacheSwitch: SwitchMaterial
    private lateinit var clearHistorySwitch: SwitchMaterial
    private lateinit var clearPlaybackProgressSwitch: SwitchMaterial
    private lateinit var clearLocalFavoritesSwitch: SwitchMaterial
    private lateinit var clearLiveFavoritesSwitch: SwitchMaterial
    private lateinit var resetAppearanceSwitch: SwitchMaterial

    private lateinit var activationCodeEdit: EditText
    private lateinit var activationActivateButton: Button

    private lateinit var settingsTvCategoryAdapter: SettingsCategoryAdapter
    private lateinit var settingsMovieCategoryAdapter: SettingsCategoryAdapter

    private lateinit var portalStorage: PortalStorage
    private lateinit var activationStorage: ActivationStorage
    private lateinit var categoryVisibilityStorage: CategoryVisibilityStorage
    internal lateinit var activationService: ActivationService
    internal lateinit var portalPairingService: PortalPairingService

    private var activationState: AppActivationState = AppActivationState()
    private var activationStatusMessage: String = ""
    private var activationStatusIsError: Boolean = false
    private var categoriesChanged: Boolean = false
    private var latestAppUpdateInfo: AppUpdateInfo? = null
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO

    private fun bindMenu() {
        bindMenuItem(menuAppearanceItem, Settings2Page.APPEARANCE)
        bindMenuItem(menuLayoutItem, Settings2Page.LAYOUT)
        bindMenuItem(menuPlaybackItem, Settings2Page.PLAYBACK)
        bindMenuItem(menuDeviceInfoItem, Settings2Page.DEVICE_INFO)
        bindMenuItem(menuApplicationInfoItem, Settings2Page.APPLICATION_INFO)
        bindMenuItem(menuUpdateMacItem, Settings2Page.UPDATE_MAC)
        bindMenuItem(menuClearCacheItem, Settings2Page.CLEAR_CACHE)
        bindMenuItem(menuManageCategoriesItem, Settings2Page.MANAGE_CATEGORIES)
        bindMenuItem(menuSupportItem, Settings2Page.SUPPORT)
    }

    private fun bindMenuItem(item: View, page: Settings2Page) {
        item.setOnClickListener { selectPage(page, requestFocus = true) }
        item.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Focus is already on this item, so the page is shown without asking for focus
                // again.
                selectPage(page, requestFocus = false)
            } else if (menuViewForPage(currentPage).id != item.id) {
                item.isSelected = false
            }
        }
        // D-pad right moves focus from the menu into the page content.
        item.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Key-up events and every other key fall through to default handling; only the
                // down press of D-pad right is taken.
                false
            } else {
                // The key is consumed even when the page has nothing focusable, so focus then
                // stays on the menu item.
                firstFocusableForPage(page)?.requestFocus()
                true
            }
        }
    }

    private fun initializeRelocatedSettingsState() {
        // Storages and services are created before the saved activation state is loaded from them.
        portalStorage = PortalStorage(this)
        activationStorage = ActivationStorage(this)
        categoryVisibilityStorage = CategoryVisibilityStorage(this)
        activationService = ActivationService()
        portalPairingService = PortalPairingService()
        activationState = activationStorage.load()
        // A zero check time means activation was never checked, so no status message is shown and
        // the state is not treated as an error.
        activationStatusMessage = if (activationState.lastCheckedAtMillis > 0L) {
            buildActivationFriendlyStatusMessage(activationState.normalizedStatus, "")
        } else {
            ""
        }
        // An error is shown only after at least one check that found no paid access.
        activationStatusIsError =
            activationState.lastCheckedAtMillis > 0L && !activationState.allowsPaidAccess()
        loadCategoryVisibilityState()
        settingsTvCategoryAdapter = SettingsCategoryAdapter(TvCategoryToggleListener(this))
        settingsMovieCategoryAdapter = SettingsCategoryAdapter(MovieCategoryToggleListener(this))
    }

    private fun bindRelocatedSettingsControls() {
        manageCategoriesTvRecycler.layoutManager = LinearLayoutManager(this)
        manageCategoriesTvRecycler.adapter = settingsTvCategoryAdapter
        // No item animations, so toggled rows redraw in place.
        manageCategoriesTvRecycler.itemAnimator = null
        // Adapter changes do not resize the list, so updates skip a full relayout.
        manageCategoriesTvRecycler.setHasFixedSize(true)
        // Keeps up to 24 off-screen rows ready to reuse instead of rebinding them while scrolling.
        manageCategoriesTvRecycler.setItemViewCacheSize(24)
        manageCategoriesMovieRecycler.layoutManager = LinearLayoutManager(this)
        manageCategoriesMovieRecycler.adapter = settingsMovieCategoryAdapter
        manageCategoriesMovieRecycler.itemAnimator = null
        manageCategoriesMovieRecycler.setHasFixedSize(true)
        manageCategoriesMovieRecycler.setItemViewCacheSize(24)

        bindSwitchRow(showRadioRow, showRadioSwitch) { enabled ->
            if (enabled != RadioVisibilityStorage.load(this)) {
                RadioVisibilityStorage.save(this, enabled)
                categoriesChanged = true
                updateResultState()
            }
        }

        updateMacActionButton.setOnClickListener { showUpdateMacConfirmationDialog() }

        listOf(
            clearTemporaryCacheRow to clearTemporaryCacheSwitch,
            clearHistoryRow to clearHistorySwitch,
            clearPlaybackProgressRow to clearPlaybackProgressSwitch,
            clearLocalFavoritesRow to clearLocalFavoritesSwitch,
            clearLiveFavoritesRow to clearLiveFavoritesSwitch,
            resetAppearanceRow to resetAppearanceSwitch
        ).forEach { (row, switchView) ->
            bindSwitchRow(row, switchView) { setClearCacheStatus("", isError = false) }
        }

        clearCacheActionButton.setOnClickListener { showClearCacheConfirmationDialog() }
        deviceInfoUpdateDownloadButton.setOnClickListener {
            // Copied to a local so the null check holds, since the property is a mutable var.
            val update = latestAppUpdateInfo
            // With no known update there is nothing to download, so an error notice is shown
            // instead.
            if (update == null) {
                setDeviceInfoUpdateStatus(
                    getString(R.string.settings2_update_notice_download_unavailable),
                    isError = true
                )
            } else {
                startAppUpdateApkDownload(update)
            }
        }
        macAddressEdit.setOnEditorActionListener { view, actionId, event ->
            onMacAddressEditorAction(view, actionId, event)
        }
        activationActivateButton.setOnClickListener { view -> onActivationActivateClick(view) }
        activationCodeEdit.setOnEditorActionListener { view, actionId, event ->
            onActivationCodeEditorAction(view, actionId, event)
        }
        activationCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                sequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            // The activation UI is refreshed on every edit to the code.
            override fun onTextChanged(
                sequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = updateActivationUi()

            override fun afterTextChanged(editable: Editable?) = Unit
        })
        // The watcher fires only on later edits, so the initial state is applied here.
        updateActivationUi()
        resetInlineDeviceUpdateQrPanel()
    }
}
