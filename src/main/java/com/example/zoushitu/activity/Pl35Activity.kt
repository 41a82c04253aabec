/*
 * Shows a lottery trend chart: draw records are loaded, laid out as fixed-height rows in a
 * non-scrolling RecyclerView, and a Pl35LineView is drawn over those rows. loadData first renders
 * a cached JSON list from app-private storage, then fetches a fresh list from LotteryApi, rewrites
 * the cache and renders again only if the data changed. Rendering needs the measured size of
 * contentLayout, so data that arrives before the first valid layout pass waits in pendingData
 * until the layout listener renders it. Each renderData call computes row height and column widths
 * from realContentWidth/realContentHeight, builds a new Pl35Adapter, and sizes the header, data
 * frame and bottom bar to match. onResume reloads DisplayPrefs and reapplies the title, recommend
 * row, banner and adapter only when the saved config differs from the last applied snapshot.
 */
package com.example.zoushitu.activity

import android.content.Context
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

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35LineView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列3 / 排列5 走势图界面
 */
class Pl35Activity : BaseLotteryActivity() {

    /**
     * Fixed to DEFAULT_KEY. It selects the DisplayPrefs entry and the cache file name, and it
     * decides the distribution title in initHeader.
     */
    override val lotteryKey: String = DEFAULT_KEY

    companion object {
        private const val TAG = "Pl35Activity"
        private const val DEFAULT_KEY = "pl"
        const val EXTRA_LOTTERY_KEY = "lottery_key"
    }

    private lateinit var adapter: Pl35Adapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35LineView

    /**
     * Pixel size of contentLayout, captured once by the global layout listener. Both stay 0 until
     * then, and every row height, column width and banner height is derived from them.
     */
    internal var realContentWidth: Int = 0
    internal var realContentHeight: Int = 0

    private lateinit var tvDate: TextView

    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout

    /**
     * Guards the one-time creation of the second header row and the Sum/Span layered backgrounds.
     * Repeated renderData calls, after config changes or refreshes, then only resize text.
     */
    private var headerInitialized = false

    /**
     * Banner URLs read from the API response. Null until the first successful fetch, and also null
     * when the response has no readable imgs field.
     */
    internal var bannerImgs: List<String>? = null
    /**
     * Becomes true after contentLayout reports a positive size. Before that, loadData stores lists
     * in pendingData instead of rendering them.
     */
    internal var isLayoutMeasured = false
    /**
     * Latest sorted list received before measurement. A later arrival overwrites an earlier one,
     * and the layout listener renders it and then clears it.
     */
    internal var pendingData: List<PlData>? = null

    private var bottomBarHelper: Pl35BottomBarHelper? = null

    /**
     * Copy of the config as last applied. onResume compares freshly loaded prefs against it to
     * decide whether the UI must be redone.
     */
    private var lastConfigSnapshot: DisplayConfig? = null

    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private val colorGrid     = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")      // 号码列深色分隔线

