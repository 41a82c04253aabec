/*
 * Downloads the APK at apkUrl into the app cache as update.apk on the IO dispatcher. Back on the
 * main thread it starts the system installer for that file and reports through onInfo; any failure
 * along the way is reported through onError instead.
 */
package com.example.zoushitu.util

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/** 二维码配置下发 update_available 时：下载新版 APK 并打开系统安装界面。 */
object AppUpdateManager {

    fun startUpdate(
        context: Context,
        apkUrl: String,
        versionName: String?,
        onInfo: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // The application context is used because the coroutine can outlive the caller, which is
        // also why the activity is started with FLAG_ACTIVITY_NEW_TASK.
        val appContext = context.applicationContext
        onInfo("发现新版本 ${versionName.orEmpty()}，正在下载…")
        // This scope is not tied to any lifecycle, so the download keeps running after the calling
        // page closes.
        CoroutineScope(Dispatchers.Main).launch {
            val apk = withContext(Dispatchers.IO) {
                // runCatching turns a network error, a non-success status or a write failure into
                // a failed Result, and onFailure shows that error's message.
                runCatching {
                    val file = File(appContext.cacheDir, "update.apk")
                    OkHttpClient().newCall(Request.Builder().url(apkUrl).build()).execute().use { response ->
                        if (!response.isSuccessful) error("HTTP ${response.code()}")
                        file.outputStream().use { out -> response.body()!!.byteStream().copyTo(out) }
                    }
                    file
                }
            }
            apk.onSuccess { file ->
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 a file URI must not be passed to another app, so a FileProvider
                    // content URI is used, with read access granted through the intent flag.
                    FileProvider.getUriForFile(appContext, appContext.packageName + ".fileprovider", file)
                } else {
                    android.net.Uri.fromFile(file)
                }
                appContext.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
                onInfo("下载完成，请安装新版本")
            }.onFailure { onError("更新下载失败：${it.message}") }
        }
    }
}
