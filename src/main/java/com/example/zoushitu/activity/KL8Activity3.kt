/*
 * Shows a landscape, non-scrolling trend chart for the kl8 lottery, sized so that every row fits
 * the measured content area. onCreate checks the license, wires the views and registers a one-shot
 * global layout listener that records the content size. It then calls loadData, which renders the
 * JSON file cache first, fetches from LotteryApi, rewrites the cache and renders again only when
 * the fetched list differs. Rendering goes through setupDisplay, which is deferred through
 * pendingData until the layout has been measured. setupDisplay derives row and cell sizes,
 * rebuilds the header cells, computes per-number counts and misses for KL8Adapter3, and
 * updateFooterInfo fills sales, prize pool and optional recommended numbers.
 */
package com.example.zoushitu.activity

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.KL8Adapter3
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * KL8Activity3 — 快乐8走势图（样式3，紧凑单屏展示）
 *
 * 展示行数按屏幕尺寸动态计算，列表不滚动。
 *
 * 布局：见 activity_kl8_3.xml
 */
class KL8Activity3 : BaseLotteryActivity() {

    /**
     * The key also names the cache file, so loadData reads and writes "cache_kl8.json".
     */
    override val lotteryKey: String get() = KL8Activity3.LOTTERY_KEY

    companion object {
        private const val TAG = "KL8Activity3"
        private const val LOTTERY_KEY = "kl8"
        /**
         * NUM_ZONES times CELLS_PER_ZONE gives the 80 header cells, one for each number from 1 to
         * 80.
         */
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10
        /**
         * Passed to resolveMaxDataRows as the minimum row height, after conversion from dp to px
         * by the screen density.
         */
        private const val MIN_ROW_HEIGHT_DP = 16

        /**
         * Upper bound on data rows, passed to resolveMaxDataRows together with the measured
         * height.
         */
        private const val MAX_DISPLAY_ROWS = 30   // 最大展示期数

        private val colorGrid        = Color.parseColor("#CCCCCC")
        private val colorGridDark    = Color.parseColor("#333333")

        /**
         * The zone tables are indexed by zone 0..7; ZONE_START holds the first number printed in
         * each zone's header.
         */
        val ZONE_START  = KL8Activity2.ZONE_START
        val ZONE_COLORS = KL8Activity2.ZONE_COLORS
        val ZONE_BG_COLORS = KL8Activity2.ZONE_BG_COLORS

        /**
         * One weight unit per number cell, so cellW = (content width - issueW) / 80.
         */
        const val TOTAL_WEIGHT = 10 * NUM_ZONES  // 80
    }

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private var titleBar: View? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutRecommend: LinearLayout
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * These fields are shared between the loadData coroutine and the layout listener, and both run
     * on the main thread.
     */
    var currentItems: List<KL8Item> = emptyList()
    var rawDataList: List<KL8Data> = emptyList()
    var realContentWidth: Int = 0
    var realContentHeight: Int = 0
    var isLayoutMeasured = false
    /**
     * Holds items produced before the layout was measured; the layout listener renders them once
     * and clears the field.
     */
    var pendingData: List<KL8Item>? = null

    /**
     * Despite the names, hotNums holds the occurrence count for each number and coldNums holds the
     * miss count; both are indexed by the number itself, so index 0 is unused.
     */
    data class HotColdNumbers(
        val hotNums: IntArray,
        val coldNums: IntArray
    )

    // ──────────────────────────────────────────────
    // 生命周期
    // ──────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_kl8_3)
        setupQrOverlay()

        /**
         * The check runs after setContentView; on failure the activity finishes before any
         * lateinit view is assigned and before loadData runs.
         */
        if (!checkAuth()) { finish(); return }

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        titleBar          = findViewById(R.id.titleBar)
        tvDate            = findViewById(R.id.tvDate)
        tvTime            = findViewById(R.id.tvTime)
        tvCountdown       = findViewById(R.id.tvCountdown)
        tvPrizePool       = findViewById(R.id.tvPrizePool)
        tvSales           = findViewById(R.id.tvSales)
        layoutRecommend   = findViewById(R.id.layoutRecommend)
        recyclerView      = findViewById(R.id.recyclerView)

