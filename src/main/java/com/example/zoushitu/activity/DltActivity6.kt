/*
 * Renders a full-screen trend grid of the most recent draw records, with front numbers 1 to 35 as
 * columns, hot, cold, miss and run highlights, an optional banner carousel and a bottom bar.
 * onCreate first checks the local license, then builds the views and waits for the content
 * layout's first non-zero size. Meanwhile loadData reads the file cache and then the network on
 * lifecycleScope. Each path that yields data ends in setupDisplay, which sizes rows and columns
 * from the measured size and hands the computed matrices to DltStyle6Adapter. Data that arrives
 * before measurement is held in pendingData and drawn by the layout listener, so isLayoutMeasured,
 * realContentWidth and realContentHeight are the shared state that orders these steps.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle6Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle6GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity6 : BaseLotteryActivity() {

    companion object {
        // 颜色常量
        private const val COLOR_FRONT = "#D32F2F"
        private const val COLOR_BACK  = "#1976D2"
        private const val COLOR_BLUE  = "#E3F2FD"
        private const val COLOR_WHITE = "#FFFFFF"

        // 列数常量
        private const val DIST_COLS        = 35     // 前区号码列数
        private const val BACK_ZONE_COUNT = 3      // 后区号码区域数量
        private const val BACK_ZONE_SIZE  = 4      // 后区号码每区大小
        private const val FRONT_ZONE_COUNT = 7     // 前区号码区域数量
        private const val FRONT_ZONE_SIZE  = 5     // 前区号码每区大小

        // 列宽计算常量
        private const val INFO_COLS         = 4            // 信息列数
        private const val INFO_COL_FACTOR  = 1.8f         // 信息列宽度倍率
        /**
         * Equals DIST_COLS + INFO_COLS × INFO_COL_FACTOR + FRONT_WIN_COLS + BACK_WIN_COLS (35 +
         * 7.2 + 5 + 2); setupDisplay divides the width left after the issue column by it to get
         * one number-column unit.
         */
        private const val EFFECTIVE_COLS = 49.2f
        private const val FRONT_WIN_COLS = 5      // 前区中奖号码列数
        private const val BACK_WIN_COLS   = 2      // 后区中奖号码列数
        /**
         * Lower bound on row height in dp; setupDisplay caps the row count so that no row falls
         * below it.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 50    // 最大展示行数

        private const val TAG = "DltStyle6Activity"
        private const val LOTTERY_KEY = "dlt"
    }

    override val lotteryKey: String get() = LOTTERY_KEY

    private lateinit var tvDate:     TextView
    private var tvTime:      TextView? = null
    private lateinit var recyclerView:    RecyclerView

    /**
     * Banner URLs read from the network response; while null or empty, loadBannerImages shows a
     * placeholder instead.
     */
    internal var bannerImgs: List<String>? = null
    /**
     * Set once by the global layout listener; until then setupDisplay has no real size to work
     * from, so loaded data waits in pendingData.
     */
    internal var isLayoutMeasured = false
    internal var pendingData: List<DltData>? = null
    /**
     * Main-thread handler whose queued callbacks are all dropped in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal var realContentWidth  = 0
    internal var realContentHeight = 0

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint:  TextView?    = null
    private var bottomBarHelper: DltBottomBarHelper? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before setContentView, so an unlicensed start finishes without inflating the
        // layout.
        if (!checkAuth()) { finish(); return }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_dlt_style6)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        // Scrolling is disabled because setupDisplay sizes the rows so that all displayed draws
        // fit the recycler's height.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)  // 数据固定，优化性能
        // 取消默认动画
        recyclerView.itemAnimator = null

        // 初始化网格分割线
        recyclerView.addItemDecoration(DltStyle6GridItemDecoration(this))

        applyTitleConfig()
        applyRecommendConfig()

        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // All sizing in setupDisplay depends on the real content size, which is only known after
        // layout; the listener removes itself on the first pass where both sides are positive, so
        // its body runs once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    applyBannerConfig()
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                    applyBannerConfig()
                    // Draws any data that loadData produced before measurement, then clears it so
                    // it is not drawn a second time.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy(); bottomBarHelper = null
        // Clearing callbacks and cancelling the shared auto-refresh keeps a scheduled loadData
        // from running after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ── 标题配置 ──────────────────────────────────────────
    private fun applyTitleConfig() {
        val normalBar = findViewById<View>(R.id.titleBar)
        val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
        // Any style other than fancy or none falls to the plain title bar; the chosen style also
        // decides which title height setupDisplay subtracts.
        when (getDisplayConfig().titleStyle) {
            "fancy" -> {
                normalBar.visibility = View.GONE; fancyBar.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式6"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> { normalBar.visibility = View.GONE; fancyBar.visibility = View.GONE }
            else   -> {
                normalBar.visibility = View.VISIBLE; fancyBar.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // ── 推荐栏配置 ────────────────────────────────────────
    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (!getDisplayConfig().showRecommend) recommendRow?.visibility = View.GONE
        else recommendRow?.visibility = View.VISIBLE
    }

    // ── Banner配置 ────────────────────────────────────────
    internal fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // Half-screen mode gives the banner a fixed 35% of the measured content height with zero
        // weight, the same figure setupDisplay subtracts when sizing rows.
        if (getDisplayConfig().screenMode == "half") {
            val fixedHeight = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = fixedHeight
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $fixedHeight, bannerImgs=${bannerImgs?.size}")
            if (bannerImgs?.isNotEmpty() == true) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // Any other mode hides the banner and gives it zero height, so it takes no space from
            // the grid.
            bannerFlipper.visibility = View.GONE
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0; params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        // With no URLs, a single dark placeholder is added only when the flipper is empty, so
        // repeated calls never stack placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val iv = ImageView(this); iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.tag = "placeholder"
                iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                flipper.addView(iv)
            }
            return
        }
        // Once real images exist, a later image list is not applied; a placeholder is replaced.
        if (flipper.childCount > 0 && flipper.getChildAt(0).tag != "placeholder") {
            Log.d(TAG, "Banner已加载，跳过")
            return  // 已经加载过了，不重复加载
        }
        // Each URL gets its own full-size ImageView in list order; Glide fills it asynchronously,
        // showing black while loading and dark gray on error.
        flipper.removeAllViews()
        for (url in imgs) {
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            flipper.addView(iv)
            Glide.with(this).load(url).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image stays still; two or more cross-fade every 4 seconds.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000; flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ── 数据加载（缓存优先，网络后台更新）──────────────────────
    internal fun loadData() {
        val key = lotteryKey
        // Two phases run in order on the lifecycle scope: the cached list is drawn first, then the
        // network list replaces it when the two differ.
        lifecycleScope.launch {
            val gson = Gson()

            // 1. 缓存优先
            val cached = withContext(Dispatchers.IO) {
                try {
                    // Any failure here, such as a missing cache file on first run or malformed
                    // JSON, yields null, leaving the network phase alone to decide what is shown.
                    val json = openFileInput("cache_${key}.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (_: Exception) { null }
            }
            if (cached != null) {
                // Sorted ascending by issueNo so that takeLast in setupDisplay picks the latest
                // draws.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity6, "暂无数据", Toast.LENGTH_SHORT).show() }
                else {
                    // From the cache path the banner is only filled when the flipper has no
                    // children yet.
                    if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) loadBannerImages(bannerFlipper)
                    }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    // Each successful display registers loadData as the refresh callback, so every
                    // refresh goes back through this same cache-then-network path.
                    AutoRefreshHelper.schedule(this@DltActivity6, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                }
            }

            // 2. 网络后台更新
            try {
                val response = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity6)
                    // Requests 50 records, the same count as MAX_DISPLAY_ROWS.
                    val resp = LotteryApi.getDltCompat(deviceCode, 50)
                    try {
                        // 反射获取 imgs 字段
                        val imgsField = resp::class.java.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        val inner = imgsField.get(resp)
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = inner as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    resp.list
                }
                withContext(Dispatchers.IO) {
                    try {
                        // The fresh list is written back as the cache for the next start; a failed
                        // write is only logged and does not stop the display.
                        openFileOutput("cache_${key}.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(response)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Runs after bannerImgs is updated; loadBannerImages replaces a placeholder but
                // leaves images that were already loaded.
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // Compares the two lists with equals, so a network result equal to the cache
                // causes no second redraw; with no cache the comparison is against null and the
                // list is drawn.
                if (response != cached) {
                    val sorted = response.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity6, "暂无数据", Toast.LENGTH_SHORT).show() }
                    else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@DltActivity6, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops with the lifecycle instead of
                // being treated as a network error.
                if (e is CancellationException) throw e
                // The error toast appears only when nothing was drawn from the cache; otherwise
                // the cached table stays on screen without a message.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity6, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ── 授权检查 ──────────────────────────────────────────
    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        // Passes only when a stored license exists and its status is exactly "active".
        return if (local != null && local.status == "active") true
        else { Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false }
    }

    // ── 高亮检测算法 ───────────────────────────────────────
    private fun calculateHighlightMatrix(data: List<DltData>): Array<BooleanArray> {
        // Indexed by front number, so index 0 is unused and each row has slots 1 to 35.
        val rows = data.size
        val highlight = Array(rows) { BooleanArray(36) }

        // 横向检测：每行前区号码3个及以上连续才高亮
        for (row in 0 until rows) {
            // Runs are found in the sorted numbers: for 3, 4, 5, 17, 30 the run 3 to 5 has length
            // 3 and is marked, while 17 and 30 are runs of length 1.
            val seq = data[row].frontNumbers.sorted()
            if (seq.size < 3) continue
            var i = 0
            // j advances while the next number is one higher, then i jumps past the run, so each
            // number is counted in exactly one run.
            while (i < seq.size) {
                var j = i; while (j < seq.size - 1 && seq[j + 1] == seq[j] + 1) j++
                val consecutiveLen = j - i + 1
                if (consecutiveLen >= 3) {
                    for (k in i..j) highlight[row][seq[k]] = true
                }
                i = j + 1
            }
        }

        // 纵向检测：每列号码连续出现3期及以上才高亮
        for (col in 1..35) {
            // start holds the first row of the current streak of draws containing col; hits in
            // rows 2, 3 and 4 followed by a miss in row 5 give 5 − 2 = 3 and mark rows 2 to 4.
            var start = -1
            for (row in 0 until rows) {
                val isHit = data[row].frontNumbers.contains(col)
                when {
                    isHit && start == -1 -> start = row
                    !isHit && start != -1 -> {
                        if (row - start >= 3) for (k in start until row) highlight[k][col] = true
                        start = -1
                    }
                }
            }
            // Closes a streak that is still open at the last row, using rows as its end.
            if (start != -1 && rows - start >= 3) for (k in start until rows) highlight[k][col] = true
        }

        return highlight
    }

    // ── 遗漏数据算法 ───────────────────────────────────────
    private fun calculateMissMatrix(data: List<DltData>): List<IntArray> {
        // miss carries, per number, the count of draws since it last appeared, and each row stores
        // a snapshot; a number absent, absent, then present reads 1, 2, 0. Counts begin at the
        // first displayed row, so earlier draws do not add to them.
        val result = ArrayList<IntArray>()
        val miss   = IntArray(36)
        for (item in data) {
            val row = IntArray(36)
            for (col in 1..35) {
                if (item.frontNumbers.contains(col)) { miss[col] = 0; row[col] = 0 }
                else { miss[col]++; row[col] = miss[col] }
            }
            result.add(row)
        }
        return result
    }

    // ── 主布局设置 ─────────────────────────────────────────
    internal fun setupDisplay(allData: List<DltData>) {
        val density  = resources.displayMetrics.density
        val sw = realContentWidth
        val sh = realContentHeight
        val fixedBannerHeight = if (getDisplayConfig().screenMode == "half") (sh * 0.35f).toInt() else 0
        val titleH = when (getDisplayConfig().titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar).height.takeIf { it > 0 } ?: (50 * density).toInt()
            else    -> findViewById<View>(R.id.titleBar).height.takeIf { it > 0 } ?: (50 * density).toInt()
        }
        val footerH = findViewById<View>(R.id.footerBar).height.takeIf { it > 0 } ?: (48 * density).toInt()
        val minH   = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRows = 4
        // Space left for header and data rows after banner, title and footer, never below five
        // minimum-height rows.
        val availH = (sh - fixedBannerHeight - titleH - footerH).coerceAtLeast(minH * 5)
        // Rows that fit at minimum height, less the four header rows: with availH 604 px and minH
        // 26 px this is 604 / 26 − 4 = 19.
        val maxByH     = availH / minH - headerRows
        val maxDisplay = minOf(maxByH, MAX_DISPLAY_ROWS)
        // A positive configured row count is used but capped by what fits; zero or less means all
        // that fit; the result is never below one.
        val displayRows = if (getDisplayConfig().displayRows > 0) minOf(getDisplayConfig().displayRows, maxDisplay).coerceAtLeast(1) else maxDisplay.coerceAtLeast(1)
        val dataRows = minOf(allData.size, displayRows).coerceAtLeast(1)

        val displayData = allData.takeLast(dataRows)
        val totalRows = dataRows + headerRows
        // Integer division leaves a remainder rem that goes to the top header row so the rows fill
        // availH exactly; 604 px over 23 rows gives rowH 26 and rem 6.
        val rowH = availH / totalRows
        val rem  = availH - rowH * totalRows
        val effectiveCols = EFFECTIVE_COLS
        // The issue column is two units of the width split into EFFECTIVE_COLS + 2 units, clamped
        // to 20–80 dp; for 1920 px at density 1, 1920 / 51.2 × 2 = 75.
        val issueColWidth = ((sw / (effectiveCols + 2.0f)) * 2.0f).toInt().coerceIn((20 * density).toInt(), (80 * density).toInt())
        val remainW       = sw - issueColWidth
        // The remaining 1845 px over 49.2 units gives 37.5 px per number column, and info columns
        // get 1.8 times that.
        val distColWidth  = remainW / effectiveCols
        val infoColWidth  = distColWidth * INFO_COL_FACTOR
        val cellFontSize  = rowH * 0.92f
        val distFontSize  = rowH * 0.62f
        // The header above the recycler takes two row heights plus rem, so the recycler's height
        // covers the data rows plus the other two of the four header rows.
        val adapterRows   = dataRows + 2

        Log.d(TAG, "screenW=$sw screenH=$sh bannerH=$fixedBannerHeight availH=$availH " +
                "dataRows=$dataRows rowH=$rowH issueW=$issueColWidth distCellW=$distColWidth infoCellW=$infoColWidth")

        val headerIssue = findViewById<View>(R.id.headerIssue).apply {
            // The issue header spans both header rows: the top row (rem + rowH) and the number row
            // (rowH).
            layoutParams = layoutParams.also { it.width = issueColWidth; it.height = rowH * 2 + rem }
        }
        headerIssue?.let { tv ->
            if (tv is TextView) {
                tv.setIncludeFontPadding(false); tv.setPadding(0, 0, 0, 0)
                // Autosizes the issue header text up to 80% of a row, with an upper limit of at
                // least 10 px.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 8, (rowH * 0.8f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX)
            }
        }
        findViewById<View>(R.id.headerTopRow).apply { layoutParams.height = rem + rowH; requestLayout() }
        (findViewById<LinearLayout>(R.id.headerDistNumbers)?.parent as? View)?.let { it.layoutParams.height = rowH; it.requestLayout() }

        recyclerView.layoutParams =
            (recyclerView.layoutParams as LinearLayout.LayoutParams).apply { height = rowH * adapterRows; weight = 0f }

        createDistHeader(distFontSize, distColWidth)

        val hotCold     = calculateHotCold(displayData)
        // The miss matrix is built only when miss counts are shown; otherwise the adapter receives
        // null.
        val missData    = if (getDisplayConfig().showMissCount) calculateMissMatrix(displayData) else null
        val highlight   = calculateHighlightMatrix(displayData)

        recyclerView.adapter = DltStyle6Adapter(
            displayData, hotCold.hotFront, hotCold.hotBack, hotCold.coldFront, hotCold.coldBack,
            cellFontSize, distColWidth, infoColWidth, rowH, issueColWidth,
            getDisplayConfig().showMissCount, missData, highlightMatrix = highlight
        )

        if (getDisplayConfig().showRecommend) bottomBarHelper?.setup(this, displayData, rowH)
        else bottomBarHelper?.setupWithoutRecommend(this, displayData, rowH)

        hideLoading()
    }

    data class HotColdNumbers(
        val hotFront: Set<Int>, val hotBack: Set<Int>,
        val coldFront: Set<Int>, val coldBack: Set<Int>,
    )

    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        /**
         * Sized 36 and 13 so that front and back numbers index the arrays directly.
         */
        val frontFreq = IntArray(36); val backFreq = IntArray(13)
        val frontLastPos = IntArray(36) { -1 }; val backLastPos = IntArray(13) { -1 }
        data.forEachIndexed { index, item ->
            for (n in item.frontNumbers) { frontFreq[n]++; frontLastPos[n] = index }
            for (n in item.backNumbers)  { backFreq[n]++;  backLastPos[n]  = index }
        }
        val hotFront = mutableSetOf<Int>(); val coldFront = mutableSetOf<Int>()
        for (zone in 0 until FRONT_ZONE_COUNT) {
            // Front zones are consecutive runs of five numbers: zone 0 is 1..5 and zone 6 is
            // 31..35.
            val nums = (zone*FRONT_ZONE_SIZE+1..zone*FRONT_ZONE_SIZE+FRONT_ZONE_SIZE).toList()
            // In each zone the hot number is the most frequent, with ties going to the one seen in
            // a later row; the cold number is the least frequent, with ties going to the one last
            // seen earliest, and −1 for never seen puts absent numbers first.
            hotFront  += nums.sortedWith(compareByDescending<Int>{frontFreq[it]}.thenByDescending{frontLastPos[it]}).first()
            coldFront += nums.sortedWith(compareBy<Int>{frontFreq[it]}.thenBy{frontLastPos[it]}).first()
        }
        val hotBack = mutableSetOf<Int>(); val coldBack = mutableSetOf<Int>()
        for (zone in 0 until BACK_ZONE_COUNT) {
            // Back zones are 1..4, 5..8 and 9..12, chosen the same way as the front zones.
            val nums = (zone*BACK_ZONE_SIZE+1..zone*BACK_ZONE_SIZE+BACK_ZONE_SIZE).toList()
            hotBack  += nums.sortedWith(compareByDescending<Int>{backFreq[it]}.thenByDescending{backLastPos[it]}).first()
            coldBack += nums.sortedWith(compareBy<Int>{backFreq[it]}.thenBy{backLastPos[it]}).first()
        }
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    private fun createDistHeader(fontSize: Float, columnWidth: Float) {
        val container = findViewById<LinearLayout>(R.id.headerDistNumbers)
        container.removeAllViews()

        // 计算pad值：使字符宽度在单元格95%以内
        val possibleW = columnWidth * 0.95f - 0
        val measureTv = Paint().apply { textSize = fontSize }
        val fullW = measureTv.measureText("00")
        val pad = ((possibleW / fullW).coerceIn(0.25f, 1.5f))

        for (number in 1..DIST_COLS) {
            val cell = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = "$number"; setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
                setTextColor(Color.parseColor(COLOR_FRONT)); setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1
                setIncludeFontPadding(false)
                setPadding(0, 0, 0, 0)
                // The background alternates every five numbers, white for 1 to 5 and light blue
                // for 6 to 10, following the front zones.
                val group = (number - 1) / FRONT_ZONE_SIZE; val bg = if (group % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE)
                setBorderAndBackground(bg)
                textScaleX = pad  // 使用pad值横向缩放字符
            }
            container.addView(cell)
        }
    }

    private fun showLicenseDialog(expireTime: String?) {
        // The dialog cannot be dismissed, so the only way out is the exit button, which finishes
        // the activity.
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this).setTitle("授权已过期").setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
            .setCancelable(false).setPositiveButton("退出") { _, _ -> finish() }.show()
        }
    }

    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = hint
    }
    internal fun hideLoading() {
        val ol = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and restores its alpha to 1 so a later
        // showLoading appears fully opaque.
        ol.animate().alpha(0f).setDuration(300).withEndAction { ol.visibility = View.GONE; ol.alpha = 1f }.start()
    }
}
