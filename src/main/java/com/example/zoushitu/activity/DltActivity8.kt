/*
 * Displays a scroll-free history table of "dlt" draws that fills the measured content area, with
 * optional title, banner and recommendation areas. onCreate checks the local license, builds the
 * views and registers a one-shot layout listener that records the content size. It then calls
 * loadData, which renders cached JSON first and then the network result. Any list that arrives
 * before measurement is parked in pendingData and drawn by the listener. setupDisplay turns the
 * measured size into a row height and cell widths, builds both header strips, and passes per-draw
 * sums, amplitudes and hot/cold sets to the adapter.
 */
package com.example.zoushitu.activity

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
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle8Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle8GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity8 : BaseLotteryActivity() {

    /**
     * Used by loadData to name the cache file, giving "cache_dlt.json".
     */
    override val lotteryKey: String = "dlt"
    /**
     * Bound to the main looper so posted runnables may touch views; onDestroy clears every
     * callback it holds.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var timeUpdateRunnable: Runnable? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    /**
     * Filled from the network response inside loadData and read by the banner methods; stays null
     * when the response carries no image list.
     */
    private var bannerImgs: List<String>? = null

    private var bottomBarHelper: DltBottomBarHelper? = null
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Stays false and both sizes stay 0 until the layout listener sees a non-zero size;
     * setupDisplay relies on these sizes.
     */
    private var isLayoutMeasured = false
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Holds the newest sorted list that arrived before measurement; the listener renders it once
     * and clears it.
     */
    private var pendingData: List<DltData>? = null

    companion object {
        private const val TAG = "DltStyle8Activity"
        private const val LOTTERY_KEY = "dlt"

        /**
         * Seven front zones of five numbers cover 1..35 and three back zones of four cover 1..12;
         * calculateHotCold picks one hot and one cold number per zone.
         */
        private const val FRONT_ZONE_COUNT = 7
        private const val FRONT_ZONE_SIZE = 5
        private const val FRONT_WIN_COLS = 5
        private const val BACK_ZONE_COUNT = 3
        private const val BACK_ZONE_SIZE = 4
        private const val BACK_WIN_COLS = 2
        private const val SUM_DIST_COLS = 21
        private const val TAIL_DIST_COLS = 10
        private const val INFO_COLS = 6
        private const val INFO_COL_FACTOR = 1.8f
        /**
         * Grid width is divided by this to get one cell width, so header cells and table cells
         * share the same unit.
         */
        private const val EFFECTIVE_COLS = 48.8f

        /**
         * Each row gets at least this many dp, and this bounds how many draws can fit;
         * MAX_DISPLAY_ROWS caps the count at 50.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 50

        /**
         * Hex strings are passed to Color.parseColor at each use.
         */
        private val COLOR_BLUE = "#E3F2FD"
        private val COLOR_WHITE = "#FFFFFF"
        private val COLOR_BACK = "#1976D2"

        /**
         * The inclusive range 3..23 yields 21 header cells, the same count as SUM_DIST_COLS.
         */
        private const val SUM_DIST_MIN = 3
        private const val SUM_DIST_MAX = 23
    }

    /**
     * Each set holds at most one number per zone, so at most 7 front and 3 back entries.
     */
    data class HotColdNumbers(
        val hotFront: Set<Int>,
        val hotBack: Set<Int>,
        val coldFront: Set<Int>,
        val coldBack: Set<Int>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Exits before any layout is set, so no view lookups run for an unlicensed device.
         */
        if (!checkAuth()) { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_dlt_style8)

        setupQrOverlay()

        // 加载配置
        displayConfig = DisplayPrefs.load(this, LOTTERY_KEY)
        Log.d(TAG, "显示配置: $displayConfig")

        // 初始化加载动画
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        /**
         * The overlay stays up until setupDisplay finishes or an empty or error path in loadData
         * calls hideLoading.
         */
        showLoading("数据加载中…")

        // 初始化视图
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        startTimeUpdate()

        recyclerView = findViewById(R.id.recyclerView)
        /**
         * Vertical scrolling is refused because setupDisplay sizes the table so every chosen row
         * fits on screen.
         */
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        /**
         * Fixed size and no item animator mean replacing the adapter on a refresh redraws without
         * animation.
         */
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // 应用配置
        applyTitleConfig()
        applyRecommendConfig()

        // 初始化底部区域
        bottomBarHelper = DltBottomBarHelper(this, findViewById(R.id.footerBar), this)

        // 监听内容区域尺寸变化
        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        /**
         * The listener removes itself on the first non-zero size, so later size changes are not
         * tracked and the stored size is final.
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

                    // 更新 Banner 布局参数
                    applyBannerConfig()

                    Log.d(TAG, "✅ 实际尺寸: ${realContentWidth}x${realContentHeight}")
                    applyBannerConfig()
                    // Draws any list that loadData delivered before measurement finished.
                    if (pendingData != null) {
                        setupDisplay(pendingData!!)
                        pendingData = null
                    }
                }
            }
        })

        /**
         * This usually runs before the first layout pass, so its results often go to pendingData.
         */
        loadData()
    }

    /**
     * removeCallbacksAndMessages(null) also stops the self-reposting clock runnable, and the
     * auto-refresh schedule is cancelled as well.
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

        // Only "fancy" and "none" are matched, so any other value, including unknown ones, shows
        // the normal title bar.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                // 显示样式标识
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式8"
                // 启动花式时间显示
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.GONE
            }
            else -> {  // "normal"
                titleBar.visibility = View.VISIBLE
                fancyTitleBar.visibility = View.GONE
                // 启动普通时钟
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * A null recommendRow is ignored through the safe calls.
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
     * In half mode the banner takes a fixed 35% of the measured content height; for example 1000
     * px gives 350 px. The weight is zeroed so LinearLayout uses that fixed height. Any other mode
     * hides the banner and sets its height to 0 so the table gets the space.
     */
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            // 半屏：固定高度 35%
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerHeight
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // 加载 Banner 图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // 全屏：隐藏 Banner
            bannerFlipper.visibility = View.GONE
            // 设置高度为0，让表格填满
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /**
     * Fills the flipper once. An empty list adds a single dark placeholder, and any existing
     * child, including that placeholder, blocks a later reload. Flipping starts only when there is
     * more than one child.
     */
    fun loadBannerImages(bannerFlipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${bannerFlipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 无 imgs 时用深色卡片占位
            if (bannerFlipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                bannerFlipper.addView(placeholder)
            }
            return
        }
        if (bannerFlipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        for (url in imgs) {
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            bannerFlipper.addView(iv)
            // Glide ties the request to this activity, shows black while loading and dark gray on
            // failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            // Each image is shown for 4000 ms, with fade animations between images.
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    // ==================== 时间更新 ====================

    private fun startTimeUpdate() {
        // The runnable reposts itself every 1000 ms, so it runs until onDestroy clears the
        // handler.
        timeUpdateRunnable = object : Runnable {
            override fun run() {
                updateDateTime()
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(timeUpdateRunnable!!)
    }

    private fun updateDateTime() {
        // The formatters are rebuilt on each tick; "H:mm" has no leading zero on the hour, so
        // 09:07 shows as 9:07.
        val now = Calendar.getInstance()
        val dateFormat = SimpleDateFormat("M月d日 E", Locale.CHINA)
        val timeFormat = SimpleDateFormat("H:mm", Locale.CHINA)
        tvDate.text = "${dateFormat.format(now.time)} ${timeFormat.format(now.time)}"
    }

    // ==================== 数据加载 ====================

    fun loadData() {
        lifecycleScope.launch {
            val lotteryType = lotteryKey
            val gson = Gson()
            val cacheFile = "cache_$lotteryType.json"

            // 1. 本地缓存读取
            val cachedData = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput(cacheFile).bufferedReader().use { it.readText() }
                    // The parameterized type makes Gson build a List of DltData rather than a list
                    // of generic maps.
                    val listType = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, listType)
                } catch (e: Exception) {
                    null
                }
            }

            if (cachedData != null) {
                // Sorted ascending by issueNo so that takeLast in setupDisplay keeps the highest
                // issue numbers.
                val data = cachedData.sortedBy { it.issueNo }
                if (data.isEmpty()) {
                    hideLoading(); Toast.makeText(this@DltActivity8, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // layout 已测量且为半屏时加载 Banner 图片
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        // A network load from an earlier refresh may already have set bannerImgs,
                        // so the banner can be filled from this cache branch.
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    if (isLayoutMeasured) setupDisplay(data) else pendingData = data
                    // 缓存命中也启动自动刷新
                    AutoRefreshHelper.schedule(
                        this@DltActivity8,
                        AutoRefreshHelper.LotteryType.DLT
                    ) { loadData() }
                }
            }

            // 2. 网络层
            try {
                val response = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity8)
                    val resp = LotteryApi.getDltCompat(deviceCode, 50)
                    try {
                        // The image list is read by field name through reflection; if the lookup
                        // or the cast fails, bannerImgs becomes null.
                        val imgsField = resp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        bannerImgs = imgsField.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    resp.list
                }
                withContext(Dispatchers.IO) {
                    try {
                        // Stores the network list as received, unsorted, and the next cache read
                        // compares against it; a write failure is only logged.
                        openFileOutput(cacheFile, MODE_PRIVATE).bufferedWriter().use { writer ->
                            writer.write(gson.toJson(response))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Runs even with a null image list, in which case loadBannerImages adds the
                // placeholder.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                        loadBannerImages(bannerFlipper)
                    }
                }
                // Uses List equality, so an identical element-by-element result skips the redraw;
                // a null cache always counts as different.
                if (response != cachedData) {
                    val data = response.sortedBy { it.issueNo }
                    if (data.isEmpty()) {
                        hideLoading(); Toast.makeText(this@DltActivity8, "暂无数据", Toast.LENGTH_SHORT).show()
                        // Ends the coroutine without scheduling another refresh.
                        return@launch
                    }
                    if (isLayoutMeasured) setupDisplay(data) else pendingData = data
                    AutoRefreshHelper.schedule(
                        this@DltActivity8,
                        AutoRefreshHelper.LotteryType.DLT
                    ) { loadData() }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed activity stops the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                // The error toast and overlay hiding happen only when no cache was shown;
                // otherwise the cached table stays on screen silently.
                if (cachedData == null) {
                    hideLoading(); Toast.makeText(this@DltActivity8, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ==================== 授权检查 ====================

    private fun checkAuth(): Boolean {
        // Only a stored license whose status is "active" passes; a null license fails.
        val local = AuthManager.getLocalLicense(this)
        if (local != null && local.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    // ==================== 计算方法 ====================

    private fun calculateBackSums(data: List<DltData>): IntArray =
        IntArray(data.size) { data[it].backNumbers.sum() }

    /**
     * The first draw has no predecessor and gets 0; back sums 7, 12, 5 give amplitudes 0, 5, 7.
     */
    private fun calculateAmplitudes(backSums: IntArray): IntArray =
        IntArray(backSums.size) { index -> if (index == 0) 0 else abs(backSums[index] - backSums[index - 1]) }

    /**
     * Counts how often each number appears and the last row index where it appeared. The arrays
     * are sized 36 and 13 so numbers index directly, with index 0 unused. A number outside 1..35
     * or 1..12 would throw.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36)
        val backFreq  = IntArray(13)
        val frontLast = IntArray(36) { -1 }
        val backLast  = IntArray(13) { -1 }

        data.forEachIndexed { index, item ->
            item.frontNumbers.forEach { n -> frontFreq[n.toInt()]++; frontLast[n.toInt()] = index }
            item.backNumbers.forEach { n -> backFreq[n.toInt()]++; backLast[n.toInt()] = index }
        }

        val hotFront  = mutableSetOf<Int>()
        val coldFront = mutableSetOf<Int>()
        for (zone in 0 until FRONT_ZONE_COUNT) {
            val nums = (zone * FRONT_ZONE_SIZE + 1..zone * FRONT_ZONE_SIZE + FRONT_ZONE_SIZE).toList()
            // Hot is the most frequent number, with ties going to the most recently seen. Cold is
            // the least frequent, with ties going to the longest absent, where never seen is -1.
            // Remaining ties keep ascending order because the sort is stable. For zone 1..5 with
            // counts 3,3,1,0,0 and last rows 8,9,2,-1,-1, hot is 2 and cold is 4.
            hotFront.add(nums.sortedWith(compareByDescending<Int> { frontFreq[it] }.thenByDescending { frontLast[it] }).first())
            coldFront.add(nums.sortedWith(compareBy<Int> { frontFreq[it] }.thenBy { frontLast[it] }).first())
        }

        val hotBack  = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        for (zone in 0 until BACK_ZONE_COUNT) {
            // Zone z spans z*4+1..z*4+4; zone 2 is 9..12.
            val nums = (zone * BACK_ZONE_SIZE + 1..zone * BACK_ZONE_SIZE + BACK_ZONE_SIZE).toList()
            hotBack.add(nums.sortedWith(compareByDescending<Int> { backFreq[it] }.thenByDescending { backLast[it] }).first())
            coldBack.add(nums.sortedWith(compareBy<Int> { backFreq[it] }.thenBy { backLast[it] }).first())
        }

        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    // ==================== 核心显示逻辑 ====================

    fun setupDisplay(allData: List<DltData>) {
        // 使用实际内容区尺寸进行计算
        val screenW = realContentWidth
        val screenH = realContentHeight

        // Banner高度：半屏 35%，全屏 0%
        val isHalf = (displayConfig.screenMode == "half")
        val bannerH = if (isHalf) (realContentHeight * 0.35f).toInt() else 0

        // ★ 标题高度：普通/炫字模式用实际测量值
        val titleH = when (displayConfig.titleStyle) {
            "none" -> 0
            "fancy" -> {
                val fv = findViewById<View>(R.id.fancyTitleBar)
                fv.height.let { if (it > 0) it else (50 * resources.displayMetrics.density).toInt() }
            }
            else -> {
                val tv = findViewById<View>(R.id.titleBar)
                tv.height.let { if (it > 0) it else (50 * resources.displayMetrics.density).toInt() }
            }
        }

        // ★ Footer 高度：用实际测量值
        val footerH = findViewById<View>(R.id.footerBar).height.let { h ->
            if (h > 0) h else (48 * resources.displayMetrics.density).toInt()
        }

        // 可用高度 = contentLayout 实际高度 - Banner - Title - Footer
        val density = resources.displayMetrics.density
        val minRowPxCalc = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Floors the area at five minimum rows, so at least one data row remains after the four
        // header rows.
        val availableH = (screenH - bannerH - titleH - footerH).coerceAtLeast(minRowPxCalc * 5)

        val headerRows = 4   // 和值行+尾数行+号码行+区间行
        // At density 2 the minimum row is 52 px; an area of 900 px gives 900/52 = 17, minus 4,
        // which is 13 rows.
        val maxDisplayRows = availableH / minRowPxCalc - headerRows
        val limitedDisplayRows = minOf(maxDisplayRows, MAX_DISPLAY_ROWS)
        val configDisplayRows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, limitedDisplayRows).coerceAtLeast(1)
        } else {
            limitedDisplayRows.coerceAtLeast(1)
        }
        // A positive displayRows setting can only lower the count; the result never exceeds the
        // data size and is never below 1.
        val dataRows = configDisplayRows.coerceAtMost(allData.size).coerceAtLeast(1)
        val displayData = allData.takeLast(dataRows)

        val headerRows2 = 4
        val contentRows = dataRows + headerRows2
        // Integer division leaves a remainder; continuing the example, 17 rows in 900 px gives 52
        // px each with 16 px of surplus.
        val baseRowH = availableH / contentRows
        val surplus = availableH - baseRowH * contentRows

        // 期号列宽按 EFFECTIVE_COLS 再加 2 格计算，占其中 2 格
        val issueW = (screenW / (EFFECTIVE_COLS + 2f) * 2f)
            .toInt()
            .coerceIn((20 * density).toInt(), (80 * density).toInt())

        val gridW = screenW - issueW
        // ★ effectiveCols×cellWidth = gridW，header和value自然对齐
        val cellWidth = gridW / EFFECTIVE_COLS
        val infoCellWidth = cellWidth * INFO_COL_FACTOR
        // Text size follows row height; a 52 px row gives 47.8 px numbers and 32.2 px headers.
        val numberTextSize = 0.92f * baseRowH
        val headerTextSize = 0.62f * baseRowH
        Log.d(TAG, "screenW=$screenW availH=$availableH dataRows=$dataRows rowH=$baseRowH")

        // ===== 期号列（左侧竖排，动态高度）★ =====
        val headerIssueCol = findViewById<View>(R.id.headerIssue)
        // The issue header spans the two header rows plus the surplus, so its height matches the
        // top row and the number row.
        val issueColHeight = baseRowH * 2 + surplus
        headerIssueCol.layoutParams = headerIssueCol.layoutParams.apply {
            width = issueW; height = issueColHeight
        }
        (headerIssueCol as? TextView)?.let { tv ->
            tv.includeFontPadding = false
            tv.setPadding(0, 0, 0, 0)
            // ★ 启用自动调整字号
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                tv, 8,
                (0.8f * baseRowH).toInt().coerceAtLeast(10),
                1, android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }

        // ===== 头部分区行（高度=rowH+余数）★ =====
        val topRow = findViewById<View>(R.id.headerTopRow)
        // The surplus goes here too. The top row, the number row and the table's dataRows+2 rows
        // add up to the full available height.
        topRow.layoutParams.height = baseRowH + surplus
        topRow.requestLayout()

        // ===== 头部号码行（高度=rowH）★ =====
        val sumDistNumbers = findViewById<LinearLayout>(R.id.headerSumDistNumbers)
        val sumDistNumbersParent = sumDistNumbers?.parent as? View
        sumDistNumbersParent?.let {
            it.layoutParams.height = baseRowH
            it.requestLayout()
        }

        // ===== 数据表格区 =====
        val tableHeight = (dataRows + 2) * baseRowH
        (recyclerView.layoutParams as LinearLayout.LayoutParams).apply {
            height = tableHeight; weight = 0f
        }.let { recyclerView.layoutParams = it }

        createSumDistHeader(headerTextSize, cellWidth)
        createTailDistHeader(headerTextSize, cellWidth)

        val hotCold   = calculateHotCold(displayData)
        val backSums  = calculateBackSums(displayData)
        val amplitudes = calculateAmplitudes(backSums)
        // Only the last digit of each back sum is kept; a sum of 17 gives 7.
        val tailNumbers = IntArray(displayData.size) { backSums[it] % 10 }
        // 清除旧的装饰，避免重复叠加
        while (recyclerView.itemDecorationCount > 0) {
            recyclerView.removeItemDecorationAt(0)
        }
        recyclerView.addItemDecoration(DltStyle8GridItemDecoration(this, tailNumbers))
        recyclerView.adapter = DltStyle8Adapter(
            displayData,
            hotCold.hotFront, hotCold.hotBack,
            hotCold.coldFront, hotCold.coldBack,
            backSums, amplitudes,
            numberTextSize, cellWidth, infoCellWidth, baseRowH, issueW
        )

        // ===== 底部推荐区 =====
        if (displayConfig.showRecommend) {
            bottomBarHelper?.setup(this, displayData, baseRowH)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, displayData, baseRowH)
        }

        hideLoading()
    }

    // ==================== 头部构建方法 ====================

    private fun createSumDistHeader(textSizePx: Float, cellWidthPx: Float) {
        val headerRow = findViewById<LinearLayout>(R.id.headerSumDistNumbers)
        headerRow.removeAllViews()

        // ★ 动态计算 textScaleX，让最宽的 "00" 刚好撑满单元格宽度
        val measure = Paint().apply { this.textSize = textSizePx }
        val neededW = measure.measureText("00")
        val scaleX = (cellWidthPx * 0.95f / neededW).coerceIn(0.25f, 1.5f)

        for (sum in SUM_DIST_MIN..SUM_DIST_MAX) {
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f
                )
                text = sum.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor(COLOR_BACK))
                setTypeface(null, Typeface.NORMAL)
                gravity  = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                // 每 3 列交替背景色
                setBorderAndBackground(if (((sum - SUM_DIST_MIN) / 3) % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE))
                this.textScaleX = scaleX
            }.also { headerRow.addView(it) }
        }
    }

    /**
     * Ten equal cells for the digits 0..9, with the scale measured on one digit and backgrounds
     * changing on every column.
     */
    private fun createTailDistHeader(textSizePx: Float, cellWidthPx: Float) {
        val headerRow = findViewById<LinearLayout>(R.id.headerTailDistNumbers)
        headerRow.removeAllViews()

        // ★ 动态计算 textScaleX
        val measure = Paint().apply { this.textSize = textSizePx }
        val neededW = measure.measureText("0")
        val scaleX2 = (cellWidthPx * 0.95f / neededW).coerceIn(0.25f, 1.5f)

        for (tail in 0..9) {
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f
                )
                text = tail.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor(COLOR_BACK))
                setTypeface(null, Typeface.NORMAL)
                gravity  = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setBorderAndBackground(if (tail % 2 == 0) Color.parseColor(COLOR_WHITE) else Color.parseColor(COLOR_BLUE))
                this.textScaleX = scaleX2
            }.also { headerRow.addView(it) }
        }
    }

    // ==================== 授权过期对话框 ====================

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

    // ==================== 加载动画控制 ====================

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores its alpha to 1 so a later
     * showLoading appears fully opaque.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = android.view.View.GONE
                overlay.alpha = 1f
            }
            .start()
    }
}
