/*
 * Shows a full-screen trend grid of past draws, with 35 front-zone and 12 back-zone number
 * columns, an issue column, a title bar, a footer bar and an optional banner. onCreate checks the
 * license, builds the views and starts loadData. A global-layout listener records the real size of
 * the content area. loadData shows cached JSON first, then fetches from LotteryApi, rewrites the
 * cache and redraws if the list changed. Any data that arrives before the size is known waits in
 * pendingData. setupDisplay then divides the measured height and width into rows and cells and
 * hands them to DltAdapter3 and DltBottomBarHelper.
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
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter3
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration3
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Depends on BaseLotteryActivity for displayConfig, setupQrOverlay and setClockJob, which are read
 * here but set up elsewhere.
 */
class DltActivity3 : BaseLotteryActivity() {

    /**
     * Used to build the cache file name, so this value gives "cache_dlt.json".
     */
    override val lotteryKey: String = "dlt"

    companion object {
        private const val TAG = "DltActivity3"
        private const val LOTTERY_KEY = "dlt"
        /**
         * Upper limit on the number of draw rows, applied even when the screen could fit more.
         */
        private const val MAX_DISPLAY_ROWS = 40

        private const val FRONT_COLS = 35           // 前区 01-35
        private const val BACK_COLS = 12            // 后区 01-12
        /**
         * Equal to FRONT_COLS + BACK_COLS (35 + 12) and used to split the width into number cells.
         */
        private const val TOTAL_COLS = 47           // 总列数

        /**
         * Smallest row height, in dp, used to estimate how many rows fit. It does not set the
         * final row height.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        private const val COLOR_FRONT_HEADER = "#1A1A1A"     // 前区号码 文字色
        private const val COLOR_BACK_HEADER = "#1565C0"      // 后区号码 文字色（深蓝）
        private const val COLOR_STRIPE = "#E3F2FD"            // 交替浅蓝条纹
        private const val COLOR_WHITE = "#FFFFFF"
    }

    // ===============================
    // UI
    // ===============================
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Both sizes stay 0 until the layout listener in onCreate fills them, and setupDisplay divides
     * by them, so it only runs after isLayoutMeasured is true.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds sorted data that arrives before measurement. The layout listener consumes it once and
     * then clears it.
     */
    private var pendingData: List<DltData>? = null
    /**
     * Filled by reflection in loadData on the IO dispatcher and read when the banner is built.
     */
    var bannerImgs: List<String>? = null  // 从后台API获取的Banner图片列表

    private var bottomBarHelper: DltBottomBarHelper? = null

    // ===============================
    // 生命周期
    // ===============================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so an activity without a license never inflates its views
        // or starts a load.
        if (!checkAuth()) { finish(); return }

        // Keeps the screen on and hides the status bar, for use as an unattended display.
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.activity_dlt3)
        setupQrOverlay()

        // 立即显示加载动画
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay or an empty or error path calls hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleStyle()   // 根据 titleStyle 切换标题栏样式

        recyclerView = findViewById(R.id.recyclerView)
        // Scrolling is disabled because setupDisplay sizes the list to hold exactly the rows it
        // displays.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        // The 5 and 4 are the same group sizes that createNumberHeader uses to stripe the front
        // and back headers.
        recyclerView.addItemDecoration(
            DltGridItemDecoration3(this, FRONT_COLS, BACK_COLS, 5, 4)
        )

        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        // Must run before the bottom bar is drawn; it only hides footer children and never shows
        // them again.
        applyRecommendVisibility()
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    // The listener removes itself on the first pass where both sizes are non-zero,
                    // so the banner setup and the pending render each run only once.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true

                    // 布局测量完成后，调用applyBannerConfig处理banner加载
                    applyBannerConfig()

