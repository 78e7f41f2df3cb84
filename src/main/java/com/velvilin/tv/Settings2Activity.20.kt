package com.velvilin.tv

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.velvilin.tv.data.AppThemeStorage
import com.velvilin.tv.network.AppUpdateInfo
import java.io.File
import java.util.Locale

// This file is an excerpt of the Settings2Activity class. It covers the app update flow: handling the
// update APK download, tracking its progress, and showing the install and unknown-source permission dialogs.
// Members used here that other parts declare:
//   private val appUpdateDownloadProgressRunnable: Runnable
//   private val appUpdateDownloadReceiver: BroadcastReceiver
//   private fun updateDeviceInfoAppUpdatePanel()
//   private fun setDeviceInfoUpdateStatus(message: String, isError: Boolean)
//   private fun resolveThemeColor(attrId: Int): Int
//   private fun openDownloadedAppUpdateInstaller(apkFile: File)
class Settings2Activity : AppCompatActivity() {

    companion object {
        private const val TAG = "STBAirSettings2"

        const val APP_UPDATE_PROGRESS_POLL_MS = 500L
    }

    private val appUpdateDownloadProgressHandler = Handler(Looper.getMainLooper())
    private lateinit var deviceInfoUpdateDownloadButton: Button

    private var latestAppUpdateInfo: AppUpdateInfo? = null

    private var activeAppUpdateDialog: AlertDialog? = null
    private var activeAppUpdateDialogRequired: Boolean = false

    private var appUpdateDownloadId: Long = -1L
    private var appUpdateDownloadFileName: String = ""
    private var appUpdateDownloadReceiverRegistered: Boolean = false
    private var pendingInstallApkFile: File? = null
    private var pendingInstallAfterUnknownSourcesPermission: Boolean = false

    private fun startAppUpdateApkDownload(update: AppUpdateInfo) {
        updateDeviceInfoAppUpdatePanel()
    }

    private fun registerAppUpdateDownloadReceiver() {
        if (appUpdateDownloadReceiverRegistered) return

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(appUpdateDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(appUpdateDownloadReceiver, filter)
        }
        appUpdateDownloadReceiverRegistered = true
    }

    private fun unregisterAppUpdateDownloadReceiver() {
        if (!appUpdateDownloadReceiverRegistered) return
        runCatching {
            unregisterReceiver(appUpdateDownloadReceiver)
        }
        appUpdateDownloadReceiverRegistered = false
    }

