/*
 * Shows a full-screen chart of seven-position lottery draws: recent issues laid out as a 75-column
 * number grid with a line overlay, a two-row header, a footer bar and an optional image banner.
 * onCreate checks the local license, links the RecyclerView to QxcLineView, and registers a
 * one-time layout listener that records the content area's size. loadData shows the cached JSON
 * first, then fetches from the network, rewrites the cache and redisplays only if the list
 * changed. setupDisplay sizes everything from the measured content size, so data that arrives
 * earlier is held in pendingData until the listener shows it. Reloads are scheduled through
 * AutoRefreshHelper after each non-empty data delivery and cancelled in onDestroy.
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
import android.view.Gravity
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
import com.example.zoushitu.adapter.QxcStyle6Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcLineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QxcStyle6Activity : BaseLotteryActivity() {

    /**
     * Also names the cache file in loadData, so this screen reads and writes cache_qxc.json in
     * app-private storage.
     */
    override val lotteryKey = LOTTERY_KEY

    companion object {
        private const val TAG = "QxcStyle6Activity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Minimum row height used to cap the row count: rows = contentH / (26 × density) − 4.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Hard upper limit on data rows, whatever the height or the configured displayRows.
         */
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * Indexed 0..6 by position in createHeader, so it must keep at least seven entries.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), // 第1位 红
            Color.parseColor("#1976D2"), // 第2位 蓝
            Color.parseColor("#388E3C"), // 第3位 绿
            Color.parseColor("#F57C00"), // 第4位 橙
            Color.parseColor("#7B1FA2"), // 第5位 紫
            Color.parseColor("#E91E63"), // 第6位 粉红
            Color.parseColor("#FF6F00")  // 第7位 橙红
        )

        /**
         * Same indexing as POSITION_COLORS; only the seventh position gets a tinted header
         * background.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), // 第1位 白
            Color.parseColor("#FFFFFF"), // 第2位 白
            Color.parseColor("#FFFFFF"), // 第3位 白
            Color.parseColor("#FFFFFF"), // 第4位 白
            Color.parseColor("#FFFFFF"), // 第5位 白
            Color.parseColor("#FFFFFF"), // 第6位 白
            Color.parseColor("#F3E5F5")  // 第7位 淡紫
        )

        const val COLOR_WHITE_BG   = "#FFFFFF"
        const val COLOR_PURPLE_BG  = "#F3E5F5"
    }

    private val api = LotteryApi.service

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcLineView
    private var bottomBarHelper: QxcBottomBarHelper? = null
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    /**
     * Holds the latest sorted list delivered before the layout was measured; a newer delivery
     * overwrites it, and the layout listener consumes it and clears it.
     */
    private var pendingData: List<QxcData>? = null
    /**
     * Zero until the layout listener runs, and set only once because the listener removes itself.
     */
    private var realContentHeight = 0
    private var realContentWidth = 0
    /**
     * Gates setupDisplay and banner loading, since both depend on the measured content size.
     */
    private var isLayoutMeasured = false

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 屏幕常亮 + 全屏
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The check runs before setContentView, so on failure no views are looked up and loadData
        // never starts.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_qxc_style6)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until hideLoading runs: at the end of setupDisplay, on an empty
        // list, or on a network error when nothing was cached.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvTime.text = "样式6"

        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // Returning false stops touch gestures from scrolling the rows; setupDisplay positions the
        // list itself.
        val layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The overlay draws against the list, so any scroll invalidates it and it is redrawn to
        // stay aligned with the rows.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })

        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits until the content area has a non-zero width and height, then removes itself so the
        // sizes are recorded only once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // Shows any data that arrived before measurement, and only then sizes the
                    // banner, whose height is derived from realContentHeight.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    applyBannerConfig()  // layout测量完成后再加载图片，确保视口高度正确
                }
            }
        })

        // Starts at once; results that arrive before measurement go to pendingData instead of
        // being drawn.
        loadData()
    }

    /** 根据配置切换标题栏样式并启动时钟 */
    private fun applyTitleConfig() {
        val titleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        // "fancy" and any unrecognised value (the plain bar) both start a clock in their own date
        // view; "none" hides both bars and starts no clock.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式6"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /** Banner配置：仅在 layout 测量完成后调用（onGlobalLayout回调内），确保视口高度正确 */
    private fun applyBannerConfig() {
        // Layouts without a banner flipper skip banner handling entirely.
        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // The banner takes 35% of the measured content height, for example 1000 px → 350 px;
            // setupDisplay subtracts the same amount from the grid height.
            val targetH = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = targetH
            lp.weight = 0f   // weight清零，使固定高度生效
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $targetH, bannerImgs=${bannerImgs?.size}")
            // Images are built here only if a response has already supplied URLs; otherwise
            // loadData builds them once the fetch returns.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // In any other screen mode the flipper is collapsed to zero height so the grid gets
            // all the space.
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    /** 在真实视口上加载Banner图片并启动轮播 */
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${bannerFlipper.childCount}")
        // With no image URLs, one dark placeholder is added once; it is replaced once URLs
        // arrive.
        if (bannerImgs.isNullOrEmpty()) {
            if (bannerFlipper.childCount == 0) {
                val placeholder = ImageView(this)
                placeholder.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                placeholder.tag = "banner_placeholder"
                placeholder.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                bannerFlipper.addView(placeholder)
            }
            return
        }
        // The placeholder is removed only when it is the sole child, which makes room for the real
        // images.
        if (bannerFlipper.childCount == 1 && bannerFlipper.getChildAt(0).tag == "banner_placeholder") {
            bannerFlipper.removeAllViews()
        }
        // Any other existing children mean the images were already built, so a later URL list does
        // not replace them.
        if (bannerFlipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Builds one full-size ImageView per URL, in list order; Glide shows black while loading
        // and dark gray on failure.
        bannerImgs!!.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            bannerFlipper.addView(iv)
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, fading every 4000 ms; a single image stays
        // static.
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    private fun applyRecommendVisibility() {
        // Hides the third and fourth footer children by index, so this depends on the footer's
        // child order in the layout; a footer with fewer than three children is left untouched.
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

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license and any status other than "active" both fail; the toast is shown
        // before onCreate finishes the activity.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun loadData() {
        // 先显示本地缓存，再请求网络数据并更新缓存；数据变化时重新显示
        val cacheKey = lotteryKey
        // Sorts ascending by issueNo so that setupDisplay's takeLast keeps the newest issues; it
        // is invoked for the cached list and again for a changed fresh list.
        val onData: (List<QxcData>) -> Unit = { list ->
            val sorted = list.sortedBy { it.issueNo }
            if (sorted.isEmpty()) {
                // An empty list only clears the overlay and shows a toast; this call schedules no
                // refresh.
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // The flipper is filled only when it has no children or only the placeholder, so a
                // banner that was already loaded is not rebuilt on refresh.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Fills the banner only while it is empty or holds only the placeholder, so a
                    // refresh does not rebuild it.
                    val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                    if (bannerFlipper != null && (bannerFlipper.childCount == 0 ||
                                bannerFlipper.getChildAt(0).tag == "banner_placeholder")) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // Rebuilds the whole grid when measured; otherwise it replaces whatever was
                // pending.
                if (isLayoutMeasured) {
                    setupDisplay(sorted)
                } else {
                    pendingData = sorted
                }
                // Each non-empty delivery asks AutoRefreshHelper to call loadData again, which
                // keeps the reload cycle going.
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QXC) { loadData() }
            }
        }
        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val gson = Gson()
            // A missing file on first run, or any read or parse failure, yields null and the
            // screen waits for the network.
            val cached: List<QxcData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json")
                        .bufferedReader(Charsets.UTF_8).use { it.readText() }
                    gson.fromJson<List<QxcData>>(
                        json, TypeToken.getParameterized(List::class.java, QxcData::class.java).type
                    )
                } catch (e: Exception) {
                    null
                }
            }
            // Cached data is shown before the network request starts, so the screen fills without
            // waiting for the network.
            if (cached != null) {
                onData(cached)
            }
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val response = LotteryApi.getQxcCompat(DeviceUtil.getDeviceCode(this@QxcStyle6Activity), 50)
                    // 尝试从响应对象的imgs字段获取bannerImgs
                    bannerImgs = try {
                        val imgsField = response.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        imgsField.get(response) as? List<String>
                    } catch (e: Exception) {
                        null
                    }
                    response.list
                }
                // Cache write failures are only logged; the fresh list is still displayed.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                            .bufferedWriter(Charsets.UTF_8).use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Tries the banner again now that bannerImgs may be set; loadBannerImages leaves
                // an already built banner alone.
                if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                // Compares the lists with List equality, so an unchanged fresh list skips a second
                // rebuild; with no cache, any non-null fresh list is shown.
                if (fresh != cached) {
                    onData(fresh)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a destroyed activity is not treated as a
                // network error.
                if (e is CancellationException) throw e
                // With cached rows on screen, the failure is silent and those rows stay visible.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle6Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** Banner图片列表，缓存从最近一次成功的API响应中获取 */
    private var bannerImgs: List<String>? = null

    private fun setupDisplay(allData: List<QxcData>) {
        val screenWidth  = realContentWidth
        val screenHeight = realContentHeight
        val density = resources.displayMetrics.density

        // 标题栏高度：普通样式 or 炫彩样式
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        // Uses the bar's measured height when it has been laid out, otherwise 50 dp (plain) or 56
        // dp (fancy); the plain bar counts whenever it is not GONE.
        val titleH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0  // titleStyle=none，titleBar已GONE
        }
        // Falls back to 22 dp when the footer has not been laid out yet.
        val footerH   = findViewById<View>(R.id.footerBar)
            .let { if (it.height > 0) it.height else (22 * density).toInt() }

        // Example in full mode: height 1080, plain title 100 px and footer 44 px give contentH =
        // 1080 − 100 − 44 = 936.
        val contentH  = screenHeight -
                (if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0) -
                titleH - footerH

        // 号码区总列数 = 6位×10 + 第7位×15 = 75列
        val totalPanelCols    = 75
        // With density 2: 936 / 52 = 18, minus 4 gives 14, below the cap of 40; small heights can
        // make this zero or negative, which the coercions below lift to 1.
        val MAX_ROWS_BY_HEIGHT = Math.min(
            contentH / (MIN_ROW_HEIGHT_DP * density).toInt() - 4,
            MAX_DISPLAY_ROWS
        )
        // 使用displayConfig.displayRows，同时不超过高度上限
        val maxRows = if (displayConfig.displayRows > 0)
            // A positive displayRows is honoured but capped by the height limit; zero or below
            // means use the height limit alone.
            minOf(displayConfig.displayRows, MAX_ROWS_BY_HEIGHT).coerceAtLeast(1)
        else MAX_ROWS_BY_HEIGHT.coerceAtLeast(1)
        // Never more rows than there is data; since the list is ascending, takeLast keeps the
        // newest issues.
        val actualRows = minOf(allData.size, maxRows).coerceAtLeast(1)
        val displayData = allData.takeLast(actualRows)

        // 数据面板总行 = actualRows + 2
        val totalPanelRows  = actualRows + 2
        // 表头2行 + 数据面板，按总行数均分内容高度
        val totalRows    = actualRows + 4
        // Header (2 rows) plus panel (actualRows + 2) share contentH equally: 936 / 18 = 52 with
        // no remainder, while 940 would give 52 with 4 px left over, passed as extra to the
        // header.
        val rowHeight    = contentH / totalRows

        Log.d(TAG, "★ Style6 配置: rows=${displayConfig.displayRows}(实际=$actualRows) screen=${displayConfig.screenMode}")
        // The issue column is 4% of the width clamped to 20–60 dp: at 1920 px and density 2 this
        // is 76 px, leaving 1844 px, so cellWidth ≈ 24.59.
        val issueColWidth = (screenWidth * 0.04f).toInt().coerceIn(
            (20 * density).toInt(), (60 * density).toInt()
        )
        val leftColWidth  = screenWidth - issueColWidth  // 号码区宽度（= screenWidth - issueColWidth）
        val cellWidth     = leftColWidth.toFloat() / totalPanelCols

        // 表头高度 = 2 × rowHeight，余数补到位置行
        createHeader(rowHeight * 0.6f, cellWidth, issueColWidth, rowHeight, contentH - totalRows * rowHeight)
        // Hot and cold digits come only from the rows shown, not from the whole list.
        val hotCold = calculateHotCold(displayData)

        // Digits use 88% of the row height and header labels 60%; the callback redraws the line
        // overlay whenever the adapter reports changed data.
        val adapter = QxcStyle6Adapter(
            displayData, hotCold.hotDigits, hotCold.coldDigits,
            rowHeight * 0.88f,
            cellWidth, rowHeight, issueColWidth,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { lineView.invalidate() }
        )
        recyclerView.adapter = adapter

        // 底部栏由QxcBottomBarHelper处理
        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
        bottomBarHelper!!.setup(allData, rowHeight)

        // 数据面板总高度 = totalPanelRows × rowHeight
        val panelH = rowHeight * totalPanelRows
        // A fixed height with zero weight stops the layout from stretching the panel past the
        // computed rows.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).also {
            it.height = panelH; it.weight = 0f
        }.let { dataFrame.layoutParams = it }

        // RecyclerView的父容器是FrameLayout
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).also {
            it.height = panelH
        }

        (lineView.layoutParams as FrameLayout.LayoutParams).also {
            // The overlay covers only the data rows, two rows shorter than the panel.
            it.height = rowHeight * actualRows
        }.let { lineView.layoutParams = it }

        // The outer post scrolls to the newest row after the adapter is laid out; the nested post
        // hands the rows to lineView only after that scroll has been applied, so the lines match
        // the row positions.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post { lineView.setData(displayData); lineView.invalidate() }
        }

        hideLoading()
    }

    private fun createHeader(textSizePx: Float, cellWidth: Float, issueColWidth: Int, rowHeight: Int, extra: Int) {
        // 期号列
        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        (headerIssue.layoutParams as LinearLayout.LayoutParams).also {
            // The issue header spans both header rows plus the leftover pixels, matching the two
            // header rows on the right.
            it.width = issueColWidth; it.height = rowHeight * 2 + extra; it.weight = 0f
        }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE); setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssue.requestLayout()

        // 号码表头区域按权重占满剩余宽度
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // Takes the number header by child index, so it depends on the child order in
        // headerContainer.
        val numberHeader = headerContainer.getChildAt(1) as LinearLayout
        (numberHeader.layoutParams as LinearLayout.LayoutParams).also {
            it.width = 0; it.weight = 1f
        }
        numberHeader.requestLayout()

        // The leftover pixels go to the position row so that header and panel add up exactly: 2 ×
        // rowHeight + extra + (actualRows + 2) × rowHeight = contentH.
        findViewById<LinearLayout>(R.id.headerPositionRow).layoutParams.height = rowHeight + extra
        findViewById<LinearLayout>(R.id.headerPositionRow).requestLayout()
        findViewById<LinearLayout>(R.id.headerNumberRow).layoutParams.height = rowHeight
        findViewById<LinearLayout>(R.id.headerNumberRow).requestLayout()

        var posIdx = 0
        // 按单元格宽度缩放scaleX，避免数字超出cellWidth
        // 两位数列（10-14）按"14"缩放，其余列按"0"缩放
        val fitScaleShort = run { val p = Paint().also { it.textSize = textSizePx; it.typeface = Typeface.DEFAULT }
            (cellWidth * 0.88f / p.measureText("0")).coerceIn(0.3f, 2f) }
        // Scale = 88% of the cell width divided by the text width, clamped to 0.3–2: a 24.6 px
        // cell and a "0" measuring 17 px give about 1.27.
        val fitScaleLong  = run { val p = Paint().also { it.textSize = textSizePx; it.typeface = Typeface.DEFAULT }
            (cellWidth * 0.88f / p.measureText("14")).coerceIn(0.3f, 2f) }
        listOf(R.id.header1,R.id.header2,R.id.header3,R.id.header4,R.id.header5,R.id.header6,R.id.header7).forEachIndexed { idx, viewId ->
            val layout = findViewById<LinearLayout>(viewId)
            layout.removeAllViews()
            val posColor = POSITION_COLORS[idx]
            val posBg = POSITION_BG_COLORS[idx]
            // The seventh group has labels 0..14 (15 cells) and the others 0..9 (10 cells), which
            // makes the 6 × 10 + 15 = 75 columns used for cellWidth.
            val colCount = if (posIdx == 6) 14 else 9
            posIdx++
            for (col in (0..colCount)) {
                val fitScale = if (col < 10) fitScaleShort else fitScaleLong
                // Only the first cell of each group gets the dark left edge, which marks the
                // boundary between positions.
                layout.addView(makeHeaderCell(col, textSizePx, fitScale, posColor, posBg, isLeftLast = col == 0))
            }
        }
    }

    private fun makeHeaderCell(
        number: Int, sizePx: Float, scaleX: Float, color: Int, bg: Int,
        isLeftLast: Boolean = false
    ): BorderTextView {
        val grayColor = Color.parseColor("#CCCCCC")
        val blackColor = Color.parseColor("#333333")
        return BorderTextView(this).apply {
            // Zero width with weight 1 makes all cells in a group share its width equally.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            text = number.toString()
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, android.graphics.Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)  // 不设padding，让文字总是居中
            setBorderAndBackground(bg)
            textScaleX = scaleX
            background = if (isLeftLast) {
                // 首列：左侧露出1px深色线
                LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(blackColor) },  // 底层：深色底
                    GradientDrawable().apply {                          // 顶层：背景色填充 + 灰色边框
                        setColor(bg)
                        setStroke(1, grayColor)
                    }
                )).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)  // 顶层左侧内缩1px，露出底层深色
                }
            } else {
                GradientDrawable().apply {
                    setColor(bg)
                    setStroke(1, Color.parseColor("#CCCCCC"))
                }
            }
        }
    }

    /**
     * One entry per position, index 0..6, holding the chosen digit for that position.
     */
    data class HotColdNumbers(val hotDigits: IntArray, val coldDigits: IntArray)

    private fun calculateHotCold(data: List<QxcData>): HotColdNumbers {
        /**
         * Six positions range over 0..9 and the seventh over 0..14; each entry in data must carry
         * at least seven numbers.
         */
        val posCount = intArrayOf(10, 10, 10, 10, 10, 10, 15)
        val totalCount = Array(7) { IntArray(posCount[it]) { 0 } }
        val lastAppearIndex = Array(7) { IntArray(posCount[it]) { -1 } }
        data.forEachIndexed { index, issue ->
            for (pos in 0 until 7) {
                // Values outside the position's range are ignored, and a digit never seen keeps
                // the index −1.
                val num = issue.numbers[pos].toInt()
                if (num in 0 until posCount[pos]) {
                    totalCount[pos][num]++
                    lastAppearIndex[pos][num] = index
                }
            }
        }
        val hot  = IntArray(7)
        val cold = IntArray(7)
        /**
         * Hot = highest count, ties broken by the latest appearance; cold = lowest count, ties
         * broken by the oldest appearance, so a never-seen digit (−1) wins. Example: 3 and 7 both
         * seen 4 times, last at indices 9 and 5, gives hot 3; with no data both hot and cold are
         * 0.
         */
        for (c in 0 until 7) {
            // 热号：出现次数最多，次数相同取最近出现的
            hot[c]  = (0 until posCount[c]).sortedWith(
                compareByDescending<Int> { totalCount[c][it] }
                    .thenByDescending { lastAppearIndex[c][it] }
            ).first()
            // 冷号：出现次数最少，次数相同取最久未出现的
            cold[c] = (0 until posCount[c]).sortedWith(
                compareBy<Int> { totalCount[c][it] }
                    .thenBy { lastAppearIndex[c][it] }
            ).first()
        }
        return HotColdNumbers(hot, cold)
    }

    // ===== loading overlay =====

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then sets GONE and restores alpha to 1 so that a later
        // showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the footer helper and cancels pending reloads so that loadData is not called
        // after the activity is gone.
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }
}
