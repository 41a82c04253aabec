/*
 * Runs a QR-code configuration flow: it reads the app's version, asks LotteryApi for a config
 * session, draws the returned URL as a QR bitmap, then polls that session until it is applied,
 * expires, reports an update, or fails too often. The single pollingJob field is shared by start,
 * startPolling and cancel, and start cancels whatever job is stored before launching a new one.
 * Network calls run on Dispatchers.IO and bitmap drawing runs on Dispatchers.Default. Every caller
 * callback is switched onto Dispatchers.Main before it is invoked.
 */
package com.example.zoushitu.util

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 二维码配置页逻辑管理器。
 *
 * 流程：
 *   1. start() → 获取版本信息 → 申请配置 session → 生成二维码
 *   2. 长轮询配置 session
 *      - status=="pending" / "latest" → 重置退避，立即再次发起
 *      - 网络异常或未知状态 → 退避后重试，连续失败次数过多才报错
 *      - status=="applied" → 回调配置并停止
 *      - status=="expired"  → 二维码过期，回调后停止
 *      - status=="update_available" → 交给 AppUpdateManager 升级并停止
 *   3. cancel() → 协程取消，停止轮询
 */
object QrConfigManager {

    private const val TAG = "QrConfigManager"

    // ── 退避参数 ──────────────────────────────────────────────
    private const val RETRY_BASE_MS    = 3_000L   // 首次重试等待3秒
    private const val MAX_RETRY_MS     = 15_000L  // 最大间隔15秒
    /**
     * Together with RETRY_BASE_MS and MAX_RETRY_MS, consecutive failures wait 3000, 6000, 12000
     * and then 15000 ms. The fifth failure reports the error at once without waiting.
     */
    private const val MAX_NETWORK_ERR  = 5        // 连续 5 次网络错误才报错

    // ── 轮询 Job ──────────────────────────────────────────────
    @Volatile
    private var pollingJob: Job? = null

    // ─────────────────────────────────────────────────────────
    // 公开 API
    // ─────────────────────────────────────────────────────────

    /**
     * 启动二维码配置流程。
     *
     * @param context      调用者的 Context，用于读取版本信息并启动更新
     * @param owner        驱动协程生命周期的 LifecycleOwner
     * @param deviceCode   设备唯一标识
     * @param onReady      二维码生成完成   回调：(qrBitmap, sessionId, expiresIn)
     * @param onConfig     扫码确认，配置生效 回调：(lotteryKey, styleId, DisplayConfig)
     * @param onExpired    二维码已过期    回调：()
     * @param onError      网络/服务端错误 回调：(errorMsg)
     * @param onInfo       提示信息（如"已是最新版本"）回调：(message)
     */
    fun start(
        context: Context,
        owner: androidx.lifecycle.LifecycleOwner,
        deviceCode: String,
        onReady:   (qrBitmap: Bitmap, sessionId: String, expiresIn: Int) -> Unit,
        onConfig:  (lotteryKey: String, styleId: String, display: DisplayConfig) -> Unit,
        onExpired: () -> Unit,
        onError:   (String) -> Unit,
        onInfo:    (String) -> Unit = {}
    ) {
        // Stops a job left by an earlier start, so its callbacks can no longer fire alongside the
        // new flow.
        cancel() // 先取消旧的轮询

        // This job covers only session creation and QR drawing. startPolling later overwrites
        // pollingJob with the polling job, so cancel() reaches whichever stage is current.
        // lifecycleScope also cancels the job when the owner is destroyed.
        pollingJob = owner.lifecycleScope.launch {
            val appVersionName = currentVersionName(context)
            val appVersionCode = currentVersionCode(context)
            val sessionResponse = withContext(Dispatchers.IO) {
                // An exception from the call becomes null, so it takes the same failure branch as
                // a bad response code.
                runCatching { LotteryApi.createConfigSessionCompat(deviceCode, appVersionName, appVersionCode) }.getOrNull()
            }
            val sessionId = sessionResponse?.session_id
            val configUrl = sessionResponse?.config_url
            // Blank or missing sessionId and configUrl count as failure too, which lets both be
            // used as non-null Strings below.
            if (sessionResponse == null || sessionResponse.code != 200 || sessionId.isNullOrBlank() || configUrl.isNullOrBlank()) {
                Log.e(TAG, "session 申请失败: $sessionResponse")
                withContext(Dispatchers.Main) { onError("获取配置二维码失败，请检查网络") }
                return@launch
            }

            // If the server omits expires_in, it is treated as 300 seconds.
            val expiresIn = sessionResponse.expires_in ?: 300
            Log.d(TAG, "session 申请成功: $sessionId  url=$configUrl  expires=${expiresIn}s")

            // The 400 is the bitmap's width and height in pixels.
            val bitmap = withContext(Dispatchers.Default) { generateQrBitmap(configUrl, 400) }
            withContext(Dispatchers.Main) { onReady(bitmap, sessionId, expiresIn) }

            // Polling begins only after onReady has returned on the main thread.
            startPolling(context, owner, sessionId, deviceCode, appVersionName, appVersionCode, onConfig, onExpired, onError, onInfo)
        }
    }

