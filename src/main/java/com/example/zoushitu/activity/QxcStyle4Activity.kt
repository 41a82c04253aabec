/*
 * Shows recent draw rows of a seven-position lottery as a non-scrolling table, with a two-row
 * header, hot/cold markers, a line overlay and an optional banner, all sized to fill the measured
 * content area. onCreate builds the views and registers a one-shot layout listener that records
 * the content size, then loadData runs loadWithCache. loadWithCache shows the cached file first,
 * fetches a fresh list, rewrites the cache and redisplays when the list differs. Data that arrives
 * before measurement waits in pendingData until the listener consumes it. setupDisplay derives row
 * height and column width from the measured size and passes them to the header, the adapter and
 * the frame heights.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcStyle4Adapter
import com.example.zoushitu.adapter.Style4HotCold
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcStyle4LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 七星彩走势图 - 样式四
 */
class QxcStyle4Activity : BaseLotteryActivity() {

    /**
     * Also forms the cache file name that loadData passes to loadWithCache, giving
     * "cache_qxc.json".
     */
    override val lotteryKey: String get() = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    /**
     * Drawn over recyclerView inside dataFrame; it is redrawn after scrolls, adapter changes and
     * each setupDisplay.
     */
    private lateinit var lineView: QxcStyle4LineView
    private var tvTime: TextView? = null

    /**
     * Looked up by id, so showLoading and hideLoading do nothing when the layout lacks the
     * overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // Banner 图片地址
    private var bannerImgs: List<String>? = null

    // 待显示的数据（等待布局就绪后显示）
    private var pendingData: List<QxcData>? = null
    /**
     * Zero until the layout listener runs; setupDisplay and applyBannerConfig derive every size
     * from these, so neither may run before isLayoutMeasured is true.
     */
    private var realContentHeight = 0
    private var realContentWidth = 0
    private var isLayoutMeasured = false

    /**
     * Assigned before applyTitleConfig, which hands it to ClockTextHelper in the default title
     * style.
     */
    private lateinit var tvDate: TextView

    // ★★★ 底部快捷栏 Helper ★★★
    private var bottomBarHelper: QxcBottomBarHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The auth check runs before setContentView; on failure the activity finishes without
        // inflating views or starting a load.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_qxc_style4)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay finishes or an empty-data or network-error path
        // in loadWithCache hides it.
        showLoading("数据加载中…")

        // ★★★ 初始化 tvDate 并应用标题配置（支持3种模式） ★★★
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        // Must run before setupDisplay, which reads the title bars' visibility to decide how much
        // height they take.
        applyTitleConfig()

