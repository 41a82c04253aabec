/*
 * Shows a full-screen, non-scrolling trend table for the lottery keyed "pl", sized so every row
 * fits the measured content area. onCreate checks the local license, binds views and applies the
 * title, recommend and banner settings from displayConfig. loadData then shows cached rows at once
 * and fetches fresh ones in the background. The table needs the real content size, so data that
 * arrives before the first global layout waits in pendingData until the layout listener shows it.
 * setupDisplay splits the height into equal rows and the width into fixed and equal columns, then
 * feeds the adapter, the line overlay, the header and the bottom bar.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Style7Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style7LineView

import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl35Style7Activity : BaseLotteryActivity() {

    /**
     * Passes only when a local license exists and its status is exactly "active". A null license
     * or any other status shows a long toast and returns false, and onCreate then finishes before
     * any layout is inflated.
     */
    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        val ok = local != null && local.status == "active"
        if (!ok) {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    companion object {
        private const val TAG           = "Pl35Style7"
        private const val LOTTERY_KEY   = "pl"
        /**
         * Rows reserved besides data rows: two header rows and two hot/cold rows. Both are counted
         * when setupDisplay splits the available height.
         */
        private const val HEADER_ROWS      = 2
        private const val HOT_COLD_ROWS = 2
        /**
         * Floor used only to estimate how many rows fit; the final row height comes from dividing
         * the available height by the chosen row count.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Passed to the API as the number of issues to fetch.
         */
        private const val MAX_DISPLAY_ROWS = 50  // 只取最新50期
    }

    /**
     * Also names the cache file, cache_pl.json, which loadData reads and writes.
     */
    override val lotteryKey = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style7LineView
    private lateinit var tvDate: TextView
    private lateinit var adapter: Pl35Style7Adapter
    /**
     * Set once by the global layout listener when contentLayout has a positive size. Until then
     * loadData stores lists in pendingData instead of laying out the table.
     */
    var isLayoutMeasured = false
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Holds the newest sorted list received before measurement. The layout listener shows it and
     * clears it, so only the last list assigned is displayed.
     */
    var pendingData: List<PlData>? = null
    /**
     * Written inside loadData's IO block via reflection; null when the response has no readable
     * imgs field.
     */
    var bannerImgs: List<String>? = null  // API返回的banner图片URL列表
    private var headerLayout: android.widget.LinearLayout? = null
    private var dataFrame: android.view.View? = null
    private var bottomBarHelper: Pl35BottomBarHelper? = null
    // 表头第二排号码容器
    private lateinit var h2LotteryNums: android.widget.LinearLayout
    private lateinit var h2DistNums: android.widget.LinearLayout
    private lateinit var h2Pl3FormNums: android.widget.LinearLayout
    private lateinit var h2Pl3SpanTrendNums: android.widget.LinearLayout
    private lateinit var h2Pl5DistNums: android.widget.LinearLayout
    private lateinit var h2Pl5SpanTrendNums: android.widget.LinearLayout
    private lateinit var h2Pl5SumTailNums: android.widget.LinearLayout
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: android.widget.TextView? = null

    /**
     * Light 1px stroke drawn around every cell; colorGridDark fills the 1px left divider strip.
     */
    private val colorGrid     = Color.parseColor("#E8E8E8")

    private val colorGridDark = Color.parseColor("#333333")


    /**
     * Bound to the main looper; onDestroy clears every callback and message queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 设备码（懒加载）
    private val deviceCode: String by lazy { DeviceUtil.getDeviceCode(this) }

    /**
     * Order matters here. The auth check runs before any layout is inflated, and bindViews must
     * come before applyTitleConfig because its default branch starts the clock on tvDate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!checkAuth()) { finish(); return }

        // Hides the status bar and keeps the screen on while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_pl35_style7)

        // 二维码浮层
        setupQrOverlay()

        // 显示 loading
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        Log.d(TAG, "显示配置: $displayConfig")

        bindViews()
        applyTitleConfig()
        applyRecommendConfig()

        // Vertical scrolling is turned off because setupDisplay sizes the list to hold exactly the
        // chosen rows. With no item animator, submitted lists appear without change animations.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)
        recyclerView.itemAnimator = null

        // 等到 contentLayout 布局完成后获取真实尺寸
        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        // Fires on every layout pass until both sizes are positive, then unregisters itself, so
        // measurement and banner setup happen once. Any list that arrived earlier is laid out
        // right away.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                    applyBannerConfig()
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })

        // The line overlay is drawn over the list, so it is redrawn whenever the list reports a
        // scroll.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 初始化底部功能条
        bottomBarHelper = Pl35BottomBarHelper(
            this,
            findViewById(R.id.footerBar),
            this
        )

        // Started last so the views, the loading overlay and the bottom bar exist before any
        // result is shown.
        loadData()
    }

    // 应用 Banner 轮播配置（半屏模式下显示，否则隐藏）
    internal fun applyBannerConfig() {
        // Only "half" screen mode gives the banner a fixed height of 35% of the measured content,
        // e.g. 1000px content gives 350px. Weight 0 keeps the LinearLayout from stretching it, and
        // setupDisplay subtracts the same amount. Any other mode hides the banner and zeroes its
        // height. The cast requires the flipper to sit in a LinearLayout.
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            flipper.layoutParams = (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).also {
                it.height = bannerH
                it.weight = 0f
            }
            flipper.visibility = android.view.View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")

            // 加载 ViewFlipper 图片（从 API 返回的 imgs 字段）
            if (!bannerImgs.isNullOrEmpty()) {
                // Images load here only when a fetch has already supplied some; otherwise loadData
                // tries again after its network call.
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = android.view.View.GONE
            flipper.layoutParams = (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).also {
                it.height = 0
                it.weight = 0f
            }
        }
    }

    // 从 API imgs 列表加载图片到 ViewFlipper，多张轮播
    internal fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        // Called from applyBannerConfig and from both loadData paths. Any existing child, the
        // placeholder included, makes later calls return early, so the flipper is filled at most
        // once.
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 没有图片时显示占位背景
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                iv.layoutParams = android.view.ViewGroup.LayoutParams(-1, -1)
                flipper.addView(iv)
            }
            return
        }
        // 已加载过则不重复
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // One CENTER_CROP view per URL is added in list order. Glide fills each view
        // asynchronously, showing black while loading and dark gray on failure.
        for (imgUrl in imgs) {
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(-1, -1)
            flipper.addView(iv)
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }
        // A single image stays static; two or more cross-fade every 4 seconds.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // 应用标题栏配置（普通/花式/不设置）
    private fun applyTitleConfig() {
        // Picks the title bar from displayConfig.titleStyle. "fancy" shows the fancy bar with its
        // own clock, "none" hides both bars, and any other value shows the normal bar with the
        // clock on tvDate. setupDisplay reads the same setting to know how much height the title
        // takes.
        val titleBar = findViewById<android.view.View>(R.id.titleBar)
        val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyBar?.visibility = android.view.View.VISIBLE
                findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式7"
                val tvDateFan = findViewById<android.widget.TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvDateFan))
            }
            "none" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyBar?.visibility = android.view.View.GONE
            }
            else -> {
                titleBar?.visibility = android.view.View.VISIBLE
                fancyBar?.visibility = android.view.View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // 应用推荐条配置（显示/隐藏）
    private fun applyRecommendConfig() {
        // GONE rather than INVISIBLE, so the row takes no space when showRecommend is false.
        val recommendRow = findViewById<android.view.View>(R.id.recommendRow)
        recommendRow?.visibility = if (displayConfig.showRecommend) android.view.View.VISIBLE else android.view.View.GONE
    }

    /**
     * Must run before setupDisplay and initHeader, which use these lateinit views directly.
     */
    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)
        tvDate       = findViewById(R.id.tvDate)
        headerLayout = findViewById(R.id.headerLayout)
        dataFrame    = findViewById(R.id.dataFrame)
        h2LotteryNums    = findViewById(R.id.h2_lottery_nums)
        h2DistNums       = findViewById(R.id.h2_dist_nums)
        h2Pl3FormNums    = findViewById(R.id.h2_pl3form_nums)
        h2Pl3SpanTrendNums = findViewById(R.id.h2_pl3spantrend_nums)
        h2Pl5DistNums    = findViewById(R.id.h2_pl5dist_nums)
        h2Pl5SpanTrendNums = findViewById(R.id.h2_pl5spantrend_nums)
        h2Pl5SumTailNums = findViewById(R.id.h2_pl5sumtail_nums)
    }

    // ── 就绪后初始化 ─────────────────────────────────────────────
    internal fun setupDisplay(allData: List<PlData>) {
        // Rebuilds the whole table from a list sorted oldest first. The table height is the
        // content height minus the banner, title and footer. Measured bar heights are used when
        // positive; otherwise fallbacks of 56dp, 50dp and 48dp apply.
        val density       = resources.displayMetrics.density
        val availH        = realContentHeight
        val availW        = realContentWidth
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val titleH = when (displayConfig.titleStyle) {
            "none" -> 0
            "fancy" -> {
                val fancyBar = findViewById<android.view.View>(R.id.fancyTitleBar)
                fancyBar?.height?.takeIf { it > 0 } ?: (56 * density).toInt()
            }
            else -> {
                val titleBar = findViewById<android.view.View>(R.id.titleBar)
                titleBar?.height?.takeIf { it > 0 } ?: (50 * density).toInt()
            }
        }
        val footerH = findViewById<android.view.View>(R.id.footerBar)?.height?.takeIf { it > 0 } ?: (48 * density).toInt()

        val actualFixedW = availW

        val actualFixedH = availH - bannerH - titleH - footerH

        // Nothing is laid out while the width is unknown or no height is left.
        if (availW == 0 || actualFixedH == 0) return

        // 计算实际展示期数：优先按 displayRows 配置，否则按可用高度估算
        val singleRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // The row count comes from displayConfig.displayRows when positive. Otherwise it is how
        // many 26dp rows fit, minus the four header and hot/cold rows, capped at 35. Example:
        // 1000px at density 2 gives 1000/52 = 19, minus 4 = 15 rows.
        val maxRowsBasedOnHeight = actualFixedH / singleRowH - HEADER_ROWS - HOT_COLD_ROWS
        val desiredRows = if (displayConfig.displayRows > 0) displayConfig.displayRows else maxRowsBasedOnHeight.coerceAtMost(35)
        val desiredDataRows = desiredRows
        // 确保有足够数据，若不足则用全部数据
        val availableDataRows = minOf(allData.size, desiredDataRows).coerceAtLeast(1)
        // Limited to the rows on hand and never below 1. takeLast keeps the newest issues because
        // callers pass the list sorted ascending by issueNo. Callers never pass an empty list,
        // which first() below would reject.
        val displayData = allData.takeLast(availableDataRows)
        Log.d(TAG, "✅ 显示范围: ${displayData.first().issueNo} → ${displayData.last().issueNo}, 共${availableDataRows}期 (可用高度=${actualFixedH}px)")

        // Every row, data or not, gets the same integer height, and the leftover pixels go to the
        // header. Example: 1000px with 15 data rows gives 19 rows of 52px and a remainder of 12.
        // The header is then 116px and the data frame 52 × 17 = 884px, which sum to 1000.
        val totalFixedRows = availableDataRows + HEADER_ROWS + HOT_COLD_ROWS
        val rowH           = actualFixedH / totalFixedRows
        val headerRemainder = actualFixedH - totalFixedRows * rowH

        // 应用高度到布局参数（整除余数补到表头）
        val headerLayoutParams = findViewById<android.view.View>(R.id.headerLayout)?.layoutParams as? android.widget.LinearLayout.LayoutParams
        if (headerLayoutParams != null) {
            headerLayoutParams.height = (rowH * HEADER_ROWS) + headerRemainder
            headerLayoutParams.weight = 0f
        }
        findViewById<android.view.View>(R.id.headerLayout)?.requestLayout()

        // The data frame holds the data rows plus the hot/cold rows, and the RecyclerView is given
        // the same fixed height.
        val dataFrameHeight = rowH * (availableDataRows + HOT_COLD_ROWS)
        val dataFrameParams = findViewById<android.view.View>(R.id.dataFrame)?.layoutParams as? android.widget.LinearLayout.LayoutParams
        if (dataFrameParams != null) {
            dataFrameParams.height = dataFrameHeight
            dataFrameParams.weight = 0f
        }
        findViewById<android.view.View>(R.id.dataFrame)?.requestLayout()
        // RecyclerView 直接设定固定高度
        val recyclerParams = recyclerView.layoutParams as? android.widget.FrameLayout.LayoutParams
        if (recyclerParams != null) {
            recyclerParams.height = dataFrameHeight
            recyclerView.layoutParams = recyclerParams
        }

        // ===== 列宽分配（按实际可用宽度重新计算）=====
        val contentWDp = actualFixedW.toFloat()
        // Widths scale with the content width in pixels over 76.5 parts: 2.5, 5, 2 and 3 parts
        // here. For 1530px that gives 50, 100, 40 and 60px. The width left after the issue column,
        // the class column, eight jg columns and the lhz column is split into 50 cells: (1530 −
        // 530) / 50 = 20px each, about one part in 76.5.
        val w_issue  = (contentWDp * 2.5f / 76.5f).toInt()
        val w_class  = (contentWDp * 5.0f / 76.5f).toInt()
        val w_jg     = (contentWDp * 2.0f / 76.5f).toInt()
        val w_pl3_lhz    = (contentWDp * 3.0f / 76.5f).toInt()

        // 号码格宽度：扣除期号、开奖号、8个单列和形态列后，剩余宽度平分为50格
        val singleDigitW  = (actualFixedW - (w_issue + w_class + w_jg * 8 + w_pl3_lhz)) / 50f


        // Cell text size in pixels is 92% of the row height, e.g. 52px rows give 47.84px text.
        val rowHf   = rowH * 0.92f
        val textSize    = rowHf

        // 计算每列冷热号
        val hot1 = computeHotCold(allData, true)
        // Hot and cold digits are counted over all of allData, not only the rows shown.
        val cold1 = computeHotCold(allData, false)

        // The adapter receives every size up front. Its callback invalidates the line overlay
        // whenever the adapter invokes it.
        adapter = Pl35Style7Adapter(
            this,
            textSize,
            singleDigitW,
            rowH,
            w_issue,
            w_class,
            w_jg,
            w_pl3_lhz
        ) { lineView.invalidate() }

        adapter.setHotCold(hot1, cold1)

        // The list is submitted before the adapter is attached. The line overlay gets the same
        // displayData so its points line up with the rows.
        adapter.submitList(displayData)

        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        lineView.setData(displayData)

        // 表头：更新实际列宽和文字大小
        initHeader(textSize, w_issue, w_class, w_jg, w_pl3_lhz)


        // 底部功能条
        bottomBarHelper?.setup(allData)

        // 关闭 loading
        hideLoading()
    }

    // ── 数据请求 + 缓存 ──────────────────────────────────────────
    internal fun loadData() {
        // Runs in lifecycleScope, so it stops with the activity. The cache is shown first, and the
        // network result replaces it only if it differs. AutoRefreshHelper calls back into
        // loadData, so each scheduled refresh repeats the whole cycle.
        lifecycleScope.launch {
            val gson = Gson()

            // ── 1. 读缓存，有则立即展示 ──────────────────────────
            val cached = withContext(Dispatchers.IO) {
                // Any read or parse failure, a missing file on first launch included, yields null
                // rather than an error.
                try {
                    val json = openFileInput("cache_${lotteryKey}.json")
                        .bufferedReader().use { it.readText() }
                    val type = com.google.gson.reflect.TypeToken
                        .getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) { null }
            }
            // An empty cached list only removes the loading overlay and schedules no refresh.
            if (cached != null) {
                val chronoCache = cached.sortedBy { it.issueNo }
                if (chronoCache.isEmpty()) {
                    hideLoading()
                } else {
                    // 半屏模式下 ViewFlipper 尚未加载时加载
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // The banner is filled here only when the layout is measured, the mode is
                        // half, the flipper is still empty and an earlier fetch in this activity
                        // already set bannerImgs.
                        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                            loadBannerImages(flipper)
                        }
                    }
                    // Before the first measurement the list waits in pendingData for the layout
                    // listener.
                    if (isLayoutMeasured) setupDisplay(chronoCache)
                    else pendingData = chronoCache
                    AutoRefreshHelper.schedule(this@Pl35Style7Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            }

            // ── 2. 后台静默请求最新数据 ──────────────────────────
            try {
                val fresh = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher, where deviceCode is computed lazily on first use.
                    val response = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, MAX_DISPLAY_ROWS)
                    // 保存图片列表（从 API 返回的 imgs 字段）
                    try {
                        // Reads a field named imgs from the response by reflection. A missing
                        // field or an access error sets bannerImgs to null, and a value that is
                        // not a List also gives null.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) { bannerImgs = null }
                    response.list
                }

                // 写入缓存
                withContext(Dispatchers.IO) {
                    try {
                        // The fresh list overwrites the cache even when it is unchanged. A write
                        // failure is only logged and does not stop the UI update.
                        openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE)
                            .use { it.write(gson.toJson(fresh).toByteArray()) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Tries the banner again now that bannerImgs may be set; with an empty list this
                // adds the placeholder.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }

                // ── 3. 数据有变化才刷新 UI ────────────────────────
                if (fresh != cached) {
                    // Reached only when the fetched list differs from the cached one by List
                    // equality, which compares element by element. Identical data leaves the
                    // screen, and the refresh scheduled by the cache path, as they are.
                    val chronoFresh = fresh.sortedBy { it.issueNo }
                    if (chronoFresh.isEmpty()) { hideLoading(); return@launch }
                    if (isLayoutMeasured) setupDisplay(chronoFresh)
                    else pendingData = chronoFresh
                    AutoRefreshHelper.schedule(this@Pl35Style7Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled. Other failures stay
                // silent when the cache is already on screen; otherwise they remove the overlay
                // and show a network toast.
                if (e is CancellationException) throw e
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Style7Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sizes the two-row header to match the columns computed in setupDisplay. Example: at density
     * 2 with 47.84px cell text, the header text is 47.84 − 12 = 35.84px.
     */
    private fun initHeader(textSizePx: Float, w_issue: Int, w_class: Int, w_jg: Int, w_pl3_lhz: Int) {
        // 表头字号比单元格字号小 6dp，最小 6dp
        val minSize = resources.displayMetrics.density * 6f
        val tv = (textSizePx - minSize).coerceAtLeast(minSize)

        // 期数
        findViewById<android.view.View>(R.id.headerIssue)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.let {
                it.width = w_issue; it.weight = 0f
            }
            if (v is TextView) { v.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv); v.setTypeface(null, Typeface.NORMAL) }
        }

        // 五个号码容器
        findViewById<android.view.View>(R.id.headerLotteryContainer)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.let {
                it.width = w_class; it.weight = 0f
            }
        }
        findViewById<android.widget.TextView>(R.id.h1_lottery_label)?.apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, tv) }

        // 取余(mod) - 填满剩余空间
        findViewById<android.view.View>(R.id.headerDistContainer)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.let {
                // Zero width with weight 1 lets this container share the leftover width equally
                // with the four weighted containers below.
                it.width = 0; it.weight = 1f
            }
        }
        findViewById<android.widget.TextView>(R.id.h1_dist_label)?.apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, tv) }

        // 排列3/排列5 的和值、跨度、大小、单双 - 固定宽度
        listOf(R.id.headerSum, R.id.headerSpan,
               R.id.headerPl3SmallBig, R.id.headerPl3OddEven,
               R.id.headerPl5Sum, R.id.headerPl5Span,
               R.id.headerPl5SmallBig, R.id.headerPl5OddEven).forEach { id ->
            findViewById<android.view.View>(id)?.let { v ->
                (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.let {
                    // Each fixed column gets a two-layer background. The dark layer shows only in
                    // a 1px strip on the left, because the white cell layer is inset 1px from the
                    // left edge.
                    it.width = w_jg; it.weight = 0f
                }
                // 左侧深色分隔线
                val blackLine = android.graphics.drawable.GradientDrawable().apply {
                    setColor(colorGridDark)
                }
                val cellBg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, colorGrid)
                }
                v.background = android.graphics.drawable.LayerDrawable(arrayOf(blackLine, cellBg)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)  // blackLine占1px，cellBg开始位置偏移1px
                }
                if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv)
            }
        }

        // 形态列（组六组三豹子）
        findViewById<android.view.View>(R.id.headerPl3FormContainer)?.let { v ->
            (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.let {
                it.width = w_pl3_lhz; it.weight = 0f
            }
        }
        findViewById<android.widget.TextView>(R.id.h1_pl3form_label)?.apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, tv) }

        // 排列3跨度走势、排列5取余、跨度走势、和尾 - 填满剩余空间
        listOf(R.id.headerPl3SpanTrendContainer,
               R.id.headerPl5DistContainer, R.id.headerPl5SpanTrendContainer, R.id.headerPl5SumTailContainer).forEach { id ->
            findViewById<android.view.View>(id)?.let { v ->
                (v.layoutParams as? android.widget.LinearLayout.LayoutParams)?.let {
                    it.width = 0; it.weight = 1f
                }
            }
        }
        listOf(R.id.h1_pl3spantrend_label,
               R.id.h1_pl5dist_label, R.id.h1_pl5spantrend_label, R.id.h1_pl5sumtail_label
        ).forEach { id -> findViewById<android.widget.TextView>(id)?.apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, tv) } }

        // 初始化表头第二排
        h2LotteryNums.removeAllViews()
        // Each second-row container is cleared first, so repeated setupDisplay calls do not stack
        // cells. Only the first cell of each group gets the dark left divider.
        for (i in 0..4) {
            h2LotteryNums.addView(makeHeaderCell("${i + 1}", Color.parseColor("#333333"), Color.WHITE, tv, i == 0))
        }
        h2DistNums.removeAllViews()
        for (i in 0..9) {
            h2DistNums.addView(makeHeaderCell("$i", Color.parseColor("#1565C0"), Color.WHITE, tv, i == 0))
        }
        h2Pl3FormNums.removeAllViews()
        // 形态：组六组三豹子，字号缩小
        val formLabels = listOf("组六", "组三", "豹子")
        val formCols = listOf(Color.parseColor("#1565C0"), Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"))
        // The three text labels are wider than single digits, so they use 75% of the header text
        // size.
        formLabels.forEachIndexed { i, lbl ->
            h2Pl3FormNums.addView(makeHeaderCell(lbl, formCols[i], Color.WHITE, tv * 0.75f, i == 0))
        }
        h2Pl3SpanTrendNums.removeAllViews()
        for (i in 0..9) {
            h2Pl3SpanTrendNums.addView(makeHeaderCell("$i", Color.parseColor("#1565C0"), Color.WHITE, tv, i == 0))
        }
        h2Pl5DistNums.removeAllViews()
        for (i in 0..9) {
            h2Pl5DistNums.addView(makeHeaderCell("$i", Color.parseColor("#2E7D32"), Color.WHITE, tv, i == 0))
        }
        h2Pl5SpanTrendNums.removeAllViews()
        for (i in 0..9) {
            h2Pl5SpanTrendNums.addView(makeHeaderCell("$i", Color.parseColor("#388E3C"), Color.WHITE, tv, i == 0))
        }
        h2Pl5SumTailNums.removeAllViews()
        for (i in 0..9) {
            h2Pl5SumTailNums.addView(makeHeaderCell("$i", Color.parseColor("#E65100"), Color.WHITE, tv, i == 0))
        }
    }

    private fun makeHeaderCell(text: String, textColor: Int, bgColor: Int, textSize: Float, drawLeftBlackLine: Boolean = false): TextView {
        // Zero width with weight 1 makes every cell in a container equally wide, e.g. ten digit
        // cells take a tenth each. Turning off font padding removes the extra space above and
        // below the glyphs in short rows.
        return TextView(this).apply {
            layoutParams = android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface(null, Typeface.NORMAL)
            includeFontPadding = false
            val cellBg   = GradientDrawable().apply { setColor(bgColor);      setStroke(1, colorGrid) }
            background = if (!drawLeftBlackLine) {
                cellBg
            } else {
                val blackLine = GradientDrawable().apply { setColor(colorGridDark) }
                LayerDrawable(arrayOf(blackLine, cellBg)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)  // blackLine占1px，cellBg开始位置偏移1px
                }
            }
        }
    }

    // ── 计算每列冷热号（热=出现最多，冷=出现最少）────────────
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        // For each of the five positions, counts how often each digit 0–9 appears in data and
        // picks the most frequent for hot or the least frequent for cold. Ties go to the lowest
        // digit, because maxByOrNull and minByOrNull keep the first extreme they find. Rows with
        // fewer numbers skip the missing positions, and any value outside 0–9 would throw.
        // Example: counts 3, 5, 5 and 0 for digits 0–3, with 1 for the rest, give hot 1 and cold
        // 3. With empty data every count is 0, so hot and cold are both 0.
        val nucValues = ArrayList<Int>(5)
        for (col in 0..4) {
            val cnt = IntArray(10)
            for (d in data) {
                if (d.numbers.size > col) cnt[d.numbers[col]]++
            }
            nucValues.add(
                if (isHot) cnt.indices.maxByOrNull { cnt[it] } ?: 0
                else cnt.indices.minByOrNull { cnt[it] } ?: 9
            )
        }
        return nucValues
    }

    /**
     * Stops the bottom bar, drops queued main-thread callbacks and asks AutoRefreshHelper to
     * cancel, so scheduled loadData calls end with the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    /**
     * Shows the overlay at whatever alpha it currently has; hideLoading resets alpha to 1 once its
     * fade ends.
     */
    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }
    internal fun hideLoading() {
        // Fades out over 300ms, then sets GONE and resets alpha to 1, so a later showLoading
        // appears fully opaque.
        loadingOverlay?.let {
            it.animate().alpha(0f).setDuration(300).withEndAction {
                it.visibility = android.view.View.GONE
                it.alpha = 1f
            }.start()
        }
    }
}