    /**
     * Calling this with no job stored is harmless, because the cancel is null-safe. The log line
     * is still written.
     */
    fun cancel() {
        pollingJob?.cancel()
        pollingJob = null
        Log.d(TAG, "长轮询已取消")
    }

    // ─────────────────────────────────────────────────────────
    // 内部实现
    // ─────────────────────────────────────────────────────────

    private fun startPolling(
        context: Context,
        owner: androidx.lifecycle.LifecycleOwner,
        sessionId: String,
        deviceCode: String,
        appVersionName: String,
        appVersionCode: Long,
        onConfig:  (String, String, DisplayConfig) -> Unit,
        onExpired: () -> Unit,
        onError:   (String) -> Unit,
        onInfo:    (String) -> Unit
    ) {
        // Each blocking poll call runs on IO. Results reach the caller only through the
        // withContext(Main) hops below.
        pollingJob = owner.lifecycleScope.launch(Dispatchers.IO) {
            Log.d(TAG, "长轮询开始: session=$sessionId")
            var currentDelay = RETRY_BASE_MS
            var netErrCount = 0

            // The loop rechecks isActive before each request, so cancel() stops it between polls.
            // delay() is also cancellable.
            while (isActive) {
                // A thrown exception becomes a null response. It carries no status and so lands in
                // the else branch as a network error.
                val response = runCatching {
                    LotteryApi.pollConfigSessionCompat(sessionId, deviceCode, appVersionName, appVersionCode)
                }.getOrNull()
                val responseStatus = response?.status

                when {
                    // 成功：配置已应用，停止循环
                    response != null && responseStatus == "applied" -> {
                        val lotteryKey = response.lottery_key
                        val styleId = response.style_id
                        // An applied status with a missing key or style ends polling without
                        // calling any callback.
                        if (lotteryKey.isNullOrBlank() || styleId.isNullOrBlank()) {
                            Log.e(TAG, "applied 但 lotteryKey/styleId 为空，忽略: $response")
                            break
                        }
                        val displayConfig = response.toDisplayConfig()
                        Log.d("服务端返回display", displayConfig.toString())
                        Log.d(TAG, "✅ 收到配置: $lotteryKey / $styleId / $displayConfig")
                        withContext(Dispatchers.Main) { onConfig(lotteryKey, styleId, displayConfig) }
                        break
                    }

                    // 二维码过期：停止循环
                    responseStatus == "expired" -> {
                        // The when branches before this one need a non-null response, but this
                        // check does not. A null response has a null status, so it never matches
                        // here.
                        Log.d(TAG, "⏰ session 已过期")
                        withContext(Dispatchers.Main) { onExpired() }
                        break
                    }

                    // 尚未扫码确认 → 重置退避，立即继续轮询
                    responseStatus == "pending" -> {
                        // There is no delay on this branch, so the next request is sent at once.
                        // The pace of polling then rests on how long each poll call takes to
                        // return.
                        Log.d(TAG, "pending → 立即重新发起长轮询")
                        netErrCount = 0
                        currentDelay = RETRY_BASE_MS
                    }

                    // 当前版本没有可更新项 → 提示用户，重置退避后继续轮询
                    responseStatus == "latest" -> {
                        // onInfo fires every time "latest" comes back, using the server message
                        // when it is non-blank.
                        val message = response?.message?.takeIf { it.isNotBlank() } ?: "已是最新版本"
                        withContext(Dispatchers.Main) { onInfo(message) }
                        netErrCount = 0
                        currentDelay = RETRY_BASE_MS
                    }

                    // 服务端版本高于本地 → 触发更新并停止轮询
                    response != null && responseStatus == "update_available" -> {
                        // The loop ends after this branch whether the update starts or onError
                        // reports a blank apk_url.
                        val apkUrl = response.apk_url
                        if (!apkUrl.isNullOrBlank()) {
                            withContext(Dispatchers.Main) {
                                AppUpdateManager.startUpdate(
                                    context,
                                    apkUrl,
                                    response.version_name,
                                    onInfo,
                                    onError
                                )
                            }
                        } else {
                            val message = response.message?.takeIf { it.isNotBlank() } ?: "检测到新版本，但下载地址为空"
                            withContext(Dispatchers.Main) { onError(message) }
                        }
                        break
                    }

                    // 网络异常或未知状态：退避后重试
                    else -> {
                        // Both a failed call and any unrecognised status string are counted here.
                        // Only a pending or latest reply resets netErrCount and currentDelay.
                        netErrCount++
                        Log.w(TAG, "网络异常 #$netErrCount，${currentDelay}ms 后重试 | status=$responseStatus")
                        if (netErrCount >= MAX_NETWORK_ERR) {
                            withContext(Dispatchers.Main) { onError("网络连接不稳定，请检查后重新扫码") }
                            break
                        }
                        delay(currentDelay)
                        // The delay doubles and is capped: 12000 ms becomes 24000 ms, which is
                        // clamped to 15000 ms.
                        currentDelay = (currentDelay * 2).coerceAtMost(MAX_RETRY_MS)
                    }
                }
            }
            Log.d(TAG, "长轮询结束")
        }
    }

