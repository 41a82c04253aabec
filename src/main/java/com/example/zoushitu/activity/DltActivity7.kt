/*
 * Shows a trend chart for the "dlt" key. Draw records come first from a private cache file and
 * then from LotteryApi, and the newest rows are drawn as a fixed-height table that does not scroll
 * and fills the measured content area. A global layout listener records the real content size.
 * Data that arrives before that is held in pendingData and drawn once the size is known, so
 * setupDisplay never works with zero sizes. setupDisplay takes row height, column widths and text
 * sizes from that size, works out hot/cold numbers and per-row sum statistics, and passes them to
 * DltStyle7Adapter, the grid decoration and the bottom bar helper. In "half" screen mode a banner
 * flipper takes 35% of the height, with image URLs read from the API response.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.DltStyle7Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltStyle7GridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.math.abs
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity7 : BaseLotteryActivity() {

    /**
     * Front numbers are grouped into 7 zones of 5 (1 to 35) and back numbers into 3 zones of 4 (1
     * to 12) for the hot/cold pick. EFFECTIVE_COLS is the divisor that turns the width left after
     * the issue column into one distance-column width. SUM_INTERVAL_COLS and SUM_TAIL_DIST_COLS
     * set how many header cells are built.
     */
    companion object {
        private const val TAG = "DltStyle7Activity"
        private const val LOTTERY_KEY = "dlt"
        private const val FRONT_ZONE_SIZE = 5
        private const val FRONT_ZONE_COUNT = 7
        private const val BACK_ZONE_SIZE = 4
        private const val BACK_ZONE_COUNT = 3
        private const val EFFECTIVE_COLS = 38.6f
        private const val MAX_DISPLAY_ROWS = 50
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val SUM_INTERVAL_COLS = 12
        private const val SUM_TAIL_DIST_COLS = 10
        private const val SUM_FORM_COLS = 3
        // 信息分析区域的列宽因子
        private const val INFO_COL_FACTOR = 1.8f

        // 和值12区间的标签和范围
        val SUM_INTERVAL_LABELS = arrayOf("15-50", "51-60", "61-70", "71-80", "81-90", "91-100", "101-110", "111-120", "121-130", "131-140", "141-150", "151-165")
        /**
         * Parallel to SUM_INTERVAL_LABELS: index i of one matches index i of the other, so both
         * must keep the same order and a length equal to SUM_INTERVAL_COLS, which indexes the
         * labels.
         */
        private val SUM_INTERVAL_RANGES = arrayOf(
            15..50, 51..60, 61..70, 71..80, 81..90, 91..100,
            101..110, 111..120, 121..130, 131..140, 141..150, 151..165
        )
    }

    /**
     * Also the suffix of the cache file name used in loadData, giving cache_dlt.json.
     */
    override val lotteryKey: String = "dlt"
    private val handler = Handler(Looper.getMainLooper())

    // 加载遮罩
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // ── Banner 图片列表（null=无图降级纯色） ──
    private var bannerImgs: List<String>? = null

    // ── 布局尺寸 ──────────────────────────────────────────────────────────
    private var realContentWidth    = 0
    private var realContentHeight   = 0
    private var isLayoutMeasured    = false
    /**
     * Holds sorted data that arrived before the content area was measured; the layout listener
     * draws it and then clears it.
     */
    private var pendingData: List<DltData>? = null

    private lateinit var recyclerView: RecyclerView

    // ── 底部更新条 ───────────────────────────────────────────────────────────
    private var bottomBarHelper: DltBottomBarHelper? = null

    // ── 顶部日期时间
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    // ── 生命周期 ──────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so an unlicensed start finishes without inflating the layout
        // or starting any loading.
        if (!checkAuth()) { finish(); return }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_dlt_style7)
        setupQrOverlay()

        // loading overlay
        loadingOverlay  = findViewById(R.id.loadingOverlay)
        tvLoadingHint   = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate          = findViewById(R.id.tvDate)
        tvTime          = findViewById(R.id.tvTime)
        recyclerView    = findViewById(R.id.recyclerView)

        // Vertical scrolling is off because setupDisplay sizes the list so every shown row fits
        // the available height; with no item animator, swapping the adapter on refresh redraws
        // without animation.
        recyclerView.layoutManager = object : androidx.recyclerview.widget.LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // 标题/时钟
        applyTitleConfig()

        // 底部推荐行
        applyRecommendConfig()

        // DltBottomBarHelper
        bottomBarHelper = DltBottomBarHelper(
            context       = this,
            rootView      = findViewById(R.id.footerBar),
            lifecycleOwner = this
        )

        // ── 等 contentLayout 量到真实尺寸后再布局 ─────
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Layout may pass several times with a zero size, so the listener waits until both sizes
        // are positive and then removes itself, and the measuring and first draw happen once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The size and the measured flag are stored before the banner and display
                        // code runs, because both read realContentHeight and isLayoutMeasured.
                        realContentWidth  = w
                        realContentHeight = h
                        isLayoutMeasured  = true
                        applyBannerConfig()
                        android.util.Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                        // banner 配置（布局测量完成后立即加载）
                        applyBannerConfig()
                        // 处理待显示的数据
                        pendingData?.let { setupDisplay(it); pendingData = null }
                    }
                }
            }
        )

        // Starts at once rather than after measuring; results that come back early wait in
        // pendingData until the listener fires.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        // Drops any callbacks posted to the main-thread handler and pairs AutoRefreshHelper.cancel
        // with the schedule call in loadData.
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    // ── 标题配置 ──────────────────────────────────────────────────────────
    private fun applyTitleConfig() {
        val normalTitleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar  = findViewById<View>(R.id.fancyTitleBar)

        // Any titleStyle other than "fancy" or "none" falls to the normal bar. The clock is
        // started only in the two cases that show a bar, each bound to that bar's own date view.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                // 花哨标题条：隐藏普通标题条，显示 fancyTitleBar
                normalTitleBar.visibility  = View.GONE
                fancyTitleBar.visibility   = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式7"
                // 启动时钟
                val tvDateFan      = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(com.example.zoushitu.util.ClockTextHelper
                    .start(this, tvDateFan))
            }
            "none" -> {
                // 完全隐藏标题条
                normalTitleBar.visibility = View.GONE
                fancyTitleBar.visibility  = View.GONE
            }
            else -> {
                // 其他样式：普通标题条
                normalTitleBar.visibility = View.VISIBLE
                fancyTitleBar.visibility  = View.GONE
                // 启动时钟
                setClockJob(com.example.zoushitu.util.ClockTextHelper
                    .start(this, tvDate))
            }
        }
    }

    // ── 推荐行配置 ────────────────────────────────────────────────────────
    private fun applyRecommendConfig() {
        findViewById<View?>(R.id.recommendRow)
            ?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    // ── Banner 布局配置 ──────────────
    internal fun applyBannerConfig() {
        // Returns quietly when the layout has no bannerFlipper.
        val vfBanner = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // The 0.35 factor must match the bannerH worked out in setupDisplay, or the table
            // height would be computed against a banner of another size. Weight 0 lets the
            // explicit height take effect in the LinearLayout.
            val bannerH = (realContentHeight * 0.35f).toInt()
            (vfBanner.layoutParams as LinearLayout.LayoutParams).also { lp ->
                lp.height = bannerH
                lp.weight = 0f
            }.let { vfBanner.layoutParams = it }
            vfBanner.visibility = View.VISIBLE
            android.util.Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // Images are added only once URLs are known. Before the API response arrives, this
            // call just sizes the banner, and loadData adds the images later.
            if (bannerImgs?.isNotEmpty() == true) {
                loadBannerImages(vfBanner)
            }
        } else {
            vfBanner.visibility = View.GONE
            (vfBanner.layoutParams as LinearLayout.LayoutParams).also { lp ->
                lp.height = 0
                lp.weight = 0f
            }.let { vfBanner.layoutParams = it }
        }
    }

    internal fun loadBannerImages(vfBanner: ViewFlipper) {
        android.util.Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${vfBanner.childCount}")
        val imgs = bannerImgs
        if (imgs != null && imgs.isNotEmpty()) {
            // A lone placeholder left by an earlier call with no URLs is removed so real images
            // can take its place.
            if (vfBanner.childCount == 1 && vfBanner.getChildAt(0).tag == "placeholder") vfBanner.removeAllViews()
            // Any other existing children mean images were already added. This method is reached
            // from the layout listener, onData and the end of the fetch, and this check keeps
            // images from being added twice.
            if (vfBanner.childCount > 0) {
                android.util.Log.d(TAG, "Banner已加载，跳过")
                return
            }
            for (url in imgs) {
                val iv = android.widget.ImageView(this).apply {
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                }
                vfBanner.addView(iv)
                Glide.with(this)
                    .load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(iv)
                android.util.Log.d(TAG, "Glide加载图片: $url")
            }
            // Flipping starts only with at least two images; a single image stays still. Example:
            // three URLs give three ImageViews cycling every 4000 ms with fade animations.
            if (vfBanner.childCount > 1) {
                vfBanner.setInAnimation(this, android.R.anim.fade_in)
                vfBanner.setOutAnimation(this, android.R.anim.fade_out)
                vfBanner.flipInterval = 4000
                vfBanner.startFlipping()
                android.util.Log.d(TAG, "✅ Banner轮播启动，共 ${vfBanner.childCount} 张")
            }
        } else {
            // 无图降级：深色纯色占位
            if (vfBanner.childCount == 0) {
                // The tag lets a later call with real URLs recognise and remove this placeholder.
                val placeholder = android.widget.ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                }
                vfBanner.addView(placeholder)
            }
        }
    }

    // ── 数据加载：先读本地缓存显示，再请求网络并写回缓存 ──
    private fun loadData() {
        val cacheKey = lotteryKey
        // Shared by the cached and fresh paths. It sorts by issueNo ascending so the newest draws
        // come last, which takeLast in setupDisplay and the recency tie-breaks in calculateHotCold
        // rely on.
        val onData: (List<DltData>) -> Unit = { data ->
            val sorted = data.sortedBy { it.issueNo }
            if (sorted.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // The flipper may still be empty if measuring finished before any data or URLs
                // were known; this fills it once data is delivered.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    val vfBanner = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                    if (vfBanner != null && vfBanner.childCount == 0) {
                        loadBannerImages(vfBanner)
                    }
                }
                // Before measuring there is no size to lay out against, so the data waits. A later
                // call replaces any data already waiting, so only the newest list is drawn.
                if (isLayoutMeasured) {
                    setupDisplay(sorted)
                } else {
                    pendingData = sorted
                }
                // Registers loadData as the refresh action for the DLT type each time a non-empty
                // list is delivered.
                AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.DLT) { loadData() }
            }
        }

        lifecycleScope.launch {
            val gson = Gson()
            // Any read or parse failure, including a missing file on first run, gives null, so the
            // screen relies on the network alone.
            val cached: List<DltData>? = withContext(Dispatchers.IO) {
                try {
                    val text = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(text, type)
                } catch (e: Exception) {
                    null
                }
            }
            // Cached data is shown before the network call, so the screen fills even when offline.
            cached?.let(onData)

            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity7)
                    // Asks for 50 records, the same as MAX_DISPLAY_ROWS.
                    val response = LotteryApi.getDltCompat(deviceCode, 50)
                    // 响应中的 imgs 字段通过反射读取
                    try {
                        // imgs is read by reflection from the response object. If the field is
                        // absent or not a List, bannerImgs becomes null and the banner keeps the
                        // plain placeholder.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }
                // The fresh list is written back as JSON for the next start; a write failure is
                // only logged and does not stop the display.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(fresh))
                        }
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Runs after the fetch so the banner picks up URLs that were unknown when the
                // layout was measured; the child-count check inside prevents duplicates.
                if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                // Compared with equals. When the fresh list equals the cached one, the cached pass
                // has already drawn the table and registered the refresh, so nothing is redone.
                if (fresh != cached) {
                    onData(fresh)
                }
            } catch (e: Exception) {
                // Coroutine cancellation, for example when the lifecycle scope ends, is rethrown
                // so it is not treated as a network error.
                if (e is CancellationException) throw e
                // With cached data already on screen, a failed fetch stays silent. Only a run with
                // no cache hides the overlay and reports the error.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@DltActivity7, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ── 授权校验 ──────────────────────────────────────────────────────────
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license or any status other than "active" blocks the screen.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
    // ── getSumIntervalIndex ───────────────────────────────────────────────
    fun getSumIntervalIndex(sum: Int): Int {
        // Scans the 12 ranges in order. Example: sum 75 falls in 71..80 and returns 3. A sum
        // outside 15..165, such as 12, matches nothing and returns 0, the same as the first range.
        for (i in SUM_INTERVAL_RANGES.indices) {
            val range = SUM_INTERVAL_RANGES[i]
            if (sum in range.first..range.last) return i
        }
        return 0
    }

    // ── setupDisplay ──────────────────────────────────────────────────────
    //   dataRows=显示行数  *  displayRows<=0 表示铺满可用高度
    //   totalContentRows = dataRows+4（表头 2 行 + 其余 2 行）
    private fun setupDisplay(allData: List<DltData>) {
        val screenWidth  = realContentWidth
        val screenHeight = realContentHeight

        // ① availHeight = contentLayout 实测高度 − banner − 标题条 − 底部栏
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // Uses the measured bar height when there is one, otherwise 50dp; the "none" style adds
        // nothing.
        val titleH = if (displayConfig.titleStyle == "none") 0 else {
            findViewById<View>(if (displayConfig.titleStyle == "fancy") R.id.fancyTitleBar else R.id.titleBar)
                .height.takeIf { it > 0 } ?: (50 * resources.displayMetrics.density).toInt()
        }
        // The footer counts as 66dp until it has a measured height.
        val bottomBarH = findViewById<View>(R.id.footerBar).height.takeIf { it > 0 }
            ?: (66 * resources.displayMetrics.density).toInt()

        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * resources.displayMetrics.density).toInt()
        // 数据行之外固定 4 行
        val fixedBodyRows   = 4
        // The floor of five minimum rows keeps availHeight large enough for one data row after the
        // four fixed rows, even on very short areas.
        val availHeight     = (screenHeight - bannerH - titleH - bottomBarH).coerceAtLeast(minRowHeightPx * 5)

        // ② 最大可显示数据行数
        val maxDataRows = (availHeight / minRowHeightPx - fixedBodyRows).coerceAtMost(MAX_DISPLAY_ROWS)
        // A positive displayRows is clamped to between 1 and the rows that fit; zero or less fills
        // the height. Example: availHeight 534 px and a 26 px minimum row give 534/26 = 20, minus
        // 4 fixed rows, so 16 data rows.
        val dataRows = if (displayConfig.displayRows > 0)
            displayConfig.displayRows.coerceAtMost(maxDataRows).coerceAtLeast(1)
        else maxDataRows.coerceAtLeast(1)

        // Takes the newest rows from the ascending list. With fewer records than dataRows, all of
        // them are shown and actualDataRows shrinks to match.
        val recentData     = allData.takeLast(dataRows.coerceAtLeast(1))
        val actualDataRows = recentData.size.coerceAtLeast(1)

        // ④ totalContentRows = 数据行 + 4
        val totalContentRows = actualDataRows + fixedBodyRows
        // Integer division. In the example, 16 data rows plus 4 give 20 rows, and 534/20 = 26 px
        // per row with 14 px left over.
        val rowHeight = availHeight / totalContentRows

        // ⑤ 列宽
        val dp = resources.displayMetrics.density
        // issueWidth：按屏幕比例分配（约5%），下限20dp，上限80dp
        val issueWidth  = (screenWidth / 40.6f * 2.0f).toInt()
            .coerceIn((20 * dp).toInt(), (80 * dp).toInt())
        // Example at 1920 px wide and density 1: issueWidth is 1920/40.6*2 = 94, clamped to 80.
        // colWidth is (1920-80)/38.6 ≈ 47.7 px, and infoColWidth is 1.8 times that, ≈ 85.8 px.
        val colWidth    = (screenWidth - issueWidth) / EFFECTIVE_COLS
        val infoColWidth = colWidth * INFO_COL_FACTOR
        // ball/header 尺寸（全部基于 rowHeight，不硬编码）
        val ballSize    = rowHeight * 0.92f           // 球略小于行高，留呼吸空间
        val headerTextSize = (rowHeight * 0.62f)      // 表头文本 ≈ 行高 * 0.62

        android.util.Log.d(TAG, "screenW=$screenWidth availH=$availHeight dataRows=$actualDataRows rowH=$rowHeight")

        // ⑥ 期号列 + header 固定高度
        val headerIssueView  = findViewById<View>(R.id.headerIssue)
        val headerContainer  = findViewById<View>(R.id.headerContainer)
        // The header takes two rows plus the pixels lost when rowHeight was rounded down, so
        // header and list together fill availHeight exactly; in the example that is 52 + 14 = 66
        // px.
        val headerHeight = rowHeight * 2 + (availHeight - totalContentRows * rowHeight)
        headerIssueView.layoutParams = headerIssueView.layoutParams.also { p ->
            p.width  = issueWidth
            p.height = headerHeight }
        (headerIssueView as? TextView)?.apply {
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 字号上限为行高 80%（至少 10），下限 8
            val maxSp  = (rowHeight * 0.80f).toInt().coerceAtLeast(10)
            val minSp  = 8
            // The issue header text auto-sizes in pixels between 8 and 80% of rowHeight, in steps
            // of 1.
            androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this, minSp, maxSp, 1,
                android.util.TypedValue.COMPLEX_UNIT_PX
            )
        }
        headerContainer.layoutParams.height = headerHeight
        headerContainer.requestLayout()

        // ⑦ RecyclerView 高度（数据行 + 2 行）
        recyclerView.layoutParams = (recyclerView.layoutParams as LinearLayout.LayoutParams).also { p ->
            p.height = (actualDataRows + 2) * rowHeight
            // The list gets the data rows plus two more rows, with weight 0 so this height is
            // exact; together with the two-row header, that covers all four fixed rows.
            p.weight = 0f
        }

        // ⑧ 统计表头（字号随 rowHeight 动态变化）
        createSumIntervalHeader(headerTextSize)
        createSumTailHeader(headerTextSize)

        // ⑨ 预计算分析数据
        val hotColdNumbers = calculateHotCold(recentData)
        // Front-number sums per row feed the interval index, the distance from the previous row
        // and the tail digit. Example: sums 80 then 95 give interval indices 3 and 5, distance 15
        // for the second row, and tails 0 and 5.
        val sumValues    = recentData.map { it.frontNumbers.sum() }

        // 和值12区分：返回0-11区间索引
        val sumIntervals = IntArray(recentData.size) { idx -> getSumIntervalIndex(sumValues[idx]) }
        // 和尾距：距离上期和值的绝对差（第一期为0）
        val sumTailDist  = IntArray(recentData.size) { idx ->
            if (idx == 0) 0 else abs(sumValues[idx] - sumValues[idx - 1])
        }
        // 和尾：和值的个位数（0-9）
        val sumTails     = IntArray(recentData.size) { idx -> sumValues[idx] % 10 }

        // 分区网格 decoration
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)
        // Old decorations are removed first because setupDisplay runs again on each refresh; the
        // new decoration gets the row count and the tail digits.
        recyclerView.addItemDecoration(
            DltStyle7GridItemDecoration(this, recentData.size, sumTails))

        // ⑩ Adapter
        recyclerView.adapter = DltStyle7Adapter(
            data                     = recentData,
            hotFront                 = hotColdNumbers.hotFront,
            hotBack                  = hotColdNumbers.hotBack,
            coldFront                = hotColdNumbers.coldFront,
            coldBack                 = hotColdNumbers.coldBack,
            cellTextSizePx           = ballSize,
            distCellWidthPx          = colWidth,
            infoCellWidthPx          = infoColWidth,
            rowHeightPx              = rowHeight,
            issueColumnWidthPx       = issueWidth,
            frontSums                = sumValues.toIntArray(),
            frontSpans               = IntArray(recentData.size) { idx ->
                val s = recentData[idx].frontNumbers.sorted()
                // Span is the largest minus the smallest front number, or 0 for an empty draw; for
                // example 3, 11, 19, 27, 34 gives 31.
                if (s.isNotEmpty()) s.last() - s.first() else 0
            },
            sumIntervalIndices       = sumIntervals,
            amplitudes               = sumTailDist,
            sumTails                 = sumTails,
            showMissCount            = displayConfig.showMissCount
        )

        // ⑪ 底部推荐行
        if (displayConfig.showRecommend) {
            // Both branches pass the same rows and row height; they differ only in whether the
            // recommend row is used.
            bottomBarHelper?.setup(this, recentData, rowHeight)
        } else {
            bottomBarHelper?.setupWithoutRecommend(this, recentData, rowHeight)
        }

        // ⑫ 数据渲染完成，淡出加载遮罩（只在数据就绪后才消失）
        hideLoading()
    }

    // ── 热冷号计算 ────────────────────────────────────────
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        // The arrays are indexed directly by ball number, so front numbers must be within 0..35
        // and back numbers within 0..12. A last index of -1 marks a number that never appears in
        // data.
        val frontCount  = IntArray(36)
        val backCount   = IntArray(13)
        val frontLast   = IntArray(36) { -1 }
        val backLast    = IntArray(13) { -1 }
        // Because data is in ascending issue order, a larger last index means a more recent
        // appearance.
        data.forEachIndexed { idx, item ->
            item.frontNumbers.forEach { frontCount[it]++; frontLast[it] = idx }
            item.backNumbers .forEach { backCount [it]++; backLast [it] = idx }
        }
        val hotFront  = mutableSetOf<Int>()
        val coldFront = mutableSetOf<Int>()
        for (zone in 0 until FRONT_ZONE_COUNT) {
            val zr = (zone * FRONT_ZONE_SIZE + 1)..(zone * FRONT_ZONE_SIZE + FRONT_ZONE_SIZE)
            // Hot is the most frequent number in the zone, with ties going to the most recent
            // appearance. Cold is the least frequent, with ties going to the earliest appearance
            // or none at all. The sort is stable, so any tie left goes to the smaller number.
            // Example for zone 1..5 with counts 3,1,3,0,0 and last indices 4,2,7,-1,-1: hot is 3
            // and cold is 4.
            val hot  = zr.sortedWith(compareByDescending<Int> { frontCount[it] }.thenByDescending { frontLast[it] }).first()
            val cold = zr.sortedWith(compareBy<Int> { frontCount[it] }.thenBy { frontLast[it] }).first()
            hotFront.add(hot); coldFront.add(cold)
        }
        val hotBack  = mutableSetOf<Int>()
        val coldBack = mutableSetOf<Int>()
        for (zone in 0 until BACK_ZONE_COUNT) {
            // The same selection runs over the back zones 1..4, 5..8 and 9..12, giving one hot and
            // one cold number per zone.
            val zr = (zone * BACK_ZONE_SIZE + 1)..(zone * BACK_ZONE_SIZE + BACK_ZONE_SIZE)
            val hot  = zr.sortedWith(compareByDescending<Int> { backCount[it] }.thenByDescending { backLast[it] }).first()
            val cold = zr.sortedWith(compareBy<Int> { backCount[it] }.thenBy { backLast[it] }).first()
            hotBack.add(hot); coldBack.add(cold)
        }
        return HotColdNumbers(hotFront, hotBack, coldFront, coldBack)
    }

    /**
     * The zones do not overlap, so each front set holds seven numbers and each back set three, one
     * per zone.
     */
    data class HotColdNumbers(
        val hotFront:  Set<Int>,
        val hotBack:   Set<Int>,
        val coldFront: Set<Int>,
        val coldBack:  Set<Int>
    )

    // ── 和值12区头 ────────────────────────────────────────────────────────
    private fun createSumIntervalHeader(textSizePx: Float) {
        val container = findViewById<LinearLayout>(R.id.headerSumIntervalNumbers)
        container.removeAllViews()
        /**
         * The Paint measures label widths at the full header size, while each cell draws its text
         * at 0.75 of it.
         */
        val paint = android.graphics.Paint().apply { textSize = textSizePx }
        val parityColors = IntArray(SUM_INTERVAL_COLS) {
            if (it % 2 == 0) Color.parseColor("#FFFFFF") else Color.parseColor("#E3F2FD") }
        repeat(SUM_INTERVAL_COLS) { i ->
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = SUM_INTERVAL_LABELS[i]
                // 区间标签：绝对值由 textSizePx（=headerTextSize）决定，再略缩 0.75
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx * 0.75f)

                setTextColor(Color.parseColor("#D32F2F"))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setBorderAndBackground(parityColors[i])
            }
            val textW = paint.measureText(SUM_INTERVAL_LABELS[i])
            val availW = container.width.toFloat() / SUM_INTERVAL_COLS * 0.85f
            // The horizontal scale is 85% of one cell's width divided by the measured label width,
            // clamped to 0.2..1.5. When the container has no width yet, 30 px is used as the cell
            // width. Example: a 600 px container gives 42.5 px per label, so a label measuring 50
            // px is drawn at scale 0.85.
            tv.textScaleX = ((if (availW > 0) availW else 30f) / textW).coerceIn(0.2f, 1.5f)
            container.addView(tv)
        }
    }

    // ── 和尾距头 ──────────────────────────────────────────────────────────
    private fun createSumTailHeader(textSizePx: Float) {
        val container = findViewById<LinearLayout>(R.id.headerSumTailNumbers)
        container.removeAllViews()
        // Ten cells labelled 0 to 9, one for each possible tail digit, on alternating backgrounds.
        repeat(SUM_TAIL_DIST_COLS) { i ->
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = "$i"
                // 和尾数字：绝对值由 textSizePx（=headerTextSize）决定，无额外缩放
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

                setTextColor(Color.parseColor("#D32F2F"))
                setTypeface(null, Typeface.NORMAL)
                gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setBorderAndBackground(Color.parseColor(if (i % 2 == 0) "#FFFFFF" else "#E3F2FD"))
            }
            container.addView(tv)
        }
    }

    // ── 机器码过期弹窗 ────────────────────────────────────────────────────
    private fun showLicenseDialog(expireTime: String?) {
        // Builds the dialog on the UI thread, so it may be called from any thread. It cannot be
        // dismissed except by its exit button, which finishes the activity.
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

    // ── 加载遮罩控制 ─────────────────────────────────────────────────────
    /** 显示加载动画（开始加载时调用） */
    internal fun showLoading(hint: String = "数据加载中…") {
        // Only makes the overlay visible and sets the hint; alpha is already 1 because hideLoading
        // restores it.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text        = hint
    }

    /** 淡出并隐藏加载动画（数据渲染完成后调用） */
    internal fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and sets alpha back to 1, so a later
        // showLoading is fully visible again.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha      = 1f
        }.start()
    }
}