        /**
         * Scrolling is turned off because setupDisplay chooses the row count so that all rows fit
         * the screen.
         */
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        /**
         * With no item animator, replacing the adapter on refresh redraws rows without change
         * animations.
         */
        recyclerView.itemAnimator = null

        /**
         * Must run before setupDisplay, which reads the title bar visibility set here to work out
         * the height left for rows.
         */
        applyDisplayConfig()

        // 测量内容区尺寸，完成后渲染待显示数据
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        /**
         * The callback fires on every layout pass and returns early until both sizes are positive.
         * It then removes itself, so later layout passes never re-render.
         */
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w <= 0 || h <= 0) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                realContentWidth = w
                realContentHeight = h
                isLayoutMeasured = true

                // Covers the case where cached data arrived before measurement; in the other order
                // loadData calls setupDisplay directly.
                pendingData?.let {
                    setupDisplay(it)
                    pendingData = null
                }
            }
        })

        // 加载数据（先文件缓存，后网络）
        loadData()

        // 倒计时
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    // ──────────────────────────────────────────────
    // 授权校验
    // ──────────────────────────────────────────────

    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        // A missing license (null) or any status other than "active" is rejected.
        if (local?.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ──────────────────────────────────────────────
    // 样式配置应用（含全屏设置）
    // ──────────────────────────────────────────────

    private fun applyDisplayConfig() {
        val tb = findViewById<View>(R.id.titleBar)
        val ftb = findViewById<View?>(R.id.fancyTitleBar)

        // "fancy" and the default branch start a clock job on their own date view; "none" hides
        // both bars and starts no clock.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                tb?.visibility = View.GONE
                ftb?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式3"
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvDateFan)
            }
            "none" -> {
                tb?.visibility = View.GONE
                ftb?.visibility = View.GONE
            }
            else -> {
                tb?.visibility = View.VISIBLE
                ftb?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        // Only "half" removes the FLAG_FULLSCREEN added in onCreate; every other value keeps it.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        findViewById<TextView?>(R.id.tvRecommendLabel)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    // ──────────────────────────────────────────────
    // 数据加载（含文件缓存 + 增量检测）
    // ──────────────────────────────────────────────

    internal fun loadData() {
        // Also re-entered by the AutoRefreshHelper callback. Each call launches a new coroutine in
        // lifecycleScope, which is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val cacheKey = lotteryKey
            val gson = Gson()

            // ── 第一阶段：读取文件缓存，立即渲染 ─────────────────────
            val cached = withContext(Dispatchers.IO) {
                try {
                    // A missing cache file or malformed JSON throws, and the catch turns it into
                    // null, so only the network phase runs.
                    val json = InputStreamReader(openFileInput("cache_$cacheKey.json"), Charsets.UTF_8).buffered().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, KL8Data::class.java).type
                    gson.fromJson<List<KL8Data>>(json, type)
                } catch (_: Exception) {
                    null   // 缓存不存在或损坏，跳过第一阶段
                }
            }
            if (cached != null) {
                // Sorted by issue ascending, oldest first, so that takeLast in setupDisplay keeps
                // the newest draws.
                val mapped = cached.map { it.toKL8Item() }.sortedBy { it.issue }
                // An empty cache shows the no-data toast but does not return, so the network phase
                // still runs.
                if (mapped.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity3, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    rawDataList = cached
                    currentItems = mapped
                    if (isLayoutMeasured) setupDisplay(mapped) else pendingData = mapped
                    updateFooterInfo(cached, mapped)
                    AutoRefreshHelper.schedule(this@KL8Activity3, AutoRefreshHelper.LotteryType.KL8) { loadData() }
                }
            }

            // ── 第二阶段：静默拉取最新数据，与缓存不同才更新 ──────────
            try {
                val latest = withContext(Dispatchers.IO) {
                    // Requests up to 50 draws for this device code; the result is the raw list
                    // used for the cache and the footer.
                    LotteryApi.getKL8Compat(DeviceUtil.getDeviceCode(this@KL8Activity3), limit = 50).list
                }
                // 写入缓存（后台静默完成）
                withContext(Dispatchers.IO) {
                    try {
                        BufferedWriter(OutputStreamWriter(openFileOutput("cache_$cacheKey.json", MODE_PRIVATE), Charsets.UTF_8)).use {
                            it.write(gson.toJson(latest))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // The lists are compared element by element with KL8Data.equals. When they match,
                // the render and refresh scheduling from the cache phase stand.
                if (latest == cached) return@launch   // 与缓存一致，无需再渲染

                val mapped = latest.map { it.toKL8Item() }.sortedBy { it.issue }
                if (mapped.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity3, "暂无数据", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                rawDataList = latest
                currentItems = mapped
                if (isLayoutMeasured) setupDisplay(mapped) else pendingData = mapped
                updateFooterInfo(latest, mapped)
                AutoRefreshHelper.schedule(this@KL8Activity3, AutoRefreshHelper.LotteryType.KL8) { loadData() }
            } catch (e: Exception) {
                // Cancellation is rethrown so that destroying the activity is not reported as a
                // network error.
                if (e is CancellationException) throw e
                // 网络错误：缓存已显示则静默忽略；无缓存则提示用户
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity3, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ──────────────────────────────────────────────
    // 核心展示逻辑（动态布局计算）
    // ──────────────────────────────────────────────

    /**
     * 计算并初始化所有视图
     * - 使用 TextView.textScaleX 自动缩放文字以适应宽度
     */
    internal fun setupDisplay(allData: List<KL8Item>) {
        // These are the sizes recorded by the layout listener, so they are only meaningful once
        // isLayoutMeasured is true.
        val screenW = realContentWidth
        val screenH = realContentHeight

        val density = resources.displayMetrics.density

        // 1. 找到实际内容区域高度（减去 titleBar 和 footerBar）
        val titleBarEl = findViewById<View>(R.id.titleBar)
        val fancyEl = findViewById<View?>(R.id.fancyTitleBar)
        // An unmeasured but visible bar is counted at 50dp (plain) or 56dp (fancy). An INVISIBLE
        // plain bar still counts, because only GONE is excluded.
        val titleH = if (titleBarEl.visibility != View.GONE) {
            if (titleBarEl.height > 0) titleBarEl.height else (50 * density).toInt()
        } else if (fancyEl != null && fancyEl.visibility == View.VISIBLE) {
            // fancyTitleBar 未测量时按 56dp 计
            if (fancyEl.height > 0) fancyEl.height else (56 * density).toInt()
        } else {
            0
        }
        val footerEl = findViewById<View>(R.id.footerBar)
        // Falls back to 44dp when the footer has not been laid out yet.
        val footerH = if (footerEl.height > 0) footerEl.height else (44 * density).toInt()
        val availH = screenH - titleH - footerH

        // 2. 动态计算行数：表头按 3 行计，其余空间按最小行高容纳数据行
        val headerRows  = 3
        val minRowHPx   = (MIN_ROW_HEIGHT_DP * density).toInt()   // 最小行高
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availH, minRowHPx, headerRows, MAX_DISPLAY_ROWS)

        // Keeps at least one row even when allData is empty. Example: 50 items with maxDataRows 30
        // gives the 30 newest items and totalRows 33.
        val dataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataCount)
        val totalRows = dataCount + headerRows

        // 3. 行高按公式计算：availH / (headerRows + dataCount)
        val rowH = availH / totalRows

        // 4. 动态计算期号列宽：占屏幕宽度 3%，上限 50dp，下限 24dp
        val issueW   = (screenW * 0.03f).toInt().coerceIn((24 * density).toInt(), (50 * density).toInt())
        val cellW    = (screenW - issueW).toFloat() / TOTAL_WEIGHT
        val dataH    = rowH
        // Text is 92% of the row height, so the digits nearly fill each data row.
        val fSize    = dataH * 0.92f

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availH rows=$totalRows rowH=$rowH issueW=$issueW cellW=$cellW dataCount=$dataCount")

        // 5. Header 区域（期号区 + 分区号码行），余数归入表头
        createHeader(rowH * 0.62f, cellW, issueW, rowH, availH - rowH * totalRows)

        // 6. 计算冷热号
        val hotColdNumbers = calculateHotCold(displayData)

        // 7. 设置适配器（含遗漏值显示）
        recyclerView.adapter = KL8Adapter3(
            displayData, hotColdNumbers, fSize, cellW, dataH, issueW,
            showMissCount = displayConfig.showMissCount
        )

        // 8. dataFrame 高度精确锁定
        val dataAreaH = dataH * (dataCount + 2)
        val frame = findViewById<FrameLayout>(R.id.dataFrame)
        (frame.layoutParams as LinearLayout.LayoutParams).let {
            it.height = dataAreaH
            // A weight of zero stops the parent LinearLayout from stretching the frame past the
            // computed height.
            it.weight = 0f
            frame.layoutParams = it
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).also {
            it.height = dataAreaH
        }

        // 滚动到最新期（安全：post 确保 adapter 已完成 bind）
        recyclerView.post { recyclerView.scrollToPosition(displayData.size - 1) }
        hideLoading()
    }

    /**
     * 创建 header 视图
     * 表头容器与号码行高度均为 rowH + remainder
     */
    private fun createHeader(fSize: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // Both the header container and the number row get this height, so the division remainder
        // is absorbed there instead of in the data rows.
        val headerH = rowH + remainder

        // ── 表头容器：期号区（纵向居中） + 分区号码 ───────────
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The height is written into the existing params, and requestLayout makes the change take
        // effect.
        headerContainer.layoutParams.height = headerH
        headerContainer.requestLayout()

        // 期号区（白色，纵向居中）
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        val issueLp = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueW
        issueLp.height = LinearLayout.LayoutParams.MATCH_PARENT
        issueLp.weight = 0f
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize)
        headerIssue.gravity = Gravity.CENTER
        headerIssue.setTextColor(Color.parseColor("#333333"))
        headerIssue.setTypeface(null, Typeface.BOLD)
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()

        // 分区区域（总权重80）
        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply {
            // Width 0 with weight 80 lets the zone area fill what the fixed-width issue column
            // leaves free.
            width = 0; weight = TOTAL_WEIGHT.toFloat()
        }
        headerMiddle.requestLayout()

        // ── 号码行 ──
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = headerH
        headerNumberRow.requestLayout()

        // 计算号码格的统一缩放系数
        //   以格宽为基准，固定可用宽度的92%，
        //   取两位数字符串（"00"）测量，得出所有格都能适配的缩放系数。
        val ztPaint = Paint().apply {
            textSize  = fSize
            typeface  = Typeface.DEFAULT_BOLD
        }
        // One scale for all cells, measured on a two-digit string. Example: if "00" measures 16px
        // and cellW is 24.25, the scale is 24.25 × 0.92 / 16 ≈ 1.39, clamped to [0.2, 2.0].
        val globalZtScale = (cellW * 0.92f / ztPaint.measureText("00")).coerceIn(0.2f, 2.0f)

        // 为每个分区的号码行填入新建的 TextView
        val numLayoutIds = intArrayOf(
            R.id.headerNums1, R.id.headerNums2, R.id.headerNums3, R.id.headerNums4,
            R.id.headerNums5, R.id.headerNums6, R.id.headerNums7, R.id.headerNums8
        )
        // zi always equals zoneIndex; both index the zone tables.
        var zi = 0
        for (zoneIndex in 0 until NUM_ZONES) {
            val layoutNums = findViewById<LinearLayout>(numLayoutIds[zoneIndex])
            // Clearing first means repeated setupDisplay calls replace the ten cells instead of
            // adding more.
            layoutNums.removeAllViews()
            val zc   = ZONE_COLORS[zi]
            val zbg  = ZONE_BG_COLORS[zi]
            val start = ZONE_START[zi]

            for (ci in 0 until CELLS_PER_ZONE) {
                // Only the first cell of each zone gets the dark left edge that separates zones.
                val isLeft = ci == 0
                val tv = TextView(this).apply {
                    layoutParams  = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1f
                    )
                    text       = "${start + ci}"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, fSize)
                    setTextColor(zc)
                    gravity    = Gravity.CENTER
                    maxLines   = 1
                    isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.BOLD)
                    textScaleX = globalZtScale
                    background = cellBg(zbg, isLeft)
                }
                layoutNums.addView(tv)
            }
            zi++
        }
    }

    /** 单元格背景：分区首格左边框为深色 */
    private fun cellBg(fill: Int, thickLeft: Boolean = false): Drawable {
        // Plain cells are the fill colour with a 1px grid stroke.
        fun make(s: Int) = GradientDrawable().apply { setColor(fill); setStroke(s, colorGrid) }
        if (!thickLeft) return make(1)
        // The bottom layer is solid dark colour. The top layer is inset 1px from the left, so a
        // 1px dark strip shows along the left edge.
        val l = GradientDrawable().apply { setColor(colorGridDark) }
        return LayerDrawable(arrayOf(l, make(1))).apply {
            setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /** 计算冷热号（出现次数 + 每个号码的遗漏期数） */
    private fun calculateHotCold(data: List<KL8Item>): HotColdNumbers {
        // Size 81 lets numbers index the arrays directly. Values outside 1..80 are ignored.
        val hotCount = IntArray(81)
        val lastSeen = IntArray(81) { -1 }

        // Because the data runs oldest first, lastSeen ends at the most recent index at which each
        // number appeared.
        data.forEachIndexed { index, item ->
            item.nums.forEach { num ->
                val n = num.toInt()
                if (n in 1..80) {
                    hotCount[n]++
                    lastSeen[n] = index
                }
            }
        }

        val latestIndex = data.size - 1
        val missArray = IntArray(81)
        for (num in 1..80) {
            // Example with 30 rows: last seen at index 27 gives a miss of 2, seen in the newest
            // row gives 0, never seen gives 30.
            missArray[num] = if (lastSeen[num] == -1) data.size else latestIndex - lastSeen[num]
        }
        return HotColdNumbers(hotCount, missArray)
    }

    // ──────────────────────────────────────────────
    // 底部栏信息
    // ──────────────────────────────────────────────

    internal fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        // When this is already called on the main thread, as loadData does, the block runs at
        // once.
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)
            if (displayConfig.showRecommend) displayRecommendedNumbers(items)
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // Scans the raw list from its end and takes the first positive sales value; when none is
        // found the text shows "--".
        val sales = list.asReversed().firstOrNull { it.sales > 0L }?.sales ?: 0L
        tvSales.text = "全国销售额：${formatSalesAmount(sales)}"
    }

    /**
     * Example: 123_456_789 becomes "1.23亿元", 56_789 becomes "6万元" because %.0f rounds, and zero or
     * negative becomes "--".
     */
    private fun formatSalesAmount(sales: Long): String = when {
        sales >= 100_000_000 -> String.format("%.2f亿元", sales / 100_000_000.0)
        sales >= 10_000      -> String.format("%.0f万元", sales / 10_000.0)
        sales > 0            -> "${sales}元"
        else                 -> "--"
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Same backward scan as for sales, using the first positive pool value, shown in units of
        // 100,000,000. Example: 250_000_000.0 becomes "2.50亿元".
        val prizePool = list.asReversed().firstOrNull { it.getActualPrizePool() > 0 }?.getActualPrizePool() ?: 0.0
        tvPrizePool.text = if (prizePool > 0)
            String.format("奖池奖金：%.2f亿元", prizePool / 100_000_000)
        else "奖池奖金：--"
    }

    /**
     * 生成推荐号码（基于热号/冷号/遗漏综合分析）
     * 返回20个不重复的推荐号码
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val dataSize = items.size
        // With no history the first twenty numbers are returned unchanged.
        if (dataSize == 0) return (1..20).toList()

        val frequency = IntArray(81)
        val weightedFreq = DoubleArray(81)
        val lastApperance = IntArray(81) { -1 }

        items.forEachIndexed { index, item ->
            val timeWeight = 1.0 + (index.toDouble() * 2.0 / dataSize.toDouble())
            item.nums.forEach { num ->
                val n = num.toInt()
                if (n in 1..80) {
                    frequency[n]++
                    weightedFreq[n] += timeWeight
                    lastApperance[n] = index
                }
            }
        }

        val missValue = DoubleArray(81)
        for (i in 1..80) {
            // The miss is a fraction of the window: 0 when the number is in the newest row, 1.0
            // when it never appeared.
            missValue[i] = if (lastApperance[i] >= 0) (dataSize - 1 - lastApperance[i]).toDouble() / dataSize.toDouble() else 1.0
        }

        // Index 0 of each array stays zero. Clamping the maxima to at least 1 keeps the divisions
        // below finite.
        val maxFreq = frequency.maxOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        val maxWeighted = weightedFreq.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
        val winRateScores = (1..80).map { num ->
            val freqScore = frequency[num].toDouble() / maxFreq
            val trendScore = weightedFreq[num] / maxWeighted
            val coldBonus = missValue[num]
            // Example: freqScore 0.8, trendScore 0.7 and coldBonus 0.1 give 0.4 + 0.21 + 0.02 =
            // 0.63.
            num to (freqScore * 0.5 + trendScore * 0.3 + coldBonus * 0.2)
        }
        // Takes the 20 highest scores; the stable sort keeps lower numbers first on ties. The
        // result is returned in ascending order.
        return winRateScores.sortedByDescending { it.second }
            .take(20)
            .map { it.first }
            .sorted()
    }

    /** 在底部栏显示推荐号码（彩色圆圈标识）*/
    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        // The row is cleared first so that each refresh replaces the circles instead of adding to
        // them.
        layoutRecommend.removeAllViews()
        val recommendedNums = generateRecommendedNumbers(items)
        val density = resources.displayMetrics.density

        // fontSize = footer实际高度 / 2 * 0.98，避免过小
        val footerEl = findViewById<View>(R.id.footerBar)
        val footerH = footerEl.height
        // An unmeasured footer gives 0 and is clamped up to 14dp. Example at density 2: footerH 88
        // gives 44 × 0.98 → 43, clamped to [28, 40] = 40.
        val fontPx = (footerH / 2 * 0.98f).toInt().coerceIn((14 * density).toInt(), (20 * density).toInt())

        val sizePx = fontPx
        val marginPx = (1 * density).toInt()

        recommendedNums.forEach { num ->
            layoutRecommend.addView(createCircledNumberView(num, sizePx, marginPx))
        }
    }

    /**
     * 创建圆圈中的彩色号码 TextView，风格与走势图保持一致
     */
    private fun createCircledNumberView(number: Int, sizePx: Int, marginPx: Int): TextView {
        // Numbers 1–10 map to zone 0 and 71–80 to zone 7. Out-of-range numbers are clamped into
        // the table.
        val zone = ((number - 1) / CELLS_PER_ZONE).coerceIn(0, NUM_ZONES - 1)
        val color = ZONE_COLORS[zone]

        return TextView(this).apply {
            // 统一使用 sizePx（圆形尺寸固定）
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins(marginPx, 0, marginPx, 0)
            }
            gravity = Gravity.CENTER
            text = number.toString()

            // 文字样式：白色，加粗
            setTextColor(Color.WHITE)
            // 初始字号按圆形尺寸 62% 比例
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.62f)
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)

            // 两位以上数字：用 Paint 测量，若超出 sizePx 82% 则横向压缩
            if (number >= 10) {
                val measurePaint = Paint().apply {
                    textSize = sizePx * 0.62f
                    typeface = Typeface.DEFAULT_BOLD
                }
                val textW = measurePaint.measureText(number.toString())
                val maxW = sizePx * 0.82f
                // Compressed horizontally only when the width, measured at 62% of sizePx, is wider
                // than 82% of the circle.
                if (textW > maxW) {
                    textScaleX = maxW / textW
                }
            }

            // 圆形背景
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
        }
    }

    // ──────────────────────────────────────────────
    // 加载蒙层
    // ──────────────────────────────────────────────

    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    internal fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300ms, then sets the overlay to GONE and restores its alpha, so a later
        // showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    // ──────────────────────────────────────────────

    override fun onDestroy() {
        super.onDestroy()
        // Stops the scheduled refresh and the clock job started in applyDisplayConfig, so neither
        // keeps running after the activity is gone.
        AutoRefreshHelper.cancel()
        clockJob?.cancel(); clockJob = null
    }
}
