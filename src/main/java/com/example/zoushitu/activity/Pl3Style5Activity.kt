/*
 * Shows a full-screen trend chart for three-digit draws, with columns for the hundreds, tens and
 * ones digits plus sum, sum tail and span. onCreate checks the license, builds the views and shows
 * a loading overlay. It then registers a one-shot layout listener that records the content size
 * and starts loadData, which reads a cached JSON list before fetching fresh data. Each delivered
 * list is either drawn by setupDisplay or parked in pendingData until the first measurement sets
 * isLayoutMeasured. setupDisplay derives row count and sizes from that height, then feeds
 * createHeader, calculateHotCold, the adapter, the line view and the bottom bar; bannerImgs,
 * written during loading, drives the banner methods.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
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

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl3Style5Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl3BottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.PlLine3Style3View

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.io.readText
import kotlin.io.use

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列三综合走势
 * 百/十/个 + 和值/和尾/跨度
 */
class Pl3Style5Activity : BaseLotteryActivity() {

    /**
     * Supplies the cache file name used by loadData, so the cached list lives in "cache_pl3.json".
     */
    override val lotteryKey: String get() = "pl3"

    companion object {
        private const val TAG = "Pl3Style5Activity"
        private const val LOTTERY_KEY = "pl3"
        /**
         * Hard cap on chart rows, applied even when the screen could fit more.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height, in dp, used only to estimate how many rows fit in the data area.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
    }
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView

    /**
     * Set once by the layout listener; before that realContentWidth/Height are 0 and setupDisplay
     * would compute nonsense sizes, so arriving data is parked in pendingData instead.
     */
    private var isLayoutMeasured = false
    /**
     * Holds only the most recent list that arrived before measurement; a later arrival overwrites
     * it, and the layout listener consumes and clears it once.
     */
    private var pendingData: List<PlData>? = null
    /**
     * Pixel size of contentLayout taken from the first non-zero layout pass; setupDisplay and
     * applyBannerConfig size everything from these.
     */
    private var realContentWidth  = 0
    private var realContentHeight = 0

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    private var tvTime: TextView? = null

    private var bottomBarHelper: Pl3BottomBarHelper? = null
    /**
     * Banner URLs pulled out of the network response in loadData; null when the response carries
     * none or the field cannot be read.
     */
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake and hides the status bar for the whole life of the screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Runs before setContentView, so an unlicensed start finishes without inflating views or
        // loading data.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_pl3_style5)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint   = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")  // ← 先出现转圈
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleStyle()
        recyclerView = findViewById(R.id.recyclerView)
        // Touch scrolling is turned off because setupDisplay sizes the rows to fit the available
        // height.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        // Fixed size plus no item animator: each refresh installs a new adapter, and rows appear
        // without animation.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The helper is bound to footerBar here, filled by setupDisplay with the displayed rows,
        // and released in onDestroy.
        bottomBarHelper = Pl3BottomBarHelper(this, findViewById(R.id.footerBar), this)
        // Must follow setContentView because it hides children of footerBar by index.
        applyRecommendVisibility()
        val dataFrame = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits for the first pass in which contentLayout has a non-zero size, then removes itself
        // so this runs once. If cached data arrived earlier it is drawn now, and the banner is
        // sized afterwards; setupDisplay computes the banner height itself, so it does not depend
        // on that order.
        dataFrame.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = dataFrame.width; val h = dataFrame.height
                if (w > 0 && h > 0) {
                    dataFrame.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w; realContentHeight = h
                    isLayoutMeasured = true
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    applyBannerConfig()
                }
            }
        })
        // Started after the listener is registered; cached data may come back before layout, which
        // is why pendingData exists.
        loadData()
    }

    /**
     * In "half" mode the banner gets a fixed 35% of the content height with weight 0, so it does
     * not stretch; for example, a content height of 1000 px gives a 350 px banner. Images are
     * loaded only if URLs are already known. Every other mode collapses it to GONE with height 0.
     * setupDisplay repeats the same 0.35 factor when it subtracts the banner from the data area,
     * so the two must stay equal.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val targetHeight = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = targetHeight; lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $targetHeight, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * Cancelling AutoRefreshHelper stops the loadData callback scheduled in onData from running
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    /**
     * Handles three cases. With no URLs it adds a placeholder only to an empty flipper. With URLs
     * and real images already present it does nothing. Otherwise it swaps the placeholder for one
     * image per URL. Because it is called on every data delivery, the skip keeps the banner from
     * reloading on each refresh, and a changed URL list is not picked up once images are shown.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // A placeholder is shown while no URLs are known; a later call with URLs replaces it.
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this)
                placeholder.tag = "placeholder"
                placeholder.setBackgroundColor(Color.parseColor("#1A1A2E"))
                placeholder.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                flipper.addView(placeholder)
            }
            return
        }
        // A first child without the placeholder tag means real images were added by an earlier
        // call.
        if (flipper.childCount > 0) {
            if (flipper.getChildAt(0).tag != "placeholder") {
                Log.d(TAG, "Banner已加载，跳过")
                return
            }
            // Clears the placeholder so it does not become one of the flipped pages.
            flipper.removeAllViews()
        }
        // Each URL gets its own cropped ImageView that Glide fills asynchronously, black while
        // loading and grey if the load fails.
        imgs.forEach { url ->
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            flipper.addView(iv)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // 多张才轮播，单张直接显示不滚动
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            // Pages change every 4000 ms with a fade.
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Picks one of three title variants from displayConfig.titleStyle; "none" starts no clock at
     * all. It must run before setupDisplay, which reads the title bars' visibility and height to
     * work out the data area.
     */
    private fun applyTitleStyle() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                // The job returned by ClockTextHelper.start is handed to setClockJob; the fancy
                // bar shows time in tvDate_fan instead of tvDate.
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            "none" -> { titleBar?.visibility = View.GONE; fancyTitleBar?.visibility = View.GONE }
            else   -> {
                titleBar?.visibility      = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Scans only the direct children of the bar, skipping the date and time views, and returns the
     * first TextView whose text contains either marker. It returns null when the bar is not a
     * ViewGroup or nothing matches.
     */
    private fun findTitleTextView(titleBar: View): TextView? {
        // 找到包含"排列三"或"开奖"的TextView
        if (titleBar is ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val child = titleBar.getChildAt(i)
                if (child is TextView && child.id != R.id.tvDate && child.id != R.id.tvTime) {
                    val text = child.text?.toString() ?: ""
                    if (text.contains("排列三") || text.contains("开奖")) return child
                }
            }
        }
        return null
    }

    /**
     * Works purely by child index, so reordering footerBar's children in the layout changes what
     * gets hidden; the count checks keep a shorter bar from throwing.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val bar = findViewById<LinearLayout>(R.id.footerBar)
            // 隐藏推荐标题和推荐内容（第3、4个子View）
            if (bar.childCount > 2) {
                bar.getChildAt(2).visibility = View.GONE
                if (bar.childCount > 3) bar.getChildAt(3).visibility = View.GONE
            }
        }
    }

    /**
     * Checks only the locally stored license; status must equal "active" exactly, and a missing
     * license fails.
     */
    private fun checkAuth(): Boolean {
        val c = AuthManager.getLocalLicense(this)
        return c != null && c.status == "active"
    }

    /**
     * Uses cache first, then network. Cached data is drawn at once if readable, then the fresh
     * list is fetched, written back to the cache, and drawn only if it differs.
     */
    private fun loadData() {
        val cacheKey = lotteryKey
        fun onData(list: List<PlData>) {
            // Sorts ascending by issueNo so that setupDisplay's takeLast picks the newest issues.
            // An empty list only hides the overlay and returns before a refresh is scheduled.
            val sorted = list.sortedBy { it.issueNo }
            if (sorted.isEmpty()) { hideLoading(); return }
            // 数据到了再加载Banner
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) {
                    loadBannerImages(flipper)
                }
            }
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            // Each delivered list schedules the next loadData through AutoRefreshHelper.
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) { loadData() }
        }
        // Errors are shown only when there was no cache; if cached data is already on screen, a
        // network failure leaves it in place silently.
        fun onError(fallback: List<PlData>?) { if (fallback == null) { hideLoading(); Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show() } }
        lifecycleScope.launch {
            val gson = Gson()
            // 先读本地缓存
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    val t = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    val json: String = this@Pl3Style5Activity.openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                    gson.fromJson(json, t)
                } catch (e: Exception) { null }
            }
            if (cached != null) onData(cached)
            try {
                val fresh: List<PlData> = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher with the device code and fixed request arguments;
                    // the response's list becomes the fresh data.
                    val response = LotteryApi.getPlCompat(DeviceUtil.getDeviceCode(this@Pl3Style5Activity), "pl", 50)
                    try {
                        // Reads the response's "imgs" field by reflection; if the field is absent
                        // or is not a List, bannerImgs becomes null. The cast checks only for
                        // List, not the element type.
                        val field = response::class.java.getDeclaredField("imgs")
                        field.isAccessible = true
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }
                // A failed cache write is logged, and the fresh list is still shown.
                withContext(Dispatchers.IO) {
                    try {
                        this@Pl3Style5Activity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // List equality compares element by element, so an unchanged server list skips the
                // rebuild. The banner is still reapplied, because bannerImgs may only now be
                // known.
                if (fresh != cached) onData(fresh) else if (isLayoutMeasured) applyBannerConfig()
            } catch (e: Exception) {
                // Cancellation from lifecycleScope is rethrown so a destroyed screen stops quietly
                // instead of showing the network error.
                if (e is CancellationException) throw e
                onError(cached)
            }
        }
    }

    /**
     * Example with density 2, content height 1000 px, no banner, a 100 px title and a 96 px
     * footer: the data area is 804 px, and 804 / 52 = 15, minus 4 gives 11 rows. That makes 15
     * total rows, so baseRowH = 53 and the remainder is 9. The RecyclerView gets 13 × 53 = 689 px
     * and the header 2 × 53 + 9 = 115 px, summing back to 804.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val contentWidth  = realContentWidth
        val contentHeight = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar        = findViewById<View>(R.id.titleBar)
        val fancyTitleH     = findViewById<View>(R.id.fancyTitleBar)
        val titleHeight = when {
            // Falls back to 50 dp or 56 dp while a bar has not been measured yet (height 0); an
            // INVISIBLE title bar still counts as present.
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleH?.visibility == View.VISIBLE -> if (fancyTitleH.height > 0) fancyTitleH.height else (56 * density).toInt()
            else -> 0
        }
        val footerBar     = findViewById<View>(R.id.footerBar)
        val footerHeight = if (footerBar.height > 0) footerBar.height else (48 * density).toInt()

        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val dataAreaHeight = contentHeight - bannerHeight - titleHeight - footerHeight
        // The 4 subtracted here matches the 4 extra rows in totalRows: two header rows and two
        // RecyclerView rows beyond the data.
        val maxRowsByScreen = (dataAreaHeight / (MIN_ROW_HEIGHT_DP * density).toInt()) - 4
        val maxRowsAllowed = minOf(maxRowsByScreen, MAX_DISPLAY_ROWS)

        val configRows = displayConfig.displayRows
        // A configured count above zero is clamped to [1, maxRowsAllowed]; for example, 30
        // requested with 11 allowed gives 11. With 0 the screen maximum is used. coerceAtLeast(1)
        // keeps one row even when a short screen makes maxRowsByScreen negative.
        val displayRows = if (configRows > 0) minOf(configRows, maxRowsAllowed).coerceAtLeast(1) else maxRowsAllowed.coerceAtLeast(1)
        val actualRows = minOf(allData.size, displayRows).coerceAtLeast(1)
        // Takes the newest rows, because onData sorted the list oldest first.
        val displayData   = allData.takeLast(actualRows)

        // RecyclerView行数
        val recyclerRows = actualRows + 2
        // 数据区总行数：表头2行 + RecyclerView行
        val totalRows = actualRows + 4
        val baseRowH = dataAreaHeight / totalRows
        // 整除后的剩余高度，加到表头上
        val remainderH = dataAreaHeight - totalRows * baseRowH

        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$configRows(实际=$actualRows) screen=${displayConfig.screenMode}")

        val aW = contentWidth.toFloat()
        // 期号列宽
        val issueWidth = (aW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // 和值/和尾/跨度等固定宽度列
        val fixedColWidth = (aW * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())
        // 剩余宽度平均分成50格
        val cellWidth = (contentWidth - issueWidth - fixedColWidth * 6) / 50f
        // Row text uses 88% of the row height, while header text gets 60%.
        val fontSize   = baseRowH * 0.88f

        createHeader(baseRowH * 0.6f, cellWidth, issueWidth, fixedColWidth, baseRowH, remainderH)

        // Hot and cold digits are computed from the displayed rows only, not from all fetched
        // data.
        val hotCold = calculateHotCold(displayData)
        // The trailing lambda handed to the adapter redraws the line overlay whenever the adapter
        // invokes it.
        recyclerView.adapter = Pl3Style5Adapter(
            displayData, hotCold, fontSize, cellWidth, baseRowH, issueWidth,
            fixedColWidth, displayConfig.showMissCount
        ) {
            findViewById<PlLine3Style3View>(R.id.lineView)?.invalidate()
        }

        // The frame is pinned to the RecyclerView height with weight 0, so it does not absorb
        // leftover space in the parent.
        val recyclerH = baseRowH * recyclerRows
        val frame = findViewById<FrameLayout>(R.id.dataFrame)
        val lp = frame.layoutParams as LinearLayout.LayoutParams
        lp.height = recyclerH
        lp.weight = 0f
        frame.layoutParams = lp
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = recyclerH
        }

        // Posted so it runs after the new sizes are laid out; the line view receives the
        // RecyclerView and the same rows, then redraws after its own layout.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            val lineView = findViewById<PlLine3Style3View>(R.id.lineView)
            if (lineView != null) {
                lineView.setRecyclerView(recyclerView)
                lineView.setData(displayData)
                lineView.post {
                    lineView.invalidate()
                }
            }
        }

        // 更新底部栏
        bottomBarHelper?.setup(displayData, baseRowH)
        hideLoading()
    }

    /**
     * The header spans two rows plus the division remainder. Each label row takes rowH + remainder
     * and each number row takes rowH, so every stacked pair adds up to the header height. Digit
     * cells are rebuilt on each call.
     */
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, fixedW: Int, rowH: Int, remainder: Int) {
        // 表头总高度：2行 + 剩余高度
        val actualHeaderRowH = rowH * 2 + remainder

        // 期号
        findViewById<BorderTextView>(R.id.headerIssue).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW; height = actualHeaderRowH; weight = 0f
            }
            text = "期\n号"; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx); gravity = android.view.Gravity.CENTER
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0); requestLayout()
        }

        // 开奖号码：3个固定列宽
        findViewById<LinearLayout>(R.id.headerOpenNum).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = fixedW * 3; height = actualHeaderRowH; weight = 0f
            }
            requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerOpenNumLabel).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            setTextColor(Color.parseColor("#333333")); gravity = android.view.Gravity.CENTER
            setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
        }
        listOf(
            R.id.headerNum1Label to "百",
            R.id.headerNum2Label to "十",
            R.id.headerNum3Label to "个"
        ).forEach { (id, label) ->
            findViewById<BorderTextView>(id).apply {
                text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(Color.parseColor("#333333")); gravity = android.view.Gravity.CENTER
                setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            }
        }

        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = actualHeaderRowH; requestLayout()
        }
        // 标签行用rowH + remainder，数字行用rowH
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            layoutParams.height = rowH + remainder; requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowH; requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerSumTailTrendLabelRow).apply {
            layoutParams.height = rowH + remainder; requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerSumTailTrendNumberRow).apply {
            layoutParams.height = rowH; requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerSpanTrendLabelRow).apply {
            layoutParams.height = rowH + remainder; requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerSpanTrendNumberRow).apply {
            layoutParams.height = rowH; requestLayout()
        }

        // 右侧3列
        listOf(
            R.id.headerSumLabel to Pair("和\n值", fixedW),
            R.id.headerSumTailLabel to Pair("和\n尾", fixedW),
            R.id.headerSpanLabel to Pair("跨\n度", fixedW)
        ).forEach { (id, data) ->
            findViewById<BorderTextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = data.second; height = actualHeaderRowH; weight = 0f
                }
                text = data.first
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(when(id) {
                    R.id.headerSumLabel -> Color.parseColor("#FF6D00")
                    R.id.headerSumTailLabel -> Color.parseColor("#00796B")
                    else -> Color.parseColor("#388E3C")
                })
                gravity = android.view.Gravity.CENTER
                requestLayout()
            }
        }

        val textPaint = Paint().apply {
            textSize = textPx
            typeface = Typeface.DEFAULT_BOLD
        }
        // Scales text horizontally so a bold "0" fills 88% of a cell, clamped to 0.3–2.0; for
        // example, if measureText returns 20 px and cells are 30.7 px, the scale is about 1.35.
        val charWidth = textPaint.measureText("0")
        val fontScaleX = (0.88f * cellW / charWidth).coerceIn(0.3f, 2.0f)


        val windowBgColor  = Color.parseColor("#CCCCCC")  // 灰色边框
        val ballBgColor    = "#333333"   // 首格左侧竖线颜色

        listOf(
            R.id.headerBai to Pair("#333333", "#FFFFFF"),
            R.id.headerShi to Pair("#333333", "#E3F2FD"),
            R.id.headerGe  to Pair("#333333", "#FFFFFF")
        ).forEach { (id, colors) ->
            findViewById<LinearLayout>(id).apply {
                // Cleared first because setupDisplay runs again on every refresh; without this the
                // digit cells would be appended again each time.
                removeAllViews()
                val textColor   = Color.parseColor(colors.first)
                val windowColor = Color.parseColor(colors.second)
                (0..9).forEach { ball ->
                    val borderWidth = 1
                    val shadowWidth = 1

                    // 外边框
                    val windowDrawable = GradientDrawable().apply {
                        setColor(windowColor)
                        setStroke(borderWidth, windowBgColor)
                    }

                    // 首格左侧加一条深色竖线
                    val bgDrawable = if (ball == 0) {
                        LayerDrawable(arrayOf<Drawable>(
                            GradientDrawable().apply {
                                setColor(Color.parseColor(ballBgColor))
                            },
                            windowDrawable
                        )).apply {
                            setLayerInset(0, 0, 0, 0, 0)
                            setLayerInset(1, shadowWidth, 0, 0, 0)
                        }
                    } else {
                        windowDrawable
                    }

                    // Zero width with weight 1 makes the ten cells share the group's width
                    // equally.
                    addView(BorderTextView(this@Pl3Style5Activity).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                        )
                        text = ball.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                        setTextColor(textColor); gravity = android.view.Gravity.CENTER
                        maxLines = 1; setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
                        background = bgDrawable
                        setTextScaleX(fontScaleX)
                    })
                }
            }
        }

        // Built the same way as the position groups, only with the sum-tail colours.
        findViewById<LinearLayout>(R.id.headerSumTailTrend).apply {
            removeAllViews()
            val textColor = Color.parseColor("#00796B")
            val winColor  = Color.parseColor("#E0F2F1")
            (0..9).forEach { v ->
                val borderWidth = 1
                val shadowWidth = 1

                // 外边框
                val windowDrawable = GradientDrawable().apply {
                    setColor(winColor)
                    setStroke(borderWidth, windowBgColor)
                }

                // 首格左侧加一条深色竖线
                val bgDrawable = if (v == 0) {
                    LayerDrawable(arrayOf<Drawable>(
                        GradientDrawable().apply {
                            setColor(Color.parseColor(ballBgColor))
                        },
                        windowDrawable
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, shadowWidth, 0, 0, 0)
                    }
                } else {
                    windowDrawable
                }

                addView(BorderTextView(this@Pl3Style5Activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    text = v.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx); setTextColor(textColor)
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1; setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
                    background = bgDrawable
                    setTextScaleX(fontScaleX)
                })
            }
        }

        // Same construction again, with the span colours.
        findViewById<LinearLayout>(R.id.headerSpanTrend).apply {
            removeAllViews()
            val textColor = Color.parseColor("#388E3C")
            val winColor  = Color.parseColor("#E8F5E9")
            (0..9).forEach { v ->
                val borderWidth = 1
                val shadowWidth = 1

                // 外边框
                val windowDrawable = GradientDrawable().apply {
                    setColor(winColor)
                    setStroke(borderWidth, windowBgColor)
                }

                // 首格左侧加一条深色竖线
                val bgDrawable = if (v == 0) {
                    LayerDrawable(arrayOf<Drawable>(
                        GradientDrawable().apply {
                            setColor(Color.parseColor(ballBgColor))
                        },
                        windowDrawable
                    )).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, shadowWidth, 0, 0, 0)
                    }
                } else {
                    windowDrawable
                }

                addView(BorderTextView(this@Pl3Style5Activity).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    text = v.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx); setTextColor(textColor)
                    gravity = android.view.Gravity.CENTER
                    maxLines = 1; setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
                    background = bgDrawable
                    setTextScaleX(fontScaleX)
                })
            }
        }
    }

    /**
     * Counts, for each of the three positions, how often every digit occurs and the index where it
     * was last seen, plus frequency tables for sum, sum tail and span. Hot ties go to the most
     * recent digit. Cold ties go to the smallest last index, and never-seen digits keep −1, so
     * they win cold first. For example, if 3 and 7 both appear twice, last at rows 5 and 8, hot is
     * 7.
     */
    private fun calculateHotCold(data: List<PlData>): Pl3Style5Adapter.HotColdPl3S5 {
        val posFreq  = Array(3) { IntArray(10) }
        val posLast  = Array(3) { IntArray(10) { -1 } }  // 上次出现的下标
        val sumFreq  = IntArray(28)
        val sumTailFreq = IntArray(10)
        val spanFreq = IntArray(10)

        data.forEachIndexed { i, item ->
            val numbers = item.pl3Numbers
            for (pos in 0 until 3) {
                val v = numbers[pos]
                // Digits outside 0..9 are skipped, so they count neither as frequency nor as last
                // seen.
                if (v in 0..9) {
                    posFreq[pos][v]++
                    posLast[pos][v] = i  // 记录最后出现位置
                }
            }
            // The sum is clamped into 0..27, the range of three digits, and the span into 0..9.
            // The sum tail is used directly as an index, so it must already lie in 0..9.
            sumFreq[item.pl3Sum.coerceIn(0, 27)]++
            sumTailFreq[item.pl3SumTail]++
            spanFreq[item.pl3Span.coerceIn(0, 9)]++
        }

        // 每个位置最热/最冷 - 频次相同时，热号取最近出现的，冷号取最久未出现的
        val posHot  = IntArray(3) { pos -> (0..9).sortedWith(compareByDescending<Int> { posFreq[pos][it] }.thenByDescending { posLast[pos][it] }).first() }
        val posCold = IntArray(3) { pos -> (0..9).sortedWith(compareBy<Int> { posFreq[pos][it] }.thenBy { posLast[pos][it] }).first() }

        // 和尾/跨度热冷集合
        val hotSumTail  = (0..9).sortedByDescending { sumTailFreq[it] }.take(3).toSet()
        val coldSumTail = (0..9).sortedBy { sumTailFreq[it] }.take(3).toSet()
        val hotSpan     = (0..9).sortedByDescending { spanFreq[it] }.take(3).toSet()
        val coldSpan    = (0..9).sortedBy { spanFreq[it] }.take(3).toSet()

        return Pl3Style5Adapter.HotColdPl3S5(
            posHot, posCold,
            hotSumTail, coldSumTail,
            hotSpan, coldSpan,
            (0..27).maxByOrNull { sumFreq[it] } ?: 0,
            (0..27).minByOrNull { sumFreq[it] } ?: 0,
            (0..9).maxByOrNull { sumTailFreq[it] } ?: 0,
            (0..9).minByOrNull { sumTailFreq[it] } ?: 0,
            (0..9).maxByOrNull { spanFreq[it] } ?: 0,
            (0..9).minByOrNull { spanFreq[it] } ?: 0
        )
    }

    /**
     * Makes the overlay visible and sets its hint; it is called once in onCreate before any data
     * loads.
     */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }
    /**
     * Fades out over 300 ms, then sets the overlay to GONE and restores alpha to 1, so a later
     * showLoading appears fully opaque.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300)
            .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }.start()
    }

}
