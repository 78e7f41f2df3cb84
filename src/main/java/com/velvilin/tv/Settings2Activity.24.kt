package com.velvilin.tv

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.switchmaterial.SwitchMaterial
import com.velvilin.tv.data.AppAmoledStorage
import com.velvilin.tv.data.AppBackgroundStorage
import com.velvilin.tv.data.AppFontFamilyStorage
import com.velvilin.tv.data.AppFontSizeStorage
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.data.AppTransparencyStorage
import com.velvilin.tv.data.HomeLayoutStorage
import com.velvilin.tv.data.MoviePosterSizeStorage
import com.velvilin.tv.data.PosterCornerStyleStorage
import com.velvilin.tv.data.PosterLabelsStorage
import com.velvilin.tv.model.AppBackgroundMode
import com.velvilin.tv.model.AppFontFamilyMode
import com.velvilin.tv.model.AppFontSizeMode
import com.velvilin.tv.model.AppThemeMode
import com.velvilin.tv.model.AppTransparencyMode
import com.velvilin.tv.model.HomeLayoutMode
import com.velvilin.tv.model.MoviePosterSizeMode
import com.velvilin.tv.model.PosterCornerStyleMode
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Settings2Activity : AppCompatActivity() {
    private lateinit var clearTemporaryCacheSwitch: SwitchMaterial
    private lateinit var clearHistorySwitch: SwitchMaterial
    private lateinit var clearPlaybackProgressSwitch: SwitchMaterial
    private lateinit var clearLocalFavoritesSwitch: SwitchMaterial
    private lateinit var clearLiveFavoritesSwitch: SwitchMaterial
    private lateinit var resetAppearanceSwitch: SwitchMaterial
    private lateinit var clearCacheSizeText: TextView
    private lateinit var clearCacheStatusText: TextView
    private lateinit var supportQrImage: ImageView

    private var currentPage = Settings2Page.DEVICE_INFO
    private var clearCacheBusy = false
    private var cacheSizeRefreshJob: kotlinx.coroutines.Job? = null
    private var suppressSelectionCallbacks = false

    private fun resetAppearanceDefaults() {
        AppThemeStorage.save(applicationContext, AppThemeMode.DEFAULT_MODE)
        AppAmoledStorage.saveEnabled(applicationContext, false)
        AppBackgroundStorage.save(applicationContext, AppBackgroundMode.INSTALL_DEFAULT)
        AppTransparencyStorage.save(applicationContext, AppTransparencyMode.BALANCED)
        AppFontFamilyStorage.save(applicationContext, AppFontFamilyMode.INTER)
        AppFontSizeStorage.save(applicationContext, AppFontSizeMode.STANDARD)
        HomeLayoutStorage.save(applicationContext, HomeLayoutMode.CLASSIC)
        MoviePosterSizeStorage.save(applicationContext, MoviePosterSizeMode.STANDARD)
        PosterCornerStyleStorage.save(applicationContext, PosterCornerStyleMode.CLASSIC)
        PosterLabelsStorage.save(applicationContext, true)
    }

    private fun resetClearDataSelections() {
        // Raised while the switches are set from code so their listeners can tell these changes
        // from user input.
        suppressSelectionCallbacks = true
        // Defaults are temporary cache only; every other kind of data starts unselected.
        clearTemporaryCacheSwitch.isChecked = true
        clearHistorySwitch.isChecked = false
        clearPlaybackProgressSwitch.isChecked = false
        clearLocalFavoritesSwitch.isChecked = false
        clearLiveFavoritesSwitch.isChecked = false
        resetAppearanceSwitch.isChecked = false
        suppressSelectionCallbacks = false
    }

    private fun refreshCacheSize() {
        // No size refresh while a clear is running.
        if (clearCacheBusy) {
            return
        }
        // Cancels any earlier walk so a slower, older result cannot overwrite the text set by this
        // refresh.
        cacheSizeRefreshJob?.cancel()
        clearCacheSizeText.setText(R.string.settings_clear_cache_calculating)
        cacheSizeRefreshJob = lifecycleScope.launch {
            val totalBytes = withContext(Dispatchers.IO) {
                cacheDirectories().sumOf(::directorySizeBytes)
            }
            // The walk can finish after the user has left this page, so its result is dropped
            // instead of written into a hidden view.
            if (currentPage != Settings2Page.CLEAR_CACHE) {
                return@launch
            }
            val sizeText = Formatter.formatFileSize(this@Settings2Activity, totalBytes)
            clearCacheSizeText.text = getString(R.string.settings_clear_cache_size, sizeText)
        }
    }

    private fun setClearCacheStatus(message: String, isError: Boolean) {
        // A blank message hides the status line instead of leaving an empty gap.
        clearCacheStatusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        clearCacheStatusText.text = message
        clearCacheStatusText.setTextColor(
            resolveThemeColor(
                if (isError) {
                    R.attr.stbColorDanger
                } else {
                    R.attr.stbColorTextMuted
                }
            )
        )
    }

    private fun cacheDirectories(): List<File> {
        // Deduplicate by canonical path, falling back to the absolute path if it cannot be resolved
        return listOfNotNull(cacheDir, externalCacheDir)
            .distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
    }

    private fun directorySizeBytes(directory: File): Long {
        if (!directory.exists()) {
            return 0L
        }
        // Any failure during the walk makes the whole directory count as 0 rather than a partial
        // total.
        return runCatching {
            directory.walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
        }.getOrDefault(0L)
    }

    private fun clearCacheDirectoryContents(): Boolean {
        var cleared = true
        cacheDirectories().forEach { directory ->
            val children = directory.listFiles().orEmpty()
            children.forEach { child ->
                cleared = child.deleteRecursively() && cleared
            }
        }
        return cleared
    }

    private fun loadSupportQrCode() {
        Glide.with(supportQrImage)
            .load(SUPPORT_QR_IMAGE_URL)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .placeholder(R.drawable.no_image_available)
            .error(R.drawable.no_image_available)
            .into(supportQrImage)
    }

    private fun isValidVirtualMac(value: String): Boolean {
        // Trimmed and upper-cased first, so " aa:bb:cc:dd:ee:ff " matches. Exactly six hex pairs
        // joined by colons; dashes are rejected.
        return MAC_ADDRESS_REGEX.matches(value.trim().uppercase(Locale.US))
    }

    private fun versionLabel(): String {
        val info = runCatching {
            packageManager.getPackageInfo(packageName, 0)
        }.getOrNull()
        // A missing package info gives "- (0)".
        val versionName = info?.versionName.orEmpty().ifBlank { "-" }
        // longVersionCode exists only from API 28; older releases use the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info?.longVersionCode ?: 0L
        } else {
            @Suppress("DEPRECATION")
            info?.versionCode?.toLong() ?: 0L
        }
        return "$versionName ($versionCode)"
    }

    private fun buildDeviceModelLabel(): String {
        val manufacturer = Build.MANUFACTURER.trim()
        val model = Build.MODEL.trim()
        // distinct() keeps a model that repeats the manufacturer from being shown twice. It is
        // case-sensitive, so "Acme" and "ACME" both stay.
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Fire TV" }
    }

    private fun buildActivationDeviceId(): String {
        val normalizedDeviceId = buildActivationDisplayDeviceId()
        // "-" is the display placeholder for a missing ID, so it maps to an empty ID rather than a
        // prefixed one.
        return if (normalizedDeviceId.isBlank() || normalizedDeviceId == "-") {
            ""
        } else {
            "firetv:$normalizedDeviceId"
        }
    }

    private fun buildActivationDisplayDeviceId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            .orEmpty()
            .trim()
            .ifBlank { "-" }
    }

    private fun hasActiveNetworkConnection(): Boolean {
        // Any missing step (service, active network or its capabilities) counts as offline.
        val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        // Checks only that the network claims internet access, not that it has been validated.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        private const val SUPPORT_QR_IMAGE_URL = "https://api.qrserver.com/v1/create-qr-code/?size=228x228&data=https%3A%2F%2Fwhatsapp.com%2Fchannel%2FEXAMPLE_CHANNEL_ID"
        private val MAC_ADDRESS_REGEX = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}$")
    }
}
