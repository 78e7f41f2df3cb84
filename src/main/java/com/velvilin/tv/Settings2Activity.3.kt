package com.velvilin.tv

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Settings screen built from a menu of sections and one panel per section. Every view reference is
 * a lateinit field set only in bindViewReferences, so reading any of them before that method has
 * run throws UninitializedPropertyAccessException.
 */
class Settings2Activity : AppCompatActivity() {
    /**
     * Menu entries, one per settings section.
     */
    private lateinit var menuAppearanceItem: View
    private lateinit var menuLayoutItem: View
    private lateinit var menuPlaybackItem: View
    private lateinit var menuDeviceInfoItem: View
    private lateinit var menuApplicationInfoItem: View
    private lateinit var menuUpdateMacItem: View
    private lateinit var menuClearCacheItem: View
    private lateinit var menuManageCategoriesItem: View
    private lateinit var menuSupportItem: View

    /**
     * Panels for the appearance section. Each sub-panel below (theme, background, language, font
     * family, font size, poster layout, size, corner) comes with its own back row and a GridLayout
     * of choices, declared further down.
     */
    private lateinit var appearancePanel: View
    private lateinit var themePanel: View
    private lateinit var backgroundPanel: View
    private lateinit var languagePanel: View
    private lateinit var fontFamilyPanel: View
    private lateinit var fontSizePanel: View
    private lateinit var posterLayoutPanel: View
    private lateinit var posterSizePanel: View
    private lateinit var posterCornerPanel: View
    /**
     * Each toggle setting keeps two references, the row container and the SwitchMaterial inside
     * it, so the row and the switch can be addressed separately.
     */
    private lateinit var amoledModeRow: View
    private lateinit var amoledModeSwitch: SwitchMaterial
    private lateinit var pureBlackSurfacesRow: View
    private lateinit var pureBlackSurfacesSwitch: SwitchMaterial
    /**
     * The theme and background rows each have a value text beside them, separate from their option
     * grids.
     */
    private lateinit var themeRow: View
    private lateinit var themeValueText: TextView
    private lateinit var themeBackRow: View
    private lateinit var themeGrid: GridLayout
    private lateinit var backgroundRow: View
    private lateinit var backgroundValueText: TextView
    private lateinit var backgroundBackRow: View
    private lateinit var backgroundGrid: GridLayout
    private lateinit var languageBackRow: View
    private lateinit var languageGrid: GridLayout
    private lateinit var fontFamilyBackRow: View
    private lateinit var fontFamilyGrid: GridLayout
    private lateinit var fontSizeBackRow: View
    private lateinit var fontSizeGrid: GridLayout
    private lateinit var posterLayoutBackRow: View
    private lateinit var posterLayoutGrid: GridLayout
    private lateinit var posterSizeBackRow: View
    private lateinit var posterSizeGrid: GridLayout
    private lateinit var posterCornerBackRow: View
    private lateinit var posterCornerGrid: GridLayout
    private lateinit var layoutPanel: View
    private lateinit var playbackPanel: View
    private lateinit var deviceInfoPanel: View
    private lateinit var applicationInfoPanel: View
    private lateinit var clearCachePanel: View
    private lateinit var manageCategoriesPanel: View
    private lateinit var supportPanel: View

    /**
     * Target texts for the device information panel, one per shown value.
     */
    private lateinit var deviceInfoAppValueText: TextView
    private lateinit var deviceInfoVersionValueText: TextView
    private lateinit var deviceInfoModelValueText: TextView
    private lateinit var deviceInfoAndroidIdValueText: TextView
    private lateinit var deviceInfoNetworkValueText: TextView
    private lateinit var deviceInfoVirtualMacValueText: TextView
    private lateinit var deviceInfoPortalValueText: TextView
    private lateinit var deviceInfoWebsiteValueText: TextView

    /**
     * Each theme option is represented by a card view and a badge view.
     */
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