    /** 用 ZXing 生成指定尺寸的二维码 Bitmap */
    private fun generateQrBitmap(content: String, sizePx: Int): Bitmap {
        // UTF-8 keeps any non-ASCII characters in the URL encodable. MARGIN 1 asks for a
        // one-module quiet zone.
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1
        )
        // ZXing scales the matrix to sizePx by sizePx, so each matrix cell maps to exactly one
        // pixel of the bitmap.
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // RGB_565 has no alpha channel, which is enough for a pure black-and-white image.
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565)
        // Every pixel is set one at a time, which comes to 160,000 setPixel calls for a 400 px
        // code.
        for (x in 0 until sizePx) {
            for (y in 0 until sizePx) {
                bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        return bitmap
    }

    /** 当前应用的 versionName */
    private fun currentVersionName(context: Context): String = runCatching {
        // A null or blank versionName, or any exception while reading it, yields "unknown".
        packageInfoCompat(context).versionName.takeIf { it.isNullOrBlank() == false } ?: "unknown"
    }.getOrDefault("unknown")

    /** 当前应用的 versionCode，API 28+ 使用 longVersionCode */
    private fun currentVersionCode(context: Context): Long = runCatching {
        val pkg = packageInfoCompat(context)
        // From API 28 (P), longVersionCode is read, so codes too large for the old Int field are
        // still returned in full. Any failure returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pkg.longVersionCode
        } else {
            @Suppress("DEPRECATION") pkg.versionCode.toLong()
        }
    }.getOrDefault(0L)

    /** 统一获取 PackageInfo，兼容 API 33+（PackageInfoFlags）和旧版本 */
    private fun packageInfoCompat(context: Context) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, getPackageInfo takes PackageInfoFlags. Older versions use the
            // deprecated overload with an int flag, where 0 requests no extra data.
            context.packageManager.getPackageInfo(
                context.packageName,
                android.content.pm.PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }

}
