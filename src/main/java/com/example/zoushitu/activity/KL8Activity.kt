/*
 * Shows a landscape trend chart for the kl8 draw type: 80 numbered columns in eight zones of ten,
 * one row per issue, with sales, prize pool and optional recommended numbers in the footer.
 * onCreate checks the license, binds views, applies the display config and waits for the content
 * layout to be measured. loadData reads the file cache and then the network, and hands sorted
 * items to setupDisplay. setupDisplay needs realContentWidth and realContentHeight, so data that
 * arrives before measurement is parked in pendingData and drawn by the layout listener.
 * setupDisplay, createHeader and the adapter share one row height and one cell width, so header
 * and rows line up.
 */
package com.example.zoushitu.activity

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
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
import com.example.zoushitu.adapter.KL8Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Depends on BaseLotteryActivity for displayConfig, setClockJob and setupQrOverlay, and supplies
 * lotteryKey as its cache and refresh key.
 */
class KL8Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG             = "KL8Activity"
        private const val LOTTERY_KEY     = "kl8"
        /**
         * NUM_ZONES times CELLS_PER_ZONE is 80, the same as TOTAL_WEIGHT, so each number gets one
         * equal-weight cell.
         */
        private const val NUM_ZONES       = 8
        private const val CELLS_PER_ZONE  = 10
        /**
         * Upper bound on auto-sized data rows when displayConfig.displayRows is not positive.
         */
        private const val MAX_DISPLAY_ROWS = 30
        /**
         * Minimum row height used only to estimate how many rows fit: availableHeight / this
         * value, minus 4.
         */
        private const val MIN_ROW_HEIGHT_DP = 16
        /**
         * Weight of the middle header area and divisor for cellWidth, one unit per number from 1
         * to 80.
         */
        const val TOTAL_WEIGHT = 80

        /**
         * First number of each zone, indexed by zone: zone 3 starts at 31 and its ten header cells
         * read 31 to 40.
         */
        val ZONE_START = intArrayOf(1, 11, 21, 31, 41, 51, 61, 71)
        /**
         * Zone text colors alternate between two values, so neighbouring zones look different;
         * createCircledNumberView uses the same table for footer balls.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0")
        )
        /**
         * Zone backgrounds alternate in step with ZONE_COLORS, one entry per zone index 0 to 7.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF")
        )
    }

    /**
     * Used as the cache file name suffix (cache_kl8.json) in loadData.
     */
    override val lotteryKey = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView   

    private lateinit var tvCountdown: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private lateinit var layoutRecommend: LinearLayout
    /**
     * Bound in onCreate after checkAuth passes; the lateinit views must not be used on the
     * finish() path.
     */
    private lateinit var recyclerView: RecyclerView

    // 遮罩
    private var loadingOverlay: FrameLayout? = null
    /**
     * Nullable because they are bound after checkAuth, and showLoading or hideLoading may run
     * without them.
     */
    private var tvLoadingHint: TextView? = null

    // 标题栏引用
    private var titleBar: View? = null

    /**
     * Last sorted items and raw list that were shown; both are replaced only when a load yields a
     * non-empty list.
     */
    var currentItems: List<KL8Item> = emptyList()
    var rawDataList:  List<KL8Data>  = emptyList()

    /**
     * Measured size of contentLayout; stays 0 until the first global layout reports positive width
     * and height.
     */
    var realContentWidth  = 0
    var realContentHeight = 0
    /**
     * Data that arrived before measurement sits in pendingData; the layout listener draws it once
     * and clears it.
     */
    var isLayoutMeasured  = false
    var pendingData: List<KL8Item>? = null

    // ── 生命周期 ──────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and window flags are set before setContentView so the first layout runs in
        // landscape, full screen.
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_kl8)
        setupQrOverlay()

        // Fails fast before any view is bound, so no lateinit field is touched after finish().
        if (!checkAuth()) { finish(); return }

        // 遮罩绑定
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay finishes or a load ends with no data or an
        // error.
        showLoading("数据加载中…")

        // 绑定标题栏容器
        titleBar = findViewById(R.id.titleBar)

        tvDate        = findViewById(R.id.tvDate)
        tvTime        = findViewById(R.id.tvTime)              // 获取时间文本框

        tvCountdown   = findViewById(R.id.tvCountdown)
        tvPrizePool   = findViewById(R.id.tvPrizePool)
        tvSales       = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView  = findViewById(R.id.recyclerView)

        // User scrolling is turned off because setupDisplay sizes the list to hold exactly the
        // rows it shows.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        // Fixed size and no animator keep row updates from changing layout or animating cell
        // views.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // 应用配置到界面
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // setupDisplay needs the real content size. The listener runs until width and height are
        // both positive, removes itself, and then draws any pendingData.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth  = w
                        realContentHeight = h
                        isLayoutMeasured  = true
                        pendingData?.let { setupDisplay(it); pendingData = null }
                    }
                }
            }
        )

        // Loading starts before measurement; results that come earlier wait in pendingData.
        loadData()

        LotteryCountdownHelper.start(
            this,
            tvCountdown,
            LotteryCountdownHelper.LotteryType.KL8
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the scheduled reload that loadData registers, so it does not call loadData after
        // the activity is gone.
        AutoRefreshHelper.cancel()
    }

    // ── 授权校验 ──────────────────────────────────────────────────

    private fun checkAuth(): Boolean {
        // Any license that is missing or whose status is not exactly "active" blocks the screen.
        val local = AuthManager.getLocalLicense(this)
        if (local == null || local.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Turns displayConfig into view state: which title bar is shown and which one drives the
     * clock, full or half screen, and whether the recommend row is visible. setupDisplay later
     * reads these visibilities to work out the title height.
     */
    private fun applyDisplayConfig() {
        // 1. 处理标题栏样式
        val standardTitle = findViewById<View>(R.id.titleBar)
        val fancyTitle = findViewById<View>(R.id.fancyTitleBar)

        // Any value other than "fancy" or "none" falls to the standard bar, so unknown styles
        // still get a clock.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                standardTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"
                // 启动时钟
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                standardTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.GONE
            }
            else -> { // "standard"
                standardTitle?.visibility = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                // 启动时钟
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
        // 2. 处理全屏/半屏
        if (displayConfig.screenMode == "half") {
            // 半屏：清除全屏标志，显示状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            // 全屏：添加全屏标志
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // 3. 处理推荐号码
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        // When hidden, the old balls are also removed so no stale numbers remain inside the gone
        // view.
        if (displayConfig.showRecommend) {
            tvRecommendLabel?.visibility = View.VISIBLE
            layoutRecommend.visibility = View.VISIBLE
        } else {
            tvRecommendLabel?.visibility = View.GONE
            layoutRecommend.visibility = View.GONE
            layoutRecommend.removeAllViews()
        }

        Log.d(TAG, "✅ 已应用: showRecommend=${displayConfig.showRecommend}, showMiss=${displayConfig.showMissCount}")
    }
    // ── 数据加载（IO 线程解析，UI 线程渲染）─────────────────────

    fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()
            val cacheKey = lotteryKey   // 用 lotteryKey 作缓存 key

            // A missing file or bad JSON becomes null here, which then means nothing is shown from
            // the cache.
            val cachedRaw: List<KL8Data>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_${cacheKey}.json")
                        .bufferedReader().use { it.readText() }
                    gson.fromJson<List<KL8Data>>(
                        json,
                        TypeToken.getParameterized(
                            List::class.java, KL8Data::class.java
                        ).type
                    )
                } catch (e: Exception) { null }
            }

            if (cachedRaw != null) {
                // Sorted by issue in ascending order, so takeLast in setupDisplay keeps the newest
                // issues and higher indices mean newer draws in the hot/cold and recommend code.
                val items = cachedRaw.map { it.toKL8Item() }.sortedBy { it.issue }
                if (items.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    rawDataList  = cachedRaw
                    currentItems = items
                    // Draws at once if the layout is measured; otherwise the items wait for the
                    // global layout listener.
                    if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                    updateFooterInfo(cachedRaw, items)
                    AutoRefreshHelper.schedule(this@KL8Activity,
                        AutoRefreshHelper.LotteryType.KL8) { loadData() }
                }
            }

            // CancellationException is rethrown so the coroutine stops normally when the lifecycle
            // ends instead of being treated as a network error.
            val fresh: List<KL8Data>? = try {
                withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@KL8Activity)
                    LotteryApi.getKL8Compat(deviceCode, limit = 50).list
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (cachedRaw == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
                return@launch
            }

            // The cache write has its own try, so a write failure is only logged and the fresh
            // data is still shown.
            try {
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_${cacheKey}.json", MODE_PRIVATE)
                            .bufferedWriter().use { w -> w.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "cache write failed", e)
                    }
                }
                // Redraws only when the network result differs from what the cache already showed,
                // to avoid a second identical render.
                if (fresh != cachedRaw) {
                    val items = fresh!!.map { it.toKL8Item() }.sortedBy { it.issue }
                    if (items.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@KL8Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                        return@launch
                    }
                    rawDataList  = fresh
                    currentItems = items
                    if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                    updateFooterInfo(fresh, items)
                    AutoRefreshHelper.schedule(this@KL8Activity,
                        AutoRefreshHelper.LotteryType.KL8) { loadData() }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (cachedRaw == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ── 界面布局初始化 ────────────────────────────────────────────

    fun setupDisplay(allData: List<KL8Item>) {
        val totalWidth  = realContentWidth
        val totalHeight = realContentHeight

        val density     = resources.displayMetrics.density

        // 根据可见性计算标题栏高度（标准=50dp，fancy=56dp，隐藏=0）
        val titleBarView = findViewById<View>(R.id.titleBar)
        val fancyTitleBarView = findViewById<View>(R.id.fancyTitleBar)
        // Prefers the measured height of the visible title bar and falls back to 50dp or 56dp
        // before it has been laid out. A hidden bar takes no space.
        val currentTitleBarHeight = when {
            // 标准标题栏：高度 50dp
            titleBarView.visibility != View.GONE -> {
                if (titleBarView.height > 0) titleBarView.height
                else (50 * density).toInt()
            }
            // 样式1（fancy）：高度 56dp
            fancyTitleBarView?.visibility == View.VISIBLE -> {
                if (fancyTitleBarView.height > 0) fancyTitleBarView.height
                else (56 * density).toInt()
            }
            // 隐藏：不占空间
            else -> 0
        }

        // 获取 Footer 高度
        val footerHeight = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (44 * density).toInt()
        }

        val availableHeight = totalHeight - currentTitleBarHeight - footerHeight
        val minRowHeightPx  = (MIN_ROW_HEIGHT_DP * density).toInt()

        val displayRows = if (displayConfig.displayRows > 0) {
            displayConfig.displayRows
        } else {
            minOf(availableHeight / minRowHeightPx - 4, MAX_DISPLAY_ROWS)
        }

        // At least one row, even for empty data or a non-positive row count.
        val actualDataCount = minOf(allData.size, displayRows).coerceAtLeast(1)
        val filteredData    = allData.takeLast(actualDataCount)

        // Four row heights beyond the data: two for the header in createHeader and two more inside
        // the data frame height.
        val totalRows       = actualDataCount + 4
        val perRowHeightPx  = availableHeight / totalRows

        // The issue column targets 3% of the width, clamped to 24 to 50dp; 1920 px at density 2
        // gives 57 px.
        val idealIssueWidthPx = (totalWidth * 0.03f).toInt()
        val minIssueWidthPx   = (24 * density).toInt()
        val maxIssueWidthPx   = (50 * density).toInt()

        val issueWidthPx = idealIssueWidthPx.coerceIn(minIssueWidthPx, maxIssueWidthPx)

        val rowHeightF = perRowHeightPx.toFloat()
        // Body text fills 92% of the row height; the header uses 62%.
        val textPx     = rowHeightF * 0.92f

        // 调试：输出计算结果
        Log.d("KL8Activity",
            "screen=${totalWidth}x${totalHeight} rows=$totalRows rowH=$perRowHeightPx " +
                    "showMiss=${displayConfig.showMissCount} showRec=${displayConfig.showRecommend}")

        // Each of the 80 number columns gets an equal share of the width left after the issue
        // column: (1920 - 57) / 80 ≈ 23.3 px.
        val cellWidth = (totalWidth - issueWidthPx).toFloat() / TOTAL_WEIGHT

        // Integer division leaves a few pixels; the header takes them so header plus rows fill
        // availableHeight exactly.
        val residual = availableHeight - perRowHeightPx * totalRows
        createHeader(rowHeightF * 0.62f, cellWidth, issueWidthPx, perRowHeightPx, residual)

        val hotCold = calculateHotCold(filteredData)
        recyclerView.adapter = KL8Adapter(
            filteredData,
            hotCold,
            textPx,
            cellWidth,
            perRowHeightPx,
            issueWidthPx,
            displayConfig.showMissCount
        )

        // Header (2 rows + residual) plus this frame (count + 2 rows) equals availableHeight. The
        // frame is given a fixed height with weight 0 so it does not stretch.
        val recyclerHeightPx = perRowHeightPx * (actualDataCount + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dataFrameParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        dataFrameParams.height = recyclerHeightPx
        dataFrameParams.weight = 0f
        dataFrame.layoutParams = dataFrameParams

        val recyclerParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        recyclerParams.height = recyclerHeightPx
        recyclerView.layoutParams = recyclerParams

        // Posted so the scroll runs after the new adapter and height have been laid out, leaving
        // the newest issue visible.
        recyclerView.post { recyclerView.scrollToPosition(filteredData.size - 1) }

        // 数据加载完成，隐藏遮罩
        hideLoading()
    }

    /**
     * Builds the two header rows: the top row of zone name cells and the bottom row of the numbers
     * 1 to 80. Sizes and widths come from setupDisplay so the header columns line up with the
     * adapter's cells.
     */
    private fun createHeader(
        textPx: Float, cellWidth: Float,
        issueWidthPx: Int, perRowHeightPx: Int, residual: Int
    ) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The header gets two rows plus the residual pixels, and the residual goes to the zone
        // name row.
        headerContainer.layoutParams.height = perRowHeightPx * 2 + residual
        headerContainer.requestLayout()

        // 期号列
        val tvIssue = findViewById<TextView>(R.id.headerIssue)
        val pIssue  = tvIssue.layoutParams as LinearLayout.LayoutParams
        pIssue.width  = issueWidthPx
        pIssue.height = LinearLayout.LayoutParams.MATCH_PARENT
        pIssue.weight = 0f
        // Font padding and view padding are removed so the text fits rows only a few pixels tall.
        tvIssue.setIncludeFontPadding(false)
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        tvIssue.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTypeface(null, Typeface.NORMAL)
        tvIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        tvIssue.requestLayout()

        // 中间区域 weight=80
        val headerMiddle  = findViewById<LinearLayout>(R.id.headerMiddle)
        val pMiddle       = headerMiddle.layoutParams as LinearLayout.LayoutParams
        pMiddle.width     = 0
        pMiddle.weight    = TOTAL_WEIGHT.toFloat()
        headerMiddle.requestLayout()

        // 上排区间名称
        val headerZoneNameRow = findViewById<LinearLayout>(R.id.headerZoneNameRow)
        headerZoneNameRow.layoutParams.height = perRowHeightPx + residual
        headerZoneNameRow.requestLayout()

        // 下排号码行
        findViewById<LinearLayout>(R.id.headerNumberRow)
            .layoutParams.height = perRowHeightPx
        findViewById<LinearLayout>(R.id.headerNumberRow).requestLayout()

        // cellWidth 自适应缩放
        val tempPaint = Paint().apply {
            this.textSize = textPx
            this.typeface = Typeface.DEFAULT_BOLD
        }
        // Shrinks or stretches the glyphs so the widest two-digit label, measured in bold, fits
        // 92% of a cell. Scaling is clamped to the range 0.2 to 2.0.
        val maxAllowedWidth = cellWidth * 0.92f
        val maxTextWidth    = tempPaint.measureText("00")
        val bestScaleX      = (maxAllowedWidth / maxTextWidth).coerceIn(0.20f, 2.00f)

        // 填充上排区间标签颜色
        for (i in 0 until headerZoneNameRow.childCount) {
            val child = headerZoneNameRow.getChildAt(i)
            // Only the first NUM_ZONES BorderTextView children are coloured, so the color arrays
            // are never indexed past zone 7.
            if (child is BorderTextView && i < NUM_ZONES) {
                child.background = GradientDrawable().apply {
                    setColor(ZONE_BG_COLORS[i])
                    setStroke(1, Color.parseColor("#CCCCCC"))
                }
            }
        }

        // 填充下排 8 行号码
        val rows = intArrayOf(
            R.id.headerNums1, R.id.headerNums2, R.id.headerNums3, R.id.headerNums4,
            R.id.headerNums5, R.id.headerNums6, R.id.headerNums7, R.id.headerNums8
        )
        rows.forEachIndexed { zoneIdx, rowId ->
            val rowLayout = findViewById<LinearLayout>(rowId)
            // Cleared first, because setupDisplay runs on every reload and would otherwise keep
            // adding cells.
            rowLayout.removeAllViews()
            val textColor = ZONE_COLORS[zoneIdx]
            val bgColor   = ZONE_BG_COLORS[zoneIdx]
            val start     = ZONE_START[zoneIdx]

            for (col in 0 until CELLS_PER_ZONE) {
                // Ten equal-weight cells per zone row, labelled start to start + 9.
                TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    text = "${start + col}"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(textColor)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setSingleLine(true)
                    setIncludeFontPadding(false)
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.NORMAL)
                    this.textScaleX = bestScaleX
                    background = GradientDrawable().apply {
                        setColor(bgColor)
                        setStroke(1, Color.parseColor("#CCCCCC"))
                    }
                }.let { rowLayout.addView(it) }
            }
        }
    }

    // ── 冷热号计算 ────────────────────────────────────────────────

    data class HotColdNumbers(
        val hotNums:  IntArray,
        val coldNums: IntArray
    )

    /**
     * Per number 1 to 80, hotNums holds how many rows contain it and coldNums how many rows have
     * passed since its last appearance. Index 0 is unused. Example with 10 rows: last seen at
     * index 6 gives 9 - 6 = 3, seen in the newest row gives 0, never seen gives 10.
     */
    private fun calculateHotCold(data: List<KL8Item>): HotColdNumbers {
        val count    = IntArray(81)
        val lastSeen = IntArray(81) { -1 }

        data.forEachIndexed { idx, item ->
            item.nums.forEach { n ->
                val num = n.toInt()
                // Values outside 1 to 80 are ignored so they cannot index past the 81-slot arrays.
                if (num in 1..80) { count[num]++; lastSeen[num] = idx }
            }
        }

        val lastIdx = data.size - 1
        return HotColdNumbers(
            hotNums  = count,
            coldNums = IntArray(81) { n ->
                if (n == 0) 0 else if (lastSeen[n] == -1) data.size else lastIdx - lastSeen[n]
            }
        )
    }

    // ── Footer 信息更新 ───────────────────────────────────────────

    fun updateFooterInfo(
        rawList: List<KL8Data>,
        items:   List<KL8Item>
    ) {
        // Posted to the UI thread because it changes TextViews and layoutRecommend.
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)
            if (displayConfig.showRecommend) {
                displayRecommendedNumbers(items)
            } else {
                layoutRecommend.removeAllViews()
            }
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // The newest issue with positive sales wins, since the list is read from its end; with
        // none, the text shows "--".
        val latest = list.asReversed().firstOrNull { it.sales > 0 }
        tvSales.text = "全国销售额：${formatSalesAmount(latest?.sales ?: 0L)}"
    }

    /**
     * 123,456,789 becomes "1.23亿元"; 56,789 becomes "6万元" because %.0f rounds; values of 0 or less
     * become "--".
     */
    private fun formatSalesAmount(sales: Long): String = when {
        sales >= 100_000_000L -> "%.2f亿元".format(sales / 1_0000_0000.0)
        sales >= 10_000L      -> "%.0f万元".format(sales / 10_000.0)
        sales > 0             -> "${sales}元"
        else                  -> "--"
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Like updateSales, takes the newest positive value from getActualPrizePool and always
        // shows it in units of 1亿, with two decimals.
        val prize = list.asReversed()
            .firstOrNull { it.getActualPrizePool() > 0 }
            ?.getActualPrizePool() ?: 0.0
        tvPrizePool.text = if (prize > 0) "奖池奖金：%.2f亿元".format(prize / 1_0000_0000.0)
        else "奖池奖金：--"
    }

    // ── 推荐号码 ──────────────────────────────────────────────────

    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        // Ranks each number by 0.5 × frequency share, 0.3 × recency-weighted momentum share and
        // 0.2 × cold score, keeps the top 20 and returns them in ascending order. With no items it
        // returns 1 to 20.
        val n = items.size
        if (n == 0) return (1..20).toList()

        val freq      = IntArray(81)
        val momentum  = DoubleArray(81)
        val lastIdx   = IntArray(81) { -1 }

        items.forEachIndexed { idx, item ->
            val weight = 1.0 + 2.0 * idx / n
            item.nums.forEach { num ->
                val x = num.toInt()
                if (x !in 1..80) return@forEach
                freq[x]++
                momentum[x] += weight
                lastIdx[x]   = idx
            }
        }

        val coldScore = DoubleArray(81)
        for (x in 1..80) {
            // Fraction of the window since the last hit: seen in the newest row gives 0, never
            // seen gives 1.0.
            coldScore[x] = if (lastIdx[x] == -1) 1.0 else (n - 1 - lastIdx[x]).toDouble() / n
        }

        // Both maxima are floored at 1 so the normalising divisions never divide by zero.
        val maxF = freq.maxOrNull()?.coerceAtLeast(1)?.toDouble() ?: 1.0
        val maxM = momentum.maxOrNull()?.coerceAtLeast(1.0)       ?: 1.0

        return (1..80)
            .map { x -> x to (freq[x] / maxF * 0.5 + momentum[x] / maxM * 0.3 + coldScore[x] * 0.2) }
            .sortedByDescending { it.second }
            .take(20)
            .map { it.first }
            .sorted()
    }

    /**
     * Rebuilds the footer ball row from the current items, so calling it again replaces the old
     * balls rather than adding to them.
     */
    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()

        val recommend = generateRecommendedNumbers(items)
        val density   = resources.displayMetrics.density

        // Ball diameter is just under half the footer height, clamped to 14 to 20dp.
        val circleSizePx = (findViewById<View>(R.id.footerBar).height / 2 * 0.98f).toInt()
            .coerceIn((14 * density).toInt(), (20 * density).toInt())

        val marginWidPx = (1 * density).toInt()

        recommend.forEach { num ->
            layoutRecommend.addView(createCircledNumberView(num, circleSizePx, marginWidPx))
        }
    }

    /**
     * Makes one round ball, colored like the number's zone: 35 gives (35 - 1) / 10 = 3. The index
     * is clamped so out-of-range numbers still find a color.
     */
    private fun createCircledNumberView(
        number: Int, sizePx: Int, marginPx: Int
    ): TextView {
        val idx   = ((number - 1) / CELLS_PER_ZONE).coerceIn(0, NUM_ZONES - 1)
        val color = ZONE_COLORS[idx]

        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins(marginPx, 0, marginPx, 0)
            }
            gravity = Gravity.CENTER
            text    = "$number"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx * 0.62f)
            setTypeface(null, Typeface.NORMAL)
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            // Two-digit labels are squeezed horizontally when, measured in bold, they are wider
            // than 82% of the ball.
            if (number >= 10) {
                val tempPaint = Paint().apply {
                    this.textSize = sizePx * 0.62f
                    this.typeface = Typeface.DEFAULT_BOLD
                }
                val measured = tempPaint.measureText("$number")
                val maxWidth = sizePx * 0.82f
                if (measured > maxWidth) textScaleX = maxWidth / measured
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
        }
    }

    // ── 遮罩控制 ──────────────────────────────────────────────────

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out and then resets alpha to 1 after hiding it, so a later showLoading is
     * fully opaque again.
     */
    fun hideLoading() {
        loadingOverlay?.apply {
            animate().alpha(0f).setDuration(300).withEndAction {
                visibility = View.GONE
                alpha = 1f
            }.start()
        }
    }

}
