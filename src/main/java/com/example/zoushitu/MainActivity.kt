/*
 * Hosts the app's home screen: a grid of lottery cards, a clock, and a full-screen countdown
 * overlay, all driven from one main-thread Handler. On start it lays out the screen, then asks the
 * server whether this device is licensed. Only a successful reply that is neither expired nor a
 * first install sets isAuthorized and unlocks the cards. A card click looks up its StyleConfig
 * entry and either opens a style picker or runs a short countdown, and both paths end in
 * launchStyle, which starts the chosen activity. After authorization the last-used card is
 * replayed the same way, and each key step is recorded through CrashReporter.
 */
package com.example.zoushitu

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.config.StyleConfig.LotteryConfig
import com.example.zoushitu.config.StyleConfig.StyleItem
import com.example.zoushitu.dialog.StylePickerDialog
import com.example.zoushitu.util.AuthFailureMessage
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.FirstInstallDialog
import com.example.zoushitu.util.LicenseExpiredDialog
import com.example.zoushitu.util.StylePrefs
import com.example.zoushitu.view.RotateLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    /**
     * Gates every card click. It is set true only after a successful, non-expired,
     * non-first-install check, and set back to false when a later check lands in the expired or
     * first-install branch.
     */
    private var isAuthorized = false
    /**
     * Main-looper handler shared by the clock and the countdown, so both runnables update views on
     * the UI thread. onDestroy clears everything queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 倒计时相关
    private var countdownValue = COUNTDOWN_SECONDS
    /**
     * True from startCountdown until cancelCountdown. onKeyDown reads it to decide whether a key
     * press is consumed.
     */
    private var isCountingDown = false
    /**
     * Style to launch when the countdown reaches zero. It is cleared on cancel, so a leftover tick
     * launches nothing.
     */
    private var countdownStyle: StyleItem? = null
    /**
     * Kept so that a second picker replaces the first, and so that onDestroy can dismiss it.
     */
    private var stylePickerDialog: StylePickerDialog? = null

    /**
     * One countdown tick, reposted every second until the value reaches zero.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            try {
                countdownValue--
                CrashReporter.recordAction("main:countdown:${countdownStyle?.styleId ?: "unknown"}:$countdownValue")
                tvCountdownNum?.text = "$countdownValue"
                // With COUNTDOWN_SECONDS = 2 the overlay shows 2, then 1 after one second, then 0
                // after two seconds, at which point the style launches. launchStyle cancels the
                // countdown, which hides the overlay.
                if (countdownValue <= 0) {
                    countdownStyle?.let { launchStyle(it) }
                } else {
                    handler.postDelayed(this, 1000)
                }
            } catch (e: Throwable) {
                // Any error in a tick is reported together with the countdown state. The countdown
                // is then torn down so the overlay does not stay on screen.
                CrashReporter.reportHandledThrowable(
                    "MainActivity.countdownRunnable",
                    e,
                    mapOf(
                        "countdown_value" to countdownValue.toString(),
                        "countdown_style" to (countdownStyle?.styleId ?: ""),
                        "authorized" to isAuthorized.toString()
                    )
                )
                CrashReporter.recordAction("main:countdown:error:${e.javaClass.simpleName}")
                cancelCountdown()
                Toast.makeText(this@MainActivity, "自动进入失败，请手动重试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private var countdownOverlay: View? = null
    private var tvCountdownNum: TextView? = null
    private var tvCountdownTitle: TextView? = null
    private var tvCountdownIcon: TextView? = null
    private var tvLicenseInfo: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        CrashReporter.bootstrapMark(this, "main:onCreate:enter")
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("main:onCreate")
        // 屏幕常亮 + 全屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // 4.4 及以下使用旧布局
        val layoutId = if (Build.VERSION.SDK_INT <= 19) {
            CrashReporter.recordAction("main:onCreate:legacyLayout")
            R.layout.activity_main_legacy
        } else R.layout.activity_main
        CrashReporter.recordAction("main:onCreate:beforeSetContentView")
        setContentView(layoutId)
        CrashReporter.recordAction("main:onCreate:afterSetContentView")
        // Rotation and the view lookups need the inflated layout, so both come after
        // setContentView.
        applyMainRotation()
        initViews()
        // Starts the clock loop immediately; it reposts itself every second.
        handler.post(timeRunnable)

        // 延迟到界面就绪后再检查授权
        window.decorView.post {
            // Posting to the decor view runs the check from the view's message queue rather than
            // inside onCreate.
            CrashReporter.recordAction("main:onCreate:postCheckAuthorization")
            checkAuthorization()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the clock loop and any pending countdown tick together, so neither touches views
        // after destruction.
        handler.removeCallbacksAndMessages(null)
        stylePickerDialog?.dismiss()
    }

    // 横竖屏：主页默认开启“顺时针旋转90°”模式
    private fun applyMainRotation() {
        findViewById<RotateLayout>(R.id.root)?.setRotationMode("clockwise")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 倒计时进行中时，按任意键取消
        if (isCountingDown) {
            // While counting down, the key is consumed here instead of being passed to the default
            // handler.
            cancelCountdown()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun initViews() {
        CrashReporter.recordAction("main:initViews:enter")
        countdownOverlay = findViewById(R.id.countdownOverlay)
        tvCountdownNum = findViewById(R.id.tvCountdownNum)
        tvCountdownTitle = findViewById(R.id.tvCountdownTitle)
        tvCountdownIcon = findViewById(R.id.tvCountdownIcon)
        tvLicenseInfo = findViewById(R.id.tvLicenseInfo)

        // 设置所有彩种卡片的焦点与点击行为
        listOf(
            R.id.btn_daletou       to "dlt",
            R.id.btn_pailie       to "pl",
            R.id.btn_pl3          to "pl3",
            R.id.btn_pl5          to "pl5",
            R.id.btn_qxc          to "qxc",
            R.id.btn_ssq          to "ssq",
            R.id.btn_3d           to "fc3d",
            R.id.btn_qilecai      to "qlc",
            R.id.btn_kl8          to "kl8",
            R.id.btn_fotball      to "football",
            R.id.btn_baskball     to "basketball",
            R.id.btn_football     to "goals",
            R.id.btn_more         to "worldcup_tournament"
        ).forEach { (id, key) ->
            setupCard(id, key)
        }

        // 倒计时：点击屏幕取消
        countdownOverlay?.setOnClickListener { cancelCountdown() }
        CrashReporter.recordAction("main:initViews:done")
    }

    private fun setupCard(id: Int, key: String) {
        // A card id that is absent from the inflated layout is skipped.
        val view = findViewById<View>(id) ?: return
        // Focus grows the card to 108% and raises its elevation from 8 to 16 over 200 ms. Losing
        // focus reverses both.
        view.setOnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.08f else 1f)
                   .scaleY(if (hasFocus) 1.08f else 1f)
                   .setDuration(200).start()
            ViewCompat.setElevation(v, if (hasFocus) 16f else 8f)
        }
        // Before authorization a click only shows a toast. The key is passed on only once
        // isAuthorized is true.
        view.setOnClickListener {
            if (!isAuthorized) {
                Toast.makeText(this, "请先完成授权", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            onLotteryCardClick(key)
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 彩种卡片点击：多风格 → 弹框选择；单风格 → 直接倒计时
    // ═══════════════════════════════════════════════════════════════════
    private fun onLotteryCardClick(lotteryKey: String) {
        CrashReporter.recordAction("main:lottery:$lotteryKey")
        // A key with no StyleConfig entry stops here, before anything is saved as the last entry.
        val config = StyleConfig.get(lotteryKey)
        if (config == null) {
            Toast.makeText(this, "暂不支持", Toast.LENGTH_SHORT).show()
            return
        }
        // 记住用户最后点的彩种
        StylePrefs.saveLastEntry(this, lotteryKey)
        if (config.hasMultiStyle) {
            // 多风格：直接弹框选色（无倒计时）
            showStylePicker(config)
        } else {
            // 单风格：倒计时后自动进入
            startCountdown(config.defaultStyle, config)
        }
    }

    private fun showStylePicker(config: LotteryConfig) {
        CrashReporter.recordAction("main:stylePicker:${config.key}")
        // Stops any running countdown first, so the overlay cannot launch a style behind the open
        // picker.
        cancelCountdown()
        // Dismisses an earlier picker so that only one is shown and referenced at a time.
        stylePickerDialog?.dismiss()
        stylePickerDialog = StylePickerDialog(this, config) { style ->
            CrashReporter.recordAction("main:stylePickerSelected:${config.key}:${style.styleId}")
            // 按 lotteryKey 记住用户选择的风格
            StylePrefs.saveStyle(this, config.key, style.styleId)
            launchStyle(style)
        }.also { it.show() }
    }

    private fun launchStyle(style: StyleItem) {
        // Cancels the countdown whether the call comes from a tick or from the picker, so no
        // further tick fires after a launch.
        cancelCountdown()
        // 标记待确认的启动记录（彩种+页面+风格）
        val lastEntry = StylePrefs.getLastEntry(this) ?: ""
        CrashReporter.recordAction("main:launch:${style.activity.simpleName}:${style.styleId}")
        // The pending-launch record is written before startActivity and cleared in the catch. It
        // remains only when the start call itself did not throw.
        CrashReporter.markPendingLaunch(lastEntry, style.activity.simpleName, style.styleId)
        Log.d("MainActivity", "进入: ${style.styleName} → ${style.activity.simpleName}")
        try {
            startActivity(Intent(this, style.activity))
        } catch (e: Throwable) {
            CrashReporter.clearPendingLaunchProbe()
            CrashReporter.reportHandledThrowable(
                "MainActivity.launchStyle",
                e,
                mapOf(
                    "style_id" to style.styleId,
                    "style_name" to style.styleName,
                    "activity_name" to style.activity.name
                )
            )
            CrashReporter.recordAction("main:launchFailed:${style.activity.simpleName}:${e.javaClass.simpleName}")
            Toast.makeText(this, "进入页面失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 倒计时
    // ═══════════════════════════════════════════════════════════════════
    private fun startCountdown(style: StyleItem, config: LotteryConfig) {
        // Every start resets the value to COUNTDOWN_SECONDS and records which style the final tick
        // will launch.
        isCountingDown = true
        countdownStyle = style
        countdownValue = COUNTDOWN_SECONDS
        tvCountdownIcon?.text = config.icon
        tvCountdownTitle?.text = "即将进入 ${config.name}"
        tvCountdownNum?.text = "$countdownValue"
        countdownOverlay?.visibility = View.VISIBLE
        // The first tick is posted one second out, so the initial number stays visible for a full
        // second.
        handler.postDelayed(countdownRunnable, 1000)
    }

    private fun cancelCountdown() {
        isCountingDown = false
        countdownStyle = null
        // Removing this runnable drops only its queued ticks; the clock keeps running on the same
        // handler.
        handler.removeCallbacks(countdownRunnable)
        countdownOverlay?.visibility = View.GONE
    }

    // ═══════════════════════════════════════════════════════════════════
    // 授权验证
    // ═══════════════════════════════════════════════════════════════════
    private fun checkAuthorization() {
        // Runs in lifecycleScope, so the request is cancelled when the activity's lifecycle ends.
        lifecycleScope.launch {
            try {
                CrashReporter.recordAction("main:checkAuthorization:enter")
                val device = DeviceUtil.getDeviceCode(this@MainActivity)
                val model = DeviceUtil.getDeviceModel()
                val android = DeviceUtil.getAndroidVersion()
                val version = DeviceUtil.getAppVersion(this@MainActivity)
                Log.d("MainActivity", "设备码: $device")

                val response = LotteryApi.checkAuthCompat(device, model, android, version)
                // Only a successful response that has a body counts as a reply. Anything else goes
                // to the error dialog, using a message parsed from the error body.
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    CrashReporter.recordAction("main:checkAuthorization:responseOk:${data.license.status}:first=${data.is_first_install == true}")
                    AuthManager.saveLicense(this@MainActivity, data)
                    // Expired is checked before first install. In both branches the cards stay
                    // locked, and the dialog's callback re-runs this whole check.
                    if (data.license.status == "expired") {
                        isAuthorized = false; showExpiredDialog(device, data.wechat_url)
                    } else if (data.is_first_install == true) {
                        isAuthorized = false; showFirstInstallDialog(data.wechat_url)
                    } else {
                        // LotteryApi is initialized with the device code before isAuthorized
                        // unlocks the cards and auto-start runs.
                        LotteryApi.init(device)
                        CrashReporter.recordAction("main:checkAuthorization:initDone")
                        isAuthorized = true
                        Log.d("MainActivity", "授权验证通过，status=${data.license.status}")
                        // 授权通过后检查是否自动进入上次彩种
                        checkAutoStart()
                    }
                } else {
                    CrashReporter.recordAction("main:checkAuthorization:responseError")
                    val msg = AuthFailureMessage.fromErrorBody(response.errorBody())
                    Log.e("MainActivity", "服务器返回错误: $msg")
                    showNetworkError(msg)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation of the scope is neither reported nor shown as a
                // network error.
                throw e
            } catch (e: Throwable) {
                CrashReporter.reportHandledThrowable(
                    "MainActivity.checkAuthorization",
                    e,
                    mapOf("stage" to "checkAuthorization")
                )
                Log.e("MainActivity", "授权检查失败", e)
                showNetworkError(AuthFailureMessage.fromThrowable(e))
            }
        }
    }

    /** 授权通过后：若存在"上次使用彩种"记录，则自动进入（单风格倒计时，多风格弹出选择框） */
    private fun checkAutoStart() {
        // On API 19 and below the auto-start is skipped entirely; the same threshold selects the
        // legacy layout in onCreate.
        if (Build.VERSION.SDK_INT <= 19) {
            Log.d("MainActivity", "Android 4.4 设备禁用主界面自动跳转，等待用户手动选择彩种")
            return
        }
        val lastEntry = StylePrefs.getLastEntry(this)
        if (lastEntry == null) {
            Log.d("MainActivity", "无上次彩种记录，等待用户手动选择")
            return
        }
        // A saved key that StyleConfig no longer knows ends the auto-start, and the saved record
        // is left as it is.
        val config = StyleConfig.get(lastEntry) ?: run {
            Log.w("MainActivity", "上次记录的彩种 $lastEntry 已不存在，忽略自动跳转")
            return
        }
        Log.d("MainActivity", "自动跳转上次彩种: $lastEntry → ${config.name}")
        if (config.hasMultiStyle) {
            // 多风格彩种：弹出选风格弹框
            showStylePicker(config)
        } else {
            // 单风格彩种：直接倒计时自动进入
            startCountdown(config.defaultStyle, config)
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // 首次安装弹窗
    // ═══════════════════════════════════════════════════════════════════
    private fun showFirstInstallDialog(wechatUrl: String?) {
        // Skips the dialog if the activity is finishing or destroyed by the time the coroutine
        // resumes.
        if (isFinishing || isDestroyed) return
        CrashReporter.recordAction("main:showFirstInstallDialog")
        // The callback re-runs checkAuthorization, so the license is fetched again after the
        // dialog's action.
        FirstInstallDialog(this, DeviceUtil.getDeviceCode(this), wechatUrl) {
            checkAuthorization()
        }.show()
    }

    // ═══════════════════════════════════════════════════════════════════
    // 到期弹窗
    // ═══════════════════════════════════════════════════════════════════
    private fun showExpiredDialog(deviceCode: String, wechatUrl: String?) {
        if (isFinishing || isDestroyed) return
        CrashReporter.recordAction("main:showExpiredDialog")
        // The last saved lottery key, or an empty string if none was saved, is passed to the
        // dialog along with the device code and link.
        LicenseExpiredDialog(this, deviceCode, wechatUrl, StylePrefs.getLastEntry(this) ?: "") {
            checkAuthorization()
        }.show()
    }

    // ═══════════════════════════════════════════════════════════════════
    // 网络错误
    // ═══════════════════════════════════════════════════════════════════
    private fun showNetworkError(message: String? = "无法连接到授权服务器\n请检查网络连接后重试") {
        // The dialog cannot be cancelled, so the user must either retry the full check or finish
        // the activity. The default text is used only when the method is called without an
        // argument.
        AlertDialog.Builder(this)
            .setTitle("网络错误").setMessage(message).setCancelable(false)
            .setPositiveButton("重试") { _, _ -> checkAuthorization() }
            .setNegativeButton("退出") { _, _ -> finish() }.show()
    }

    // ═══════════════════════════════════════════════════════════════════
    // 时间更新
    // ═══════════════════════════════════════════════════════════════════
    private val timeRunnable = object : Runnable {
        override fun run() {
            // Formats month, day, weekday and 24-hour time using the China locale. A new formatter
            // is built on each tick.
            val fmt = SimpleDateFormat("M月d日 E HH:mm", Locale.CHINA)
            findViewById<TextView>(R.id.tvMainDate)?.text = fmt.format(Date())
            // Reposted every second until onDestroy clears the handler.
            handler.postDelayed(this, 1000)
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Seconds shown before an auto-launch. This is also the number of one-second ticks before
         * launchStyle runs.
         */
        private const val COUNTDOWN_SECONDS = 2
    }
}
