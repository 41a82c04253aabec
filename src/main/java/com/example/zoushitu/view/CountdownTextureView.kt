/*
 * Shows a once-per-second countdown to the 21:00 sales stop on Monday, Wednesday and Saturday in
 * the Asia/Shanghai zone, drawn into a TextureView. A timer thread computes the text and color
 * into volatile fields, then posts a frame to a separate render thread that locks the canvas and
 * paints it. Frames are drawn only while the surface-ready flag set by the texture callbacks is
 * true. startCountdown restarts the timer chain and ties it to a lifecycle, and destroy stops both
 * threads.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.TextureView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 基于独立 HandlerThread 渲染的倒计时 TextureView。
 *
 * 设计原则：定时器和绘制完全运行在子线程，UI 线程零负担。
 * 每秒触发一次 renderHandler.post 提交绘制任务；若渲染慢，定时器自动跳帧。
 *
 * 生命周期：在 Activity/Fragment 中通过 startCountdown(lifecycleOwner) 启动，
 * destroy() 归还线程资源。
 */
class CountdownTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs), TextureView.SurfaceTextureListener {

    // ── 渲染线程 ──
    private val timerThread = HandlerThread("cntdwn-timer").also { it.isDaemon = true; it.start() }
    private val timerHandler = Handler(timerThread.looper)
    private val renderThread = HandlerThread("cntdwn-render").also { it.isDaemon = true; it.start() }
    private val renderHandler = Handler(renderThread.looper)

    // ── 渲染状态 ──
    @Volatile private var currentText: String = "还剩--时--分--秒停止销售"
    @Volatile private var currentColor: Int = -0x969697
    /**
     * The texture callbacks set these on the UI thread and the render thread reads them, so they
     * are volatile like the text and color the timer thread writes.
     */
    @Volatile private var surfaceReady = false
    @Volatile private var surfaceW = 0
    @Volatile private var surfaceH = 0

