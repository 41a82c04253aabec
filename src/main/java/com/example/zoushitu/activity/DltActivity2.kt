/*
 * Shows a full-screen, non-scrolling chart of recent draws after a local license check, with a
 * banner, a title bar, a two-zone number header, a fixed-height RecyclerView of draw rows and a
 * footer. loadData first shows any JSON cache from app-private storage, then fetches fresh rows
 * and banner image URLs, rewrites the cache, and redraws only when the rows differ. Sizing needs
 * the content layout's measured size, so rows that arrive before the first usable layout pass wait
 * in pendingData until the layout listener replays them. setupDisplay derives the row count, cell
 * sizes and text sizes from that size and displayConfig, counts appearances and current misses per
 * number, and passes everything to DltAdapter2 and the bottom bar helper.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter2
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 大乐透 Version 2 — 显示配置感知版
 * 读取 displayConfig 控制：Banner/标题/推荐区/近期遗漏/显示行数
 */
class DltActivity2 : BaseLotteryActivity() {
    /**
     * Used by loadData as the cache file stem, so the cache lives in "cache_dlt.json".
     */
    override val lotteryKey = "dlt"

    private lateinit var tvDate: TextView
    private lateinit var recyclerView: RecyclerView
    private var tvTime: TextView? = null
    private var bottomBarHelper: DltBottomBarHelper? = null

    // Banner图片列表（API返回）
    var bannerImgs: List<String>? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // 屏幕实际可用内容尺寸（用于准确计算各区域高度）
    var realContentWidth = 0
    /**
     * Both sizes stay 0 until the first layout pass with a nonzero size, so applyBannerConfig and
     * setupDisplay must run only once isLayoutMeasured is true.
     */
    var realContentHeight = 0
    var isLayoutMeasured = false
    /**
     * Holds the latest sorted list that arrived before measurement; a later list overwrites an
     * earlier one, and the layout listener consumes it and clears it.
     */
    var pendingData: List<DltData>? = null