    // 正式走势图表头配色
    private val headerNumColor   = Color.parseColor("#333333")
    private val headerDistColor  = Color.parseColor("#1565C0")
    private val headerDistBg     = Color.parseColor("#E3F2FD")
    /**
     * Indexed by position 0..4. initHeader pairs each entry with the headerPosBgColors entry at
     * the same index for that position's ten digit cells.
     */
    private val headerPosColors  = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"),
        Color.parseColor("#00796B")
    )
    private val headerPosBgColors = intArrayOf(
        Color.parseColor("#FFEBEE"),
        Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"),
        Color.parseColor("#FBE9E7"),
        Color.parseColor("#E0F2F1")
    )

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Auth is checked before any view is inflated. The return after finish() keeps the
        // overlay, layout listener and network load from starting.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_pl35)

        // 初始化二维码覆盖层
        setupQrOverlay()
        // displayConfig must be set before applyRecommendConfig, applyTitleConfig and renderData
        // read it. The snapshot is a copy, so onResume compares against a separate instance.
        displayConfig = DisplayPrefs.load(this, lotteryKey)
        lastConfigSnapshot = displayConfig.copy()
        Log.d(TAG, "onCreate → lotteryKey=$lotteryKey, displayConfig=$displayConfig")

        // 获取Loading覆盖层引用
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until renderData finishes, or until an empty list or a network
        // error without cache calls hideLoading.
        showLoading("数据加载中…")

        // Order matters: bindViews sets tvDate and recyclerView, which applyTitleConfig and
        // initRecyclerView use. The layout listener is registered before loadData, so early data
        // can be parked.
        bindViews()
        applyRecommendConfig()
        applyTitleConfig()
        initRecyclerView()
        loadData()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate. If prefs have not changed, the comparison with
        // != (equals) finds no difference and nothing is redone.
        val freshConfig = DisplayPrefs.load(this, lotteryKey)
        Log.d(TAG, "onResume → fresh=$freshConfig, last=$lastConfigSnapshot")

        val last = lastConfigSnapshot
        if (last != null && freshConfig != last) {
            Log.d(TAG, "⚡ 配置已变更")
            displayConfig = freshConfig
            lastConfigSnapshot = freshConfig.copy()
            applyTitleConfig()
            applyRecommendConfig()
            if (isLayoutMeasured) applyBannerConfig()
            if (::adapter.isInitialized) {
                // renderData replaces the adapter, so the list and hot/cold arrays are saved
                // first. renderData recomputes hot/cold from currentList, which holds only the
                // displayed rows, so restoring the saved arrays keeps values computed from the
                // full data.
                val currentList = adapter.getCurrentList()
                val (hot, cold) = adapter.getHotCold()
                rebuildAdapter()
                adapter.setHotCold(hot, cold)
                if (currentList.isNotEmpty()) adapter.submitList(currentList)
            }
        }
    }

    /**
     * "fancy" shows the fancy bar and runs the clock on tvDate_fan. "none" hides both bars and
     * starts no clock. Any other value shows the plain bar with the clock on tvDate. Each
     * non-"none" call reassigns clockJob.
     */
    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val mode = displayConfig.titleStyle

        when (mode) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                fancyTitleBar?.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                val tvInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
                tvInfo?.text = "样式1"
                val tvDateFancy = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvDateFancy)
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
        Log.d(TAG, "applyTitleConfig → titleStyle=${displayConfig.titleStyle}")
    }

    private fun applyRecommendConfig() {
        // Returns quietly if the layout has no recommendRow.
        val row = findViewById<View>(R.id.recommendRow) ?: return
        row.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        Log.d(TAG, "applyRecommendConfig → showRecommend=${displayConfig.showRecommend}")
    }

    /**
     * Does nothing when there is no adapter yet or its list is empty. Otherwise it re-renders with
     * the current config, and the new adapter picks up settings such as showMissCount.
     */
    private fun rebuildAdapter() {
        if (!::adapter.isInitialized) return
        val currentList = adapter.getCurrentList()
        if (currentList.isEmpty()) return
        renderData(currentList)
        Log.d(TAG, "✅ Adapter 已重建, showMissCount=${displayConfig.showMissCount}")
    }

    /**
     * Only a local license whose status is exactly "active" passes. A null license or any other
     * status shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        return if (local?.status == "active") true
        else { Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show(); false }
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)
        tvDate = findViewById(R.id.tvDate)
        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums    = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums    = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums    = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums    = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums    = findViewById(R.id.h2_pos5_nums)
    }

    private fun initRecyclerView() {
        // Rows are sized in renderData to fill the data area exactly, so the user cannot scroll
        // the list vertically.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(false)

        // contentLayout 就绪后获取真实尺寸再创建 Adapter
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // This fires on every layout pass and ignores zero sizes. It removes itself after the
        // first positive measurement, so later size changes are not captured here.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w <= 0 || h <= 0) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth  = w
                realContentHeight = h
                isLayoutMeasured  = true
                Log.d(TAG, "✅ contentLayout尺寸: ${w}x${h}")
                // The banner height is set before rendering. renderData subtracts the same 35% of
                // height when banner mode is "half".
                applyBannerConfig()
                if (pendingData != null) {
                    renderData(pendingData!!)
                    pendingData = null
                }
            }
        })

        // lineView draws over the row positions, so any programmatic scroll needs a redraw.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    /**
     * In "half" mode the banner gets a fixed 35% of content height, for example 1000 px gives 350
     * px, with weight 0 so it does not stretch. Any other mode hides it with height 0. Images load
     * only when URLs exist. The cast assumes the parent is a LinearLayout.
     */
    internal fun applyBannerConfig() {
        val bannerFlipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            // 强制设置高度为内容区域的35%
            val bannerH = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerH
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            if (bannerImgs != null && bannerImgs!!.isNotEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0; params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /**
     * Handles three cases. With no URLs, a single placeholder child is added if the flipper is
     * empty. If real images are already present, it returns so refreshes do not duplicate them. If
     * a placeholder is present, it is removed and one Glide-loaded ImageView is added per URL.
     */
    internal fun loadBannerImages(imageView: android.widget.ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${imageView.childCount}")
        val imgs = bannerImgs
        if (imgs == null || imgs.isEmpty()) {
            // 没有图片时放一张深色兜底背景
            if (imageView.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.tag = "placeholder"
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                imageView.addView(iv)
            }
            return
        }

        // 已经加载过就跳过
        if (imageView.childCount > 0) {
            // The "placeholder" tag tells the fallback view apart from loaded images.
            if (imageView.getChildAt(0).tag != "placeholder") {
                Log.d(TAG, "Banner已加载，跳过")
                return
            }
            imageView.removeAllViews()
        }

        imgs.forEach { url ->
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageView.addView(iv)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Flipping starts only with at least two children, with a fade and a 4000 ms interval.
        if (imageView.childCount > 1) {
            imageView.setInAnimation(this, android.R.anim.fade_in)
            imageView.setOutAnimation(this, android.R.anim.fade_out)
            imageView.flipInterval = 4000
            imageView.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${imageView.childCount} 张")
        }
    }

    /**
     * Loading runs in two phases inside lifecycleScope: cache, then network. The AutoRefreshHelper
     * callback calls this again, so each refresh repeats both phases.
     */
    internal fun loadData() {
        val key = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()

            // 加载缓存
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_${key}.json")
                        .bufferedReader().use { it.readText() }
                    gson.fromJson(
                        json,
                        TypeToken.getParameterized(
                            List::class.java, PlData::class.java
                        ).type
                    )
                } catch (e: Exception) {
                    null
                }
            }
            if (cached != null) {
                // Sorting ascending by issueNo makes takeLast in renderData keep the entries with
                // the largest issueNo values.
                val sortedData = cached.sortedBy { it.issueNo }
                // An empty cached list hides the overlay but schedules no auto refresh.
                if (sortedData.isEmpty()) { hideLoading() }
                else {
                    // On a first launch bannerImgs is still null here, so this adds only the
                    // placeholder. The network phase replaces it later.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val bannerFlipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) loadBannerImages(bannerFlipper)
                    }
                    // Before measurement the list is parked, and the layout listener renders it
                    // later.
                    if (isLayoutMeasured) renderData(sortedData) else pendingData = sortedData
                    AutoRefreshHelper.schedule(this@Pl35Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            }

            // 静默刷新
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val code = DeviceUtil.getDeviceCode(this@Pl35Activity)
                    LotteryApi.getPlCompat(code, "pl", 50).also { response ->
                        // 用反射提取 imgs
                        try {
                            // The response is read reflectively through a declared field named
                            // "imgs". A missing field or a non-list value leaves bannerImgs null.
                            // The as? cast checks only for List, not the element type.
                            val field = response.javaClass.getDeclaredField("imgs")
                            field.isAccessible = true
                            @Suppress("UNCHECKED_CAST")
                            bannerImgs = field.get(response) as? List<String>
                        } catch (e: Exception) {
                            bannerImgs = null
                        }
                    }.list
                }
                // The cache is rewritten after every successful fetch, even when unchanged. A
                // write failure is only logged.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_${key}.json", Context.MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(fresh))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Now that bannerImgs may be set, this swaps the placeholder for real images.
                // Images already loaded are skipped inside loadBannerImages.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // Uses list and element equality. When network data equals the cache, the cache
                // render stays and no second refresh is scheduled.
                if (fresh != cached) {
                    val sortedFresh = fresh.sortedBy { it.issueNo }
                    if (sortedFresh.isEmpty()) { hideLoading() }
                    else {
                        if (isLayoutMeasured) renderData(sortedFresh) else pendingData = sortedFresh
                        AutoRefreshHelper.schedule(this@Pl35Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops normally instead of being
                // reported as a network error.
                if (e is CancellationException) throw e
                // The error shows only when nothing was rendered from cache. With cached rows on
                // screen, network failures stay silent.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Builds the whole table. availableH is content height minus banner, title and footer. Title
     * and footer use their laid-out heights, or 56dp / 50dp / 48dp fallbacks while they still
     * measure 0.
     */
    internal fun renderData(allData: List<PlData>) {
        val density = resources.displayMetrics.density
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        val titleH = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<android.view.View>(R.id.fancyTitleBar).let { if (it.height > 0) it.height else (56 * density).toInt() }
            else    -> findViewById<android.view.View>(R.id.titleBar).let    { if (it.height > 0) it.height else (50 * density).toInt() }
        }

        // 获取底部栏高度
        val footerBarH = findViewById<android.view.View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (48 * density).toInt()
        }

        // 数据行之外固定再占4行高度
        val headerRows = 4
        val availableH = realContentHeight - bannerH - titleH - footerBarH
        // The row cap comes from resolveMaxDataRows, given the configured row count and
        // availableH.
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availableH, (26 * density).toInt(), 4, 35)

        // At least one row is always reserved. For example, 50 items with a cap of 30 show the
        // last 30.
        var displayRows = allData.size.coerceAtMost(maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(displayRows)

        // 核算 totalRows：数据行 + 固定4行
        val totalRows = displayRows + headerRows
        // Integer split. Example: availableH 1000 with 30 rows gives totalRows 34, rowH 29,
        // remainder 14. The header gets 2×29+14 = 72 and the data area gets 29×32 = 928, which sum
        // to exactly 1000.
        val rowH = availableH / totalRows
        val remainder = availableH - rowH * totalRows
        Log.d(TAG, "availableH=$availableH totalRows=$totalRows rowH=$rowH remainder=$remainder")

        // 设置头部高度（2行高度 + 余数）
        findViewById<android.view.View>(R.id.headerLayout)?.let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.height = rowH * 2 + remainder
            lp.weight = 0f
            it.requestLayout()
        }
        // 设置数据区高度（数据行 + 2行）
        val dataAreaHeight = rowH * (displayRows + 2)
        findViewById<android.view.View>(R.id.dataFrame)?.let {
            val lp = it.layoutParams as LinearLayout.LayoutParams
            lp.height = dataAreaHeight
            lp.weight = 0f
            it.requestLayout()
        }
        // 设置 RecyclerView 固定高度
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataAreaHeight
        }

        // 列宽与表头完全一致（直接用px，不用dp避免误差）
        // 期号2.5份、开奖号码5份、和值2份、跨度2份、走势图60份，共65.5份
        val issueW    = (2.5f * realContentWidth / 65.5f).toInt()
        val lotteryW  = (5f * realContentWidth / 65.5f).toInt()
        val sumSpanW  = (realContentWidth * 2f / 65.5f).toInt()
        val numUnit = (realContentWidth - (issueW + lotteryW + sumSpanW + sumSpanW)) / 60f
        // 92% of row height is passed to the adapter and to initHeader as the text size in px.
        val lineCellSizePx = rowH * 0.92f

        // A new adapter is built on every render so size and showMissCount changes take effect.
        // onDataChanged keeps lineView in sync with its rows.
        this.adapter = Pl35Adapter(
            context         = this,
            cellTextSizePx  = lineCellSizePx,
            cellWidthPx     = numUnit,
            rowHeightPx     = rowH,
            issueColumnWidthPx = issueW,
            numContainerWidthPx = lotteryW,
            sumSpanColumnWidthPx = sumSpanW,
            showMissCount   = displayConfig.showMissCount,
            onDataChanged   = { lineView.invalidate() }
        )
        recyclerView.adapter = this.adapter
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true

        initHeader(textSizePx = lineCellSizePx, issueW = issueW, numContainerW = lotteryW,
            sumSpanW = sumSpanW)

        // Hot and cold counts use the full list, not only the displayed tail.
        val hotCold = Pair(computeHot(allData), computeCold(allData))
        this.adapter.setHotCold(hotCold.first, hotCold.second)
        this.adapter.submitList(displayData)
        lineView.setData(displayData)
        // Posted so lineView redraws after the RecyclerView lays out the new rows.
        recyclerView.post { lineView.invalidate() }

        // 加载底部统计
        bottomBarHelper?.setup(allData)
        // The bottom bar receives the full list.
        hideLoading()
    }

    /**
     * Counts how often each digit 0..9 appears at each position 0..4. Indexes past 4 and values
     * outside 0..9 are skipped. Example: [1,2,3] and [1,5,3] give h[0][1]=2, h[1][2]=1, h[1][5]=1,
     * h[2][3]=2.
     */
    private fun computeHot(data: List<PlData>): Array<IntArray> {
        val h = Array(5) { IntArray(10) }
        data.forEach { item -> for (i in item.numbers.indices) { if (i < 5 && item.numbers[i] in 0..9) h[i][item.numbers[i]]++ } }
        return h
    }

    /**
     * Returns how many items have passed since each digit last appeared at each position. Example:
     * 5 items with digit 7 last at position 0 in index 2 gives 4−2 = 2, and appearing in the last
     * item gives 0. A digit never seen gets data.size, and empty data gives all zeros.
     */
    private fun computeCold(data: List<PlData>): Array<IntArray> {
        val last = Array(5) { IntArray(10) { -1 } }
        data.forEachIndexed { idx, item -> for (i in item.numbers.indices) { if (i < 5 && item.numbers[i] in 0..9) last[i][item.numbers[i]] = idx } }
        val end = data.size - 1
        return Array(5) { i -> IntArray(10) { n -> if (last[i][n] == -1) data.size else end - last[i][n] } }
    }

    // ════════════════════════════════════════════════════════════════════════
    // 表头初始化
    // ════════════════════════════════════════════════════════════════════════
    private fun initHeader(
        textSizePx: Float,
        issueW: Int,
        numContainerW: Int,
        sumSpanW: Int
    ) {
        // 字号比格子小 6dp，且不小于 6dp
        val minSize = resources.displayMetrics.density * 6f
        // Example at density 2: a 26.7 px cell gives 26.7−12 = 14.7 px, while a 15 px cell gives 3
        // px, raised to the 12 px floor.
        val textSize = (textSizePx - minSize).coerceAtLeast(minSize)

        // ★ 第一行：固定尺寸，直接更新文字大小
        findViewById<View>(R.id.headerIssue)?.let {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = issueW; weight = 0f }
            (it as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // Issue, lottery and Sum/Span columns take fixed widths. The distribution and five
        // position containers use weight 1 to share what is left.
        findViewById<View>(R.id.headerLotteryContainer)?.let {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = numContainerW; weight = 0f }
        }
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        findViewById<View>(R.id.headerDistContainer)?.let {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
        }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        listOf(R.id.headerSum, R.id.headerSpan).forEach { id ->
            findViewById<View>(id)?.let {
                (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = sumSpanW; weight = 0f }
                if (!headerInitialized) {
                    // The second layer is inset 1px from the left, so the colorGridDark layer
                    // shows as a 1px strip at the left edge.
                    val darkBg = GradientDrawable().apply { setColor(colorGridDark) }
                    val lightBg = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }
                    val layerDrawable = LayerDrawable(arrayOf(darkBg, lightBg)).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                    it.background = layerDrawable
                }
                (it as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
        }

        // ★ 位置标题：等分宽度
        listOf(R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container,
            R.id.headerPos4Container, R.id.headerPos5Container).forEach { id ->
            findViewById<View>(id)?.let {
                (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
            }
        }
        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label,
            R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        // The 排列5 title is used when the key contains "pl5". With the fixed key "pl", the title is
        // 排列3分布.
        val distTitle = if (lotteryKey == "pl5" || lotteryKey.contains("pl5")) "排列5分布" else "排列3分布"
        findViewById<TextView>(R.id.h1_dist_label)?.text = distTitle

        // ★ 第二行号码格：只创建一次！
        if (!headerInitialized) {
            h2LotteryNums.removeAllViews()
            for (i in 0 until 5) {
                h2LotteryNums.addView(makeHeaderCell("${i + 1}", headerNumColor, Color.WHITE, textSize, darkLeft = i == 0))
            }

            h2DistNums.removeAllViews()
            for (n in 0..9) {
                h2DistNums.addView(makeHeaderCell("$n", headerDistColor, headerDistBg, textSize, darkLeft = n == 0))
            }

            val posContainers = listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)
            posContainers.forEachIndexed { posIdx, container ->
                container.removeAllViews()
                for (n in 0..9) {
                    container.addView(makeHeaderCell("$n", headerPosColors[posIdx], headerPosBgColors[posIdx], textSize, darkLeft = n == 0))
                }
            }
            headerInitialized = true
            Log.d(TAG, "✅ 表头子 View 首次创建完成")
        } else {
            // ★ 只更新已有 View 的字号，绝不重建
            for (i in 0 until h2LotteryNums.childCount) {
                (h2LotteryNums.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            for (i in 0 until h2DistNums.childCount) {
                (h2DistNums.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
            listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums).forEach { container ->
                for (i in 0 until container.childCount) {
                    (container.getChildAt(i) as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }
            }
            Log.d(TAG, "✅ 表头字号已更新（跳过 View 重建）")
        }
    }

    /**
     * Width 0 with weight 1 splits each container evenly. darkLeft uses the same two-layer inset
     * as the Sum/Span headers to draw a 1px left separator.
     */
    private fun makeHeaderCell(
        text: String,
        textColor: Int,
        bgColor: Int,
        textSizePx: Float,
        darkLeft: Boolean = false
    ): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTypeface(null, Typeface.NORMAL)
            includeFontPadding = false
            background = if (darkLeft) {
                val dark = GradientDrawable().apply { setColor(colorGridDark) }
                val cell = GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
                LayerDrawable(arrayOf(dark, cell)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
            }
        }
    }

    override fun onDestroy() {
        // Stops bottom bar work, clears posted callbacks and cancels the auto refresh. Coroutines
        // in lifecycleScope are cancelled by the lifecycle itself.
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ════════════════════════════════════════════════════════════════════════
    // 加载状态管理
    // ════════════════════════════════════════════════════════════════════════

    internal fun showLoading(hint: String = "数据加载中…") {
        // Does nothing before onCreate has looked up the overlay views.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    internal fun hideLoading() {
        // Fades out over 300 ms, then sets GONE and resets alpha to 1, so a later showLoading
        // shows the overlay fully opaque.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }
            .start()
    }
}