    /**
     * Touched only on the render thread, through drawFrame.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.LEFT
    }

    private var timerRunnable: Runnable? = null

    companion object {
        private val DRAW_DAYS = setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.SATURDAY)
        private const val STOP_HOUR = 21
        private const val STOP_MINUTE = 0
        private const val DRAW_END_MINUTE = 30
        private val TZ = TimeZone.getTimeZone("Asia/Shanghai")
    }

    init {
        // Marked opaque because each frame fills the whole canvas before the text is drawn.
        isOpaque = true
        surfaceTextureListener = this
    }

    // ── SurfaceTextureListener ──

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        st.setDefaultBufferSize(w, h)
        surfaceW = w; surfaceH = h
        surfaceReady = true
        scheduleRender()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        st.setDefaultBufferSize(w, h)
        surfaceW = w; surfaceH = h
        scheduleRender()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        surfaceReady = false
        renderHandler.removeCallbacksAndMessages(null)
        // Returning true lets the TextureView release the SurfaceTexture itself. Queued frames are
        // dropped first so none tries to draw into it.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    // ── Public API ──

    /** 在指定生命周期内启动倒计时，LifecycleOwner 销毁时自动清理 */
    fun startCountdown(owner: LifecycleOwner) {
        // Cancelling any previous chain first keeps a second call from running two
        // self-rescheduling timers.
        stopCountdown()
        val r = buildTimerRunnable()
        timerRunnable = r
        timerHandler.post(r)
        // The observer removes itself after stopping, so each one acts only once.
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                stopCountdown()
                owner.lifecycle.removeObserver(this)
            }
        })
    }

    fun stopCountdown() {
        timerRunnable?.let { timerHandler.removeCallbacks(it) }
        timerRunnable = null
        renderHandler.removeCallbacksAndMessages(null)
    }

    fun destroy() {
        stopCountdown()
        surfaceReady = false
        timerThread.quitSafely()
        renderThread.quitSafely()
    }

    // ── Timer ──

    private fun buildTimerRunnable(): Runnable = object : Runnable {
        override fun run() {
            val now = Calendar.getInstance(TZ)
            val isDrawDay = DRAW_DAYS.contains(now.get(Calendar.DAY_OF_WEEK))

            val start = Calendar.getInstance(TZ).apply {
                set(Calendar.HOUR_OF_DAY, STOP_HOUR)
                set(Calendar.MINUTE, STOP_MINUTE)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val end = (start.clone() as Calendar).apply { add(Calendar.MINUTE, DRAW_END_MINUTE) }

            // Between 21:00 and 21:30 on a draw day, the fixed stopped message replaces the
            // countdown. At exactly 21:00:00.000, after() is false, so the countdown branch runs
            // and targets the next draw day.
            if (isDrawDay && now.after(start) && now.before(end)) {
                currentText = "本期已停止销售"
                currentColor = -0xadae
            } else {
                val remain = getStopSaleRemainMillis() / 1000
                // For example, Monday at 20:15:30 gives 2670 s, so h is 0, m is 44 and s is 30.
                // Because h is below 1, the second color is used.
                val h = remain / 3600; val m = (remain % 3600) / 60; val s = remain % 60
                currentText = String.format(Locale.CHINA, "还剩%02d时%02d分%02d秒停止销售", h, m, s)
                currentColor = if (h >= 1) -0x969697 else -0xadae
            }

            scheduleRender()
            // Rescheduling by the time left to the next whole second keeps ticks on second
            // boundaries instead of letting them drift.
            timerHandler.postDelayed(this, nextSecondDelay())
        }
    }

    private fun getStopSaleRemainMillis(): Long {
        val now = Calendar.getInstance(TZ)
        val current = Calendar.getInstance(TZ)
        // Walks from today through the next seven days and takes the first draw day whose 21:00 is
        // still ahead. After 21:00 on a Monday, today's diff is negative and Wednesday's stop is
        // returned.
        for (i in 0..7) {
            if (DRAW_DAYS.contains(current.get(Calendar.DAY_OF_WEEK))) {
                val stopTime = (current.clone() as Calendar).apply {
                    set(Calendar.HOUR_OF_DAY, STOP_HOUR)
                    set(Calendar.MINUTE, STOP_MINUTE)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }
                val diff = stopTime.timeInMillis - now.timeInMillis
                if (diff > 0) return diff
            }
            current.add(Calendar.DAY_OF_MONTH, 1)
        }
        return 0L
    }

    /**
     * At 200 ms past a second the delay is 800. At 970 ms it would be 30, but it is raised to 50.
     */
    private fun nextSecondDelay(): Long = (1000 - (System.currentTimeMillis() % 1000)).coerceAtLeast(50)

    // ── Rendering ──

    private fun scheduleRender() {
        if (!surfaceReady) return
        // Dropping queued frames first means only the newest text is drawn if the render thread
        // falls behind.
        renderHandler.removeCallbacksAndMessages(null)
        renderHandler.post { doRender() }
    }

    private fun doRender() {
        if (!surfaceReady) return
        val w = surfaceW.toFloat()
        val h = surfaceH.toFloat()
        // Skips drawing while the recorded surface size is zero or negative.
        if (w <= 0f || h <= 0f) return

        var canvas: Canvas? = null
        try {
            // lockCanvas can return null. Exceptions are swallowed, and the canvas is posted back
            // only if it was actually locked.
            canvas = lockCanvas()
            if (canvas != null) drawFrame(canvas, w, h)
        } catch (_: Exception) {
        } finally {
            if (canvas != null) {
                try { unlockCanvasAndPost(canvas) } catch (_: Exception) {}
            }
        }
    }

    private fun drawFrame(canvas: Canvas, w: Float, h: Float) {
        canvas.drawColor(-0x1)

        textPaint.textSize = h * 0.52f
        textPaint.color = currentColor

        val fm = textPaint.fontMetrics
        val textHeight = fm.descent - fm.ascent
        // Centres the text box vertically. With h 100 and text size 52, a font with ascent -48 and
        // descent 12 gives a box 60 high, so the baseline is 20 + 48 = 68.
        val baseline = (h - textHeight) / 2f - fm.ascent
        val leftMargin = w * 0.015f
        canvas.drawText(currentText, leftMargin, baseline, textPaint)
    }
}
