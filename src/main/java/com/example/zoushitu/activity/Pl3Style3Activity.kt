/*
 * Shows the three-digit draw trend chart in full screen: a cached list is read from a private file
 * and drawn first, then a network fetch rewrites the cache and redraws when the list differs.
 * Drawing waits for the first global layout of contentLayout, because row heights and column
 * widths come from its measured size; data that arrives earlier is parked in pendingData and drawn
 * by the layout listener. setupDisplay sizes the header, computes hot/cold statistics for the
 * visible rows and hands those rows to the adapter, the line overlay and the bottom bar. Banner
 * height and images depend on the half-screen mode and on an image list read by reflection from
 * the response.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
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
import com.example.zoushitu.adapter.Pl3Style3Adapter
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列三走势图 - 样式三（连线走势图）
 *
 * 行高计算：每行高度 = 正文可用高度 / (显示期数 + 4)，余数补到表头
 *   显示期数最小 1，最大 40，由可用高度和配置共同决定
 *
 * 列宽：期号列/固定列按屏宽比例并限定 dp 范围；剩余宽度均分 40 份
 */
class Pl3Style3Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl3Style3Activity"
        private const val LOTTERY_KEY = "pl3"
        /**
         * Hard cap on data rows, applied even when the measured body height would fit more.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Multiplied by density to get the minimum pixel row height; at density 2 this is 52 px,
         * which sets how many rows can fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
    }

    /**
     * Also names the cache file, so the cache is stored as cache_pl3.json.
     */
    override val lotteryKey = LOTTERY_KEY

    // ── 视图 ──────────────────────────────
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    /**
     * Nullable so onDestroy can release it safely even when onCreate finished early after a failed
     * license check.
     */
    private var bottomBarHelper: Pl3BottomBarHelper? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Main-looper handler; nothing in this class posts to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set once by the global layout listener; loadData checks it to choose between drawing now and
     * parking the list in pendingData.
     */
    private var isLayoutMeasured = false
    /**
     * Measured pixel size of contentLayout; stays 0 until the first layout with positive width and
     * height.
     */
    private var realContentHeight = 0
    private var realContentWidth = 0
    /**
     * Holds only the newest sorted list that arrived before measurement; later arrivals overwrite
     * it, and the listener clears it after drawing.
     */
    private var pendingData: List<PlData>? = null
    /**
     * Written inside the IO block of loadData from the response, read on the main thread by the
     * banner code; it keeps its value across refresh calls.
     */
    private var bannerImgs: List<String>? = null

    // ──────────────────────────────────────
    // 专用 LayoutManager：禁止垂直滚动
    // ──────────────────────────────────────
    private class NoVerticalScrollLayoutManager(context: android.content.Context) :
        LinearLayoutManager(context) {
        /**
         * Rows are sized to fill the body exactly, so user drag scrolling is turned off.
         */
        override fun canScrollVertically() = false
    }

    // ──────────────────────────────────────
    // 生命周期
    // ──────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on and hides the status bar before the content view is set.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Runs before setContentView, so an unlicensed start inflates nothing and returns right
        // away.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_pl3_style3)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay finishes or an empty or failed load hides
        // it.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        // Must come after tvDate is assigned, because the default title branch starts the clock on
        // tvDate.
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = NoVerticalScrollLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        // No item animator, so replacing the adapter on refresh redraws rows without animation.
        recyclerView.itemAnimator = null

        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = Pl3BottomBarHelper(this, footerBar, this)
        // Needs the footer inflated, since it hides footer children by index.
        applyRecommendVisibility()

        // 实测视图尺寸，确定动态参数
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener runs on every layout pass until both sizes are positive, then removes
        // itself, so the measurement is taken only once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    // Covers the case where cached or network data arrived before layout: the
                    // parked list is drawn now and the slot is cleared.
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                    // 布局测量完成后，应用 banner 配置（确保获取真实高度）
                    applyBannerConfig()
                }
            }
        })

        // 数据加载独立于布局测量：数据先到则暂存，测量完成后再 setupDisplay
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the AutoRefreshHelper.schedule calls in loadData, so no reload is left
        // scheduled for this activity.
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    // ──────────────────────────────────────
    // Banner
    // ──────────────────────────────────────

    /** 布局测量完成后，根据实测内容高度设置 Banner 高度并加载轮播 */
    private fun applyBannerConfig() {
        // Returns quietly if the inflated layout has no banner flipper.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // For example, realContentHeight 1000 gives a 350 px banner; setupDisplay subtracts
            // the same 35%, so the two fractions must change together.
            val bannerH: Int = (realContentHeight * 0.35f).toInt()   // 固定35%高度
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            // Weight 0 makes the LinearLayout use the fixed height instead of sharing leftover
            // space.
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // 加载轮播图
            if (!bannerImgs.isNullOrEmpty()) {
                // Images are loaded only if the list is already known; loadData calls
                // loadBannerImages again once the network response has set bannerImgs.
                loadBannerImages(flipper)
            }
        } else {
            // 全屏模式：隐藏 Banner，主体自动填充
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            // Full-screen mode sets height and weight to 0 so the flipper takes no space even if
            // visibility changes later.
            lp.height = 0; lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * Adds banner children at most once: with no image list it adds a single plain dark ImageView
     * to an empty flipper, and once any child exists every later call returns without change.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        if (bannerImgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val iv = ImageView(this).apply {
                    val bg = Color.parseColor("#1A1A2E")
                    setBackgroundColor(bg)
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(iv)
            }
            return
        }
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // One CENTER_CROP ImageView per URL, each filling the flipper.
        bannerImgs?.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            // Glide ties each request to this activity; the cell stays black while loading and
            // turns dark gray if the load fails.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, using fades and a 4000 ms interval; a
        // single image stays static.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ──────────────────────────────────────
    // 标题栏
    // ──────────────────────────────────────

    private fun applyTitleStyle() {
        // Either bar may be missing from the layout, so both are looked up as nullable and changed
        // with safe calls.
        val defaultTitleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        when {
            // "fancy" shows the alternate bar and drives its own date view; "none" hides both bars
            // and starts no clock; any other value shows the default bar.
            displayConfig.titleStyle == "fancy" -> {
                // 显示样式三花哨标题栏
                defaultTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                
                // 显示样式标识
                val tvFancyStyleInfo = findViewById<TextView?>(R.id.tvFancyStyleInfo)
                tvFancyStyleInfo?.text = "样式3"
                
                // 启动时钟（使用 fancy_title_bar中的 tvDate_fan）
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                // The returned job is kept in clockJob.
                clockJob = ClockTextHelper.start(this, tvDateFan)
            }
            displayConfig.titleStyle == "none" -> {
                // 不显示标题栏
                defaultTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                // 显示默认标题栏
                defaultTitleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                
                // 启动时钟（使用标题栏中的 tvDate）
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /**
     * Scans only the direct children of the bar, skips the date and time views, and returns the
     * first TextView whose text contains either phrase; a non-ViewGroup or no match gives null.
     */
    private fun findTitleTextView(titleBar: View): TextView? {
        if (titleBar is ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val child = titleBar.getChildAt(i)
                if (child is TextView) {
                    val textView = child as TextView
                    if (textView.id != R.id.tvDate && textView.id != R.id.tvTime) {
                        // 找到标题文本视图（排除日期和时间视图）
                        if (textView.text?.toString()?.contains("排列三") == true || 
                            textView.text?.toString()?.contains("开奖") == true) {
                            return textView
                        }
                    }
                }
            }
        }
        return null
    }

    /** 根据配置隐藏推荐号码相关控件 */
    private fun applyRecommendVisibility() {
        // Hides the footer's third and fourth children by position, so this depends on the child
        // order in the footer layout; missing children are skipped through the null-safe calls.
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<android.widget.LinearLayout>(R.id.footerBar)
            footerBar.getChildAt(2)?.visibility = android.view.View.GONE
            footerBar.getChildAt(3)?.visibility = android.view.View.GONE
        }
    }

    // ──────────────────────────────────────
    // 授权 & 数据
    // ──────────────────────────────────────

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license or any status other than "active" fails the check.
        return license != null && license.status == "active"
    }

    /**
     * Called once from onCreate and again by the auto-refresh callback; each call launches a new
     * coroutine in lifecycleScope, which ends when the activity is destroyed.
     */
    private fun loadData() {
        val activity = this
        val key      = lotteryKey
        val gson     = Gson()
        lifecycleScope.launch {
            // ==================== 步骤1：优先返回缓存 ====================
            val cachedList: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    val json = activity.openFileInput("cache_$key.json")
                        .bufferedReader()
                        .use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) { null }
            }

            if (cachedList != null) {
                // Sorted by ascending issueNo so that takeLast in setupDisplay picks the newest
                // draws.
                val sorted = cachedList.sortedBy { it.issueNo }
                if (sorted.isNotEmpty()) {
                    // 缓存命中：若 banner 未加载则立即展示
                    if (isLayoutMeasured && displayConfig.screenMode == "half" && !bannerImgs.isNullOrEmpty()) {
                        val flipper = activity.findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    // 测量未完成则暂存，完成后由 GlobalLayoutListener 补调
                    if (isLayoutMeasured) setupDisplay(sorted)
                    else pendingData = sorted
                    // 缓存命中后立即启动自动刷新，无需等待网络
                    AutoRefreshHelper.schedule(
                        activity,
                        AutoRefreshHelper.LotteryType.PL,
                        { loadData() }
                    )
                } else {
                    // An empty cached list hides the overlay; the network step may still draw
                    // later.
                    hideLoading()
                }
            }

            // ==================== 步骤2：请求网络获取最新数据 ====================
            val listFromNet = try {
                withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(activity)
                    val response = LotteryApi.getPlCompat(deviceCode, "pl", 50)
                    // 通过反射读取响应中的 imgs 字段作为 banner 图片
                    try {
                        // Reads a field named imgs from the response object's own class; a missing
                        // field or any reflection error sets bannerImgs to null, and the cast does
                        // not check element types.
                        val imgsField = response::class.java.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        activity.bannerImgs = imgsField.get(response) as? List<String>
                    } catch (e: Exception) { activity.bannerImgs = null }
                    response.list
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed activity stops the coroutine instead of
                // showing an error.
                if (e is CancellationException) throw e
                // With a cache present a network failure stays silent and the cached chart remains
                // on screen.
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
                return@launch
            }

            // ==================== 步骤3：刷新本地缓存 ====================
            try {
                withContext(Dispatchers.IO) {
                    try {
                        // Runs inside its own try, so a failed cache write is only logged and does
                        // not stop the redraw.
                        activity.openFileOutput("cache_$key.json", Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(listFromNet)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // The banner is tried again here because bannerImgs has just been set from the
                // response.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    activity.findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }
                // ==================== 步骤4：数据有变化时刷新展示 ====================
                if (listFromNet != cachedList) {
                    val sorted = listFromNet.sortedBy { it.issueNo }
                    if (sorted.isNotEmpty()) {
                        if (isLayoutMeasured) setupDisplay(sorted)
                        else pendingData = sorted
                        // 启动自动刷新
                        AutoRefreshHelper.schedule(
                            activity,
                            AutoRefreshHelper.LotteryType.PL,
                            { loadData() }
                        )
                    } else {
                        hideLoading()
                    }
                }
            } catch (e: Exception) {
                // This outer catch also covers exceptions thrown while drawing, and it toasts only
                // when nothing was shown from the cache.
                if (e is CancellationException) throw e
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ──────────────────────────────────────
    // 主渲染
    // ──────────────────────────────────────

    private fun setupDisplay(allData: List<PlData>) {
        // Splits the measured content height into banner, title, body and footer, fits as many
        // equal rows as allowed into the body, then sizes the header, adapter, data frame and
        // overlay to that row height.
        val density = resources.displayMetrics.density

        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        // Uses each bar's measured height, or a dp fallback (50 or 56 dp) when the bar has not
        // been laid out yet.
        val titleH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE ->
                if ((fancyTitleBar.height) > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        val footerH   = if (footerBar.height > 0) footerBar.height else (48 * density).toInt()
        // Same 35% fraction as applyBannerConfig, so body height matches the banner actually
        // shown.
        val bannerH   = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 分配给正文区的真实可用高度
        val bodyHeight = realContentHeight - bannerH - titleH - footerH

        // 最多可显示行数（按最小行高计算，扣除 4 行额外行）
        val maxRows = minOf((bodyHeight / (MIN_ROW_HEIGHT_DP * density).toInt()) - 4, MAX_DISPLAY_ROWS)
        // 用户可设置显示期数上限（0=自动填充，其他值=期望值但不超过maxRows）
        val desired = displayConfig.displayRows
        // A positive setting is clamped to [1, maxRows]; 0 lets the rows fill the body.
        val rows = if (desired > 0) minOf(desired, maxRows).coerceAtLeast(1)
            else maxRows.coerceAtLeast(1)

        // 实际显示行数：不超过数据条数，至少 1 行
        val rowCount = minOf(allData.size, rows).coerceAtLeast(1)
        // 取最近 rowCount 条数据（allData 已按 issueNo 升序排列）
        val latestRows = allData.takeLast(rowCount)

        // ── 行高计算：数据行 + 4 行额外行等分可用高度，像素余数补到表头 ──
        val totalRows = rowCount + 4
        // The 4 extra rows are the two header rows and the two extra rows inside dataFrame, so
        // headerH plus dataFrameH add up to exactly bodyHeight. Example: 4 rows in 454 px gives 8
        // total rows, rowH 56 and remainder 6.
        val rowH      = bodyHeight / totalRows
        val remainder = bodyHeight - rowH * totalRows

        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$desired(实际=$rowCount) screen=${displayConfig.screenMode}")

        // ── 列宽 ──
        val W = realContentWidth.toFloat()
        // 期号列：屏宽 3.5%，限定 18~50dp
        val issueWPx = (W * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // 固定列：屏宽 2.8%，限定 16~40dp
        val fixedWPx = (W * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())
        // 扣除期号列和 6 个固定列后，剩余宽度均分 40 份
        val numAreaW = realContentWidth - issueWPx - fixedWPx * 6
        // Same example: 1920 − 67 − 6 × 53 = 1535, so colW is 38.375 px; it is kept as a float so
        // the fractions are not lost.
        val colW     = numAreaW / 40f

        // 字号：按行高比例
        val rowHF          = rowH.toFloat()
        // Cell text takes 88% of row height; header text gets 60% through the createHeader
        // argument.
        val cellTextSizePx = rowHF * 0.88f

        // ── 表头 ──
        createHeader(rowHF * 0.6f, colW, issueWPx, fixedWPx, rowH, remainder)

        // ── 热冷号 ──
        val hotColdS3 = calculateHotCold(latestRows)

        // ── 适配器 ──
        recyclerView.adapter = Pl3Style3Adapter(
            latestRows,
            hotColdS3,
            cellTextSizePx,
            colW,
            rowH,
            issueWPx,
            fixedWPx,
            displayConfig.showMissCount,
            { findViewById<PlLine3Style3View>(R.id.lineView)?.invalidate() }
        )

        // ── dataFrame 固定高度：数据行 + 2 行 ──
        val dataFrameH = rowH * (rowCount + 2)
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        val lp = dataFrame.layoutParams as android.widget.LinearLayout.LayoutParams
        lp.height = dataFrameH; lp.weight = 0f; dataFrame.layoutParams = lp

        // ── RecyclerView 与 dataFrame 同高 ──
        val topAlignLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        topAlignLp.height = dataFrameH
        recyclerView.layoutParams = topAlignLp

        // ── 自动滚到最新（最后一行）──
        recyclerView.post {
            recyclerView.scrollToPosition(latestRows.size - 1)
            // 连线层数据
            findViewById<PlLine3Style3View>(R.id.lineView)?.let { lv ->
                lv.setRecyclerView(recyclerView)
                // The overlay gets the same rows as the adapter, so its lines match the cells.
                lv.setData(latestRows)
                lv.post { lv.invalidate() }
            }
        }

        // ── 底部投注/开奖区 ──
        bottomBarHelper?.setup(latestRows, rowH)

        // Hidden only after every view has been sized and filled, so the overlay covers the
        // in-between layout.
        hideLoading()
    }

    // ──────────────────────────────────────
    // 表头（静态，含数字 0-9 背景）
    // ──────────────────────────────────────

    private fun createHeader(
        countNumTextSizePx: Float, colWidthPx: Float, issueWidthPx: Int, fixedWidthPx: Int, rowH: Int, remainder: Int
    ) {
        // Example with rowH 56 and remainder 6: the header is 118 px, each label row 62 px and
        // each digit row 56 px; both label rows carry the remainder so each two-row stack adds up
        // to headerH.
        val headerH = rowH * 2 + remainder          // 表头总高（两行+余量）
        val labelRowH = rowH + remainder            // 标签行（1行+余量）
        val singleRowH = rowH                       // 数字行（1数据行）

        // ── headerIssue：期号表头 ──
        val tvIssue = findViewById<BorderTextView>(R.id.headerIssue)
        val issueLp = tvIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueWidthPx; issueLp.height = headerH; issueLp.weight = 0f
        tvIssue.text = "期\n号"; tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
        tvIssue.gravity = android.view.Gravity.CENTER
        tvIssue.includeFontPadding = false; tvIssue.setPadding(0,0,0,0)
        tvIssue.requestLayout()

        // ── 开奖号表头：宽度=3个固定列 ──
        val openNumRow = findViewById<LinearLayout>(R.id.headerOpenNum)
        val openNumLp = openNumRow.layoutParams as LinearLayout.LayoutParams
        // The draw number block takes three fixed columns and the sum, sum tail and span cells
        // take one each, matching the six fixed columns setupDisplay subtracts.
        openNumLp.width = fixedWidthPx * 3; openNumLp.height = headerH; openNumLp.weight = 0f
        openNumRow.requestLayout()

        // 开奖号标签及百/十/个标签
        val tvOpenNum = findViewById<BorderTextView>(R.id.headerOpenNumLabel)
        tvOpenNum.setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
        tvOpenNum.setTextColor(Color.parseColor("#333333"))
        tvOpenNum.gravity = android.view.Gravity.CENTER
        tvOpenNum.includeFontPadding = false; tvOpenNum.setPadding(0,0,0,0)
        
        listOf(R.id.headerNum1Label to "百", R.id.headerNum2Label to "十", R.id.headerNum3Label to "个")
            .forEach { (id, text) ->
                findViewById<BorderTextView>(id).apply { 
                    this.text = text
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
                    setTextColor(Color.parseColor("#333333"))
                    gravity = android.view.Gravity.CENTER
                    includeFontPadding = false; setPadding(0,0,0,0)
                }
            }

        // headerContainer 高度（两行：列名行+数字行）
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The existing LayoutParams are changed in place and requestLayout applies the new height.
        headerContainer.layoutParams.height = headerH
        headerContainer.requestLayout()

        // headerPositionRow：标签行，高度 rowH + remainder
        val positionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        positionRow.layoutParams.height = labelRowH
        positionRow.requestLayout()

        // headerNumberRow：0-9数字行，高度 rowH
        val numberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberRow.layoutParams.height = singleRowH
        numberRow.requestLayout()

        // headerSumTailTrendLabelRow：和尾走势标签行，高度 rowH + remainder
        val sumTailTrendLabelRow = findViewById<LinearLayout>(R.id.headerSumTailTrendLabelRow)
        sumTailTrendLabelRow.layoutParams.height = labelRowH
        sumTailTrendLabelRow.requestLayout()

        // headerSumTailTrendNumberRow：和尾走势数字行，高度 rowH
        val sumTailTrendNumberRow = findViewById<LinearLayout>(R.id.headerSumTailTrendNumberRow)
        sumTailTrendNumberRow.layoutParams.height = singleRowH
        sumTailTrendNumberRow.requestLayout()

        // ── 和值（单格，高度=整个表头）──
        val tvSum = findViewById<BorderTextView>(R.id.headerSumLabel)
        val sumLp = tvSum.layoutParams as LinearLayout.LayoutParams
        sumLp.width = fixedWidthPx; sumLp.height = headerH; sumLp.weight = 0f
        tvSum.text = "和\n值"; tvSum.setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
        tvSum.setTextColor(Color.parseColor("#FF6D00")); tvSum.gravity = android.view.Gravity.CENTER
        tvSum.requestLayout()

        // ── 和尾（单格，高度=整个表头）──
        val tvSumTail = findViewById<BorderTextView>(R.id.headerSumTailLabel)
        val sumTailLp = tvSumTail.layoutParams as LinearLayout.LayoutParams
        sumTailLp.width = fixedWidthPx; sumTailLp.height = headerH; sumTailLp.weight = 0f
        tvSumTail.text = "和\n尾"; tvSumTail.setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
        tvSumTail.setTextColor(Color.parseColor("#00796B")); tvSumTail.gravity = android.view.Gravity.CENTER
        tvSumTail.requestLayout()

        // ── 跨度（单格，高度=整个表头）──
        val tvSpan = findViewById<BorderTextView>(R.id.headerSpanLabel)
        val spanLp = tvSpan.layoutParams as LinearLayout.LayoutParams
        spanLp.width = fixedWidthPx; spanLp.height = headerH; spanLp.weight = 0f
        tvSpan.text = "跨\n度"; tvSpan.setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
        tvSpan.setTextColor(Color.parseColor("#388E3C")); tvSpan.gravity = android.view.Gravity.CENTER
        tvSpan.requestLayout()

        // ── 表头数字格（百/十/个 各一行，0-9横排）──
        // 按列宽计算数字的横向缩放比例
        val measurePaint = android.graphics.Paint().apply {
            textSize = countNumTextSizePx
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        // The bold "0" is measured at header size so the digits can be stretched to fill 88% of a
        // column; example: colW 38.375 with a 20 px digit gives scaleX 1.69, clamped to [0.3,
        // 2.0].
        val rawDigitWidth = measurePaint.measureText("0")
        val digitScaleX = (colWidthPx * 0.88f / rawDigitWidth).coerceIn(0.3f, 2.0f)
        
        // These lists are read by colIdx in the same order as rowIds, so the middle position row
        // gets the second background.
        val gradColors  = listOf("#FFFFFF", "#E3F2FD", "#FFFFFF")
        val textColors  = listOf("#333333",  "#333333",  "#333333")
        val rowIds      = listOf(R.id.headerBai, R.id.headerShi, R.id.headerGe)
        
        rowIds.forEachIndexed { colIdx, rowId ->
            val row = findViewById<LinearLayout>(rowId)
            // Cleared first because setupDisplay runs again on each refresh; without this the
            // digit cells would pile up.
            row.removeAllViews()
            val txtColor = Color.parseColor(textColors[colIdx])
            val cellBg   = Color.parseColor(gradColors[colIdx])
            // 填充0-9单元格
            for (i in 0..9) {
                // The 0 cell starts each 0–9 group; its border layer is inset 1 px on the left so
                // a dark 1 px line shows through as a group divider.
                val isZeroFlag = (i == 0)  // 0的位置标记为true
                
                // 单元格背景：白色/蓝色，带浅灰边框
                val cellDrawable = android.graphics.drawable.GradientDrawable().apply {
                    setColor(cellBg)
                    setStroke(1, Color.parseColor("#CCCCCC"))  // 边框浅灰
                }
                
                // 对于0的位置，使用LayerDrawable叠加深灰效果在下层
                val finalDrawable: android.graphics.drawable.Drawable = if (isZeroFlag) {
                    val softDarkBg = android.graphics.drawable.GradientDrawable().apply {
                        setColor(Color.parseColor("#333333"))  // 深灰
                    }
                    val layerDrawable = android.graphics.drawable.LayerDrawable(
                        arrayOf<android.graphics.drawable.Drawable>(softDarkBg, cellDrawable)
                    )
                    layerDrawable.setLayerInset(0, 0, 0, 0, 0)  // 深灰铺满
                    layerDrawable.setLayerInset(1, 1, 0, 0, 0)  // 左侧露出 1px 深灰
                    layerDrawable
                } else {
                    cellDrawable
                }
                
                val tv = BorderTextView(this).apply {
                    // Zero width with weight 1 splits the row into ten equal cells whatever its
                    // final width.
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
                    )
                    text      = i.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
                    setTextColor(txtColor); gravity = android.view.Gravity.CENTER
                    maxLines = 1; includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = finalDrawable
                    this.textScaleX = digitScaleX  // 按列宽缩放
                }
                row.addView(tv)
            }
        }
        
        // ── 和尾走势图（10列，0-9数字，淡绿色背景）──
        val sumTailTrend = findViewById<LinearLayout>(R.id.headerSumTailTrend)
        // Cleared for the same reason as the position rows, then filled with ten cells built the
        // same way but with the sum-tail colours.
        sumTailTrend.removeAllViews()
        val sumTailTrendTxtColor = Color.parseColor("#00796B")  // 和尾文字色
        val sumTailTrendCellBg   = Color.parseColor("#E0F2F1")  // 和尾底色（淡绿色）
        for (i in 0..9) {
            val isZeroFlag = (i == 0)  // 0的位置标记为true
            
            // 单元格背景：淡绿色，带浅灰边框
            val cellDrawable = android.graphics.drawable.GradientDrawable().apply {
                setColor(sumTailTrendCellBg)
                setStroke(1, Color.parseColor("#CCCCCC"))  // 边框浅灰
            }
            
            // 对于0的位置，使用LayerDrawable叠加深灰效果在下层
            val finalDrawable: android.graphics.drawable.Drawable = if (isZeroFlag) {
                val softDarkBg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.parseColor("#333333"))  // 深灰
                }
                val layerDrawable = android.graphics.drawable.LayerDrawable(
                    arrayOf<android.graphics.drawable.Drawable>(softDarkBg, cellDrawable)
                )
                layerDrawable.setLayerInset(0, 0, 0, 0, 0)  // 深灰铺满
                layerDrawable.setLayerInset(1, 1, 0, 0, 0)  // 左侧露出 1px 深灰
                layerDrawable
            } else {
                cellDrawable
            }
            
            val tv = BorderTextView(this).apply {
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f
                )
                text      = i.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, countNumTextSizePx)
                setTextColor(sumTailTrendTxtColor); gravity = android.view.Gravity.CENTER
                maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = finalDrawable
                textScaleX = digitScaleX  // 按列宽缩放
            }
            sumTailTrend.addView(tv)
        }
    }

    // ──────────────────────────────────────
    // 热冷号计算
    // ──────────────────────────────────────

    private fun calculateHotCold(data: List<PlData>): Pl3Style3Adapter.HotColdPl3S3 {
        // 各位置（百/十/个）数字出现次数
        val posFreq = Array(3) { IntArray(10) }
        // 各位置数字最近一次出现的下标，未出现为 -1
        val posLast = Array(3) { IntArray(10) { -1 } }
        val sumFreq = IntArray(28) // 和值 0~27
        val sumTailFreq = IntArray(10) // 和尾 0~9
        val spanFreq = IntArray(10) // 跨度 0~9
        
        // Indexes rise in ascending issue order, so posLast ends up holding each digit's most
        // recent index.
        data.forEachIndexed { idx, d ->
            val numbers = d.pl3Numbers
            for (pos in 0 until 3) {
                val n = numbers[pos]
                // Digits outside 0–9 are skipped, so they count toward no position.
                if (n in 0..9) {
                    posFreq[pos][n]++; posLast[pos][n] = idx
                }
            }
            // Sum and span are clamped, so an out-of-range value is counted at the nearest end (0
            // or 27, 0 or 9).
            sumFreq[d.pl3Sum.coerceIn(0, 27)]++
            sumTailFreq[d.pl3SumTail]++
            spanFreq[d.pl3Span.coerceIn(0, 9)]++
        }
        
        // 各位置热号：出现次数最多，次数相同取最近出现的
        val hotPos = IntArray(3) { pos ->
            (0..9).sortedWith(compareByDescending<Int> { posFreq[pos][it] }.thenByDescending { posLast[pos][it] }).first()
        }
        // 各位置冷号：出现次数最少，次数相同取最久未出现的
        val coldPos = IntArray(3) { pos ->
            (0..9).sortedWith(compareBy<Int> { posFreq[pos][it] }.thenBy { posLast[pos][it] }).first()
        }
        
        // 和尾出现最多的 3 个
        val hotSumTails = (0..9).sortedByDescending { sumTailFreq[it] }.take(3).toSet()
        // 和尾出现最少的 3 个
        val coldSumTails = (0..9).sortedBy { sumTailFreq[it] }.take(3).toSet()
        
        // 和值热/冷 (0-27)
        val hotSum = (0..27).maxByOrNull { sumFreq[it] } ?: 0
        val coldSum = (0..27).minByOrNull { sumFreq[it] } ?: 0
        // 和尾热/冷 (0-9)
        val hotSumTail = (0..9).maxByOrNull { sumTailFreq[it] } ?: 0
        val coldSumTail = (0..9).minByOrNull { sumTailFreq[it] } ?: 0
        // 跨度热/冷 (0-9)
        val hotSpan = (0..9).maxByOrNull { spanFreq[it] } ?: 0
        val coldSpan = (0..9).minByOrNull { spanFreq[it] } ?: 0
        
        return Pl3Style3Adapter.HotColdPl3S3(
            hotPos,
            coldPos,
            hotSumTails,
            coldSumTails,
            hotSum,
            coldSum,
            hotSumTail,
            coldSumTail,
            hotSpan,
            coldSpan
        )
    }

    // ──────────────────────────────────────
    // 加载动画
    // ──────────────────────────────────────

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE; overlay.alpha = 1f
            }.start()
        }
    }
}