    // 热冷号预计算结果：出现次数(前区, 后区)、遗漏期数(前区, 后区)
    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    /**
     * The license check comes before setContentView, so an unlicensed launch finishes without
     * inflating anything. The views, helpers and layout listener are wired before loadData, so
     * rows from the cache or the network either lay out at once or wait for measurement.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!checkAuth()) {
            finish()
            return
        }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_dlt2)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        /**
         * The overlay stays up until setupDisplay ends, or until loadData gets an empty list, or a
         * network error with no cache.
         */
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        /**
         * Vertical scrolling is off because setupDisplay gives the list exactly enough height for
         * every row it shows.
         */
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        /**
         * setupDisplay installs a new adapter on each refresh, and with no animator the rows swap
         * without transitions.
         */
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DltGridItemDecoration(this, FRONT_COLS, BACK_COLS, 5, 4))

        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        /**
         * Waits for the first layout pass that gives contentLayout a nonzero width and height,
         * then removes itself so the measurement and replay happen once.
         */
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // The banner is sized before the pending rows are laid out, because
                    // setupDisplay subtracts the same banner height from the grid area.
                    applyBannerConfig()
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })

        loadData()
    }

    /**
     * Also cancels the refresh that show() schedules through AutoRefreshHelper, so loadData is not
     * re-run after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        AutoRefreshHelper.cancel()
    }

    /** 应用Banner配置 */
    internal fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        // In "half" mode the banner takes 35% of the measured content height, e.g. 1000 px gives
        // 350 px. Its weight is set to 0 so this fixed height is used. setupDisplay computes the
        // same value, so both must change together.
        if (displayConfig.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")

            // If the URLs have not arrived yet, loadData fills the banner later.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            // Any other mode collapses the banner to zero height, and setupDisplay then reserves
            // no banner space.
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /** 加载Glide图片到ViewFlipper + 自动轮播 */
    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                // 无图片时显示默认背景色，避免黑屏
                val iv = ImageView(this)
                iv.tag = BANNER_PLACEHOLDER_TAG
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                iv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
                flipper.addView(iv)
            }
            return
        }

        // Only a lone child carrying the placeholder tag is removed; real image children are left
        // as they are.
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == BANNER_PLACEHOLDER_TAG) {
            flipper.removeAllViews()
        }
        // Any existing image child means the banner is already built, so repeat calls do not add
        // duplicate images.
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return  // 已加载
        }

        // Adds one cropped ImageView per URL, in list order. Glide loads each image
        // asynchronously, shows black while loading and gray on error, and is bound to this
        // activity's lifecycle.
        imgs.forEach { imgUrl ->
            val imageView = ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(imageView)
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }

        // Flipping starts only with two or more images, fading every 4000 ms; a single image stays
        // static.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /** 应用标题样式（支持 classic / fancy / none） */
    private fun applyTitleStyle() {
        val classicBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        val fancyZone    = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val fancyZoneBack = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val fancyIssue   = findViewById<View>(R.id.headerIssue)

        // "none" hides only the classic bar and leaves the fancy bar's layout visibility as it is.
        // Each visible style starts a clock on its own date view and passes the result to
        // setClockJob.
        when (displayConfig.titleStyle) {
            "none" -> classicBar.visibility = View.GONE

            "fancy" -> {
                classicBar.visibility = View.GONE
                fancyBar.visibility = View.VISIBLE
                // 显示当前使用的样式名称
                val tvStyle = findViewById<TextView>(R.id.tvFancyStyleInfo)
                tvStyle?.text = "样式2"
                applyFancyZoneRows(fancyZone, fancyZoneBack, fancyIssue)
                // fancy栏日期
                val fancyDate = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, fancyDate))
            }

            else -> { // "classic"
                classicBar?.visibility = View.VISIBLE
                fancyBar?.visibility = View.GONE
                // 经典栏日期：tvDate
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /** 设置样式2的前区/后区行内容和颜色 */
    private fun applyFancyZoneRows(
        frontZoneRow: LinearLayout?,
        backZoneRow: LinearLayout?,
        headerIssue: View?
    ) {
        // The front and back rows use separate variables that hold the same colour value, and the
        // issue cell shares the front colour.
        val frontColor = 0xFFDC9510.toInt()
        val backColor  = 0xFFDC9510.toInt()

        // 期号区背景
        headerIssue?.setBackgroundColor(frontColor)

        // The row is cleared first, so calling this again replaces the label instead of stacking a
        // second one.
        frontZoneRow?.let { row ->
            row.removeAllViews()
            row.setBackgroundColor(frontColor)
            val tv = TextView(row.context)
            tv.text = "前  区      35  选  5"
            tv.textSize = 13f
            tv.setTextColor(0xFFFFFFFF.toInt())
            tv.paint.isFakeBoldText = true
            tv.gravity = Gravity.CENTER
            tv.setShadowLayer(2f, 1f, 1f, 0)
            tv.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            row.addView(tv)
        }

        backZoneRow?.let { row ->
            row.removeAllViews()
            row.setBackgroundColor(backColor)
            val tv = TextView(row.context)
            tv.text = "后  区      12  选  2"
            tv.textSize = 13f
            tv.setTextColor(0xFFFFFFFF.toInt())
            tv.paint.isFakeBoldText = true
            tv.gravity = Gravity.CENTER
            tv.setShadowLayer(2f, 1f, 1f, 0x44000000)
            tv.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            row.addView(tv)
        }
    }

    /** 在标题栏的直接子View中查找标题TextView（内容含"走势图"） */
    private fun findTitleTextView(titleBar: View): TextView? {
        if (titleBar is ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val child = titleBar.getChildAt(i)
                if (child is TextView && child.id != R.id.tvDate && child.id != R.id.tvTime) {
                    if (child.text?.toString()?.contains("走势图") == true) return child
                }
            }
        }
        return null
    }

    /** 控制推荐/脚注区域的显示/隐藏 */
    private fun applyRecommendVisibility() {
        // When showRecommend is false, only the footer children at indexes 2 and 3 are hidden. The
        // count checks skip indexes that do not exist, so a footer with fewer children is left
        // unchanged.
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Can be called from onCreate and again from the callback that show() schedules with
     * AutoRefreshHelper; each call reads the cache and then the network.
     */
    internal fun loadData() {
        val screenCode = lotteryKey
        // Sorts ascending by issueNo so that takeLast in setupDisplay picks the newest draws. An
        // empty list hides the overlay and shows a toast, and no refresh is scheduled.
        fun show(data: List<DltData>) {
            val list = data.sortedBy { it.issueNo }
            if (list.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                return
            }
            // The banner may have been measured before any image list arrived. This fills it once
            // the list is known, but only while it has no children or just the placeholder.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val fl = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (fl != null && (fl.childCount == 0 || fl.getChildAt(0).tag == BANNER_PLACEHOLDER_TAG)) {
                    loadBannerImages(fl)
                }
            }
            // Lays out now if measured; otherwise parks the list for the layout listener.
            if (isLayoutMeasured) {
                setupDisplay(list)
            } else {
                pendingData = list
            }
            // 启动自动刷新（数据加载成功后）
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.DLT) { loadData() }
        }

        // The block runs on lifecycleScope, so it is cancelled with the activity, and the code
        // outside withContext runs on the main thread, where show() touches views.
        lifecycleScope.launch {
            val gson = Gson()
            var cachedData: List<DltData>? = null
            // A missing or unreadable cache file, or bad JSON, is swallowed and leaves cachedData
            // null, and the code goes straight on to the network.
            withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_${screenCode}.json")
                        .bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    cachedData = gson.fromJson<List<DltData>>(json, type)
                } catch (_: Exception) { }
            }
            // Cached rows appear before the network call returns.
            cachedData?.let { show(it) }

            try {
                val freshData = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity2)
                    // Asks for MAX_DISPLAY_ROWS rows, the same cap that setupDisplay applies to
                    // the row count.
                    val response = LotteryApi.getDltCompat(deviceCode, MAX_DISPLAY_ROWS)
                    try {
                        // Reads a field named "imgs" by reflection. Any failure, or a value that
                        // is not a List, leaves bannerImgs null.
                        val imgsField = response::class.java.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        val imgs = imgsField.get(response)
                        bannerImgs = imgs as? List<String>
                    } catch (e: Exception) { bannerImgs = null }
                    response.list
                }
                // The cache is rewritten after every successful fetch, even when the rows are
                // unchanged; a write failure is only logged.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_${screenCode}.json", MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(freshData)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // The two lists are compared element by element with equals. When they match, the
                // grid is not rebuilt, but the banner may still need the URLs that only this
                // network call supplies.
                if (freshData != cachedData) {
                    show(freshData)
                } else if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
            } catch (e: Exception) {
                // CancellationException is rethrown so that the broad catch does not swallow
                // coroutine cancellation.
                if (e is CancellationException) throw e
                // If cached rows are already on screen, a network failure changes nothing visible.
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns true only when a local license exists and its status is exactly "active".
     */
    private fun checkAuth(): Boolean {
        val localAuth = AuthManager.getLocalLicense(this)
        if (localAuth == null || localAuth.status != "active") {
            return false
        }
        return true
    }

    /** 主显示逻辑 */
    internal fun setupDisplay(allData: List<DltData>) {
        val contentW = realContentWidth
        val contentH = realContentHeight
        val density = resources.displayMetrics.density

        // This matches applyBannerConfig's 35% banner. The title height uses the bar's measured
        // height when it has been laid out; otherwise it falls back to 56 dp (fancy), 50 dp
        // (classic) or 0 ("none"), and the footer falls back to 48 dp.
        val bannerH     = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val titleH      = if (displayConfig.titleStyle == "none") 0
                          else if (displayConfig.titleStyle == "fancy")
                              findViewById<View>(R.id.fancyTitleBar).takeIf { it.height > 0 }?.height
                                  ?: (56 * density).toInt()
                          else findViewById<View>(R.id.titleBar).takeIf { it.height > 0 }?.height
                                  ?: (50 * density).toInt()
        val footerH     = findViewById<View>(R.id.footerBar).takeIf { it.height > 0 }?.height
                          ?: (48 * density).toInt()
        val gridAreaH   = contentH - bannerH - titleH - footerH

        // Integer arithmetic with 4 rows held back. For example, density 2 and gridAreaH 1400 give
        // a 52 px minimum row, 1400 / 52 = 26, minus 4 = 22 rows. Very small areas can go
        // negative, which the coerceAtLeast(1) calls below absorb.
        val maxRowsFromScreen = gridAreaH / (MIN_ROW_HEIGHT_DP * density).toInt() - 4
        val safeMaxRows  = minOf(maxRowsFromScreen, MAX_DISPLAY_ROWS)
        // A positive configured row count is capped by the screen limit; 0 or less means use the
        // screen limit, and at least 1 row is always kept.
        val displayRows  = if (displayConfig.displayRows > 0)
                               minOf(displayConfig.displayRows, safeMaxRows).coerceAtLeast(1)
                           else safeMaxRows.coerceAtLeast(1)
        // Also limited by the number of rows available; show() never passes an empty list.
        val actualRowCount = minOf(allData.size, displayRows).coerceAtLeast(1)
        // 弹性格子：格子高度 = gridAreaH / 总行数，自动填满可用空间
        val displayData = allData.takeLast(actualRowCount)
        // Continuing the example with 22 rows: numRightTotal = 26, cellH = 1400 / 26 = 53, and the
        // 22 leftover pixels go to statsRowH = 75, so the rows fill gridAreaH exactly.
        val numRightTotal = 1 + actualRowCount + 2 + 1  // 区名行 + 表头行 + RecyclerView 行（数据行 + 2）
        val cellH       = gridAreaH / numRightTotal  // 向下取整格子高度
        val statsRowH   = cellH + (gridAreaH - cellH * numRightTotal)  // 区名行吃掉余数像素
        val dataRowH    = cellH  // 数据行等于基础格子高度
        // 期号列：约两格宽，限定在 20dp ~ 80dp
        val numColWidth = (contentW / 49f * 2).toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())
        val cellW       = (contentW - numColWidth).toFloat() / TOTAL_COLS
        val cellHf      = cellH.toFloat()

        // With cellH 53, numbers are about 48.8 px and the header numbers about 32.9 px; both
        // sizes are in pixels.
        val numTextSize  = cellHf * 0.92f          // 数字字号：撑满格子高度
        val headerTextSize = cellHf * 0.62f        // 号码区头号码：小一号
        // ===========================================================================

        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=${displayConfig.displayRows}(实际=$actualRowCount) screen=${displayConfig.screenMode}")

        // === 设置期号区（固定宽度，自适应字号）===
        val issueView = findViewById<View>(R.id.headerIssue)
        // The issue cell spans the zone-name row and the number header row, so its height is cellH
        // + statsRowH.
        issueView.layoutParams = issueView.layoutParams.apply {
            width = numColWidth
            height = cellH + statsRowH   // 占两行高度
        }
        val tvIssue = issueView as? TextView
        tvIssue?.apply {
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            val minTs = 8
            val maxTs = (cellHf * 0.80f).toInt().coerceAtLeast(10)
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the issue text autosizes in 1 px steps
            // between 8 px and 80% of cellH, and the upper bound is never below 10 px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minTs, maxTs, 1, 0)
        }
        // The zone-name rows take statsRowH, including the leftover pixels, while the number
        // header rows below take cellH.
        listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow).forEach { id ->
            findViewById<View>(id).apply { layoutParams.height = statsRowH; requestLayout() }
        }
        listOf(R.id.headerFront, R.id.headerBack).forEach { id ->
            findViewById<View>(id).apply { layoutParams.height = cellH; requestLayout() }
        }

        // === RecyclerView ===
        (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            // The height covers actualRowCount + 2 rows of cellH, matching the two extra rows
            // counted in numRightTotal.
            height = dataRowH * (actualRowCount + 2)
            weight = 0f
        }
        // Reassigning the same params object makes the RecyclerView lay out again with the new
        // height.
        recyclerView.layoutParams = recyclerView.layoutParams

        createHeader(headerTextSize, cellW)

        // === 热冷号计算 ===
        val hc = calculateHotCold(displayData)

        // === 直接在主线程初始化 RecyclerView Adapter —— 不派发到 IO ===
        recyclerView.adapter = DltAdapter2(
            data            = displayData,
            frontFreqMap    = hc.hotFront,
            backFreqMap     = hc.hotBack,
            frontMaxStreakMap = hc.coldFront,
            backMaxStreakMap  = hc.coldBack,
            cellTextSizePx  = numTextSize,
            cellWidthPx     = cellW,
            rowHeightPx     = cellH,
            issueColumnWidthPx = numColWidth,
            showMissCount   = displayConfig.showMissCount
        )

        // === 设置底部脚注 ===
        bottomBarHelper?.setup(this@DltActivity2, displayData, cellH)
        // The counts reach DltAdapter2 as the freq maps, and the current-miss arrays as the
        // MaxStreak maps.
        hideLoading()
    }

    /** 统计各号码出现次数和当前遗漏期数（纯计算，无 UI 操作） */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // The arrays are sized one larger so that number n indexes its own slot, and slot 0 stays
        // unused. Numbers outside 1–35 (front) or 1–12 (back) are ignored, and −1 marks a number
        // that never appeared.
        val fCnt = IntArray(FRONT_COLS + 1)
        val bCnt = IntArray(BACK_COLS + 1)
        val fLastSeen = IntArray(FRONT_COLS + 1) { -1 }
        val bLastSeen = IntArray(BACK_COLS + 1) { -1 }

        // The index rises with the sorted order, so the last-seen slot ends at each number's
        // newest row.
        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { it.toInt().let { n -> if (n in 1 until fCnt.size) { fCnt[n]++; fLastSeen[n] = idx } } }
            item.backNumbers.forEach  { it.toInt().let { n -> if (n in 1 until bCnt.size) { bCnt[n]++; bLastSeen[n] = idx } } }
        }

        // 遗漏期数：从未出现则记为总期数
        val lastIdx = data.size - 1
        val fMiss = IntArray(FRONT_COLS + 1)
        for (n in 1..FRONT_COLS) {
            // Misses count rows since the last appearance. With 22 rows (lastIdx 21), a number
            // last seen at index 18 gets 3, one in the newest row gets 0, and one never seen gets
            // 22.
            fMiss[n] = if (fLastSeen[n] == -1) data.size else lastIdx - fLastSeen[n]
        }
        val bMiss = IntArray(BACK_COLS + 1)
        for (n in 1..BACK_COLS) {
            bMiss[n] = if (bLastSeen[n] == -1) data.size else lastIdx - bLastSeen[n]
        }

        return HotColdNumbers(
            hotFront  = fCnt,
            hotBack   = bCnt,
            coldFront = fMiss,
            coldBack  = bMiss
        )
    }

    data class NumberStats(
        val frontFreq: IntArray,
        val backFreq: IntArray,
        val frontMaxStreak: IntArray,
        val backMaxStreak: IntArray
    )

    /** 创建表头 */
    private fun createHeader(textSize: Float, numberWidth: Float) {
        val frontHeader = findViewById<LinearLayout>(R.id.headerFront)
        val backHeader = findViewById<LinearLayout>(R.id.headerBack)
        /**
         * Both headers are cleared so that each setupDisplay call rebuilds them instead of adding
         * to them.
         */
        frontHeader.removeAllViews()
        backHeader.removeAllViews()

        // 按实际字号计算横向缩放，保证最宽号码（两位数）不超出格子宽度的 88%
        val fixedPaint = Paint().apply { this.textSize = textSize }
        /**
         * The horizontal scale fits the width of "00" into 88% of a cell, clamped to 0.25–1.5. For
         * example, a 39.2 px cell and a 40 px measured width give about 0.86.
         */
        val maxTwoDigitW = fixedPaint.measureText("00")
        val scaleX = (numberWidth * 0.88f / maxTwoDigitW).coerceIn(0.25f, 1.5f)

        /**
         * Backgrounds alternate in blocks of 5 front columns (1–5 white, 6–10 blue, and so on) and
         * blocks of 4 back columns.
         */
        for (i in 1..FRONT_COLS) {
            frontHeader.addView(makeHeaderCell(i, textSize, scaleX,
                Color.parseColor(COLOR_FRONT),
                if (((i - 1) / 5) % 2 == 0) Color.WHITE else Color.parseColor(COLOR_BLUE)))
        }
        for (i in 1..BACK_COLS) {
            backHeader.addView(makeHeaderCell(i, textSize, scaleX,
                Color.parseColor(COLOR_BACK),
                if (((i - 1) / 4) % 2 == 0) Color.WHITE else Color.parseColor(COLOR_BLUE)))
        }
    }

    /**
     * Zero width with weight 1 splits each header row equally among its cells, and the text size
     * is in pixels to match setupDisplay's sizes.
     */
    private fun makeHeaderCell(number: Int, textSize: Float, scaleX: Float, textColor: Int, bgColor: Int): BorderTextView {
        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            text = number.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(textColor)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bgColor)
            textScaleX = scaleX
        }
    }

    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: ${DeviceUtil.getDeviceCode(this)}\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    // ==================== 加载动画 ====================
    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay over 300 ms, then sets it to GONE and restores alpha to 1, so a later
     * showLoading appears fully opaque.
     */
    internal fun hideLoading() {
        loadingOverlay?.let { ov ->
            ov.animate().alpha(0f).setDuration(300).withEndAction {
                ov.visibility = View.GONE
                ov.alpha = 1f
            }.start()
        }
    }

    companion object {
        private const val TAG = "DltActivity2"
        private const val BANNER_PLACEHOLDER_TAG = "banner_placeholder"
        private const val LOTTERY_KEY = "dlt"

        private const val FRONT_COLS    = 35
        private const val BACK_COLS     = 12
        /**
         * setupDisplay divides the width by this value, so it must equal FRONT_COLS + BACK_COLS
         * (35 + 12).
         */
        private const val TOTAL_COLS    = 47
        private const val MAX_DISPLAY_ROWS = 50
        /**
         * The minimum row height in dp, used only to estimate how many rows fit the grid area.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        private const val COLOR_WHITE  = "#FFFFFF"
        private const val COLOR_BLUE   = "#E3F2FD"
        private const val COLOR_FRONT  = "#1A1A1A"
        private const val COLOR_BACK   = "#1565C0"
    }
}
