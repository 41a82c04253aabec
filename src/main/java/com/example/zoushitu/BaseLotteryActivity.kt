/*
 * Base activity for the lottery draw screens. On create and on every resume it reloads the display
 * configuration from StylePrefs for lotteryKey, and on resume it also applies that configuration's
 * rotation to the root layout. It gives subclasses a cache-then-network loader and a row-count
 * helper. Remote OK and Enter keys toggle a QR overlay driven by QrConfigManager; a configuration
 * received through it is saved and the target activity is relaunched in a cleared task.
 * setupQrOverlay must run after the layout is set, because until then the overlay view fields stay
 * null.
 */
package com.example.zoushitu

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QrConfigManager
import com.example.zoushitu.util.StylePrefs
import com.example.zoushitu.view.RotateLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 所有彩种开奖页面的基类。
 *
 * 每个彩种 + 样式组合对应一个独立的 Activity，
 * 这些 Activity 继承本类。
 *
 * 本类负责：
 *  - 二维码配置浮层的接入（OK 键 / 点遮罩关闭，
 *    下方提示"微信扫码，配置走势图样式"）
 *  - 通用 Gson 缓存读写辅助方法
 *  - [DisplayConfig] 加载与应用
 *  - 切换配置时持久化最后访问的彩种
 */
abstract class BaseLotteryActivity : AppCompatActivity() {

    /** 该 Activity 所属挂奖配置的 lotteryKey。 */
    abstract val lotteryKey: String

    /** 当前生效的显示配置（onCreate 与 onResume 时加载）。 */
    @get:JvmName("displayConfigProperty") @set:JvmName("displayConfigPropertySet")
    lateinit var displayConfig: DisplayConfig
        protected set
    /**
     * The property accessors are renamed with JvmName so these explicit functions can exist
     * without a clashing JVM signature.
     */
    fun getDisplayConfig(): DisplayConfig = displayConfig
    protected fun setDisplayConfig(config: DisplayConfig) { displayConfig = config }

    // 二维码配置浮层组件
    private var qrOverlay: FrameLayout? = null
    private var ivQrCode: ImageView? = null
    private var tvQrHint: TextView? = null
    internal var tvQrCountdown: TextView? = null
    private var countdownJob: Job? = null