    /**
     * Row and current-value text pairs for the font, font size and language settings, plus the
     * home layout cards.
     */
    private lateinit var fontRow: View
    private lateinit var fontValueText: TextView
    private lateinit var fontSizeRow: View
    private lateinit var fontSizeValueText: TextView
    private lateinit var languageRow: View
    private lateinit var languageValueText: TextView
    private lateinit var homeLayoutClassicCard: View
    private lateinit var homeLayoutGridCard: View
    private lateinit var homeLayoutValueText: TextView
    private lateinit var posterLabelsRow: View
    private lateinit var posterLabelsSwitch: SwitchMaterial
    private lateinit var posterSizeRow: View
    private lateinit var posterSizeValueText: TextView
    private lateinit var posterCornerRow: View
    private lateinit var posterCornerValueText: TextView
    /**
     * Playback toggles follow the same row plus switch pairing as the appearance toggles.
     */
    private lateinit var playbackResumePromptRow: View
    private lateinit var playbackResumePromptSwitch: SwitchMaterial
    private lateinit var playbackAutoNextRow: View
    private lateinit var playbackAutoNextSwitch: SwitchMaterial
    private lateinit var playbackClockRow: View
    private lateinit var playbackClockSwitch: SwitchMaterial
    private lateinit var playbackAutoHideControlsRow: View
    private lateinit var playbackAutoHideControlsSwitch: SwitchMaterial

    /**
     * The update area within the device information panel, with its own title, message, download
     * button and status text.
     */
    private lateinit var deviceInfoUpdatePanel: View
    private lateinit var deviceInfoUpdateTitleText: TextView
    private lateinit var deviceInfoUpdateMessageText: TextView
    private lateinit var deviceInfoUpdateDownloadButton: Button
    private lateinit var deviceInfoUpdateStatusText: TextView

    /**
     * Activation area: value texts for device id, status and expiry, a code field with its button,
     * and a QR image.
     */
    private lateinit var activationDeviceIdValueText: TextView
    private lateinit var activationStatusValueText: TextView
    private lateinit var activationExpiryValueText: TextView
    private lateinit var activationCodeEdit: EditText
    private lateinit var activationActivateButton: Button
    private lateinit var activationMessageText: TextView
    private lateinit var activationStepsPanel: View
    private lateinit var activationQrImage: ImageView

    private lateinit var macAddressEdit: EditText

    /**
     * Clear-cache options: the size text, then one row plus switch per kind of stored data,
     * followed by a single action button and a status text.
     */
    private lateinit var clearCacheSizeText: TextView
    private lateinit var clearTemporaryCacheRow: View
    private lateinit var clearTemporaryCacheSwitch: SwitchMaterial
    private lateinit var clearHistoryRow: View
    private lateinit var clearHistorySwitch: SwitchMaterial
    private lateinit var clearPlaybackProgressRow: View
    private lateinit var clearPlaybackProgressSwitch: SwitchMaterial
    private lateinit var clearLocalFavoritesRow: View
    private lateinit var clearLocalFavoritesSwitch: SwitchMaterial
    private lateinit var clearLiveFavoritesRow: View
    private lateinit var clearLiveFavoritesSwitch: SwitchMaterial
    private lateinit var resetAppearanceRow: View
    private lateinit var resetAppearanceSwitch: SwitchMaterial
    private lateinit var clearCacheActionButton: Button
    private lateinit var clearCacheStatusText: TextView
    /**
     * The radio visibility toggle uses the same row plus switch pairing.
     */
    private lateinit var showRadioRow: View
    private lateinit var showRadioSwitch: SwitchMaterial

    /**
     * Separate category lists for TV and for movies.
     */
    private lateinit var manageCategoriesTvRecycler: RecyclerView
    private lateinit var manageCategoriesMovieRecycler: RecyclerView
    private lateinit var supportQrImage: ImageView