                    // Renders data that loadData produced before the size was known.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                }
            }
        })
        // Starts before measurement on purpose; results that come back early go to pendingData.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the bottom bar and cancels the auto-refresh scheduled by loadData, so loadData
        // is not called again on a finished activity.
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        AutoRefreshHelper.cancel()
    }

    // 根据屏幕模式配置Banner区域
    private fun applyBannerConfig() {
        // Returns quietly when the layout has no banner view.
        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        val isHalf = displayConfig.screenMode == "half"
        if (isHalf) {
            // 半屏：高度设为内容区的35%
            val bannerHeightPx = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeightPx
            params.weight = 0f  // 取消权重，用固定高度
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeightPx, bannerImgs=${bannerImgs?.size}")
            // On the first layout the network result may not have arrived yet; loadData retries
            // the banner load once bannerImgs is set.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // 全屏：不显示横幅
            bannerFlipper.visibility = View.GONE
            // 同时确保布局权重不占用空间
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    // 加载Banner图片
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${bannerFlipper.childCount}")
        val imgs = bannerImgs
        // With no image list, adds at most one plain colored view so the flipper is not empty.
        if (imgs.isNullOrEmpty()) {
            // 后台没有配置Banner图片，添加占位符
            if (bannerFlipper.childCount == 0) {
                val iv = ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                bannerFlipper.addView(iv)
            }
            return
        }

        // 如果已经加载过，不再重复加载
        if (bannerFlipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        // 加载网络图片
        imgs.forEach { url ->
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            bannerFlipper.addView(iv)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // 多张图片时启动轮播动画
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    private fun applyTitleStyle() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val frontZoneRow  = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val backZoneRow   = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue   = findViewById<View>(R.id.headerIssue)

        // Any value other than "none" or "fancy" falls through to the standard title bar and its
        // clock.
        when (displayConfig.titleStyle) {
            "none" -> {
                titleBar.visibility = View.GONE
            }
            "fancy" -> {
                titleBar.visibility      = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                // 设置开奖期号表头及前区/后区分区行的样式
                applyFancyZoneRows(frontZoneRow, backZoneRow, headerIssue)
                // 启动时钟
                setClockJob(ClockTextHelper.start(this, findViewById<android.widget.TextView>(R.id.tvDate_fan)))
            }
            else -> {
                // 默认：显示标准标题栏
                titleBar?.visibility      = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * 花式标题样式：设置开奖期号表头与前区/后区分区行的背景色，
     * 并在分区行中显示分区说明文字。
     */
    private fun applyFancyZoneRows(
        frontZoneRow: LinearLayout?,
        backZoneRow: LinearLayout?,
        headerIssue: View?
    ) {
        headerIssue?.setBackgroundColor(-2321136)  // 0xFFDC9510 金色

        // 前区行：金色背景 + 白色加粗文字
        frontZoneRow?.apply {
            // Clearing first means that a repeated call replaces the label instead of adding a
            // second one.
            removeAllViews()
            setBackgroundColor(-2321136)   // 0xFFDC9510 金色

            val tv = TextView(context).apply {
                text = "前  区      35  选  5"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
                paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000)  // 细微阴影增加立体感
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            addView(tv)
        }

        // 后区行：金色背景 + 白色加粗文字
        backZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(-2321136)   // 0xFFDC9510 金色

            val tv = TextView(context).apply {
                text = "后  区      12  选  2"
                textSize = 13f
                setTextColor(android.graphics.Color.WHITE)
                paint.isFakeBoldText = true
                gravity = android.view.Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0x44000000)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            addView(tv)
        }
    }

    /**
     * 在标题栏的直接子View中查找文字包含"走势图"的 TextView，
     * 时间 TextView（tvTime）和日期 TextView（tvDate）不算在内
     */
    private fun findTitleTextView(titleBar: View): TextView? {
        // Only direct children are checked. The date and time views are excluded, even if their
        // text contains the matched word.
        if (titleBar is ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val child = titleBar.getChildAt(i)
                if (child is TextView && child.id != R.id.tvDate && child.id != R.id.tvTime) {
                    val text = child.text?.toString()
                    if (text?.contains("走势图") == true) {
                        return child
                    }
                }
            }
        }
        return null
    }

    /**
     * Footer children 2 and 3 are hidden by index; the childCount checks keep a shorter footer
     * from throwing.
     */
    private fun applyRecommendVisibility() {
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

    // ═══════════════════════════════════════════════════════════
    // 数据
    // ═══════════════════════════════════════════════════════════

    private fun loadData() {
        val key = lotteryKey  // 彩种key，用作缓存文件名
        val cacheFile = "cache_$key.json"
        // Tied to lifecycleScope, so the load is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            val gson = Gson()
            // A missing, unreadable or malformed cache file becomes null instead of failing the
            // load.
            val cached: List<DltData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput(cacheFile).bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson(json, type)
                } catch (_: Exception) { null }
            }
            // The cache is shown before the network call, so the screen fills quickly even when
            // offline.
            cached?.let { c ->
                val sorted = c.sortedBy { it.issueNo }
                if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity3, "暂无数据", Toast.LENGTH_SHORT).show() }
                else {
                    // 缓存数据加载时，如果布局已测量且为半屏，加载Banner
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // Covers a measured half-screen layout whose banner was not loaded yet,
                        // because bannerImgs had no images earlier.
                        val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                            loadBannerImages(flipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    // Each successful render schedules loadData again, which keeps the refresh
                    // cycle running until onDestroy cancels it.
                    AutoRefreshHelper.schedule(this@DltActivity3, AutoRefreshHelper.LotteryType.DLT, { loadData() })
                }
            }
            // The network path always runs, even when the cache was already shown.
            try {
                val data: List<DltData> = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity3)
                    val response = LotteryApi.getDltCompat(deviceCode, 50)
                    // 保存服务器返回的Banner图片列表
                    try {
                        // The image list is read by reflection from a field named "imgs". If the
                        // field is missing or has another type, bannerImgs becomes null and the
                        // draw list is still used.
                        val imgsField = response.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        val imgs = imgsField.get(response) as? List<String>
                        bannerImgs = imgs
                    } catch (_: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }
                // Writing the cache is best effort; a failure is only logged and does not stop the
                // render.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput(cacheFile, MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(data)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }
                // Uses list equality, so a response equal to the cache causes no second render or
                // second schedule call.
                if (data != cached) {
                    val sorted = data.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) { hideLoading(); Toast.makeText(this@DltActivity3, "暂无数据", Toast.LENGTH_SHORT).show() }
                    else {
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@DltActivity3, AutoRefreshHelper.LotteryType.DLT, { loadData() })
                    }
                }
            } catch (e: Exception) {
                // Rethrown so that coroutine cancellation is not treated as a network error.
                if (e is CancellationException) throw e
                // The error message appears only when no cache was shown; otherwise the cached
                // grid stays on screen without a warning.
                if (cached == null) { hideLoading(); Toast.makeText(this@DltActivity3, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 授权校验
    // ═══════════════════════════════════════════════════════════
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A null license, or any status other than "active", fails the check.
        return license != null && license.status == "active"
    }

    // ═══════════════════════════════════════════════════════════
    // UI 渲染
    // ═══════════════════════════════════════════════════════════

    private fun setupDisplay(allData: List<DltData>) {
        // Splits the measured content area between the header rows, the list rows and the columns.
        // Example: density 2, full screen, title 100 px, footer 96 px and height 1080 give an
        // available height of 884 px.
        val density = resources.displayMetrics.density

        val displayData: List<DltData>
        val finalDataSize: Int
        val actualCellWidth: Int
        val totalRowHeight: Int
        val dataRowHeight: Int
        
        // 获取布局参数
        val availableWidth = realContentWidth
        // Uses the measured bar height when it is non-zero; otherwise a dp fallback (56 dp fancy,
        // 50 dp standard), because the bar may not have been laid out yet.
        val titleHeight = when (displayConfig.titleStyle) {
            "none" -> 0
            "fancy" -> (findViewById<View>(R.id.fancyTitleBar).height.takeIf { it > 0 } ?: (56 * density).toInt())
            else -> (findViewById<View>(R.id.titleBar).height.takeIf { it > 0 } ?: (50 * density).toInt())
        }
        val footerHeight = (findViewById<View>(R.id.footerBar).height.takeIf { it > 0 } ?: (48 * density).toInt())
        val bottomBannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // In half mode the banner share is removed as well, so the grid fits above it.
        val availableHeight = realContentHeight - bottomBannerHeight - titleHeight - footerHeight
        // 按最小行高估算可显示的期数（扣除4行表头/统计行）
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Four rows are kept for the headers and extras. Example: 884 / 52 = 17, minus 4 gives 13,
        // below the cap of 40. On a very small screen this can be zero or negative, which
        // coerceAtLeast later raises to 1.
        val maxRows = Math.min(availableHeight / minRowHeight - 4, MAX_DISPLAY_ROWS)
        
        // 优先使用用户配置，否则用计算值
        val userRows = displayConfig.displayRows
        // A positive user setting can reduce the number of rows but never go over what fits.
        val gridRows = if (userRows > 0) Math.min(userRows, maxRows) else maxRows
        
        // 确保实际期号数不超过配置
        val safeRows = gridRows.coerceAtLeast(1)
        // At least one row is shown, and never more rows than there are draws.
        val actualGridRows = Math.min(allData.size, safeRows).coerceAtLeast(1)
        // The input is sorted by issue, so takeLast keeps the most recent draws.
        displayData = allData.takeLast(actualGridRows)
        finalDataSize = actualGridRows
        
        // 计算行高和列宽
        val contentTotalRows = finalDataSize + 2
        // The list holds the draw rows plus two extra rows; the other two rows of totalRows go to
        // the zone row and the number-header row.
        val totalRows = contentTotalRows + 2
        // Integer division. Example: 900 px over 17 rows gives 52 px per row and a remainder of 16
        // px, which is added to the header heights below so the stack fills the height exactly.
        totalRowHeight = availableHeight / totalRows
        val remainingHeight = availableHeight - totalRowHeight * totalRows
        dataRowHeight = totalRowHeight
        
        // 开奖期号列按 2 个虚拟列宽计算
        val periodVirtualCols = 2.0f
        val totalVirtualCols = TOTAL_COLS.toFloat() + periodVirtualCols
        // The issue column counts as two of 49 virtual columns, clamped to 20–80 dp. Example:
        // width 1920 gives 1920 / 49 × 2 ≈ 78 px.
        actualCellWidth = ((availableWidth / totalVirtualCols) * 2.0f)
            .toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())
        // Number cells share what is left of the width. Example: (1920 − 78) / 47 ≈ 39.2 px each.
        val numberRemainingWidth = availableWidth - actualCellWidth
        val numberCellWidth = numberRemainingWidth / TOTAL_COLS.toFloat()

        // 计算号码文字大小（与行高同步）
        val numberTextSize = dataRowHeight * 0.92f
        val headerTextSize = totalRowHeight * 0.62f

        android.util.Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$userRows(实际=$actualGridRows) screen=${displayConfig.screenMode}")

        // 开奖期号表头占两行高度，余数高度补在表头上
        val issueHeaderHeight = totalRowHeight * 2 + remainingHeight

        // The issue header covers two rows plus the remainder, to the left of the zone row and the
        // number header.
        val headerIssue = findViewById<View>(R.id.headerIssue)
        headerIssue.layoutParams = headerIssue.layoutParams.apply {
            width = actualCellWidth; height = issueHeaderHeight
        }
        (headerIssue as? TextView)?.apply {
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // Auto-size text from 8 px up to 80% of one row, with a minimum of 10 px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 8, (totalRowHeight * 0.8f).toInt().coerceAtLeast(10), 1, android.util.TypedValue.COMPLEX_UNIT_PX)
        }
        listOf(R.id.headerFrontZoneRow, R.id.headerBackZoneRow).forEach {
            // The zone rows also take the remainder, matching the extra height on the issue
            // header.
            findViewById<View>(it).let { v -> v.layoutParams.height = totalRowHeight + remainingHeight; v.requestLayout() }
        }
        listOf(R.id.headerFront, R.id.headerBack).forEach {
            findViewById<View>(it).let { v -> v.layoutParams.height = totalRowHeight; v.requestLayout() }
        }

        val rvLP = recyclerView.layoutParams as LinearLayout.LayoutParams
        // A fixed height with weight 0 gives the list exactly contentTotalRows rows. This matches
        // the disabled scrolling.
        rvLP.height = contentTotalRows * totalRowHeight; rvLP.weight = 0f; recyclerView.layoutParams = rvLP

        // The header cells use the same number-cell width as the adapter, so the columns line up.
        createNumberHeader(headerTextSize, numberCellWidth.toFloat())

        // 使用实际显示的数据计算热号/冷号
        val (hotFront, hotBack, coldFront, coldBack) = calculateHotCold(displayData)
        // Hot and cold counts come only from the rows on screen, so they change with the row
        // count.
        recyclerView.adapter = DltAdapter3(
            displayData, hotFront, hotBack, coldFront, coldBack,
            numberTextSize, numberCellWidth.toFloat(), dataRowHeight, actualCellWidth,
            displayConfig.showMissCount
        )

        // 底部栏高亮对齐，传入实际显示的数据
        bottomBarHelper?.setup(this, displayData, dataRowHeight)

        // The overlay is hidden only after a full render.
        hideLoading()
    }

    /**
     * Each array is indexed directly by ball number; index 0 is unused.
     */
    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    /**
     * Hot counts how often each number appears. Cold counts the draws since its last appearance.
     * Example: with 3 draws and number 7 at indices 0 and 2, hot is 2 and cold is 2 − 2 = 0; a
     * number that never appears gets cold = 3.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val hotFront = IntArray(FRONT_COLS + 1)
        val hotBack = IntArray(BACK_COLS + 1)
        val frontLast = IntArray(FRONT_COLS + 1) { -1 }
        val backLast = IntArray(BACK_COLS + 1) { -1 }
        /**
         * Numbers outside the valid range are ignored instead of overflowing the arrays.
         */
        data.forEachIndexed { i, d ->
            d.frontNumbers.forEach { n -> if (n in 1..FRONT_COLS) { hotFront[n]++; frontLast[n] = i } }
            d.backNumbers.forEach { n -> if (n in 1..BACK_COLS) { hotBack[n]++; backLast[n] = i } }
        }
        /**
         * On an empty list lastIdx is −1, but every number is then unseen and gets 0.
         */
        val lastIdx = data.size - 1
        // 冷号：距最近一次出现的期数，从未出现则为总期数
        val coldFront = IntArray(FRONT_COLS + 1)
        for (n in 1..FRONT_COLS) coldFront[n] = if (frontLast[n] == -1) data.size else lastIdx - frontLast[n]
        val coldBack = IntArray(BACK_COLS + 1)
        for (n in 1..BACK_COLS) coldBack[n] = if (backLast[n] == -1) data.size else lastIdx - backLast[n]
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    private fun createNumberHeader(textSizePx: Float, cellWidthPx: Float) {
        val layoutFront = findViewById<LinearLayout>(R.id.headerFront)
        val layoutBack = findViewById<LinearLayout>(R.id.headerBack)
        layoutFront.removeAllViews(); layoutBack.removeAllViews()
        val dummy = Paint().apply { textSize = textSizePx }
        // Stretches or squeezes "00" to fill 95% of a cell, clamped to 0.25–1.5. Example: a 39 px
        // cell with "00" measuring 50 px gives about 0.74.
        val textScaleX = (cellWidthPx * 0.95f / dummy.measureText("00")).coerceIn(0.25f, 1.5f)
        for (n in 1..FRONT_COLS) {
            // Front stripes change every 5 numbers, starting white; back stripes below change
            // every 4, starting with the stripe color.
            val zone = (n - 1) / 5
            val bgColor = Color.parseColor(if (zone % 2 == 0) COLOR_WHITE else COLOR_STRIPE)
            layoutFront.addView(makeHeaderCell(n, textSizePx, textScaleX, Color.parseColor(COLOR_FRONT_HEADER), bgColor))
        }
        for (n in 1..BACK_COLS) {
            val zone = (n - 1) / 4
            val bgColor = Color.parseColor(if (zone % 2 == 0) COLOR_STRIPE else COLOR_WHITE)
            layoutBack.addView(makeHeaderCell(n, textSizePx, textScaleX, Color.parseColor(COLOR_BACK_HEADER), bgColor))
        }
    }

    private fun makeHeaderCell(num: Int, sizePx: Float, textScaleX: Float, textColor: Int, bgColor: Int): BorderTextView {
        return BorderTextView(this).apply {
            // Width 0 with weight 1 gives each header cell an equal share of its row.
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            text = "$num"; setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx); setTextColor(textColor)
            setTypeface(null, Typeface.NORMAL); gravity = Gravity.CENTER; maxLines = 1
            includeFontPadding = false; setPadding(0, 0, 0, 0)
            setBorderAndBackground(bgColor)
            this.textScaleX = textScaleX
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 加载动画控制
    // ═══════════════════════════════════════════════════════════

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Does nothing until onCreate has found the overlay.
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then restores alpha to 1, so the next showLoading appears fully
        // opaque.
        overlay.animate()
            .alpha(0f).setDuration(300)
            .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }
            .start()
    }
}
