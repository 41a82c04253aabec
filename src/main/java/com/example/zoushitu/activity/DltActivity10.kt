/*
 * Shows a full-screen trend grid of recent draws for the "dlt" key, with per-row span, hot/cold
 * and streak highlights. onCreate checks the license, wires up views and registers a one-shot
 * layout listener that records the real content size. loadData shows the JSON cache first, then
 * fetches from LotteryApi, rewrites the cache and passes rows sorted by issueNo to setupDisplay.
 * If the size is not yet known, the rows wait in pendingData until the listener flushes them.
 * setupDisplay sizes every row and column from the measured area, builds the highlight matrices
 * with the calculate helpers, and hands them to DltStyle10Adapter and DltBottomBarHelper.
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
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle10Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle10GridItemDecoration

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity10 : BaseLotteryActivity() {

    /**
     * Also forms the cache file name, so this screen reads and writes cache_dlt.json.
     */
    override val lotteryKey = "dlt"

    private lateinit var tvDate: TextView
    /**
     * Nullable, unlike tvDate, and only assigned in onCreate.
     */
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private var bottomBarHelper: DltBottomBarHelper? = null
    private val handler = Handler(Looper.getMainLooper())
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Zero until the global layout listener sees a non-zero size; setupDisplay and
     * applyBannerConfig derive all sizes from these two values.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Gates setupDisplay: data that arrives before this turns true is parked in pendingData
     * instead of being laid out against a zero-sized area.
     */
    private var isLayoutMeasured = false
    /**
     * Holds at most one sorted list; a later arrival before measurement overwrites an earlier one,
     * so only the newest list is displayed.
     */
    private var pendingData: List<DltData>? = null
    /**
     * Written by the network fetch in loadData and read by loadBannerImages; null when the
     * response has no readable image list.
     */
    private var bannerImgs: List<String>? = null

    /**
     * One hot and one cold number per zone, produced by calculateHotCold from the displayed rows
     * only.
     */
    data class HotColdNumbers(
        val hotFront: Set<Int>,
        val hotBack: Set<Int>,
        val coldFront: Set<Int>,
        val coldBack: Set<Int>
    )

    companion object {
        private const val TAG = "DltStyle10Activity"
        /**
         * Seven front zones of five numbers cover 1..35, and three back zones of four cover 1..12;
         * calculateHotCold walks exactly these ranges.
         */
        private const val FRONT_ZONE_SIZE = 5
        private const val FRONT_ZONE_COUNT = 7
        private const val BACK_ZONE_SIZE = 4
        private const val BACK_ZONE_COUNT = 3
        /**
         * Widths of the per-row boolean arrays in WinHighlightInfo, one slot per sorted front or
         * back position.
         */
        private const val BACK_WIN_COLS = 2
        private const val FRONT_WIN_COLS = 5
        private const val DIST_COLS = 31
        private const val INFO_COLS = 4
        private const val INFO_COL_FACTOR = 1.8f
        private const val EFFECTIVE_COLS = 45.2f
        /**
         * Upper bound on data rows, applied even when the screen could fit more.
         */
        private const val MAX_DISPLAY_ROWS = 50
        /**
         * Smallest row height in dp; setupDisplay divides the available height by it to find how
         * many rows fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Span columns run from 4 to 34 inclusive, which is 31 columns and matches DIST_COLS;
         * matrices are indexed by span value directly.
         */
        private const val SPAN_MIN = 4
        private const val SPAN_MAX = 34
        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_BLUE = "#E3F2FD"
        private const val COLOR_FRONT = "#D32F2F"
        private const val COLOR_BACK = "#1976D2"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The license is checked before any layout is inflated, so an inactive license closes the
        // screen without touching views or starting a fetch.
        if (!checkAuth()) { finish(); return }
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_dlt_style10)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay is shown as early as possible; every path that ends loading calls
        // hideLoading, whether it has data, no data or a network error with no cache.
        showLoading("数据加载中…")
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because setupDisplay sizes rows so that all displayed
        // draws fit on screen.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        applyTitleConfig()
        applyRecommendConfig()
        val footerBarView = findViewById<View>(R.id.footerBar)
        bottomBarHelper = DltBottomBarHelper(this, footerBarView, this)
        val rootLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Widths and heights are zero until the first real layout pass, so the listener waits for
        // a non-zero size, removes itself to run only once, and then applies the banner and
        // flushes any data that loadData parked.
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = rootLayout.width
                val h = rootLayout.height
                if (w > 0 && h > 0) {
                    rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    applyBannerConfig()
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                    applyBannerConfig()
                    pendingData?.let { data ->
                        setupDisplay(data)
                        pendingData = null
                    }
                }
            }
        })
        // Started after the listener is registered; whichever finishes first, the parked-data
        // handoff makes sure setupDisplay runs exactly once with a real size.
        loadData()
    }

    /**
     * "fancy" shows the fancy bar and runs the clock on its own date view, "none" hides both bars
     * and starts no clock, and any other value falls back to the flat bar with the clock on
     * tvDate.
     */
    private fun applyTitleConfig() {
        val flatBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                flatBar.visibility = View.GONE
                fancyBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式10"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                flatBar.visibility = View.GONE
                fancyBar.visibility = View.GONE
            }
            else -> {
                flatBar.visibility = View.VISIBLE
                fancyBar.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Only toggles the recommend row; the matching choice of bottom-bar setup happens in
     * setupDisplay.
     */
    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (!displayConfig.showRecommend) {
            recommendRow?.visibility = View.GONE
        } else {
            recommendRow?.visibility = View.VISIBLE
        }
    }

    /**
     * Needs realContentHeight, so it is called from the layout listener. In "half" mode the banner
     * gets a fixed 35% of the content height, for example 1000 px gives 350; weight 0 keeps the
     * LinearLayout from stretching it. Other modes collapse it to zero height.
     */
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            if (bannerImgs?.isNotEmpty() == true) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    /**
     * Fills the flipper once per activity. Without images it adds a single tagged dark filler.
     * With images it drops that filler, skips if real images are already present, and adds one
     * Glide-loaded ImageView per URL.
     */
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${bannerFlipper.childCount}")
        if (bannerImgs.isNullOrEmpty()) {
            if (bannerFlipper.childCount == 0) {
                bannerFlipper.addView(ImageView(this).apply {
                    tag = "bannerFiller"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }
        // The dark filler is replaced once an image list is known.
        if (bannerFlipper.childCount == 1 && bannerFlipper.getChildAt(0).tag == "bannerFiller") {
            bannerFlipper.removeAllViews()
        }
        if (bannerFlipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // The non-null assertion relies on the isNullOrEmpty return above; bannerImgs is read
        // again here rather than captured.
        bannerImgs!!.forEach { imgUrl ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            bannerFlipper.addView(iv)
            Glide.with(this).load(imgUrl).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(iv)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }
        // Auto-flip with fade animations only starts when there is more than one image, switching
        // every 4000 ms.
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    /**
     * Loads cache first, then the network. Cached rows display immediately, and the fetched list
     * replaces them only when it differs. Each successful non-empty display also schedules
     * AutoRefreshHelper to call loadData again, so a refresh repeats this whole path.
     */
    private fun loadData() {
        val key = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()
            // A missing file, unreadable JSON or any other exception becomes null, which this
            // method treats as having no cache.
            val cachedData = withContext(Dispatchers.IO) {
                try {
                    val file = openFileInput("cache_$key.json")
                    val json = file.bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (_: Exception) { null }
            }
            if (cachedData != null) {
                // Sorted ascending by issueNo so that setupDisplay's takeLast keeps the newest
                // draws; an empty cached list counts as valid cache and shows a no-data toast.
                val sortedCached = cachedData.sortedBy { it.issueNo }
                if (sortedCached.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@DltActivity10, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // A layout pass may already have run with no images; this retries the banner
                    // only while the flipper is still empty.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(sortedCached) else pendingData = sortedCached
                    AutoRefreshHelper.schedule(this@DltActivity10, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                }
            }
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity10)
                    // Requests 50 draws, the same number as MAX_DISPLAY_ROWS.
                    val response = LotteryApi.getDltCompat(deviceCode, 50)
                    // Banner images are read reflectively, the response type may not declare them
                    try {
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        // A missing field, wrong type or access failure leaves bannerImgs null,
                        // which hides images rather than failing the fetch.
                        bannerImgs = field.get(response) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    response.list
                }
                withContext(Dispatchers.IO) {
                    try {
                        // Stores the unsorted response; a failed write is only logged and does not
                        // stop the display update.
                        openFileOutput("cache_$key.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Runs after bannerImgs is assigned, so a filler added earlier can be swapped for
                // real images here.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bannerFlipper != null) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // Compares the fresh list with the unsorted cached list using list equality; when
                // they are equal, the rows already on screen stay and no refresh is scheduled
                // again.
                if (fresh != cachedData) {
                    val sortedFresh = fresh.sortedBy { it.issueNo }
                    if (sortedFresh.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@DltActivity10, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) setupDisplay(sortedFresh) else pendingData = sortedFresh
                        AutoRefreshHelper.schedule(this@DltActivity10, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that destroying the activity, which cancels
                // lifecycleScope, stops the coroutine instead of being treated as a network error.
                if (e is CancellationException) throw e
                // The error toast and loading removal only happen when nothing came from the
                // cache; with cache, the cached rows stay on screen silently.
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity10, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A null license or any status other than "active" fails, and the caller then finishes the
        // activity.
        return if (license?.status == "active") true else {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * Row-by-column flags for the sorted front and back positions, filled by
     * calculateWinHighlight.
     */
    data class WinHighlightInfo(
        val frontHighlight: Array<BooleanArray>,
        val backHighlight: Array<BooleanArray>
    )

    /**
     * Marks cells by two rules that combine with OR. First, within one row, three or more
     * consecutive front numbers are marked; for example 3,4,5,17,30 marks positions 0 to 2.
     * Second, a sorted position that keeps the same value for three or more rows in a row is
     * marked in every row of that run.
     */
    private fun calculateWinHighlight(data: List<DltData>): WinHighlightInfo {
        val rowCount = data.size
        val frontHighlight = Array(rowCount) { BooleanArray(FRONT_WIN_COLS) }
        val backHighlight = Array(rowCount) { BooleanArray(BACK_WIN_COLS) }
        for (i in 0 until rowCount) {
            val front = data[i].frontNumbers.sorted()
            if (front.size >= 3) {
                var idx = 0
                while (idx < front.size) {
                    var end = idx
                    // Extends end while the next sorted number is exactly one greater, so idx..end
                    // is a maximal run of consecutive numbers; idx then jumps past it.
                    while (end + 1 < front.size && front[end + 1] == front[end] + 1) end++
                    val consecutiveCount = end - idx + 1
                    if (consecutiveCount >= 3) {
                        for (col in idx..end) frontHighlight[i][col] = true
                    }
                    idx = end + 1
                }
            }
        }
        /**
         * Column streaks are cut whenever a value changes; for example position 0 holding 2,2,2,7
         * closes a segment of 3 at i=3 and marks rows 0 to 2.
         */
        for (col in 0 until FRONT_WIN_COLS) {
            var seqStart = 0
            for (i in 1 until rowCount) {
                val prevFrontNums = data[i-1].frontNumbers.sorted()
                val currFrontNums = data[i].frontNumbers.sorted()
                val prevVal = if (col < prevFrontNums.size) prevFrontNums[col] else -1
                val currVal = if (col < currFrontNums.size) currFrontNums[col] else -2
                // The different fallbacks -1 and -2, plus the non-negative check, make a position
                // missing from either row never count as a repeat.
                val isSame = (currVal == prevVal && currVal >= 0)
                if (!isSame) {
                    val segLen = i - seqStart
                    if (segLen >= 3) for (row in seqStart until i) frontHighlight[row][col] = true
                    seqStart = i
                }
            }
            // The last open segment is checked after the loop because no changed value closes it.
            val lastSegLen = rowCount - seqStart
            if (lastSegLen >= 3) for (row in seqStart until rowCount) frontHighlight[row][col] = true
        }
        /**
         * Same streak rule as the front positions, applied to the two sorted back numbers.
         */
        for (col in 0 until BACK_WIN_COLS) {
            var seqStart = 0
            for (i in 1 until rowCount) {
                val prevBackNums = data[i-1].backNumbers.sorted()
                val currBackNums = data[i].backNumbers.sorted()
                val prevVal = if (col < prevBackNums.size) prevBackNums[col] else -1
                val currVal = if (col < currBackNums.size) currBackNums[col] else -2
                val isSame = (currVal == prevVal && currVal >= 0)
                if (!isSame) {
                    val segLen = i - seqStart
                    if (segLen >= 3) for (row in seqStart until i) backHighlight[row][col] = true
                    seqStart = i
                }
            }
            val endSegLen = rowCount - seqStart
            if (endSegLen >= 3) for (row in seqStart until rowCount) backHighlight[row][col] = true
        }
        return WinHighlightInfo(frontHighlight, backHighlight)
    }

    /**
     * Span is the largest minus the smallest front number. A span column is marked in every row of
     * a run of three or more consecutive rows with that span; for example spans 20,20,20,15 mark
     * rows 0 to 2 in column 20. Rows with fewer than two numbers get span 0, which no column
     * matches.
     */
    private fun calculateSpanHighlightMatrix(data: List<DltData>): Array<BooleanArray> {
        val rowCount = data.size
        val matrix = Array(rowCount) { BooleanArray(SPAN_MAX + 1) }
        val spanValuesArray = data.map { row ->
            val sorted = row.frontNumbers.sorted()
            if (sorted.size >= 2) sorted.last() - sorted.first() else 0
        }
        for (spanCol in SPAN_MIN..SPAN_MAX) {
            var start = -1
            for (i in 0 until rowCount) {
                if (spanValuesArray[i] == spanCol) {
                    if (start == -1) start = i
                } else {
                    if (start != -1) {
                        val count = i - start
                        if (count >= 3) for (row in start until i) matrix[row][spanCol] = true
                        start = -1
                    }
                }
            }
            // Closes a run that reaches the last row, which the loop's else branch never sees.
            if (start != -1) {
                val count = rowCount - start
                if (count >= 3) for (row in start until rowCount) matrix[row][spanCol] = true
            }
        }
        return matrix
    }

    /**
     * For each span column, each row records how many rows have passed since that span last
     * occurred, with 0 on the row where it occurs. Counting starts at the first row, so a span
     * first seen in row 3 shows 1, 2, 3 and then 0. For example span 12 at row 0 and absent at
     * rows 1 and 2 gives 0, 1, 2.
     */
    private fun calculateSpanMissMatrix(data: List<DltData>): List<IntArray> {
        val result = mutableListOf<IntArray>()
        val missCount = IntArray(SPAN_MAX + 1) { 0 }
        for (row in data) {
            val front = row.frontNumbers.sorted()
            val span = if (front.size >= 2) front.last() - front.first() else 0
            val missRow = IntArray(SPAN_MAX + 1) { 0 }
            for (s in SPAN_MIN..SPAN_MAX) {
                if (s == span) { missCount[s] = 0; missRow[s] = 0 }
                else { missCount[s] += 1; missRow[s] = missCount[s] }
            }
            result.add(missRow)
        }
        return result
    }

    /**
     * Splits the content height into a header band and one equal height per row, then sizes
     * columns from the width and rebuilds the adapter, decoration and bottom bar. Every call
     * replaces what a previous call built.
     */
    private fun setupDisplay(allData: List<DltData>) {
        val density = resources.displayMetrics.density
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val titleBarH = if (displayConfig.titleStyle != "none") {
            val tv = if (displayConfig.titleStyle == "fancy") findViewById<View>(R.id.fancyTitleBar) else findViewById<View>(R.id.titleBar)
            val h = tv.height
            // Falls back to 50 dp for the title and 48 dp for the footer below when the view has
            // not been laid out yet and reports zero height.
            if (h > 0) h else (50 * density).toInt()
        } else 0
        val footerH = findViewById<View>(R.id.footerBar).height.let {
            if (it > 0) it else (48 * density).toInt()
        }
        val minH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // The floor of five minimum rows keeps maxDisplay at least 1, because 5*minH/minH minus
        // the four header rows is 1.
        val availH = (realContentHeight - bannerH - titleBarH - footerH).coerceAtLeast(minH * 5)
        val headerRows = 4
        val maxDisplay = minOf(availH / minH - headerRows, MAX_DISPLAY_ROWS)
        val rowLimit = if (displayConfig.displayRows > 0)
            minOf(displayConfig.displayRows, maxDisplay).coerceAtLeast(1)
        else maxDisplay.coerceAtLeast(1)
        // Callers only pass non-empty lists, and takeLast keeps the newest rows because the data
        // is sorted ascending.
        val dataRows = minOf(allData.size, rowLimit).coerceAtLeast(1)
        val displayData = allData.takeLast(dataRows)
        val totalRows = dataRows + headerRows
        val rowH = availH / totalRows
        // For example, width 1920 at density 1 gives 1920/47.2*2 = 81, which is clamped to 80.
        // distW is then (1920-80)/45.2 ≈ 40.7 and infoW ≈ 73.3.
        val issueW = (realContentWidth / 47.2f * 2.0f).toInt().coerceIn((20*density).toInt(), (80*density).toInt())
        val distW = (realContentWidth - issueW) / EFFECTIVE_COLS
        val infoW = INFO_COL_FACTOR * distW
        // Row text is 92% of the row height, and the span header text is 62%.
        val fontSize = 0.92f * rowH
        val distHeaderFontSize = rowH * 0.62f
        val tailCount = dataRows + 2

        Log.d(TAG, "screenW=$realContentWidth screenH=$realContentHeight bannerH=$bannerH availH=$availH dataRows=$dataRows rowH=$rowH issueW=$issueW distCellW=$distW infoCellW=$infoW")

        // Header rows take two row heights plus the remainder left by the integer row height
        val headerH = rowH * 2 + (availH - totalRows * rowH)

        findViewById<View>(R.id.headerIssue).apply {
            val lp = layoutParams
            lp.width = issueW; lp.height = headerH
            layoutParams = lp
            (this as? TextView)?.apply {
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                // The issue header text auto-sizes between 8 px and 80% of the row height, but
                // never with a maximum below 10 px.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, (rowH * 0.8f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX)
            }
        }
        // The remaining header cells only receive the header height; their widths come from the
        // layout.
        findViewById<View>(R.id.headerWinSection)?.apply { layoutParams.height = headerH; requestLayout() }
        findViewById<View>(R.id.headerAllSum)?.apply { layoutParams.height = headerH; requestLayout() }
        findViewById<View>(R.id.headerAllSpan)?.apply { layoutParams.height = headerH; requestLayout() }
        findViewById<View>(R.id.headerDistSection)?.apply { layoutParams.height = headerH; requestLayout() }
        findViewById<View>(R.id.headerFrontSum)?.apply { layoutParams.height = headerH; requestLayout() }
        findViewById<View>(R.id.headerSumTail)?.apply { layoutParams.height = headerH; requestLayout() }

        val recyclerLp = recyclerView.layoutParams as LinearLayout.LayoutParams
        recyclerLp.height = rowH * tailCount; recyclerLp.weight = 0f
        recyclerView.layoutParams = recyclerLp

        // Rebuilt on each call so the labels follow the current row height and column width.
        createDistHeader(distHeaderFontSize, distW)

        val hotCold = calculateHotCold(displayData)
        // The miss matrix is only computed when miss counts are shown; otherwise the adapter
        // receives null.
        val spanMissMatrix = if (displayConfig.showMissCount) calculateSpanMissMatrix(displayData) else null
        val spanHighlight = calculateSpanHighlightMatrix(displayData)
        val winHi = calculateWinHighlight(displayData)
        // Same span rule as the two span calculators, passed to the grid decoration so it can draw
        // by span column.
        val spanValuesList = displayData.map { row ->
            val s = row.frontNumbers.sorted()
            if (s.size >= 2) s.last() - s.first() else 0
        }

        // Old decorations are removed first, so repeated refreshes do not stack one decoration per
        // call.
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        recyclerView.addItemDecoration(DltStyle10GridItemDecoration(this, spanValuesList, SPAN_MIN, SPAN_MAX))

        recyclerView.adapter = DltStyle10Adapter(
            displayData,
            hotCold.hotFront, hotCold.hotBack,
            hotCold.coldFront, hotCold.coldBack,
            fontSize, distW, infoW,
            rowH, issueW,
            displayConfig.showMissCount,
            spanMissMatrix,
            spanHighlight,
            winHi.frontHighlight,
            winHi.backHighlight,
            SPAN_MIN, SPAN_MAX
        )

        // The bottom bar gets the same displayed rows and row height, using the variant that
        // matches the recommend setting.
        if (displayConfig.showRecommend) {
            bottomBarHelper?.setup(this, displayData, rowH)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, displayData, rowH)
        }

        hideLoading()
    }

    /**
     * Frequency and last-seen index arrays are indexed by the number itself, so 36 and 13 slots
     * cover 1..35 and 1..12. In each zone, hot is the highest count with ties going to the most
     * recently seen number. Cold is the lowest count with ties going to the least recent, where -1
     * means never seen.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36) { 0 }
        val backFreq = IntArray(13) { 0 }
        val frontLastSeen = IntArray(36) { -1 }
        val backLastSeen = IntArray(13) { -1 }
        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { frontFreq[it]++; frontLastSeen[it] = idx }
            item.backNumbers.forEach { backFreq[it]++; backLastSeen[it] = idx }
        }
        val hotFront = mutableSetOf<Int>(); val coldFront = mutableSetOf<Int>()
        for (g in 0 until FRONT_ZONE_COUNT) {
            val start = g * FRONT_ZONE_SIZE; val end = start + FRONT_ZONE_SIZE
            val nums = (start + 1..end).toList()
            // The stable sort keeps ascending order on full ties; for example in zone 1..5, if 1
            // and 5 were both never seen, 1 is the cold number.
            hotFront.add(nums.sortedWith(compareByDescending<Int> { frontFreq[it] }.thenByDescending { frontLastSeen[it] }).first())
            coldFront.add(nums.sortedWith(compareBy<Int> { frontFreq[it] }.thenBy { frontLastSeen[it] }).first())
        }
        val hotBack = mutableSetOf<Int>(); val coldBack = mutableSetOf<Int>()
        for (g in 0 until BACK_ZONE_COUNT) {
            val start = g * BACK_ZONE_SIZE; val end = start + BACK_ZONE_SIZE
            val nums = (start + 1..end).toList()
            hotBack.add(nums.sortedWith(compareByDescending<Int> { backFreq[it] }.thenByDescending { backLastSeen[it] }).first())
            coldBack.add(nums.sortedWith(compareBy<Int> { backFreq[it] }.thenBy { backLastSeen[it] }).first())
        }
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    /**
     * Builds one equal-weight cell per span value 4..34. The text is horizontally scaled so that
     * "00" fills 95% of the column width, with the scale clamped to 0.25..1.5; for example a 40 px
     * measure against a 38 px target gives 0.95.
     */
    private fun createDistHeader(fontSize: Float, distW: Float) {
        val distLayout = findViewById<LinearLayout>(R.id.headerDistNumbers)
        distLayout.removeAllViews()
        val paint = Paint().apply { textSize = fontSize }
        val maxTextWidth = distW * 0.95f
        val textWidth = paint.measureText("00")
        val scaleX = (maxTextWidth / textWidth).coerceIn(0.25f, 1.5f)
        for (num in SPAN_MIN..SPAN_MAX) {
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = num.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
                setTextColor(Color.parseColor(COLOR_FRONT)); setTypeface(null, Typeface.NORMAL)
                gravity = android.view.Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                // Groups of five alternate backgrounds: 4..8 get the first color, 9..13 the
                // second, and so on; for example num 9 gives (9-4)/5 = 1.
                val groupIdx = (num - SPAN_MIN) / 5
                val bg = if (groupIdx % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE)
                setBorderAndBackground(bg)
                this.textScaleX = scaleX
            }
            distLayout.addView(tv)
        }
    }

    /**
     * Posts to the UI thread and builds a dialog that cannot be dismissed, whose only button
     * finishes the activity; a null expiry time shows the fallback text.
     */
    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireTime ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores full alpha so a later showLoading
     * appears fully opaque; it returns early if the overlay view was not found.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    /**
     * Releases the bottom bar helper, clears any handler callbacks, and cancels the refresh that
     * loadData scheduled, so no further loadData runs after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy(); bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }
}
