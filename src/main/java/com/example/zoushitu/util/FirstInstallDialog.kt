/*
 * Full-screen dialog shown on first install. It displays the device code and a WeChat QR image
 * twice: once normally, and once in a second section whose width and height are swapped to fit its
 * wrapper. From either copy the user can start a trial or check for a purchased license. D-Pad
 * up/down sets one shared row index that highlights the matching buttons in both copies, and
 * center/enter runs that row's action. Every network call runs as the single coroutine held in
 * authJob, with the request on Dispatchers.IO and results applied on the main thread only while
 * canUpdateUi holds. A 10-second countdown triggers an automatic license check, and a failed check
 * restarts the countdown after 3 seconds.
 */
package com.example.zoushitu.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首次安装全屏对话框 — 双版式对称镜像
 *
 * TV 遥控器：D-Pad 上下切换行，直接按确认键执行对应按钮操作
 */
class FirstInstallDialog(
    context: Context,
    private val deviceCode: String,
    private val wechatUrl: String?,
    private val onTrialActivated: () -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * ROW_TRIAL and ROW_BUY are the only values currentRow takes, and TYPING_INTERVAL_MS is the
     * delay between each character of the tip animation.
     */
    companion object {
        private const val TAG = "FirstInstallDialog"
        private const val TYPING_INTERVAL_MS = 40L
        private const val ROW_TRIAL = 0
        private const val ROW_BUY = 1
    }

    private val api: LotteryApi by lazy { LotteryApi.service }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each request starter cancels the previous job before launching, so only the latest request's
     * result reaches the UI, and each job's finally block clears this field.
     */
    private var authJob: Job? = null
    /**
     * Guards recheckAuthorization against re-entry and is reset only in onCheckFailed; a
     * successful check dismisses the dialog instead.
     */
    private var isChecking = false
    /**
     * Seconds left before the automatic check; startAutoCheckCountdown resets it to 10.
     */
    private var autoCheckCountdown = 10
    private var currentRow = ROW_TRIAL
    /**
     * Kept so a new message, hideTips or onStop can remove the pending typing step.
     */
    private var typingRunnable: Runnable? = null
    private val typingHandler = Handler(Looper.getMainLooper())

    private lateinit var btnTrial: TextView
    private lateinit var btnBuy: TextView
    private lateinit var btnTrialRotated: TextView
    private lateinit var btnBuyRotated: TextView
    private lateinit var ivWechatQr: ImageView
    private lateinit var ivWechatQrRotated: ImageView
    private lateinit var tipsA: TextView
    private lateinit var tipsB: TextView
    private lateinit var tvAutoCheckA: TextView
    private lateinit var tvAutoCheckB: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.recordAction("dialog:firstInstall:onCreate")
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_first_install)
        // Neither back nor an outside touch closes the dialog; it leaves only through dismiss()
        // after a successful trial or license check.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // setupViews must run first because the countdown started below writes to the lateinit
        // tvAutoCheck views.
        setupViews()
        setupRotatedSection()
        startAutoCheckCountdown()
    }

    private fun setupViews() {
        findViewById<TextView>(R.id.tvDeviceCode).text = deviceCode
        findViewById<TextView>(R.id.tvDeviceCodeRotated).text = deviceCode

        btnTrial = findViewById(R.id.btnTrial)
        btnBuy = findViewById(R.id.btnBuy)
        btnTrialRotated = findViewById(R.id.btnTrialRotated)
        btnBuyRotated = findViewById(R.id.btnBuyRotated)
        ivWechatQr = findViewById(R.id.ivWechatQr)
        ivWechatQrRotated = findViewById(R.id.ivWechatQrRotated)
        tipsA = findViewById(R.id.tips_a)
        tipsB = findViewById(R.id.tips_b)
        tvAutoCheckA = findViewById(R.id.tvAutoCheckA)
        tvAutoCheckB = findViewById(R.id.tvAutoCheckB)

        // 仅正向的试用按钮可聚焦，行切换由 onKeyDown 处理
        btnTrial.isFocusable = true
        // Rows are tracked by currentRow rather than by which view has focus, so the other buttons
        // never take focus.
        btnBuy.isFocusable = false
        btnTrialRotated.isFocusable = false
        btnBuyRotated.isFocusable = false

        // A tap acts only when its button's row is already selected; for example, tapping btnBuy
        // while currentRow is ROW_TRIAL does nothing.
        btnTrial.setOnClickListener { if (currentRow == ROW_TRIAL) handleTrialClick() }
        btnBuy.setOnClickListener { if (currentRow == ROW_BUY) handleBuyClick() }
        btnTrialRotated.setOnClickListener { if (currentRow == ROW_TRIAL) handleTrialClick() }
        btnBuyRotated.setOnClickListener { if (currentRow == ROW_BUY) handleBuyClick() }

        // 布局完成后请求焦点 + 设置初始高亮
        btnTrial.post {
            btnTrial.requestFocus()
            applyRow(ROW_TRIAL)
        }

        // Both QR views load the same URL; while loading, or if the load fails, they show
        // ic_qr_wechat.
        Glide.with(context).load(wechatUrl)
            .placeholder(R.drawable.ic_qr_wechat)
            .error(R.drawable.ic_qr_wechat)
            .into(ivWechatQr)
        Glide.with(context).load(wechatUrl)
            .placeholder(R.drawable.ic_qr_wechat)
            .error(R.drawable.ic_qr_wechat)
            .into(ivWechatQrRotated)
    }

    // ── D-Pad: 上下切换行，确认键执行 ──────────────────
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Up always selects trial and down always selects buy, with no wrapping; other keys fall
        // through to super, where back has no effect because the dialog is not cancelable.
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { applyRow(ROW_TRIAL); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> { applyRow(ROW_BUY); return true }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                when (currentRow) {
                    ROW_TRIAL -> handleTrialClick()
                    ROW_BUY -> handleBuyClick()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Updates all four buttons so the normal and swapped copies always highlight the same row.
     */
    private fun applyRow(row: Int) {
        currentRow = row
        btnTrial.isSelected = row == ROW_TRIAL
        btnBuy.isSelected = row == ROW_BUY
        btnTrialRotated.isSelected = row == ROW_TRIAL
        btnBuyRotated.isSelected = row == ROW_BUY
    }

    private fun setupRotatedSection() {
        val rotatedWrapper = findViewById<FrameLayout>(R.id.rotatedWrapper)
        val rotatedSection = findViewById<LinearLayout>(R.id.rotatedSection)
        // Waits for the first layout with a nonzero size, then gives the section the wrapper's
        // size swapped: a 1920×540 wrapper yields a centered 540×1920 section. The listener
        // removes itself so this runs once.
        rotatedWrapper.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = rotatedWrapper.width
                val h = rotatedWrapper.height
                if (w > 0 && h > 0 && canUpdateUi()) {
                    rotatedWrapper.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val lp = FrameLayout.LayoutParams(h, w).apply { gravity = Gravity.CENTER }
                    rotatedSection.layoutParams = lp
                    rotatedSection.requestLayout()
                }
            }
        })
    }

    private fun showTypingTips(message: String) {
        // Removing the old runnable first keeps two messages from typing over each other.
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        tipsA.visibility = View.VISIBLE
        tipsB.visibility = View.VISIBLE
        tipsA.text = ""
        tipsB.text = ""
        tipsA.setTextColor(Color.parseColor("#FF4444"))
        tipsB.setTextColor(Color.parseColor("#FF4444"))
        // i runs from 0 through message.length inclusive, so "abc" shows "", "a", "ab", "abc" over
        // four runs, 40 ms apart.
        var i = 0
        val runnable = object : Runnable {
            override fun run() {
                if (i <= message.length) {
                    val text = message.substring(0, i)
                    tipsA.text = text
                    tipsB.text = text
                    i++
                    typingHandler.postDelayed(this, TYPING_INTERVAL_MS)
                }
            }
        }
        typingRunnable = runnable
        typingHandler.post(runnable)
    }

    private fun hideTips() {
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        tipsA.visibility = View.GONE
        tipsB.visibility = View.GONE
        tipsA.text = ""
        tipsB.text = ""
    }

    // ── 点击事件 ────────────────────────────────────

    private fun handleTrialClick() {
        Log.d(TAG, "用户点击: 免费试用30天")
        hideTips(); setButtonsEnabled(false)
        authJob?.cancel()
        // The trial request is launched on the main dispatcher so the UI code after withContext
        // runs on the main thread.
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val resp = withContext(Dispatchers.IO) { LotteryApi.activateTrialCompat(deviceCode) }
                // The dialog may have been dismissed, or its activity finished, while the request
                // ran.
                if (!canUpdateUi()) return@launch
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    if (body.success) {
                        // A license is saved only if the body carries one, yet success is still
                        // reported when it does not.
                        body.license?.let { AuthManager.saveLicenseFromTrial(context, it, deviceCode) }
                        hideTips(); showToast("🎉 试用激活成功！有效期30天")
                        // onTrialActivated runs whether or not the dialog was still showing,
                        // because the semicolon ends the if statement.
                        if (isShowing) dismiss(); onTrialActivated()
                    } else { showTypingTips("⚠ ${body.message ?: "激活失败，请稍后重试"}"); setButtonsEnabled(true) }
                } else { showTypingTips("⚠ ${AuthFailureMessage.fromErrorBody(resp.errorBody())}"); setButtonsEnabled(true) }
            } catch (t: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "试用激活网络错误", t)
                showTypingTips("⚠ ${AuthFailureMessage.fromThrowable(t)}"); setButtonsEnabled(true)
            } finally { authJob = null }
        }
    }

    private fun handleBuyClick() {
        Log.d(TAG, "用户点击: 立即购买授权 → 开始检查授权")
        hideTips(); setButtonsEnabled(false)
        // The checking tip stays until the result replaces it with another tip or the dialog
        // closes.
        showTypingTips("⏳ 正在检查授权，请稍候...")
        authJob?.cancel()
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    // The call sends the device model, the OS release and the fixed string "1.0.0"
                    // along with the device code.
                    LotteryApi.checkAuthCompat(deviceCode, Build.MODEL, Build.VERSION.RELEASE, "1.0.0")
                }
                if (!canUpdateUi()) return@launch
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    // A successful response counts only when the license status is "active";
                    // "expired", "inactive" and any other status each get their own retry hint.
                    if (body.success && body.license.status == "active") {
                        hideTips(); showToast("🎉 授权验证成功！")
                        AuthManager.saveLicense(context, body)
                        if (isShowing) dismiss(); onTrialActivated()
                    } else {
                        val reason = when (body.license.status) {
                            "expired" -> "⚠ 授权已过期，请联系客服续费\n购买后再次按确认键检查"
                            "inactive" -> "⚠ 授权未激活，请扫码添加微信完成购买\n购买后再次按确认键检查"
                            else -> "⚠ 暂未检测到有效授权\n请扫码添加微信购买后，再次按确认键"
                        }
                        showTypingTips(reason); setButtonsEnabled(true)
                    }
                } else {
                    showTypingTips("⚠ ${AuthFailureMessage.fromErrorBody(resp.errorBody())}"); setButtonsEnabled(true)
                }
            } catch (t: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "检查授权失败", t)
                showTypingTips("⚠ ${AuthFailureMessage.fromThrowable(t)}"); setButtonsEnabled(true)
            } finally { authJob = null }
        }
        // Pressing buy resets the countdown to 10, so an automatic check follows about 10 seconds
        // later, and that check cancels any manual check still running.
        startAutoCheckCountdown()
    }

    // ── 自动检查授权 ─────────────────────────────────

    private fun recheckAuthorization() {
        if (isChecking) return
        isChecking = true
        // Stops the countdown so it cannot fire a second check while this one runs.
        handler.removeCallbacks(countdownRunnable)
        // The status line shows this text until the check succeeds or onCheckFailed replaces it.
        tvAutoCheckA.text = "正在检查授权..."
        tvAutoCheckB.text = "正在检查授权..."
        setButtonsEnabled(false)
        authJob?.cancel()
        authJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    LotteryApi.checkAuthCompat(deviceCode, Build.MODEL, Build.VERSION.RELEASE, "1.0.0")
                }
                if (!canUpdateUi()) return@launch
                val body = resp.body()
                if (resp.isSuccessful && body != null) {
                    if (body.success && body.license.status == "active") {
                        AuthManager.saveLicense(context, body)
                        if (isShowing) dismiss(); onTrialActivated()
                    } else {
                        val reason = when (body.license.status) {
                            "expired" -> "授权已过期，请联系客服续费"
                            "inactive" -> "授权未激活，请完成购买后自动生效"
                            else -> "未检测到授权"
                        }
                        // Unlike a manual check, an automatic failure only updates the status line
                        // and does not type a tip.
                        onCheckFailed(reason)
                    }
                } else { onCheckFailed(AuthFailureMessage.fromErrorBody(resp.errorBody())) }
            } catch (t: Throwable) {
                if (!canUpdateUi()) return@launch
                Log.e(TAG, "自动检查授权失败", t)
                onCheckFailed(AuthFailureMessage.fromThrowable(t))
            } finally { authJob = null }
        }
    }

    /**
     * After a failure the cycle is: show the reason, wait 3 seconds, then count down 10 seconds
     * and check again.
     */
    private fun onCheckFailed(reason: String) {
        if (!canUpdateUi()) return
        isChecking = false
        tvAutoCheckA.text = reason; tvAutoCheckB.text = reason
        setButtonsEnabled(true)
        // This delayed restart is not removed in onStop; its own canUpdateUi check stops it once
        // the dialog is hidden.
        handler.postDelayed({ if (canUpdateUi()) startAutoCheckCountdown() }, 3000)
    }

    private fun startAutoCheckCountdown() {
        autoCheckCountdown = 10
        handler.removeCallbacks(countdownRunnable)
        handler.post(countdownRunnable)
    }

    /**
     * Shows 10 down to 1, one second apart, then calls recheckAuthorization about 10 seconds after
     * the countdown starts.
     */
    private val countdownRunnable = object : Runnable {
        override fun run() {
            if (autoCheckCountdown > 0) {
                tvAutoCheckA.text = "${autoCheckCountdown}秒后自动检查授权..."
                tvAutoCheckB.text = "${autoCheckCountdown}秒后自动检查授权..."
                autoCheckCountdown--
                handler.postDelayed(this, 1000)
            } else {
                tvAutoCheckA.text = "正在自动检查授权..."
                tvAutoCheckB.text = "正在自动检查授权..."
                recheckAuthorization()
            }
        }
    }

    /**
     * When buttons are enabled again, the highlight for currentRow is reapplied to all four.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        btnTrial.isEnabled = enabled; btnBuy.isEnabled = enabled
        btnTrialRotated.isEnabled = enabled; btnBuyRotated.isEnabled = enabled
        if (enabled) applyRow(currentRow) // 恢复高亮
    }

    private fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Stops the typing animation, the countdown and any in-flight request when the dialog stops.
     */
    override fun onStop() {
        super.onStop()
        typingRunnable?.let { typingHandler.removeCallbacks(it) }
        handler.removeCallbacks(countdownRunnable)
        authJob?.cancel(); authJob = null
    }

    /**
     * Returns false once the dialog is hidden, or if its context is an Activity that is finishing
     * or destroyed; for any other context, isShowing alone decides.
     */
    private fun canUpdateUi(): Boolean {
        if (!isShowing) return false
        val activityContext = context as? Activity
        return activityContext == null || (!activityContext.isFinishing && !activityContext.isDestroyed)
    }
}