        // ★★★ RecyclerView + FixedLayoutManager（不可滚动） ★★★
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)
        // Vertical scrolling is refused so the user cannot drag the table; setupDisplay picks a
        // row count that fits the space instead.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // With no item animator, rows change in place, so the line overlay never draws against
        // rows that are still moving.
        recyclerView.itemAnimator = null
        lineView.setRecyclerView(recyclerView)

        // ★★★ 滚动监听：RecyclerView 懒加载 item 布局完成后重绘连线 ★★★
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Also fires after the programmatic scrollToPosition in setupDisplay, so the lines
            // follow the rows' final positions.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 应用推荐号码区域开关
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so the listener runs once, on the first layout pass, even if later
                // passes change the size.
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentHeight = contentLayout.height
                realContentWidth = contentLayout.width
                Log.d(TAG, "布局测量完成: ${realContentWidth}x${realContentHeight}")
                isLayoutMeasured = true
                // Needs realContentHeight, so it can only run after the size is recorded.
                applyBannerConfig()
                pendingData?.let {
                    // Cleared before setupDisplay so the same list is never displayed twice from
                    // here.
                    pendingData = null
                    setupDisplay(it)
                }
            }
        })

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Stops the refresh that loadWithCache schedules, so loadData is not triggered after the
        // activity is gone.
        AutoRefreshHelper.cancel()
    }

    // ====== Banner 轮播 ======
    private fun applyBannerConfig() {
        // Silently does nothing when the layout has no bannerFlipper.
        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // The banner takes a fixed 35% of the content height; for example, a 1000 px content
            // area gives 350 px. setupDisplay subtracts the same amount, and weight 0 keeps the
            // fixed height from being stretched.
            val targetHeight = (realContentHeight * 0.35f).toInt()
            val bannerParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = targetHeight
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $targetHeight, bannerImgs=${bannerImgs?.size}")
            // An empty or absent list is left to loadWithCache, which loads images when they
            // arrive.
            bannerImgs?.let { if (it.isNotEmpty()) loadBannerImages(bannerFlipper) }
        } else {
            // In any other mode the banner is hidden and given zero height, so it takes no space.
            bannerFlipper.visibility = View.GONE
            val bannerParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = 0
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
        }
    }

    /**
     * Fills the flipper only while it is empty; once it has any child, including the plain
     * placeholder added for an empty list, later calls return without change.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val img = ImageView(this)
                img.setBackgroundColor(Color.parseColor("#1A1A2E"))
                img.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(img)
            }
            return
        }
        if (flipper.childCount > 0) { Log.d(TAG, "Banner已加载，跳过"); return }
        // Each URL gets its own full-size ImageView, and Glide loads into it asynchronously,
        // showing the placeholder color until the image arrives or the error color if loading
        // fails.
        imgs.forEach { url ->
            val img = ImageView(this)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            img.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(img)
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(img)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Flipping starts only with at least two images, changing every 4000 ms with a fade.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ====== 标题配置 ======

    private fun applyTitleConfig() {
        val titleBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyBar?.visibility = android.view.View.VISIBLE
                findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                val fancyDate = findViewById<android.widget.TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, fancyDate)
            }
            "none" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyBar?.visibility = android.view.View.GONE
            }
            else -> {
                titleBar?.visibility = android.view.View.VISIBLE
                fancyBar?.visibility = android.view.View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    // ====== 应用推荐号码区域显示开关 ======

    private fun applyRecommendVisibility() {
        // Hides the footer's third and fourth children when recommendations are off; the
        // child-count checks skip any child the footer lacks.
        if (!displayConfig.showRecommend) {
            // 隐藏底部栏的第3、4个子 view
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = android.view.View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility = android.view.View.GONE
                }
            }
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Passes only when a local license exists and its status is exactly "active"; a missing
        // license or any other status shows a toast and returns false.
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    private fun loadData() {
        // Launched in lifecycleScope, so the load is cancelled with the activity;
        // AutoRefreshHelper calls this again to reload.
        lifecycleScope.launch { loadWithCache(this@QxcStyle4Activity, lotteryKey) }
    }

    private fun setupDisplay(allData: List<QxcData>) {
        val activityWidth = realContentWidth
        val activityHeight = realContentHeight
        val density = resources.displayMetrics.density

        // 读取标题和底部的实际高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        // Uses the visible bar's measured height, or 50 dp or 56 dp when it has not been laid out
        // yet (height 0); with both bars hidden the title takes nothing.
        val titleH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar != null && fancyBar.visibility == View.VISIBLE ->
                if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        // Falls back to 22 dp when the footer has not been measured yet.
        val bottomH = if (footerBar.height > 0) footerBar.height else (22 * density).toInt()

        // 半屏模式下 Banner 占容器高度的 35%
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // ★★★ 计算可用高度：容器实际高度 - Banner - 标题 - 底部 ★★★
        val availableHeight = activityHeight - bannerH - titleH - bottomH

        // ★★★ 动态计算行高：每行至少 26dp，基于 availableHeight 计算最大行数 ★★★
        val minHeightPerRow = (MIN_ROW_HEIGHT_DP * density).toInt()
        val maxRows = MAX_DISPLAY_ROWS
        // Four row slots are reserved beyond the data rows. For example, availableHeight 1000 px
        // at density 2 gives 52 px per row, 1000/52 = 19, minus 4 is 15, capped at 40. A negative
        // result on a short screen is lifted to 1 below.
        val rowsByHeight = availableHeight / minHeightPerRow - 4
        val maxRowsByScreen = rowsByHeight.coerceAtMost(maxRows)

        val displayRows = displayConfig.displayRows
        // A positive displayRows setting is honoured only up to what the screen fits; zero or less
        // means use the screen maximum.
        val dataRows = if (displayRows > 0) {
            minOf(displayRows, maxRowsByScreen).coerceAtLeast(1)
        } else {
            maxRowsByScreen.coerceAtLeast(1)
        }
        // The data is sorted ascending by issueNo, so takeLast keeps the newest rows. For example,
        // 50 items and 15 rows show the last 15, while 8 items show all 8.
        val shownRows = dataRows.coerceAtMost(allData.size).coerceAtLeast(1)
        val displayData = allData.takeLast(shownRows)
        val totalRows = shownRows + 2
        val totalListHeight = availableHeight

        // ★★★ 根据可用高度和总行数反推行高 ★★★
        val baseRowHeight = totalListHeight / (shownRows + 4)

        Log.d(TAG, "★ 配置: rows=$displayRows(实际=$shownRows) screen=${displayConfig.screenMode}")

        // ★ 期号列宽度
        val actualIssueWidth = (activityWidth * 0.04f).toDouble().toInt()
            .coerceIn((20 * density).toInt(), (60 * density).toInt())

        // 每列宽度
        val colWidth = (activityWidth - actualIssueWidth) / TOTAL_WEIGHT

        // Header text uses 60% of the row height, while table cells use 88%.
        val baseBodyTextSize = baseRowHeight * 0.6f

        // ★★★ 创建 LinearLayout 表头 ★★★
        createHeader(baseBodyTextSize, colWidth, actualIssueWidth, baseRowHeight, totalListHeight - (shownRows + 4) * baseRowHeight)

        // ★★★ RecyclerView.Adapter + ViewHolder 模式 ★★★
        val hotColdData = calculateAllHotCold(displayData)
        val rowTextSize = baseRowHeight * 0.88f

        val adapter = QxcStyle4Adapter(
            data = displayData,
            hotCold = hotColdData,
            cellTextSizePx = rowTextSize,
            cellWidthPx = colWidth,
            rowHeightPx = baseRowHeight,
            issueColumnWidthPx = actualIssueWidth,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { lineView.invalidate() }
        )
        recyclerView.adapter = adapter
        // Receives the full list, not just the rows shown, and is recreated on each setupDisplay.
        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
            .apply { setup(allData, baseRowHeight) }

        // dataFrame and recyclerView get two row heights beyond the data rows.
        val finalContentHeight = baseRowHeight * totalRows

        // ★★★ 布局高度分配 ★★★
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dataParams = dataFrame.layoutParams as android.widget.LinearLayout.LayoutParams
        dataParams.height = finalContentHeight
        dataParams.weight = 0f
        dataFrame.layoutParams = dataParams

        recyclerView.layoutParams = (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
            height = finalContentHeight
        }
        lineView.layoutParams = (lineView.layoutParams as android.widget.FrameLayout.LayoutParams).apply {
            // The line overlay covers only the data rows, not the two extra rows.
            height = baseRowHeight * shownRows
        }

        // 滚动到最新数据
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // Reached only after a non-empty list has been laid out; the empty and error paths hide
        // the overlay in loadWithCache.
        hideLoading()
    }

    /** 计算所有位置的冷热号 + 和值冷热 + 定位号码冷热（热号=数量多中取最新，冷号=数量少中取最旧） */
    private fun calculateAllHotCold(finalData: List<QxcData>): Style4HotCold {
        // 每列的热冷（前6列 0-9，第7列 0-14）
        val hot = IntArray(7)
        val cold = IntArray(7)
        // The first six columns range over 0–9 and the seventh over 0–14.
        val maxDigit = IntArray(7) { if (it >= 6) 14 else 9 }

        for (col in 0 until 7) {
            val md = maxDigit[col]
            val cnt = IntArray(md + 1)
            val lastIdx = IntArray(md + 1) { -1 }
            finalData.forEachIndexed { idx, item ->
                val n = item.numbers[col]
                if (n in 0..md) {
                    cnt[n]++; lastIdx[n] = idx
                }
            }
            // sortedWith is stable, so when counts and last indices are equal the smaller value
            // wins; for example, with no data the hot and cold values are both 0.
            hot[col] = (0..md).sortedWith(
                compareByDescending<Int> { cnt[it] }.thenByDescending { lastIdx[it] }
            ).first()
            cold[col] = (0..md).sortedWith(
                compareBy<Int> { cnt[it] }.thenBy { lastIdx[it] }
            ).first()
        }

        // ★★★ 定位号码热冷号（前6位表示定位号码） ★★★
        val digitCount = IntArray(10)
        val digitLastIdx = IntArray(10) { -1 }
        finalData.forEachIndexed { idx, item ->
            val base = item.numbers.take(6)
            for (d in 0 until 10) {
                if (d in base) { digitCount[d]++; digitLastIdx[d] = idx }
            }
        }
        val positionalHeat = (0..9).sortedWith(
            compareByDescending<Int> { digitCount[it] }.thenByDescending { digitLastIdx[it] }
        ).first()
        val positionalCold = (0..9).sortedWith(
            compareBy<Int> { digitCount[it] }.thenBy { digitLastIdx[it] }
        ).first()

        // ★★★ 选6和值热冷 ★★★
        val (sumHeat, sumCold) = findValueHotCold(finalData.map { it.numbers.take(6).sum() })

        // ★★★ 选6和值尾热冷 ★★★
        val (sumTailHeat, sumTailCold) = findDigitHotCold(finalData.map { it.numbers.take(6).sum() % 10 }, 9)

        // ★★★ 选6和值尾形热冷 ★★★
        val (sumTrendHeat, sumTrendCold) = findDigitHotCold(finalData.map { QxcStyle4Adapter.sumToColumnIndex(it.numbers.take(6).sum()) }, 18)

        return Style4HotCold(hot, cold, positionalHeat, positionalCold, sumHeat, sumCold, sumTailHeat, sumTailCold, sumTrendHeat, sumTrendCold)
    }

    /** 按取值找热冷号（遍历所有期，取频次最高最低的值） */
    private fun findValueHotCold(values: List<Int>): Pair<Int, Int> {
        val cnt = mutableMapOf<Int, Int>()
        val lastIdx = mutableMapOf<Int, Int>()
        values.forEachIndexed { idx, v ->
            cnt[v] = (cnt[v] ?: 0) + 1
            lastIdx[v] = idx
        }
        if (cnt.isEmpty()) return Pair(0, 0)
        val hot = cnt.entries.sortedWith(
            compareByDescending<Map.Entry<Int, Int>> { it.value }
                .thenByDescending { lastIdx[it.key] ?: -1 }
        ).first().key
        val cold = cnt.entries.sortedWith(
            compareBy<Map.Entry<Int, Int>> { it.value }
                .thenBy { lastIdx[it.key] ?: -1 }
        ).first().key
        return Pair(hot, cold)
    }

    /** 通过取尾数值找热冷号（遍历所有期，取频次最高最低的尾数） */
    private fun findDigitHotCold(digits: List<Int>, maxDigit: Int): Pair<Int, Int> {
        val count = IntArray(maxDigit + 1)
        val lastIdx = IntArray(maxDigit + 1) { -1 }
        digits.forEachIndexed { idx, d ->
            if (d in 0..maxDigit) {
                count[d]++
                lastIdx[d] = idx
            }
        }
        val hot = (0..maxDigit).sortedWith(
            compareByDescending<Int> { count[it] }.thenByDescending { lastIdx[it] }
        ).first()
        val cold = (0..maxDigit).sortedWith(
            compareBy<Int> { count[it] }.thenBy { lastIdx[it] }
        ).first()
        return Pair(hot, cold)
    }

    // ==================== createHeader ====================

    private fun createHeader(
        textSize: Float,
        colWidth: Float,
        issueWidth: Int,
        rowHeight: Int,
        extraHeight: Int
    ) {
        // The header takes two row heights plus the rounding leftover; for example, 2 × 52 + 12 =
        // 116 px.
        val headerHeight = rowHeight * 2 + extraHeight
        val borderColor = Color.parseColor("#CCCCCC")

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Height is changed on the existing params and then requestLayout is called, since the
        // params object is not reassigned.
        headerContainer.layoutParams.height = headerHeight
        headerContainer.requestLayout()

        // 期号列（占两行高度）
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        val issueParams = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueParams.width = issueWidth
        issueParams.height = headerHeight
        issueParams.weight = 0f
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)

        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()

        // ★★★ 和值/和尾列标记：白底细边框 ★★★
        findViewById<BorderTextView>(R.id.headerSumLabel).background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, borderColor)
        }
        findViewById<BorderTextView>(R.id.headerHeweiLabel).background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, borderColor)
        }

        // ★★★ 计算列宽方案 ★★★
        val tempPaint = Paint().apply {
            this.textSize = textSize; typeface = Typeface.DEFAULT
        }

        // 三种宽度：单字/双字/三字
        val singleW = tempPaint.measureText("0")      // 单字
        val doubleW = tempPaint.measureText("14")     // 双字（和值）
        val tripleW = tempPaint.measureText("0-21")   // 三字（和形）

        // 基于列宽计算目标宽度，留12%边距
        val targetSingle = colWidth * 0.88f
        // Text is scaled to fit 88% of a column; for example, colWidth 36.88 gives a target of
        // 32.45 px, and if "0" measures 18 px the scale is 1.8, clamped to 0.3–2.0.
        val scaleSingle = (targetSingle / singleW).coerceIn(0.3f, 2.0f)
        val scaleDouble = (targetSingle / doubleW).coerceIn(0.3f, 2.0f)
        val scaleTriple = (targetSingle / tripleW).coerceIn(0.2f, 2.0f)  // 三字允许更窄

        // ★★★ 定位号码列头（1-7列）：单行 ★★★
        findViewById<LinearLayout>(R.id.headerLotteryNums).apply {
            removeAllViews()
            for (i in 1..7) {
                // Position headers 1–7; only the first cell gets the dark left edge.
                addView(makeHeaderCell(i.toString(), textSize, scaleSingle, Color.parseColor("#333333"), Color.WHITE, isFirst = (i == 1)))
            }
        }

        // ★★★ 定位号码分布列头（0-9列）：单行 ★★★
        findViewById<LinearLayout>(R.id.headerDist).apply {
            removeAllViews()
            for (i in 0..9) {
                addView(makeHeaderCell(i.toString(), textSize, scaleSingle, Color.parseColor("#333333"), Color.WHITE, isFirst = (i == 0)))
            }
        }

        // ★★★ 和尾列头（10 列 0-9）：单行 ★★★
        findViewById<LinearLayout>(R.id.headerHewei).apply {
            removeAllViews()
            for (i in 0..9) {
                addView(makeHeaderCell(i.toString(), textSize, scaleSingle, COLOR_HEWEI, BG_HEWEI, isFirst = (i == 0)))
            }
        }

        // ★★★ 和值走势列头：单行 ★★★
        findViewById<LinearLayout>(R.id.headerSumTrend).apply {
            removeAllViews()
            for ((idx, text) in QxcStyle4Adapter.SUM_TREND_HEADERS.withIndex()) {
                // Labels with a dash get their own measured scale, two-character labels use the
                // "14" scale, and others use the single-digit scale.
                val sx = when {
                    text.contains("-") -> (targetSingle / tempPaint.measureText(text)).coerceIn(0.2f, 2.0f)
                    text.length >= 2 -> scaleDouble
                    else -> scaleSingle
                }
                addView(makeHeaderCell(text, textSize, sx, COLOR_SUMTREND, BG_SUMTREND, isFirst = (idx == 0)))
            }
        }
    }

    /** 辅助：创建单行 BorderTextView（四周细边框，首格左侧加深色线） */
    private fun makeHeaderCell(
        text: String, textSize: Float, scaleX: Float, textColor: Int, bgColor: Int, isFirst: Boolean = false
    ): BorderTextView {
        val borderColor = Color.parseColor("#CCCCCC")
        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(textColor)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bgColor)
            this.textScaleX = scaleX
            // 创建背景（无内圆角）
            val mainBg = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, borderColor)
            }
            // For the first cell, the dark layer fills the cell and the bordered layer is inset 1
            // px on the left, leaving a 1 px dark line on that side.
            background = if (isFirst) {
                val darkBar = GradientDrawable().apply { setColor(Color.parseColor("#333333")) }
                LayerDrawable(arrayOf(darkBar, mainBg)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else mainBg
        }
    }

    // ====== Loading animation ======

    /** 显示加载动画 */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /** 隐藏加载动画（淡出） */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // After the 300 ms fade the overlay is set to GONE and its alpha reset to 1, so the next
        // showLoading is fully visible.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE
            overlay.alpha = 1f
        }.start()
    }

    companion object {
        private const val TAG = "QxcStyle4Activity"
        private const val LOTTERY_KEY = "qxc"

        // ===== 样式四常量 =====
        private const val MAX_DISPLAY_ROWS = 40
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * The number of equal-width columns the width after the issue column is divided into.
         */
        private const val TOTAL_WEIGHT = 50f  // 50列

        // ===== 色彩常量 =====
        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI = Color.parseColor("#E3F2FD")
        val COLOR_SUMTREND = Color.parseColor("#00796B")
        val BG_SUMTREND = Color.parseColor("#E0F2F1")
    }

    /** 布局监听器：测量完成后获取尺寸，填充数据并调用 applyBannerConfig */
    private class QxcStyle4LayoutListener(
        private val contentLayout: LinearLayout,
        private val activity: QxcStyle4Activity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Keeps listening until the content has a nonzero width and height, then removes itself.
         * It displays pending data before configuring the banner.
         */
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w
                activity.realContentHeight = h
                activity.isLayoutMeasured = true
                activity.pendingData?.let {
                    activity.setupDisplay(it)
                    activity.pendingData = null
                }
                activity.applyBannerConfig()
            }
        }
    }

    private suspend fun loadWithCache(activity: BaseLotteryActivity, cacheFile: String) {
        val gson = Gson()
        // Runs on the IO dispatcher; a missing file or any read or parse error yields null, which
        // means no cached display.
        val cached = withContext(Dispatchers.IO) {
            // 直接读取缓存文件
            val list = try {
                val file = File(activity.filesDir, "cache_$cacheFile.json")
                if (file.exists()) {
                    val json = file.readText()
                    val type = object : TypeToken<List<QxcData>>() {}.type
                    gson.fromJson<List<QxcData>>(json, type)
                } else null
            } catch (e: Exception) { null }
            list
        }
        if (cached != null) {
            // Sorted ascending by issueNo so setupDisplay's takeLast picks the newest issues.
            val sortedCached = cached.sortedWith(compareBy { it.issueNo })
            if (sortedCached.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    // bannerImgs is set only by a fetch, so on a first load this usually finds
                    // nothing and the banner waits for the fetch below.
                    if (flipper?.childCount == 0 && !bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
                }
                // Before measurement the list is parked in pendingData for the layout listener to
                // display.
                if (isLayoutMeasured) setupDisplay(sortedCached)
                else pendingData = sortedCached
                // Schedules loadData to run again, which repeats this whole cache-then-network
                // cycle.
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { loadData() }
            }
        }
        try {
            // Both the fetch and the cache write run off the main thread; the fetch also sets
            // bannerImgs before this returns.
            val list = withContext(Dispatchers.IO) { fetchQxcList(this@QxcStyle4Activity) }
            withContext(Dispatchers.IO) {
                // 直接写入缓存文件
                try {
                    val writer = BufferedWriter(
                        OutputStreamWriter(
                            activity.openFileOutput("cache_$cacheFile.json", Context.MODE_PRIVATE),
                            Charsets.UTF_8
                        )
                    )
                    writer.use { it.write(gson.toJson(list)) }
                } catch (e: Exception) {
                    // A failed write is only logged; the fresh list is still displayed.
                    Log.w(TAG, "缓存写入失败", e)
                }
            }
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                // With an empty or null bannerImgs this adds the plain placeholder view.
                findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
            }
            // List equality compares elements in order with equals; when the fresh list equals the
            // cached one, the cached display stays. A null cache always counts as different.
            if (list != cached) {
                val sortedList = list.sortedWith(compareBy { it.issueNo })
                if (sortedList.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) setupDisplay(sortedList)
                    else pendingData = sortedList
                    AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { loadData() }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops with the activity instead of being
            // treated as a network error.
            if (e is CancellationException) throw e
            // With cached data on screen a failed fetch is silent and the cached table stays.
            if (cached == null) {
                hideLoading()
                Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    private suspend fun fetchQxcList(activity: QxcStyle4Activity): List<QxcData> {
        val deviceId = DeviceUtil.getDeviceCode(activity)
        // Called on the IO dispatcher from loadWithCache; exceptions from the request propagate to
        // its catch.
        val response = LotteryApi.getQxcCompat(deviceId, 50)
        // 通过反射读取响应中的 imgs 字段
        try {
            // Reads the "imgs" field by name through reflection; if the response class has no such
            // field or access fails, bannerImgs becomes null.
            val field = response::class.java.getDeclaredField("imgs")
            field.isAccessible = true
            val value = field.get(response)
            // The safe cast checks only that the value is a List, not the type of its elements;
            // any non-list value gives null.
            activity.bannerImgs = value as? List<String>
        } catch (e: Exception) {
            activity.bannerImgs = null
        }

        return response.list
    }
}
