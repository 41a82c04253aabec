/*
 * Shows a trend table for the "dlt" lottery in a fullscreen activity. Start-up stops unless the
 * local license is active. Data is loaded from a cache file first and then from the network, and
 * the newest periods are drawn in a non-scrolling RecyclerView sized to fill the measured content
 * area. Drawing has to wait for a one-time global-layout measurement, so data that arrives earlier
 * is parked in pendingData and drawn from the layout listener. setupDisplay works out row height,
 * column widths and text sizes from the measured size, fills the number headers, computes
 * hot/cold, miss and highlight data, and hands it all to the adapter and the bottom-bar helper.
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
import com.example.zoushitu.adapter.DltStyle9Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle9GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity9 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "DltStyle9Activity"
        /**
         * Also forms the cache file name "cache_dlt.json" in loadData.
         */
        private const val LOTTERY_KEY = "dlt"

        // === 布局参数 ===
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Hard ceiling on displayed rows, whatever the screen height or configured row count.
         */
        private const val MAX_DISPLAY_ROWS = 50

        // 左侧信息列宽为数据列的1.8倍
        private const val INFO_COL_FACTOR = 1.8f
        private const val INFO_COLS = 4
        
        /**
         * Front numbers 1..35 split into 7 zones of 5 (1-5, 6-10 … 31-35) and back numbers 1..12
         * into 3 zones of 4; calculateHotCold picks one hot and one cold number per zone.
         */
        private const val FRONT_ZONE_COUNT = 7
        private const val FRONT_ZONE_SIZE = 5
        private const val BACK_ZONE_COUNT = 3
        private const val BACK_ZONE_SIZE = 4
        private const val FRONT_WIN_COLS = 5
        private const val BACK_WIN_COLS = 2
        // 数据区按有效列数平分宽度
        private const val EFFECTIVE_COLS = 49.2f

        // ★ 颜色配置
        private const val COLOR_BACK = "#1976D2"   // 后区蓝
        /**
         * Text colour of every header number cell; COLOR_WHITE and COLOR_BLUE alternate as group
         * backgrounds.
         */
        private const val COLOR_FRONT = "#D32F2F"  // 前区红
        private const val COLOR_WHITE = "#FFFFFF"
        private const val COLOR_BLUE = "#E3F2FD"

        // 表头号码分组（4组）
        val SMALL_ODD = intArrayOf(1, 3, 5, 7, 9, 11, 13, 15, 17)       // 第一行左：小奇(9个)
        val SMALL_EVEN = intArrayOf(2, 4, 6, 8, 10, 12, 14, 16)        // 第一行右：小偶(8个)
        val LARGE_EVEN = intArrayOf(18, 20, 22, 24, 26, 28, 30, 32, 34) // 第二行左：大偶(9个)
        val LARGE_ODD = intArrayOf(19, 21, 23, 25, 27, 29, 31, 33, 35)  // 第二行右：大奇(9个)

        // 分布列顺序：小奇 → 小偶 → 大偶 → 大奇
        val DIST_ORDER = SMALL_ODD + SMALL_EVEN + LARGE_EVEN + LARGE_ODD
        private const val DIST_COLS = 35  // 35个号码
    }

    // ★ 保存 JSON 里的 imgs（Banner 图片 URL 列表）
    var bannerImgs: List<String>? = null

    override val lotteryKey = LOTTERY_KEY

    /**
     * Main-looper handler; onDestroy drops all of its pending callbacks and messages.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private var bottomBarHelper: DltBottomBarHelper? = null

    // 主内容实际获得的宽高（只测一次）
    var realContentWidth = 0
    var realContentHeight = 0
    var isLayoutMeasured = false  // 标记是否已完成一次布局测量
    /**
     * Holds already-sorted data when showData runs before measurement; the layout listener draws
     * it once and clears it.
     */
    var pendingData: List<DltData>? = null  // 数据先到时暂存

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An unlicensed start finishes before the layout is inflated; the return keeps the rest of
        // setup from running on a finishing activity.
        if (!checkAuth()) {
            finish()
            return
        }

        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_dlt_style9)

        // ★ 初始化全局二维码浮窗
        setupQrOverlay()

        // The overlay views must be looked up before showLoading, which touches them null-safely.
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because the list height is set to exactly (dataRows + 2)
        // rows, so every row is meant to fit on screen.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        // The RecyclerView's size does not depend on adapter contents, and with no item animator a
        // new adapter swaps in without change animations.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        recyclerView.addItemDecoration(DltStyle9GridItemDecoration(this))

        applyTitleConfig()
        applyRecommendConfig()

        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        // 主内容宽高只测一次，立刻处理积压数据
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener can fire while the view still has zero size; it removes itself only when
        // both dimensions are positive, so later size changes are not picked up.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured = true  // 标记已测量
                    
                    // 立即设置Banner，不等pendingData
                    applyBannerConfig()
                    
                    Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                    
                    // 再设置一次Banner
                    applyBannerConfig()
                    
                    // 数据如果已经先到了，立刻渲染
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                }
            }
        })

        // Started after the listener is registered, so data may arrive either before or after
        // measurement and both orders are handled.
        loadData()
    }

    /**
     * Cancelling the AutoRefreshHelper schedule stops loadData from being triggered after the
     * activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ==================== 配置应用 ====================

    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        val config = getDisplayConfig()
        // "fancy" and the default bar each start a clock on their own date TextView; "none" hides
        // both bars, and setupDisplay then reserves no title height.
        when (config.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式9"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.GONE
            }
            else -> {
                titleBar.visibility = View.VISIBLE
                fancyTitleBar.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        val config = getDisplayConfig()
        if (!config.showRecommend) {
            recommendRow?.visibility = View.GONE
        } else {
            recommendRow?.visibility = View.VISIBLE
        }
    }

    /**
     * Banner配置：控制显示/隐藏 + 加载图片 + 自动轮播
     * - half模式：显示ViewFlipper，加载imgs，4秒自动轮播
     * - full模式：隐藏ViewFlipper
     */
    internal fun applyBannerConfig() {
        // Returns when the layout has no banner flipper.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        
        // Half mode gives the banner a fixed 35% of the measured content height, e.g. 1000 px
        // gives 350 px; weight 0 stops the LinearLayout from stretching it.
        if (getDisplayConfig().screenMode == "half") {
            // Banner 固定占主内容高度的 35%，不使用 weight
            val bannerH = (realContentHeight * 0.35f).toInt()
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerH; weight = 0f
            }.also { bannerFlipper.layoutParams = it }
            bannerFlipper.visibility = View.VISIBLE
            
            android.util.Log.d("DltStyle9Activity", "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            
            // 有图片时加载banner图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // full 模式：隐藏banner，ContentLayout占满全屏
            bannerFlipper.visibility = View.GONE
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.also { bannerFlipper.layoutParams = it }
        }
    }

    /** 加载banner图片并启动自动轮播 */
    internal fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        android.util.Log.d("DltStyle9Activity", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        // An empty or null list yields a single dark placeholder, added only when the flipper has
        // no children, so repeat calls don't stack placeholders.
        if (imgs.isNullOrEmpty()) {
            // 没有图片 → 添加一个深色占位，防止空白
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this)
                placeholder.setBackgroundColor(Color.parseColor("#1A1A2E"))
                placeholder.tag = "placeholder"
                placeholder.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(placeholder)
            }
            return
        }
        
        // ★ 已经加载过图片，不再重复加载；只有占位图时先移除
        if (flipper.childCount > 0 && flipper.getChildAt(0).tag != "placeholder") {
            android.util.Log.d("DltStyle9Activity", "Banner已加载，跳过")
            return
        }
        flipper.removeAllViews()
        
        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Each image is loaded asynchronously by Glide, which shows black while loading and
            // dark gray on failure.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            android.util.Log.d("DltStyle9Activity", "Glide加载图片: $url")
        }
        // 多张图片才启动轮播
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d("DltStyle9Activity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ==================== 数据加载 ====================

    internal fun loadData() {
        // Runs two phases in one lifecycle-bound coroutine: the cached list is shown first, then a
        // network fetch replaces it when it differs.
        val code = lotteryKey

        lifecycleScope.launch {
            val gson = Gson()
            
            // 1. 读取缓存
            val cachedData = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$code.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (_: Exception) { null }
            }
            
            if (cachedData != null) showData(cachedData)

            // 2. 加载网络数据
            try {
                val data = withContext(Dispatchers.IO) {
                    // Requests 50 periods for this device; the imgs field is read by reflection
                    // from the result's runtime class, and any failure there clears bannerImgs
                    // without failing the fetch.
                    val result = LotteryApi.getDltCompat(DeviceUtil.getDeviceCode(this@DltActivity9), 50)
                    // ★ 提取 imgs 字段（Banner 图片 URL）
                    try {
                        val imgsField = result::class.java.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        bannerImgs = imgsField.get(result) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    result.list
                }
                // 保存缓存
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$code.json", Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(data)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }

                // 网络返回后按最新 imgs 刷新 Banner
                if (isLayoutMeasured) applyBannerConfig()

                // 与缓存不同时才刷新显示
                if (data != cachedData) {
                    showData(data)
                }
            } catch (e: Exception) {
                // Rethrowing cancellation lets the coroutine stop normally when the lifecycle ends
                // instead of treating it as a network error.
                if (e is CancellationException) throw e
                // With cached data already on screen a network failure is silent; otherwise the
                // overlay is removed and a toast is shown.
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity9, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Sorting by issueNo puts the oldest period first; setupDisplay's takeLast then picks the
     * newest periods, and the miss counts run forward in time.
     */
    private fun showData(data: List<DltData>) {
        val sortedData = data.sortedBy { it.issueNo }
        
        if (sortedData.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            return
        }

        // ★ 数据加载完成时检查banner（如果布局已测量）
        if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
            // Only an empty flipper is filled here, so this adds the placeholder when no images
            // are known yet.
            if (flipper != null && flipper.childCount == 0) {
                loadBannerImages(flipper)
            }
        }

        // 如果 contentLayout 已测量完毕，立刻渲染；
        // 否则缓存数据，等宽高测量后再渲染
        if (isLayoutMeasured) {
            // Either draws now or parks the data for the layout listener; the auto refresh is
            // scheduled in both cases.
            setupDisplay(sortedData)
        } else {
            pendingData = sortedData
        }
        
        // Every call asks AutoRefreshHelper to run loadData again for the DLT type.
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.DLT) {
            loadData()
        }
    }

    // ==================== 鉴权 ====================

    private fun checkAuth(): Boolean {
        // A missing license or any status other than "active" rejects the start.
        val localAuth = AuthManager.getLocalLicense(this)
        if (localAuth == null || localAuth.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ==================== 高亮矩阵计算 ====================

    /**
     * 计算前区高亮矩阵
     * 规则：
     * 1. 同一期前区有3个及以上连号 → 这些号码高亮
     * 2. 同一号码连续出现3期及以上 → 这些期的该号码高亮
     */
    private fun calculateHighlightMatrix(data: List<DltData>): Array<BooleanArray> {
        val periodCount = data.size
        val matrix = Array(periodCount) { BooleanArray(DIST_COLS + 1) }

        // 前区：同期连号3个+
        for (periodIdx in 0 until periodCount) {
            val numbers = data[periodIdx].frontNumbers.sorted()
            if (numbers.size < 3) continue
            var i = 0
            while (i < numbers.size) {
                var consecutive = i
                // Extends a run while the next sorted number is one higher; e.g. [3,4,5,9,10]
                // gives run 3-5 (length 3, highlighted) and 9-10 (length 2, not highlighted).
                while (consecutive < numbers.size - 1 && numbers[consecutive + 1] == numbers[consecutive] + 1) consecutive++
                if (consecutive - i + 1 >= 3) for (r in i..consecutive) matrix[periodIdx][numbers[r]] = true
                i = consecutive + 1
            }
        }

        // ★ 同号连续3期+：所有号码逐号追踪
        for (num in 1..35) {
            // streak holds the first period index of the current run of appearances, or -1 when
            // there is none.
            var streak = -1
            for (idx in 0 until periodCount) {
                if (data[idx].frontNumbers.contains(num)) {
                    if (streak == -1) streak = idx
                } else {
                    if (streak != -1) {
                        // E.g. a number present in periods 2, 3 and 4 and absent in 5 gives len =
                        // 5 - 2 = 3, so rows 2..4 are marked.
                        val len = idx - streak
                        if (len >= 3) for (r in streak until idx) matrix[r][num] = true
                        streak = -1
                    }
                }
            }
            // A run that lasts to the last period never meets an absence, so it is closed here.
            if (streak != -1) {
                val len = periodCount - streak
                if (len >= 3) for (r in streak until periodCount) matrix[r][num] = true
            }
        }

        return matrix
    }

    // ==================== 遗漏值矩阵计算 ====================

    private fun calculateMissMatrix(data: List<DltData>): List<IntArray> {
        val matrix = mutableListOf<IntArray>()
        // Carries each number's count of periods since its last front appearance from row to row;
        // index 0 is unused.
        val currentMiss = IntArray(36) { 0 }
        
        data.forEach { item ->
            val row = IntArray(36)
            for (num in 1..35) {
                // E.g. a number absent in the first three periods gets 1, 2, 3 and then 0 in the
                // period where it appears.
                if (item.frontNumbers.contains(num)) {
                    currentMiss[num] = 0
                    row[num] = 0
                } else {
                    currentMiss[num]++
                    row[num] = currentMiss[num]
                }
            }
            matrix.add(row)
        }
        return matrix
    }

    // ==================== setupDisplay：核心布局函数 ====================

    internal fun setupDisplay(allData: List<DltData>) {
        // Assumes realContentWidth and realContentHeight are already measured; every size below
        // derives from them.
        val density = resources.displayMetrics.density
        
        // 1. 计算Banner、标题栏、底栏占用的高度
        val bannerHeight = if (getDisplayConfig().screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        
        val titleBarHeight = if (getDisplayConfig().titleStyle != "none") {
            val view = if (getDisplayConfig().titleStyle == "fancy") 
                findViewById<View>(R.id.fancyTitleBar) 
            else 
                findViewById<View>(R.id.titleBar)
            val h = view.height
            // Falls back to 50 dp when the bar has not been laid out yet.
            if (h <= 0) (50 * density).toInt() else h
        } else 0
        
        val footerBar = findViewById<View>(R.id.footerBar)
        // Same fallback idea, 48 dp, for an unmeasured footer.
        val footerHeight = footerBar.height.let { if (it <= 0) (48 * density).toInt() else it }
        
        // 2. 数据行最小高度
        val minDataHeight = (MIN_ROW_HEIGHT_DP * density).toInt()

        // 扣除Banner、标题栏和底栏后的可用高度
        val availableHeight = (realContentHeight - bannerHeight - titleBarHeight - footerHeight)
            .coerceAtLeast(minDataHeight * 5)
        
        // 3. 按可用高度限制最大行数
        val maxRows = minOf(availableHeight / minDataHeight - 4, MAX_DISPLAY_ROWS)

        // Example at density 1.5: content 1080, title 75, footer 72, no banner gives available
        // 933, minDataHeight 39, maxRows = 933 / 39 - 4 = 19; a configured 30 becomes 19, and 0
        // means "as many as fit". The floor of 5 × minDataHeight keeps maxRows at least 1.
        val displayRows = if (getDisplayConfig().displayRows > 0) {
            minOf(getDisplayConfig().displayRows, maxRows).coerceAtLeast(1)
        } else {
            maxRows.coerceAtLeast(1)
        }
        // Never more rows than there are periods, and at least 1.
        val dataRows = minOf(allData.size, displayRows).coerceAtLeast(1)

        // With the data sorted ascending, this takes the newest dataRows periods.
        val allPeriods = allData.takeLast(dataRows)
        // RecyclerView行数：数据行 + 2
        val recyclerRows = dataRows + 2
        
        // 4. 行高：可用高度平分为 dataRows + 4 份，余数归表头
        val totalUnitsForRowH = dataRows + 4
        // Four extra units are two header rows plus the two extra RecyclerView rows; e.g. 933 / 23
        // = 40 with remainder 13, and header (40 + 13) + 40 + list 21 × 40 adds up to exactly 933.
        val rowHeight = availableHeight / totalUnitsForRowH
        val remainderPx = availableHeight - totalUnitsForRowH * rowHeight
        
        // 左侧期号列宽（基于实测宽度）
        val headerIssueWidth = (realContentWidth / 51.2f * 2f).toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())
        
        // Issue column = width / 51.2 × 2, clamped to 20..80 dp, and the rest is split into 49.2
        // units; e.g. width 1920 gives 75 px and (1920 - 75) / 49.2 ≈ 37.5 px, so the info column
        // is 67.5 px.
        var dataColWidth = ((realContentWidth - headerIssueWidth) / EFFECTIVE_COLS)
        var infoColWidth = dataColWidth * INFO_COL_FACTOR
        
        // 文字大小（基于行高）
        val dataTextSize = (rowHeight * 0.92f)
        // Text sizes follow row height: at 40 px, data text is 36.8 px and header text 24.8 px.
        val headerTextSize = (rowHeight * 0.62f)
        
        Log.d(TAG, "screenW=${realContentWidth} availH=${availableHeight} dataRows=${dataRows} rowH=${rowHeight}")
        
        // 5. 设置表头：期号格占两行高度加余数
        val headerIssueView = findViewById<View>(R.id.headerIssue)
        val issueParams = headerIssueView.layoutParams
        issueParams.width = headerIssueWidth
        // The issue cell spans both header rows, so it takes two row heights plus the remainder
        // given to the top row.
        issueParams.height = rowHeight * 2 + remainderPx
        headerIssueView.layoutParams = issueParams
        // ★ 关闭 includeFontPadding，文字按格高自动缩放
        (headerIssueView as? TextView)?.let {
            it.includeFontPadding = false
            it.setPadding(0, 0, 0, 0)
            // Auto-size keeps the label between 8 px and 80% of a row (at least 10 px) in 1 px
            // steps so it fits the cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                it, 8, (rowHeight * 0.80f).toInt().coerceAtLeast(10), 1,
                TypedValue.COMPLEX_UNIT_PX
            )
        }

        // 表头顶行高度 = 行高 + 余数
        val headerTopRow = findViewById<View>(R.id.headerTopRow)
        headerTopRow.layoutParams.height = rowHeight + remainderPx
        headerTopRow.requestLayout()

        // 分布表头行高度=rowHeight
        val headerDistGroup = findViewById<LinearLayout>(R.id.headerDistSmallOdd)?.parent as? View
        // The number header row is found as the parent of the small-odd group; a missing view or a
        // non-View parent just skips the resize.
        headerDistGroup?.apply {
            layoutParams.height = rowHeight
            requestLayout()
        }

        // RecyclerView高度 = (dataRows+2) × 行高
        val recyclerParams = recyclerView.layoutParams as LinearLayout.LayoutParams
        // Fixed height with weight 0 so the list ends exactly where availableHeight does.
        recyclerParams.height = recyclerRows * rowHeight
        recyclerParams.weight = 0f
        recyclerView.layoutParams = recyclerParams
        
        // 6. 填充分布表头
        createDistHeaders(headerTextSize, dataColWidth)
        
        // 7. 计算冷热号
        val hotCold = calculateHotCold(allPeriods)
        
        // 8. 遗漏值矩阵
        val missMatrix = if (getDisplayConfig().showMissCount) calculateMissMatrix(allPeriods) else null
        
        // 8.5 计算高亮矩阵
        val highlightMatrix = calculateHighlightMatrix(allPeriods)
        
        // 9. 创建 Adapter 并设置 RecyclerView
        val adapter = DltStyle9Adapter(
            allPeriods,
            hotCold.hotFront, hotCold.hotBack,
            hotCold.coldFront, hotCold.coldBack,
            dataTextSize, dataColWidth, infoColWidth, rowHeight, headerIssueWidth,
            getDisplayConfig().showMissCount, missMatrix, highlightMatrix
        )
        // A new adapter is built on every render; missMatrix is null when miss counts are switched
        // off.
        recyclerView.adapter = adapter
        
        // 10. 更新底部辅助栏数据
        if (getDisplayConfig().showRecommend) {
            // The helper gets the same period slice and row height so the footer lines up with the
            // table.
            bottomBarHelper?.setup(this, allPeriods, rowHeight)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, allPeriods, rowHeight)
        }
        
        hideLoading()
    }

    /**
     * One number per zone, and since zones don't overlap each front set has exactly 7 entries and
     * each back set exactly 3.
     */
    data class HotColdNumbers(
        val hotFront: Set<Int>,
        val hotBack: Set<Int>,
        val coldFront: Set<Int>,
        val coldBack: Set<Int>
    )

    /**
     * Counts appearances and records each number's last period index; front numbers must lie in
     * 1..35 and back numbers in 1..12 for the arrays.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // 前区：7组 × 5个号码 = 35个，每组选1个
        // 例如：第1组1-5，第2组6-10...第7组31-35
        val frontCount = IntArray(36) { 0 }
        val frontLastAppear = IntArray(36) { -1 }
        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { n ->
                frontCount[n]++
                frontLastAppear[n] = idx
            }
        }

        val hotFront = mutableSetOf<Int>()
        val coldFront = mutableSetOf<Int>()
        // 7组，每组5个号码；按出现次数排序，次数相同时按最近出现位置排序
        for (group in 0 until FRONT_ZONE_COUNT) {
            val zoneStart = group * FRONT_ZONE_SIZE + 1  // 1, 6, 11, 16, 21, 26, 31
            // Hot is the highest count, with ties going to the most recent appearance; the sort is
            // stable, so numbers never seen (-1) stay in ascending order. E.g. zone 1-5 with
            // counts 3,5,5,0,1 and last 9,7,8,-1,4 gives hot 3.
            hotFront.add((zoneStart until zoneStart+FRONT_ZONE_SIZE).toList()
                .sortedWith(compareByDescending<Int> { num -> frontCount[num] }
                    .thenByDescending { num -> frontLastAppear[num] })
                .first())
            // Cold is the lowest count, with ties going to the oldest appearance; the same example
            // gives cold 4.
            coldFront.add((zoneStart until zoneStart+FRONT_ZONE_SIZE).toList()
                .sortedWith(compareBy<Int> { num -> frontCount[num] }
                    .thenBy { num -> frontLastAppear[num] })
                .first())
        }

        // 后区：3组 × 4个号码 = 12个，每组选1个
        // 例如：第1组1-4，第2组5-8，第3组9-12
        val backCount = IntArray(13) { 0 }
        val backLastAppear = IntArray(13) { -1 }
        data.forEachIndexed { idx, item ->
            item.backNumbers.forEach { n ->
                backCount[n]++
                backLastAppear[n] = idx
            }
        }

        val hotBack = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        // 3组，每组4个号码
        for (group in 0 until BACK_ZONE_COUNT) {
            val zoneStart = group * BACK_ZONE_SIZE + 1  // 1, 5, 9
            hotBack.add((zoneStart until zoneStart+BACK_ZONE_SIZE).toList()
                .sortedWith(compareByDescending<Int> { num -> backCount[num] }
                    .thenByDescending { num -> backLastAppear[num] })
                .first())
            coldBack.add((zoneStart until zoneStart+BACK_ZONE_SIZE).toList()
                .sortedWith(compareBy<Int> { num -> backCount[num] }
                    .thenBy { num -> backLastAppear[num] })
                .first())
        }

        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    /**
     * 填充四组分布表头
     */
    private fun createDistHeaders(textSize: Float, colWidth: Float) {
        // 动态计算scaleX，确保“00”不被裁剪
        val tempPaint = Paint()
        tempPaint.textSize = textSize
        val testWidth = tempPaint.measureText("00")
        // The width of "00" at the header size fixes a horizontal scale that fills 95% of a
        // column; e.g. column 37.5 px and "00" 30 px gives 1.1875, clamped to 0.25..1.5.
        val scaleX = (colWidth * 0.95f / testWidth).coerceIn(0.25f, 1.5f)

        // 第一行：小奇（白色背景）左 | 小偶（蓝色背景）右
        val headerSmallOdd = findViewById<LinearLayout>(R.id.headerDistSmallOdd)
        fillHeaderGroup(headerSmallOdd, SMALL_ODD, textSize, scaleX, COLOR_WHITE)
        val headerSmallEven = findViewById<LinearLayout>(R.id.headerDistSmallEven)
        fillHeaderGroup(headerSmallEven, SMALL_EVEN, textSize, scaleX, COLOR_BLUE)
        // 第二行：大偶（白色背景）左 | 大奇（蓝色背景）右
        val headerLargeEven = findViewById<LinearLayout>(R.id.headerDistLargeEven)
        fillHeaderGroup(headerLargeEven, LARGE_EVEN, textSize, scaleX, COLOR_WHITE)
        val headerLargeOdd = findViewById<LinearLayout>(R.id.headerDistLargeOdd)
        fillHeaderGroup(headerLargeOdd, LARGE_ODD, textSize, scaleX, COLOR_BLUE)
    }

    // 填充表头号码格，背景色由参数指定，边框由 BorderTextView 绘制
    private fun fillHeaderGroup(
        group: LinearLayout,
        nums: IntArray,
        textSize: Float,
        scaleX: Float,
        bgColor: String
    ) {
        // Clearing first lets setupDisplay run again on a refresh without stacking duplicate
        // cells.
        group.removeAllViews()
        nums.forEach { n ->
            val tv = BorderTextView(this).apply {
                // Zero width with weight 1 splits the group's width evenly among its numbers;
                // "%02d" turns 7 into "07".
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = "%02d".format(n)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(Color.parseColor(COLOR_FRONT))
                // ★ 使用正常字体显示
                this.setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setBorderAndBackground(Color.parseColor(bgColor))
                textScaleX = scaleX
            }
            group.addView(tv)
        }
    }

    private fun showLicenseDialog(expireDate: String?) {
        runOnUiThread {
            val deviceCode = DeviceUtil.getDeviceCode(this)
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("您的试用期已结束\n\n设备码: $deviceCode\n到期时间: ${expireDate ?: "未知"}\n\n请联系管理员续费")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    internal fun hideLoading() {
        val ol = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and restores alpha 1 so a later
        // showLoading appears opaque.
        ol.animate().alpha(0f).setDuration(300).withEndAction {
            ol.visibility = View.GONE
            ol.alpha = 1f
        }.start()
    }
}