    // Looks up every settings view once and caches it in its field.
    private fun bindViewReferences() {
        // Must run before any field above is read. Each assignment is independent of the others,
        // so their order carries no meaning, and a new view field only needs one line here.
        menuAppearanceItem = view(R.id.settings2MenuAppearanceItem)
        menuLayoutItem = view(R.id.settings2MenuLayoutItem)
        menuPlaybackItem = view(R.id.settings2MenuPlaybackItem)
        menuDeviceInfoItem = view(R.id.settings2MenuDeviceInfoItem)
        menuApplicationInfoItem = view(R.id.settings2MenuApplicationInfoItem)
        menuUpdateMacItem = view(R.id.settings2MenuUpdateMacItem)
        menuClearCacheItem = view(R.id.settings2MenuClearCacheItem)
        menuManageCategoriesItem = view(R.id.settings2MenuManageCategoriesItem)
        menuSupportItem = view(R.id.settings2MenuSupportItem)
        // Panel references for every section and appearance sub-panel.
        appearancePanel = view(R.id.settings2AppearancePanel)
        themePanel = view(R.id.settings2ThemePanel)
        backgroundPanel = view(R.id.settings2BackgroundPanel)
        transparencyPanel = view(R.id.settings2TransparencyPanel)
        languagePanel = view(R.id.settings2LanguagePanel)
        fontFamilyPanel = view(R.id.settings2FontFamilyPanel)
        fontSizePanel = view(R.id.settings2FontSizePanel)
        posterLayoutPanel = view(R.id.settings2PosterLayoutPanel)
        posterSizePanel = view(R.id.settings2PosterSizePanel)
        posterCornerPanel = view(R.id.settings2PosterCornerPanel)
        // Toggle rows and their switches are bound next to each other, in the same pairing as
        // their declarations.
        amoledModeRow = view(R.id.settings2AmoledModeRow)
        amoledModeSwitch = view(R.id.settings2AmoledModeSwitch)
        pureBlackSurfacesRow = view(R.id.settings2PureBlackSurfacesRow)
        pureBlackSurfacesSwitch = view(R.id.settings2PureBlackSurfacesSwitch)
        themeRow = view(R.id.settings2ThemeRow)
        themeValueText = view(R.id.settings2ThemeValueText)
        themeBackRow = view(R.id.settings2ThemeBackRow)
        themeGrid = view(R.id.settings2ThemeGrid)
        backgroundRow = view(R.id.settings2BackgroundRow)
        backgroundValueText = view(R.id.settings2BackgroundValueText)
        transparencyRow = view(R.id.settings2TransparencyRow)
        transparencyValueText = view(R.id.settings2TransparencyValueText)
        backgroundBackRow = view(R.id.settings2BackgroundBackRow)
        backgroundGrid = view(R.id.settings2BackgroundGrid)
        transparencyBackRow = view(R.id.settings2TransparencyBackRow)
        transparencyGrid = view(R.id.settings2TransparencyGrid)
        languageBackRow = view(R.id.settings2LanguageBackRow)
        languageGrid = view(R.id.settings2LanguageGrid)
        fontFamilyBackRow = view(R.id.settings2FontFamilyBackRow)
        fontFamilyGrid = view(R.id.settings2FontFamilyGrid)
        fontSizeBackRow = view(R.id.settings2FontSizeBackRow)
        fontSizeGrid = view(R.id.settings2FontSizeGrid)
        posterLayoutBackRow = view(R.id.settings2PosterLayoutBackRow)
        posterLayoutGrid = view(R.id.settings2PosterLayoutGrid)
        posterSizeBackRow = view(R.id.settings2PosterSizeBackRow)
        posterSizeGrid = view(R.id.settings2PosterSizeGrid)
        posterCornerBackRow = view(R.id.settings2PosterCornerBackRow)
        posterCornerGrid = view(R.id.settings2PosterCornerGrid)
        layoutPanel = view(R.id.settings2LayoutPanel)
        playbackPanel = view(R.id.settings2PlaybackPanel)
        deviceInfoPanel = view(R.id.settings2DeviceInfoPanel)
        applicationInfoPanel = view(R.id.settings2ApplicationInfoPanel)
        updateMacPanel = view(R.id.settings2UpdateMacPanel)
        clearCachePanel = view(R.id.settings2ClearCachePanel)
        manageCategoriesPanel = view(R.id.settings2ManageCategoriesPanel)
        supportPanel = view(R.id.settings2SupportPanel)
        // Device information value texts.
        deviceInfoAppValueText = view(R.id.settings2DeviceInfoAppValueText)
        deviceInfoVersionValueText = view(R.id.settings2DeviceInfoVersionValueText)
        deviceInfoModelValueText = view(R.id.settings2DeviceInfoModelValueText)
        deviceInfoAndroidIdValueText = view(R.id.settings2DeviceInfoAndroidIdValueText)
        deviceInfoNetworkValueText = view(R.id.settings2DeviceInfoNetworkValueText)
        deviceInfoVirtualMacValueText = view(R.id.settings2DeviceInfoVirtualMacValueText)
        deviceInfoPortalValueText = view(R.id.settings2DeviceInfoPortalValueText)
        deviceInfoWebsiteValueText = view(R.id.settings2DeviceInfoWebsiteValueText)
        // Theme cards and badges are bound in pairs, one pair per theme option.
        themeWhiteCard = view(R.id.settings2ThemeWhiteCard)
        themeWhiteBadge = view(R.id.settings2ThemeWhiteBadge)
        themeCrimsonCard = view(R.id.settings2ThemeCrimsonCard)
        themeCrimsonBadge = view(R.id.settings2ThemeCrimsonBadge)
        themeOceanCard = view(R.id.settings2ThemeOceanCard)
        themeOceanBadge = view(R.id.settings2ThemeOceanBadge)
        themeVioletCard = view(R.id.settings2ThemeVioletCard)
        themeVioletBadge = view(R.id.settings2ThemeVioletBadge)
        themeEmeraldCard = view(R.id.settings2ThemeEmeraldCard)
        themeEmeraldBadge = view(R.id.settings2ThemeEmeraldBadge)
        themeAmberCard = view(R.id.settings2ThemeAmberCard)
        themeAmberBadge = view(R.id.settings2ThemeAmberBadge)
        themeRoseCard = view(R.id.settings2ThemeRoseCard)
        themeRoseBadge = view(R.id.settings2ThemeRoseBadge)
        fontRow = view(R.id.settings2FontRow)
        fontValueText = view(R.id.settings2FontValueText)
        fontSizeRow = view(R.id.settings2FontSizeRow)
        fontSizeValueText = view(R.id.settings2FontSizeValueText)
        languageRow = view(R.id.settings2LanguageRow)
        languageValueText = view(R.id.settings2LanguageValueText)
        homeLayoutClassicCard = view(R.id.settings2HomeLayoutClassicCard)
        homeLayoutGridCard = view(R.id.settings2HomeLayoutGridCard)
        homeLayoutValueText = view(R.id.settings2HomeLayoutValueText)
        posterLabelsRow = view(R.id.settings2PosterLabelsRow)
        posterLabelsSwitch = view(R.id.settings2PosterLabelsSwitch)
        posterSizeRow = view(R.id.settings2PosterSizeRow)
        posterSizeValueText = view(R.id.settings2PosterSizeValueText)
        posterCornerRow = view(R.id.settings2PosterCornerRow)
        posterCornerValueText = view(R.id.settings2PosterCornerValueText)
        // Playback toggles, each bound with its row.
        playbackResumePromptRow = view(R.id.settings2PlaybackResumePromptRow)
        playbackResumePromptSwitch = view(R.id.settings2PlaybackResumePromptSwitch)
        playbackAutoNextRow = view(R.id.settings2PlaybackAutoNextRow)
        playbackAutoNextSwitch = view(R.id.settings2PlaybackAutoNextSwitch)
        playbackClockRow = view(R.id.settings2PlaybackClockRow)
        playbackClockSwitch = view(R.id.settings2PlaybackClockSwitch)
        playbackAutoHideControlsRow = view(R.id.settings2PlaybackAutoHideControlsRow)
        playbackAutoHideControlsSwitch = view(R.id.settings2PlaybackAutoHideControlsSwitch)
        // Update area inside the device information panel.
        deviceInfoUpdatePanel = view(R.id.settings2DeviceInfoUpdatePanel)
        deviceInfoUpdateTitleText = view(R.id.settings2DeviceInfoUpdateTitleText)
        deviceInfoUpdateMessageText = view(R.id.settings2DeviceInfoUpdateMessageText)
        deviceInfoUpdateDownloadButton = view(R.id.settings2DeviceInfoUpdateDownloadButton)
        deviceInfoUpdateStatusText = view(R.id.settings2DeviceInfoUpdateStatusText)
        // Activation views.
        activationDeviceIdValueText = view(R.id.settings2ActivationDeviceIdValueText)
        activationStatusValueText = view(R.id.settings2ActivationStatusValueText)
        activationExpiryValueText = view(R.id.settings2ActivationExpiryValueText)
        activationCodeEdit = view(R.id.settings2ActivationCodeEdit)
        activationActivateButton = view(R.id.settings2ActivationActivateButton)
        activationMessageText = view(R.id.settings2ActivationMessageText)
        activationStepsPanel = view(R.id.settings2ActivationStepsPanel)
        activationQrImage = view(R.id.settings2ActivationQrImage)
        macAddressEdit = view(R.id.settings2MacAddressEdit)
        updateMacActionButton = view(R.id.settings2UpdateMacActionButton)
        updateMacStatusText = view(R.id.settings2UpdateMacStatusText)
        updateMacQrProgress = view(R.id.settings2UpdateMacQrProgress)
        updateMacQrImage = view(R.id.settings2UpdateMacQrImage)
        updateMacQrStatusText = view(R.id.settings2UpdateMacQrStatusText)
        // Clear-cache views; each switch here is bound alongside its row.
        clearCacheSizeText = view(R.id.settings2ClearCacheSizeText)
        clearTemporaryCacheRow = view(R.id.settings2ClearTemporaryCacheRow)
        clearTemporaryCacheSwitch = view(R.id.settings2ClearTemporaryCacheSwitch)
        clearHistoryRow = view(R.id.settings2ClearHistoryRow)
        clearHistorySwitch = view(R.id.settings2ClearHistorySwitch)
        clearPlaybackProgressRow = view(R.id.settings2ClearPlaybackProgressRow)
        clearPlaybackProgressSwitch = view(R.id.settings2ClearPlaybackProgressSwitch)
        clearLocalFavoritesRow = view(R.id.settings2ClearLocalFavoritesRow)
        clearLocalFavoritesSwitch = view(R.id.settings2ClearLocalFavoritesSwitch)
        clearLiveFavoritesRow = view(R.id.settings2ClearLiveFavoritesRow)
        clearLiveFavoritesSwitch = view(R.id.settings2ClearLiveFavoritesSwitch)
        resetAppearanceRow = view(R.id.settings2ResetAppearanceRow)
        resetAppearanceSwitch = view(R.id.settings2ResetAppearanceSwitch)
        clearCacheActionButton = view(R.id.settings2ClearCacheActionButton)
        clearCacheStatusText = view(R.id.settings2ClearCacheStatusText)
        showRadioRow = view(R.id.settings2ShowRadioRow)
        showRadioSwitch = view(R.id.settings2ShowRadioSwitch)
        // Recyclers for the TV and movie category lists.
        manageCategoriesTvRecycler = view(R.id.settings2ManageCategoriesTvRecycler)
        manageCategoriesMovieRecycler = view(R.id.settings2ManageCategoriesMovieRecycler)
        supportQrImage = view(R.id.settings2SupportQrImage)
    }
}
