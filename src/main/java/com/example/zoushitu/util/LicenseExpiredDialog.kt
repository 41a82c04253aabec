/*
 * Shows a full-screen dialog that cannot be cancelled, with the device code, a service phone
 * number and a QR image, and keeps asking the server whether the license is active again. onCreate
 * builds the window, fills the views, may rotate the layout 90 degrees, and starts a one-second
 * countdown on a main-looper Handler. When the countdown reaches zero, or on a click or Enter/OK
 * key, recheckAuthorization runs one request in a coroutine. An active license is saved, the
 * dialog closes and onRecheckSuccess fires; any other result shows a reason and restarts the
 * countdown three seconds later.
 */
package com.example.zoushitu.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LicenseExpiredDialog(
    context: Context,
    val deviceCode: String,
    private val wechatUrl: String?,
    private val lotteryKey: String = "",
    private val onRecheckSuccess: () -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    private val api: LotteryApi by lazy { LotteryApi.service }
    /**
     * Holds the running check so that a new check or onStop can cancel it; the coroutine's finally
     * block sets it back to null.
     */
    private var authJob: Job? = null

    private lateinit var btnRecheck: TextView
    private lateinit var tvAutoCheck: TextView

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before the automatic check; startAutoCheckCountdown resets it.
     */
    private var autoCheckCountdown = AUTO_CHECK_SEC

    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (autoCheckCountdown > 0) {
                // Shows the current value and then decrements it, so from 10 the text reads 10
                // down to 1, one per second, and the check fires on the eleventh run, about ten
                // seconds after the first post.
                tvAutoCheck.text = "${autoCheckCountdown--}秒后自动检查授权..."
                handler.postDelayed(this, 1000)
            } else {
                tvAutoCheck.text = "正在自动检查授权..."
                recheckAuthorization()
            }
        }
    }

    companion object {
        private const val TAG = "LicenseExpiredDialog"
        private const val SERVICE_PHONE = "100-0000-0000"

        // 10秒后自动检查
        private const val AUTO_CHECK_SEC = 10
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CrashReporter.recordAction("dialog:expired:onCreate")

        // 1. 去掉系统标题栏，全屏无多余UI
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_auth_expired)
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Makes the window cover the whole screen and hides the status and navigation bars in
        // sticky immersive mode, so they come back only briefly after a swipe; the screen stays on
        // while the dialog waits.
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
        }

        // 2. 初始化控件
        setupViews()

        // 3. kl8 不旋转；其余彩票旋转布局适配
        if (lotteryKey != "kl8") {
            setupRotation()
        } else {
            Log.d(TAG, "kl8 → 不旋转")
        }

        // 4. 启动自动检查倒计时
        startAutoCheckCountdown()
    }

    private fun setupRotation() {
        // Rotates the first child of the content FrameLayout rather than the content view itself;
        // if that is not a FrameLayout, no rotation happens.
        val root = findViewById<View>(android.R.id.content)?.let { getRootChild(it) }
            as? FrameLayout ?: run {
            Log.e(TAG, "找不到根布局，旋转失败")
            return
        }

        root.post {
            if (!canUpdateUi()) return@post
            val dm = context.resources.displayMetrics
            val sw = dm.widthPixels
            val sh = dm.heightPixels

            Log.d(TAG, """
                === 旋转前 ===
                屏幕尺寸: W=$sw, H=$sh
                布局尺寸: W=${root.width}, H=${root.height}
            """.trimIndent())

            // Swaps width and height so that the layout fills the screen after the 90-degree turn.
            root.layoutParams = root.layoutParams.apply {
                width = sh
                height = sw
            }

            val pivotX = sh / 2f
            val pivotY = sw / 2f

            // 顺时针旋转（正90°）
            root.pivotX = pivotX
            root.pivotY = pivotY
            root.rotation = 90f

            // 旋转后平移，使布局回到屏幕中央
            val tx = (sw - sh) / 2f
            val ty = (sh - sw) / 2f
            root.translationX = tx
            root.translationY = ty

            Log.d(TAG, """
                === 旋转后 ===
                新布局尺寸: W=$sh, H=$sw
                旋转中心: pivot=($pivotX, $pivotY)
                平移偏移: translate=($tx, $ty)
            """.trimIndent())

            root.requestLayout()
        }
    }

    /**
     * Runs after dismiss too; the three-second restart posted by onCheckFailed is not removed
     * here, but canUpdateUi guards it.
     */
    override fun onStop() {
        super.onStop()
        // 防止Dialog消失后回调继续执行
        handler.removeCallbacks(countdownRunnable)
        authJob?.cancel()
        authJob = null
    }

    /**
     * Enter, numpad Enter and D-pad centre start a check and consume the event; other keys get the
     * default handling, and Back cannot close the dialog because it is not cancelable.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Enter/OK键 → 触发重新检查
                recheckAuthorization()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    private fun setupViews() {
        btnRecheck = findViewById(R.id.btnRecheck)
        tvAutoCheck = findViewById(R.id.tvAutoCheck)
        findViewById<TextView>(R.id.tvDeviceCode).text = deviceCode
        findViewById<TextView>(R.id.tvServicePhone).text = SERVICE_PHONE

        // A null or failing wechatUrl falls back to the bundled QR drawable.
        Glide.with(context)
            .load(wechatUrl)
            .placeholder(R.drawable.ic_qr_wechat)
            .error(R.drawable.ic_qr_wechat)
            .into(findViewById<ImageView>(R.id.ivWechatQr))

        btnRecheck.setOnClickListener { recheckAuthorization() }
        // 让按钮获得焦点
        btnRecheck.post { btnRecheck.requestFocus() }
    }

    private fun startAutoCheckCountdown() {
        autoCheckCountdown = AUTO_CHECK_SEC
        // Removes any queued tick first, so a restart never runs two countdown chains side by
        // side.
        handler.removeCallbacks(countdownRunnable)
        handler.post(countdownRunnable)
    }

    private fun recheckAuthorization() {
        // 防止重复点击导致并发请求
        if (isChecking) return
        isChecking = true

        // 手动点击重新检查时，停止自动倒计时，防止双重触发
        handler.removeCallbacks(countdownRunnable)
        tvAutoCheck.text = "正在检查授权..."

        btnRecheck.isEnabled = false
        btnRecheck.text = "检查中..."

        authJob?.cancel()
        // Runs on Main so the result can touch views directly; only the network call moves to IO.
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    LotteryApi.checkAuthCompat(
                        deviceCode,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        "1.0.0"
                    )
                }

                // 在协程里增加检查：如果当前 Dialog 已经消失，就直接退出
                if (!canUpdateUi()) return@launch

                if (response.isSuccessful && response.body() != null) {
                    val authData = response.body()!!
                    // Only success together with status active counts; a success flag with any
                    // other status falls into the failure branch, and the status picks the
                    // message.
                    if (authData.success && authData.license.status == "active") {
                        AuthManager.saveLicense(context, authData)
                        // dismiss() triggers onStop, which cancels this job; the license save and
                        // the callback still run because no suspension point follows.
                        if (isShowing) dismiss() // 安全关闭
                        onRecheckSuccess()
                    } else {
                        val reason = when (authData.license.status) {
                            "expired"  -> "授权仍未恢复，请联系客服续费"
                            "inactive" -> "授权未激活，请联系客服"
                            else       -> "授权状态异常: ${authData.license.status}"
                        }
                        onCheckFailed(reason)
                    }
                } else {
                    onCheckFailed(AuthFailureMessage.fromErrorBody(response.errorBody()))
                }
            } catch (e: Throwable) {
                // 再次检查，防止网络请求回来的瞬间用户关掉了弹窗
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "检查授权失败", e)
                onCheckFailed(AuthFailureMessage.fromThrowable(e))
            } finally {
                // Clears the reference whether the check succeeded, failed or was cancelled.
                authJob = null
            }
        }
    }

    private fun onCheckFailed(reason: String) {
        // If the dialog is gone, this returns before isChecking is reset, so no further check
        // starts.
        if (!canUpdateUi()) return

        isChecking = false
        btnRecheck.isEnabled = true
        btnRecheck.text = "🔄 重新检查授权  (OK)"
        tvAutoCheck.text = reason

        // 失败后确保焦点回到按钮
        btnRecheck.requestFocus()

        // 失败后3秒自动重新开始倒计时（而非立即重试）
        handler.postDelayed({
            // Waiting three seconds keeps the reason readable before the countdown text replaces
            // it.
            if (canUpdateUi()) startAutoCheckCountdown()
        }, 3000)
    }

    /**
     * 判断当前 Dialog 是否还能合法地更新 UI
     */
    private fun canUpdateUi(): Boolean {
        // Views must not change when the dialog is not showing or its context is a finishing or
        // destroyed Activity; a context that is not an Activity is judged by isShowing alone.
        if (!isShowing) return false
        val act = context as? Activity
        if (act != null && (act.isFinishing || act.isDestroyed)) return false
        return true
    }

    /** 代码实际旋转的是这个 */
    private fun getRootChild(container: View): View =
        if (container is FrameLayout && container.childCount > 0)
            container.getChildAt(0) else container

    /**
     * Read and written only on the main thread, by the key, click and countdown paths and by the
     * coroutine's Main-dispatched code.
     */
    private var isChecking = false  // 防重入
}
