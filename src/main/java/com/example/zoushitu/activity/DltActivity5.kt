/*
 * Shows a full-screen trend chart for a lottery with 35 front-zone and 12 back-zone number
 * columns, after a local license check passes. onCreate builds the views and waits for the content
 * layout's first non-zero measurement, because every row and column size is derived from that
 * measured width and height. loadData first draws a JSON list cached in private storage, then
 * fetches from the network, rewrites the cache and redraws only when the fresh list is not equal
 * to the cached one. Data that arrives before measurement is parked in pendingData and drawn by
 * the layout listener. setupDisplay splits the measured height into header and data rows, builds
 * the number header, computes per-number frequency and gap counts, and hands them to the adapter
 * and bottom bar.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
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
import android.widget.ViewFlipper
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter5
import com.example.zoushitu.R
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration5
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity5 : BaseLotteryActivity() {

    /**
     * Becomes true once, when the layout listener sees a positive size. Until then setupDisplay
     * cannot compute sizes, so loaded data goes to pendingData instead.
     */
    private var isLayoutMeasured = false
    private var realContentWidth = 0
    private var realContentHeight = 0
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var bottomBarHelper: DltBottomBarHelper? = null
    /**
     * Latest sorted list received before measurement. A later arrival overwrites an earlier one.
     * The layout listener draws it and clears it.
     */
    private var pendingData: List<DltData>? = null
    /**
     * Filled from the network response's "imgs" field by reflection. It stays null when that field
     * is missing or unreadable, so the banner then shows only the placeholder.
     */
    private var bannerImgs: List<String>? = null
    // ★ 加载遮罩
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    companion object {
        private const val TAG = "DltActivity5"
        private const val LOTTERY_KEY = "dlt"
        private const val FRONT_COLS = 35          // ★ 前区35→35列
        private const val BACK_COLS = 12           // ★ 后区12→12列
        /**
         * 47 data columns in total. The width formulas in setupDisplay divide the screen width by
         * this count.
         */
        private const val TOTAL_COLS = FRONT_COLS + BACK_COLS  // 47
        /**
         * Each row must be at least 26 dp tall. This, together with MAX_DISPLAY_ROWS, caps how
         * many draws fit on screen.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 40
        private const val COLOR_FRONT_HEADER = "#1A237E"
        private const val COLOR_BACK_HEADER  = "#BF360C"
        private const val COLOR_FRONT_ZONE1  = "#E3F2FD"
        private const val COLOR_FRONT_ZONE2  = "#FFFFFF"
        private const val COLOR_FRONT_ZONE3  = "#E3F2FD"
        private const val COLOR_BACK_BG      = "#FFF3E0"
    }

    override val lotteryKey: String = LOTTERY_KEY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing before setContentView means an unlicensed launch never inflates or loads
        // anything.
        if (!checkAuth()) { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_dlt5)
        setupQrOverlay()
        // ★ 加载遮罩初始化
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until hideLoading runs after the first draw, on empty data, or on a
        // network error when no cache was shown.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate); tvTime = findViewById(R.id.tvTime)
        applyTitleStyle()
        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because setupDisplay sizes the list to hold exactly the
        // displayed rows, so every row is on screen at once.
        recyclerView.layoutManager = object : LinearLayoutManager(this) { override fun canScrollVertically() = false }
        recyclerView.setHasFixedSize(true); recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DltGridItemDecoration5(this, FRONT_COLS, BACK_COLS, 12))

        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = DltBottomBarHelper(this, footerBar, this)
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val width = contentLayout.width; val height = contentLayout.height
                // The listener removes itself on the first positive size, so the measurements are
                // captured only once. It then sizes the banner and flushes any data that loaded
                // earlier.
                if (width > 0 && height > 0) { contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this); realContentWidth = width; realContentHeight = height; isLayoutMeasured = true; applyBannerConfig(); pendingData?.let { setupDisplay(it); pendingData = null } }
            }
        })
        // Started before measurement, so the first results may be parked in pendingData.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy(); bottomBarHelper = null
        // Stops the scheduled reload, which would otherwise call loadData on a destroyed activity.
        AutoRefreshHelper.cancel()
    }

    /**
     * In "half" mode the banner gets a fixed 35% of the content height with weight 0. For example,
     * 1080 px gives a 378 px banner. setupDisplay subtracts the same fraction, so the two formulas
     * must change together.
     */
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight; lp.weight = 0f; bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f; bannerFlipper.layoutParams = lp
        }
    }

    /**
     * Adds a tagged dark placeholder when there are no URLs. Once URLs exist, it replaces the
     * placeholder with one Glide-loaded view per URL. It returns early if real images are already
     * present, so repeated calls from loadData don't duplicate them.
     */
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${bannerFlipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // ★ 无配置图片时加载默认深色背景，确保 ViewFlipper 可见
            if (bannerFlipper.childCount == 0) {
                val defaultImg = android.widget.ImageView(this)
                defaultImg.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                defaultImg.tag = "placeholder"
                defaultImg.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                bannerFlipper.addView(defaultImg)
            }
            return
        }
        // The placeholder is recognised by its tag, so only that lone view is cleared before the
        // real images go in.
        if (bannerFlipper.childCount == 1 && bannerFlipper.getChildAt(0).tag == "placeholder") bannerFlipper.removeAllViews()
        if (bannerFlipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        for (url in imgs) {
            val imageView = android.widget.ImageView(this)
            imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            bannerFlipper.addView(imageView)
            com.bumptech.glide.Glide.with(this).load(url).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(imageView)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Flipping starts only with two or more images, fading every 4000 ms.
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.setFlipInterval(4000)
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    /**
     * "fancy" shows the fancy bar, rebuilds the zone labels and runs the clock on tvDate_fan.
     * "none" hides the plain bar. Any other value shows the plain bar with the clock on tvDate.
     */
    private fun applyTitleStyle() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val frontZoneRow = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val backZoneRow  = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue  = findViewById<View>(R.id.headerIssue)

        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE; fancyTitleBar.visibility = View.VISIBLE
                // ★ 标注当前样式名称
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                applyFancyZoneRows(frontZoneRow, backZoneRow, headerIssue)
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan))) }
            "none" -> { titleBar.visibility = View.GONE }
            else -> { titleBar?.visibility = View.VISIBLE; fancyTitleBar?.visibility = View.GONE; setClockJob(ClockTextHelper.start(this, tvDate)) }
        }
    }

    /**
     * Replaces each zone row's children with a single centered label. The label text embeds the
     * column count, so it follows FRONT_COLS and BACK_COLS.
     */
    private fun applyFancyZoneRows(frontZoneRow: LinearLayout?, backZoneRow: LinearLayout?, headerIssue: View?) {
        headerIssue?.setBackgroundColor(0xFFDC9510.toInt())
        frontZoneRow?.let { zoneRow -> zoneRow.removeAllViews(); zoneRow.setBackgroundColor(0xFFDC9510.toInt()); val label = TextView(zoneRow.context); label.text = "前  区      ${FRONT_COLS}  选  5"; label.textSize = 13f; label.setTextColor(Color.WHITE); label.paint.isFakeBoldText = true; label.gravity = Gravity.CENTER; label.setShadowLayer(2f, 1f, 1f, 0x44000000); label.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); zoneRow.addView(label) }
        backZoneRow?.let { zoneRow -> zoneRow.removeAllViews(); zoneRow.setBackgroundColor(0xFFDC9510.toInt()); val label = TextView(zoneRow.context); label.text = "后  区      ${BACK_COLS}  选  2"; label.textSize = 13f; label.setTextColor(Color.WHITE); label.paint.isFakeBoldText = true; label.gravity = Gravity.CENTER; label.setShadowLayer(2f, 1f, 1f, 0x44000000); label.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); zoneRow.addView(label) }
    }

    /**
     * Hides the footer children at positions 2 and 3 by index. The childCount checks keep a
     * shorter footer from throwing.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) { footerBar.getChildAt(2).visibility = View.GONE; if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE }
        }
    }

    /**
     * Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
     */
    private fun loadData() {
        val lotteryKey = this.lotteryKey
        lifecycleScope.launch {
            val gson = Gson()
            // ★ 先读本地缓存秒显，再从网络拉取最新数据
            val cachedAll = withContext(Dispatchers.IO) {
                try {
                    val data = openFileInput("cache_$lotteryKey.json").bufferedReader().use { it.readText() }
                    val type = com.google.gson.reflect.TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(data, type)
                } catch (e: Exception) {
                    null
                }
            }

            if (cachedAll != null) {
                // Sorted ascending by issue so that takeLast in setupDisplay picks the most recent
                // draws.
                val all = cachedAll.sortedBy { it.issueNo }
                if (all.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity5, "暂无数据", Toast.LENGTH_SHORT).show() } else {
                    // This loads the banner only if the layout is already measured. Otherwise the
                    // listener's applyBannerConfig handles it.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bf != null && bf.childCount == 0) loadBannerImages(bf)
                    }
                    if (isLayoutMeasured) setupDisplay(all) else pendingData = all
                    // Schedules a periodic reload that calls loadData again.
                    AutoRefreshHelper.schedule(this@DltActivity5, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                }
            }

            try {
                val all = withContext(Dispatchers.IO) {
                    val deviceCode = com.example.zoushitu.util.DeviceUtil.getDeviceCode(this@DltActivity5)
                    val response = com.example.zoushitu.api.LotteryApi.getDltCompat(deviceCode, 50)
                    // Reflection reads a field that is not part of the declared list. Any
                    // exception leaves bannerImgs null.
                    bannerImgs = try { val f = response::class.java.getDeclaredField("imgs"); f.isAccessible = true; f.get(response) as? List<String> } catch (e: Exception) { null }
                    response.list
                }
                // A failed cache write is only logged. The fresh data is still displayed.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$lotteryKey.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(all)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                // If no cache was read, cachedAll is null and this check always passes. With a
                // cache, the redraw is skipped when the two lists are equal.
                if (all != cachedAll) {
                    val sorted = all.sortedBy { it.issueNo }
                    // Returning from the launch skips the auto-refresh schedule for an empty
                    // result.
                    if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity5, "暂无数据", Toast.LENGTH_SHORT).show(); return@launch }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    AutoRefreshHelper.schedule(this@DltActivity5, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so lifecycle cancellation still ends the coroutine.
                // Other failures are shown only if nothing from the cache is on screen.
                if (e is CancellationException) throw e
                if (cachedAll == null) { hideLoading(); Toast.makeText(this@DltActivity5, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Passes only when a local license exists and its status is exactly "active".
     */
    private fun checkAuth(): Boolean { val license = AuthManager.getLocalLicense(this); return license != null && license.status == "active" }

    /**
     * Worked example at density 1 in full mode, with height 1080, title 50 and footer 48:
     * contentHeight is 982. 982/26 = 37, minus 4 fixed rows gives 33 rows. With 50 draws and no
     * configured row count, 33 are shown. totalRows is 37, so baseRowHeight is 26 and the
     * remainder is 20.
     */
    private fun setupDisplay(allData: List<DltData>) {
        val density = resources.displayMetrics.density; val fb_w = realContentWidth; val fb_h = realContentHeight
        // When a bar has not been laid out yet (height 0), the fallback is 56 dp for fancy and 50
        // dp for plain.
        val titleHeight = if (displayConfig.titleStyle == "none") 0 else if (displayConfig.titleStyle == "fancy") findViewById<View>(R.id.fancyTitleBar).height.takeIf { it > 0 } ?: (56 * density).toInt() else findViewById<View>(R.id.titleBar).height.takeIf { it > 0 } ?: (50 * density).toInt()
        val footerHeight = findViewById<View>(R.id.footerBar).height.takeIf { it > 0 } ?: (48 * density).toInt()
        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val contentHeight = fb_h - bannerHeight - titleHeight - footerHeight
        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        val fixedRows = 4
        // The four fixed rows are the zone row and the number header row plus two extra rows
        // inside the list. Their heights plus the data rows add up exactly to contentHeight.
        val maxRowsLimit = Math.min((contentHeight / minRowHeightPx) - fixedRows, MAX_DISPLAY_ROWS)
        val configRows = displayConfig.displayRows
        // Clamped to at least 1, so a very short screen with a zero or negative limit still shows
        // one row.
        val displayRows = (if (configRows > 0) Math.min(configRows, maxRowsLimit) else maxRowsLimit).coerceAtLeast(1)
        val recentData = allData.takeLast(displayRows.coerceAtMost(allData.size).coerceAtLeast(1))
        // Integer division leaves rowRemainder spare pixels. These are given to the header rows so
        // the bottom edge lines up exactly.
        val totalRows = fixedRows + recentData.size; val baseRowHeight = contentHeight / totalRows
        val rowRemainder = contentHeight - baseRowHeight * totalRows

        // Example at width 1920 and density 1: the issue column is 1920/51*2 = 75, within the
        // 20–80 dp range. Each side column is 1845/49*2.2 = 82. Each data column is
        // (1920-75-164)/47 ≈ 35.8 px.
        val issueWidthPx = (fb_w / (TOTAL_COLS + 4f) * 2f).toInt().coerceIn((20 * density).toInt(), (80 * density).toInt())
        val rightWidthPx = ((fb_w - issueWidthPx) / (TOTAL_COLS + 2f) * 2.2f).toInt()
        val dataWidthPx = (fb_w - issueWidthPx - rightWidthPx * 2).toFloat() / TOTAL_COLS

        // Text sizes scale with row height, so denser tables get smaller text.
        val cellTextSize = baseRowHeight * 0.92f
        val cellHeight = baseRowHeight.toFloat()
        val headerTextSize = cellHeight * 0.62f

        // 期号列
        val issueView = findViewById<View>(R.id.headerIssue)
        // The issue header spans both header rows plus the remainder.
        issueView.layoutParams = issueView.layoutParams.apply { width = issueWidthPx; height = baseRowHeight * 2 + rowRemainder }
        (issueView as? TextView)?.apply {
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, (baseRowHeight * 0.8f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX)
        }

        // 和值/跨度列
        fun setupSideCol(id: Int) { val view = findViewById<View>(id); view.layoutParams = view.layoutParams.apply { width = rightWidthPx; height = baseRowHeight * 2 + rowRemainder }; (view as? TextView)?.apply { includeFontPadding = false; setPadding(0, 0, 0, 0); setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseRowHeight * 0.55f).coerceAtLeast(8f)) } }
        setupSideCol(R.id.headerSum); setupSideCol(R.id.headerSpan)

        // ★ 前后区行：统一 baseRowHeight + rowRemainder（应用剩余像素，保证底边对齐）
        listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow).forEach { id -> val view = findViewById<View>(id); view.layoutParams.height = baseRowHeight + rowRemainder; view.requestLayout() }
        listOf(R.id.headerFront, R.id.headerBack).forEach { id -> val view = findViewById<View>(id); view.layoutParams.height = baseRowHeight; view.requestLayout() }
        val rvLp = recyclerView.layoutParams as LinearLayout.LayoutParams
        // Rows for the displayed draws plus the two extra fixed rows. With the headers, this fills
        // contentHeight.
        rvLp.height = (recentData.size + 2) * baseRowHeight; rvLp.weight = 0f; recyclerView.layoutParams = rvLp

        createNumberHeader(headerTextSize, dataWidthPx)

        val stats = calculateHotCold(recentData)
        // calculateHotCold puts frequencies in the hot slots and gaps in the cold slots, and the
        // adapter receives them in that order.
        recyclerView.adapter = DltAdapter5(recentData, stats.hotFront, stats.hotBack, stats.coldFront, stats.coldBack, cellTextSize, dataWidthPx, baseRowHeight, issueWidthPx, rightWidthPx, displayConfig.showMissCount)
        // The loading overlay fades only after the first complete layout.
        bottomBarHelper?.setup(this, recentData, baseRowHeight); hideLoading()
    }

    /**
     * Arrays are indexed by ball number, with slot 0 unused, and numbers outside the valid range
     * are ignored. A gap counts the draws since a number's last appearance, or totalDraws if it
     * never appeared. For example, with 33 draws and a number last seen at index 30, the gap is
     * 32-30 = 2.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(FRONT_COLS + 1); val backFreq = IntArray(BACK_COLS + 1)
        val frontLastAppear = IntArray(FRONT_COLS + 1) { -1 }; val backLastAppear = IntArray(BACK_COLS + 1) { -1 }
        data.forEachIndexed { index, draw -> draw.frontNumbers.forEach { number -> val intNumber = number.toInt(); if (intNumber in 1..FRONT_COLS) { frontFreq[intNumber]++; frontLastAppear[intNumber] = index } }; draw.backNumbers.forEach { number -> val intNumber = number.toInt(); if (intNumber in 1..BACK_COLS) { backFreq[intNumber]++; backLastAppear[intNumber] = index } } }
        val totalDraws = data.size; val latestIndex = totalDraws - 1
        val frontGap = IntArray(FRONT_COLS + 1); for (number in 1..FRONT_COLS) { val lastPos = frontLastAppear[number]; frontGap[number] = if (lastPos == -1) totalDraws else latestIndex - lastPos }
        val backGap = IntArray(BACK_COLS + 1); for (number in 1..BACK_COLS) { val lastPos = backLastAppear[number]; backGap[number] = if (lastPos == -1) totalDraws else latestIndex - lastPos }
        return HotColdNumbers(frontFreq, backFreq, frontGap, backGap)
    }

    /**
     * Front cells are banded by number: 1–12, 13–24 and 25–35. The two outer bands share the same
     * colour, and all back cells share one background.
     */
    private fun createNumberHeader(textSizePx: Float, cellWidthPx: Float) {
        val frontLayout = findViewById<LinearLayout>(R.id.headerFront); val backLayout = findViewById<LinearLayout>(R.id.headerBack)
        frontLayout.removeAllViews(); backLayout.removeAllViews()
        // Squeezes text horizontally so "00" fills 88% of a cell, clamped to the range 0.25–1.5.
        // For example, a 35.8 px cell with "00" measuring 40 px gives a scale of about 0.79.
        val measurePaint = Paint(); measurePaint.textSize = textSizePx; var scaleFactor = (cellWidthPx * 0.88f / measurePaint.measureText("00")).coerceIn(0.25f, 1.5f)
        // 前区 1～35
        for (i in 1..FRONT_COLS) { val zone = when { i <= 12 -> COLOR_FRONT_ZONE1; i <= 24 -> COLOR_FRONT_ZONE2; else -> COLOR_FRONT_ZONE3 }; frontLayout.addView(makeHeaderCell(i, textSizePx, scaleFactor, Color.parseColor(COLOR_FRONT_HEADER), Color.parseColor(zone))) }
        // 后区 1～12
        for (i in 1..BACK_COLS) backLayout.addView(makeHeaderCell(i, textSizePx, scaleFactor, Color.parseColor(COLOR_BACK_HEADER), Color.parseColor(COLOR_BACK_BG)))
    }

    /**
     * A width of 0 with weight 1 splits the row evenly among all cells.
     */
    private fun makeHeaderCell(number: Int, textSizePx: Float, scaledXScale: Float, textColor: Int, zoneColor: Int): BorderTextView {
        return BorderTextView(this).apply { layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f); text = number.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx); setTextColor(textColor); setTypeface(null, Typeface.NORMAL); gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); setBorderAndBackground(zoneColor); textScaleX = scaledXScale }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }
    /**
     * The overlay fades over 300 ms, then its alpha resets to 1 so a later showLoading makes it
     * fully visible again.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE; overlay.alpha = 1f
        }.start()
    }

    /**
     * Holds the per-number frequency arrays and gap arrays, indexed by ball number.
     */
    data class HotColdNumbers(val hotFront: IntArray, val hotBack: IntArray, val coldFront: IntArray, val coldBack: IntArray)
}