    private fun handleAppUpdateDownloadComplete(downloadId: Long) {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (manager == null) {
            handleAppUpdateDownloadFailed("missing_download_manager")
            return
        }

        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = runCatching { manager.query(query) }.getOrNull()

        if (cursor == null) {
            handleAppUpdateDownloadFailed("missing_cursor")
            return
        }

        cursor.use {
            if (!it.moveToFirst()) {
                handleAppUpdateDownloadFailed("empty_cursor")
                return
            }

            val statusColumn = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = if (statusColumn >= 0) it.getInt(statusColumn) else DownloadManager.STATUS_FAILED
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                stopAppUpdateDownloadProgressPolling()
                handleAppUpdateDownloadFailed("status_$status")
                return
            }

            val localUriColumn = it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
            val localUriText = if (localUriColumn >= 0) it.getString(localUriColumn).orEmpty() else ""
            val apkFile = resolveDownloadedAppUpdateFile(localUriText)
            if (!apkFile.exists()) {
                stopAppUpdateDownloadProgressPolling()
                handleAppUpdateDownloadFailed("file_missing_${apkFile.absolutePath}")
                return
            }

            pendingInstallApkFile = apkFile
            appUpdateDownloadId = -1L
            stopAppUpdateDownloadProgressPolling()
            deviceInfoUpdateDownloadButton.isEnabled = true
            val completeText = getString(R.string.settings2_update_notice_download_complete)
            setDeviceInfoUpdateStatus(completeText, isError = false)
            AppLogging.i(TAG, "app_update_download_complete file=${apkFile.absolutePath}")
            showAppUpdateInstallDialog(apkFile)
        }
    }

    private fun handleAppUpdateDownloadFailed(reason: String) {
        AppLogging.w(TAG, "app_update_download_failed reason=$reason")
        appUpdateDownloadId = -1L
        stopAppUpdateDownloadProgressPolling()
        deviceInfoUpdateDownloadButton.isEnabled = latestAppUpdateInfo?.downloadUrl?.isNotBlank() == true
        val failedText = getString(R.string.settings2_update_notice_download_failed)
        setDeviceInfoUpdateStatus(failedText, isError = true)
    }

    private fun startAppUpdateDownloadProgressPolling() {
        appUpdateDownloadProgressHandler.removeCallbacks(appUpdateDownloadProgressRunnable)
        updateAppUpdateDownloadProgress()
        appUpdateDownloadProgressHandler.postDelayed(
            appUpdateDownloadProgressRunnable,
            APP_UPDATE_PROGRESS_POLL_MS
        )
    }

    private fun stopAppUpdateDownloadProgressPolling() {
        appUpdateDownloadProgressHandler.removeCallbacks(appUpdateDownloadProgressRunnable)
    }

    private fun updateAppUpdateDownloadProgress() {
        val downloadId = appUpdateDownloadId
        if (downloadId <= 0L) return

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = runCatching { manager.query(query) }.getOrNull() ?: return

        cursor.use {
            if (!it.moveToFirst()) return

            val statusColumn = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
            val status = if (statusColumn >= 0) it.getInt(statusColumn) else DownloadManager.STATUS_PENDING
            if (status == DownloadManager.STATUS_FAILED) {
                handleAppUpdateDownloadFailed("progress_status_failed")
                return
            }

            val downloadedColumn = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
            val totalColumn = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
            val downloaded = if (downloadedColumn >= 0) it.getLong(downloadedColumn) else 0L
            val total = if (totalColumn >= 0) it.getLong(totalColumn) else -1L

            val progressText = when {
                total > 0L -> "${formatDownloadSize(downloaded)} / ${formatDownloadSize(total)} downloaded"
                downloaded > 0L -> "${formatDownloadSize(downloaded)} downloaded"
                status == DownloadManager.STATUS_PENDING -> getString(R.string.settings2_update_notice_download_started)
                else -> getString(R.string.settings2_update_notice_download_started)
            }
            setDeviceInfoUpdateStatus(progressText, isError = false)
        }
    }

    private fun formatDownloadSize(bytes: Long): String {
        if (bytes <= 0L) return "0 MB"
        val mb = bytes.toDouble() / (1024.0 * 1024.0)
        return when {
            mb >= 10.0 -> "${mb.toInt()} MB"
            else -> String.format(Locale.US, "%.1f MB", mb)
        }
    }

    private fun resolveDownloadedAppUpdateFile(localUri: String): File {
        val parsed = runCatching { Uri.parse(localUri) }.getOrNull()
        if (parsed != null && parsed.scheme.equals("file", ignoreCase = true)) {
            parsed.path?.takeIf { it.isNotBlank() }?.let { return File(it) }
        }

        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            appUpdateDownloadFileName
        )
    }

    private fun showAppUpdateInstallDialog(apkFile: File) {
        activeAppUpdateDialog?.dismiss()
        activeAppUpdateDialog = null
        activeAppUpdateDialogRequired = false

        val required = latestAppUpdateInfo?.required == true
        val baseContext = this
        val wrapper = ContextThemeWrapper(baseContext, AppThemeStorage.load(baseContext).dialogThemeResId)

        val builder = MaterialAlertDialogBuilder(wrapper, AppThemeStorage.load(baseContext).dialogThemeResId)
            .setTitle(R.string.settings2_update_install_title)
            .setMessage(R.string.settings2_update_install_message)
            .setPositiveButton(R.string.settings2_update_install_button, null)

        if (!required) {
            builder.setNegativeButton(android.R.string.cancel, null)
        }

        val dialog = builder.create()
        dialog.setCancelable(!required)
        dialog.setCanceledOnTouchOutside(!required)
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                requestInstallDownloadedAppUpdate(apkFile)
            }
        }
        dialog.show()
        dialog.window?.decorView?.let {
            AppFontScaleHelper.applyToViewTree(it)
            AppTransparencyHelper.apply(it)
        }
    }

    private fun requestInstallDownloadedAppUpdate(apkFile: File) {
        if (!apkFile.exists()) {
            val missingText = getString(R.string.settings2_update_install_file_missing)
            setDeviceInfoUpdateStatus(missingText, isError = true)
            return
        }

        pendingInstallApkFile = apkFile
        if (!canRequestUnknownAppInstalls()) {
            pendingInstallAfterUnknownSourcesPermission = true
            showUnknownAppInstallPermissionDialog()
            return
        }

        openDownloadedAppUpdateInstaller(apkFile)
    }

    private fun canRequestUnknownAppInstalls(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun showUnknownAppInstallPermissionDialog() {
        val baseContext = this
        val wrapper = ContextThemeWrapper(baseContext, AppThemeStorage.load(baseContext).dialogThemeResId)
        val dialog = MaterialAlertDialogBuilder(wrapper, AppThemeStorage.load(baseContext).dialogThemeResId)
            .setTitle(R.string.settings2_update_install_permission_title)
            .setMessage(R.string.settings2_update_install_permission_message)
            .setPositiveButton(R.string.settings2_update_install_permission_button, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(resolveThemeColor(R.attr.stbColorTextSoft))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                dialog.dismiss()
                openUnknownAppInstallSettings()
            }
        }
        dialog.show()
        dialog.window?.decorView?.let {
            AppFontScaleHelper.applyToViewTree(it)
            AppTransparencyHelper.apply(it)
        }
    }

    private fun openUnknownAppInstallSettings() {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

        runCatching {
            startActivity(intent)
        }.onFailure {
            runCatching {
                startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            }
        }
    }

    private fun buildAppUpdateApkFileName(update: AppUpdateInfo, downloadUrl: String): String {
        val fromUrl = runCatching {
            Uri.parse(downloadUrl).lastPathSegment.orEmpty()
        }.getOrDefault("")
        val safeVersion = update.latestVersion.takeIf { it.isNotBlank() } ?: "update"
        val rawName = fromUrl.ifBlank { "VelviLin-$safeVersion.apk" }
        val safeName = rawName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (safeName.endsWith(".apk", ignoreCase = true)) safeName else "$safeName.apk"
    }
}