    /** 时钟协程引用，在 onDestroy 时取消 */
    @set:JvmName("assignClockJob") protected var clockJob: Job? = null
    /**
     * Cancels any previous clock job before storing the new one, so only the latest clock
     * coroutine keeps running.
     */
    protected fun setClockJob(job: Job?) { clockJob?.cancel(); clockJob = job }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("lottery:$lotteryKey:${javaClass.simpleName}:onCreate")
        // Loaded right after super.onCreate so subclass code that runs later can read the lateinit
        // property without it throwing.
        displayConfig = StylePrefs.getDisplayConfig(this, lotteryKey)
    }

    /**
     * 设置二维码浮层监听器。
     */
    protected fun setupQrOverlay() {
        qrOverlay = findViewById(R.id.qrConfigOverlay)
        ivQrCode = findViewById(R.id.ivQrCode)
        tvQrHint = findViewById(R.id.tvQrHint)
        tvQrCountdown = findViewById(R.id.tvQrCountdown)

        // Tapping anywhere on the mask closes the overlay.
        qrOverlay?.setOnClickListener { hideQrOverlay() }
    }

    override fun onResume() {
        super.onResume()
        CrashReporter.recordAction("lottery:$lotteryKey:${javaClass.simpleName}:onResume")
        // 每次恢复时重新加载显示偏好
        displayConfig = StylePrefs.getDisplayConfig(this, lotteryKey)
        // Applied on each resume because the reloaded config may carry a different rotation mode.
        applyGlobalRotation()
    }

    /**
     * 将当前 displayConfig 的旋转模式应用到根 RotateLayout（R.id.root，若存在）。
     */
    private fun applyGlobalRotation() {
        // Layouts that have no RotateLayout with id root skip rotation entirely.
        val rootView = findViewById<RotateLayout>(R.id.root) ?: return
        Log.d("旋转方向--", displayConfig.rotationMode)
        rootView.setRotationMode(displayConfig.rotationMode)
    }

    // ─── 通用缓存辅助方法 ─────────────────────────────────

    /**
     * 首先尝试从磁盘缓存读取并展示，然后异步获取网络数据，
     * 完成后保存到缓存。获取失败且无缓存时通过 [onError] 回调处理。
     *
     * @param cacheKey 唯一的缓存文件名键（不含 .json 后缀）。
     * @param fetch    执行网络请求并返回模型类列表的 lambda。
     * @param onData   在主线程调用，传入数据和 true（缓存）/ false（最新数据）标记。
     * @param onError  出现错误时在主线程调用；默认为空操作。
     */
    protected inline fun <reified T> loadWithCache(
        cacheKey: String,
        noinline fetch: suspend () -> List<T>,
        noinline onData: (List<T>, Boolean) -> Unit,
        noinline onError: (String) -> Unit = {}
    ) {
        // Runs in lifecycleScope, so loading stops when the activity is destroyed, and onData and
        // onError run on the main thread.
        lifecycleScope.launch {
            val gson = Gson()
            // 1. 先显示缓存
            val cached: List<T>? = withContext(Dispatchers.IO) {
                // A missing file or unparsable JSON yields null, which the rest of the method
                // treats as having no cache.
                try {
                    val text = openFileInput("cache_$cacheKey.json")
                        .bufferedReader().use { it.readText() }
                    // The reified T builds a List<T> type, so Gson creates T elements rather than
                    // generic maps.
                    val type = TypeToken.getParameterized(List::class.java, T::class.java).type
                    gson.fromJson<List<T>>(text, type)
                } catch (e: Exception) { null }
            }
            if (cached != null) onData(cached, true)

            // 2. 获取最新数据
            try {
                val fresh = withContext(Dispatchers.IO) { fetch() }
                withContext(Dispatchers.IO) {
                    // A failed cache write is ignored and does not stop the fresh data from being
                    // shown.
                    try {
                        openFileOutput("cache_$cacheKey.json", MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) { }
                }
                // List equality compares elements with equals, so identical fresh data leaves the
                // cached display untouched instead of redrawing.
                if (fresh != cached) onData(fresh, false)
            } catch (e: Exception) {
                // The error is reported only when nothing was shown. With cache on screen, fetch
                // failures are silent.
                if (cached == null) onError("网络错误，请检查连接")
            }
        }
    }

    /**
     * 根据可用高度、单行最小像素高度以及非数据行数，
     * 计算适合展示的数据行数。
     *
     * @param configRows   DisplayConfig 中的行模式（0 = 自动，其他 = 固定）
     * @param availableH   可用的像素高度
     * @param minRowHPx    每数据行最小像素高度
     * @param chromeRows   不属于数据区域的行（标题、表头、状态）
     * @param maxDisplayRows 最大行数上限
     * @return 不小于 1 的数据行数
     */
    protected fun resolveMaxDataRows(
        configRows: Int,
        availableH: Int,
        minRowHPx: Int,
        chromeRows: Int,
        maxDisplayRows: Int
    ): Int {
        // maxOf guards against division by zero. Example: 1080 px / 40 px = 27, minus 3 chrome
        // rows = 24, capped by maxDisplayRows 20 to 20. configRows 30 then gives 20, configRows 0
        // gives 20, and a negative fit becomes 1.
        val fitRows = (availableH / maxOf(minRowHPx, 1)) - chromeRows
        val capped = minOf(fitRows, maxDisplayRows)
        return if (configRows > 0) {
            // 用户配置了固定行数：仍受高度上限约束
            minOf(configRows, capped).coerceAtLeast(1)
        } else {
            capped.coerceAtLeast(1)
        }
    }

    // ─── 遥控器 OK 键 ──────────────────────────────

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are intercepted; key-up and all other keys go to the default
        // handling.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // OK and Enter always toggle the overlay and consume the event.
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    val isShowing = qrOverlay?.visibility == View.VISIBLE
                    if (isShowing) {
                        hideQrOverlay()
                    } else {
                        showQrConfig()
                    }
                    return true
                }
                // Back is consumed only to close a visible overlay; otherwise it falls through to
                // the normal back behaviour.
                KeyEvent.KEYCODE_BACK -> {
                    val isShowing = qrOverlay?.visibility == View.VISIBLE
                    if (isShowing) {
                        hideQrOverlay()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // ─── 二维码配置浮层 ──────────────────────────────────

    /**
     * 获取设备码并启动二维码配置流程。
     */
    private fun showQrConfig() {
        val deviceCode = DeviceUtil.getDeviceCode(this)
        // The overlay shows a placeholder frame and hint until onReady delivers the QR bitmap.
        qrOverlay?.visibility = View.VISIBLE
        ivQrCode?.setImageResource(R.drawable.bg_qr_border)
        tvQrHint?.text = "正在生成配置二维码..."

        // onReady swaps in the bitmap and starts the expiry countdown. onConfig, onExpired and
        // onError each close the overlay first, and onInfo only shows a toast.
        QrConfigManager.start(
            context = this,
            owner = this,
            deviceCode = deviceCode,
            onReady = { bitmap, _, expiresIn ->
                ivQrCode?.setImageBitmap(bitmap)
                tvQrHint?.text = "微信扫码，配置走势图样式"
                startCountdown(expiresIn)
            },
            onConfig = { lotteryKey, styleId, displayConfig ->
                hideQrOverlay()
                switchToConfig(lotteryKey, styleId, displayConfig)
            },
            onExpired = {
                hideQrOverlay()
                Toast.makeText(this, "二维码已过期", Toast.LENGTH_SHORT).show()
            },
            onError = { msg ->
                hideQrOverlay()
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            },
            onInfo = { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun startCountdown(seconds: Int) {
        // Cancelling the earlier countdown keeps a second QR from running two loops. With seconds
        // = 3 the text shows 3s, 2s, 1s and the overlay hides after about three seconds; zero or
        // less hides it at once.
        countdownJob?.cancel()
        countdownJob = lifecycleScope.launch {
            var remaining = seconds
            while (remaining > 0) {
                tvQrCountdown?.text = "${remaining}s 后过期"
                delay(1000L)
                remaining--
            }
            hideQrOverlay()
        }
    }

    /**
     * Every close path also cancels the countdown and the QrConfigManager session, not just the
     * view.
     */
    internal fun hideQrOverlay() {
        qrOverlay?.visibility = View.GONE
        countdownJob?.cancel()
        QrConfigManager.cancel()
    }

    /**
     * 立即切换到新的彩种样式配置。
     * 保存设置后，直接启动目标 Activity。
     */
    private fun switchToConfig(
        newLotteryKey: String,
        newStyleId: String,
        displayConfig: DisplayConfig
    ) {
        // An unknown lottery key returns without saving anything, and an unknown style id falls
        // back to the default style.
        val config = StyleConfig.get(newLotteryKey) ?: return
        val style = config.styles.find { it.styleId == newStyleId }
            ?: config.defaultStyle

        // 持久化所有偏好
        StylePrefs.saveStyle(this, newLotteryKey, style.styleId)
        StylePrefs.saveLastEntry(this, newLotteryKey)
        StylePrefs.saveDisplayConfig(this, newLotteryKey, displayConfig)

        // The pending launch is recorded before starting; if starting throws, the probe is
        // cleared, the error is reported with the target details and then rethrown.
        CrashReporter.markPendingLaunch(newLotteryKey, style.activity.simpleName, style.styleId)
        try {
            // 直接切换：启动目标 Activity 并清除栈
            val intent = Intent(this, style.activity).apply {
                // NEW_TASK with CLEAR_TASK removes the current activity and its stack, leaving the
                // target as the only screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(intent)
        } catch (t: Throwable) {
            CrashReporter.clearPendingLaunchProbe()
            CrashReporter.reportHandledThrowable(
                source = "BaseLotteryActivity.switchToConfig",
                throwable = t,
                extras = mapOf(
                    "lottery_key" to newLotteryKey,
                    "style_id" to style.styleId,
                    "activity_name" to style.activity.name
                )
            )
            throw t
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the QR session and both coroutines; clockJob is also set to null.
        QrConfigManager.cancel()
        countdownJob?.cancel()
        clockJob?.cancel()
        clockJob = null
    }
}
