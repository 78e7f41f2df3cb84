package com.velvilin.tv

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.velvilin.tv.data.ActivationStorage
import com.velvilin.tv.model.AppActivationState
import java.io.File

class Settings2Activity : AppCompatActivity() {
    private lateinit var activationStorage: ActivationStorage

    private lateinit var themeRow: View
    private lateinit var themePanel: View
    private lateinit var themeBackRow: View
    private lateinit var languageRow: View
    private lateinit var languagePanel: View
    private lateinit var languageBackRow: View
    private lateinit var backgroundRow: View
    private lateinit var backgroundPanel: View
    private lateinit var backgroundBackRow: View
    private lateinit var transparencyRow: View
    private lateinit var transparencyPanel: View
    private lateinit var transparencyBackRow: View
    private lateinit var homeLayoutClassicCard: View
    private lateinit var fontRow: View
    private lateinit var fontFamilyPanel: View
    private lateinit var fontFamilyBackRow: View
    private lateinit var fontSizeRow: View
    private lateinit var fontSizePanel: View
    private lateinit var fontSizeBackRow: View
    private lateinit var posterLayoutPanel: View
    private lateinit var posterLayoutBackRow: View
    private lateinit var posterSizeRow: View
    private lateinit var posterSizePanel: View
    private lateinit var posterSizeBackRow: View
    private lateinit var posterCornerRow: View
    private lateinit var posterCornerPanel: View
    private lateinit var posterCornerBackRow: View

    private var activationState: AppActivationState = AppActivationState()
    private var activeSingleChoiceDialog: AlertDialog? = null

    private var pendingInstallApkFile: File? = null
    private var pendingInstallAfterUnknownSourcesPermission = false
    private var currentPage: Settings2Page = Settings2Page.DEVICE_INFO

    private fun currentAppearanceChildPage(): Settings2Page? {
        // An explicit child page in currentPage wins; otherwise the first visible panel, in this
        // order, decides. Null when no child panel is visible.
        if (isAppearanceChildPage(currentPage)) return currentPage
        return when {
            themePanel.visibility == View.VISIBLE -> Settings2Page.THEME
            backgroundPanel.visibility == View.VISIBLE -> Settings2Page.BACKGROUND
            transparencyPanel.visibility == View.VISIBLE -> Settings2Page.TRANSPARENCY
            languagePanel.visibility == View.VISIBLE -> Settings2Page.LANGUAGE
            fontFamilyPanel.visibility == View.VISIBLE -> Settings2Page.FONT_FAMILY
            fontSizePanel.visibility == View.VISIBLE -> Settings2Page.FONT_SIZE
            posterLayoutPanel.visibility == View.VISIBLE -> Settings2Page.POSTER_LAYOUT
            posterSizePanel.visibility == View.VISIBLE -> Settings2Page.POSTER_SIZE
            posterCornerPanel.visibility == View.VISIBLE -> Settings2Page.POSTER_CORNER
            else -> null
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on every resume so activation changes made while the activity was hidden are
        // shown.
        activationState = activationStorage.load()
        updateActivationUi()
        // The flag stays set until the permission is actually granted. It is cleared before the
        // dialog opens, so the dialog shows once per grant.
        if (pendingInstallAfterUnknownSourcesPermission && canRequestUnknownAppInstalls()) {
            pendingInstallAfterUnknownSourcesPermission = false
            pendingInstallApkFile?.let { showAppUpdateInstallDialog(it) }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved by enum name, so renaming a Settings2Page constant breaks restoring older saved
        // state.
        outState.putString("state_current_page", currentPage.name)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Remote pairing is cancelled only when the activity is really going away; a
        // configuration-change restart leaves the remote side running.
        stopDeviceUpdateQrPairing(cancelRemote = !isChangingConfigurations)
        stopAppUpdateDownloadProgressPolling()
        unregisterAppUpdateDownloadReceiver()
        // Dismissed here so the dialog does not outlive its window.
        activeSingleChoiceDialog?.dismiss()
        activeSingleChoiceDialog = null
        super.onDestroy()
    }

    private fun startPageFromIntent(): Settings2Page {
        // A missing extra becomes "", which valueOf rejects just like an unknown name, so either
        // case falls back to DEVICE_INFO.
        val requestedPage = runCatching {
            Settings2Page.valueOf(intent.getStringExtra("extra_start_page").orEmpty())
        }.getOrDefault(Settings2Page.DEVICE_INFO)
        return normalizeSettings2Page(requestedPage)
    }

    private fun normalizeSettings2Page(page: Settings2Page): Settings2Page {
        // LAYOUT is treated as APPEARANCE.
        return if (page == Settings2Page.LAYOUT) Settings2Page.APPEARANCE else page
    }

    /**
     * Keep this list in step with currentAppearanceChildPage and both row mappers below.
     */
    private fun isAppearanceChildPage(page: Settings2Page): Boolean {
        return page == Settings2Page.THEME ||
            page == Settings2Page.BACKGROUND ||
            page == Settings2Page.TRANSPARENCY ||
            page == Settings2Page.LANGUAGE ||
            page == Settings2Page.FONT_FAMILY ||
            page == Settings2Page.FONT_SIZE ||
            page == Settings2Page.POSTER_LAYOUT ||
            page == Settings2Page.POSTER_SIZE ||
            page == Settings2Page.POSTER_CORNER
    }

    /**
     * BACKGROUND and every non-child page map to backgroundRow, so this never returns null.
     */
    private fun appearanceRowForChildPage(page: Settings2Page): View {
        return when (page) {
            Settings2Page.THEME -> themeRow
            Settings2Page.TRANSPARENCY -> transparencyRow
            Settings2Page.LANGUAGE -> languageRow
            Settings2Page.FONT_FAMILY -> fontRow
            Settings2Page.FONT_SIZE -> fontSizeRow
            Settings2Page.POSTER_LAYOUT -> homeLayoutClassicCard
            Settings2Page.POSTER_SIZE -> posterSizeRow
            Settings2Page.POSTER_CORNER -> posterCornerRow
            else -> backgroundRow
        }
    }

    /**
     * Non-child pages have no back row and return null.
     */
    private fun appearanceChildBackRow(page: Settings2Page): View? {
        return when (page) {
            Settings2Page.THEME -> themeBackRow
            Settings2Page.TRANSPARENCY -> transparencyBackRow
            Settings2Page.LANGUAGE -> languageBackRow
            Settings2Page.FONT_FAMILY -> fontFamilyBackRow
            Settings2Page.FONT_SIZE -> fontSizeBackRow
            Settings2Page.POSTER_LAYOUT -> posterLayoutBackRow
            Settings2Page.POSTER_SIZE -> posterSizeBackRow
            Settings2Page.POSTER_CORNER -> posterCornerBackRow
            Settings2Page.BACKGROUND -> backgroundBackRow
            else -> null
        }
    }

}
