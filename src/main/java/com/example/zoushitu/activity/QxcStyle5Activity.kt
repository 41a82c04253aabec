/*
 * Shows a seven-position lottery trend chart in a fixed, non-scrolling grid whose row height comes
 * from the measured size of the content layout. onCreate checks the local license, sets up the
 * views and starts loadData. loadData shows a cached JSON list first, then fetches fresh data,
 * writes it back to the cache and redraws only when it differs. Row sizing needs realContentWidth
 * and realContentHeight, so data that arrives before the first usable global layout is held in
 * pendingData and rendered by the layout listener; isLayoutMeasured decides which path runs.
 * setupDisplay sizes the header, adapter, line overlay and bottom bar from one rowHeight, and in
 * half-screen mode a banner takes 35% of the content height.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcStyle5Adapter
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

/**
 * 七星彩样式5
 *
 *   - 底部栏由 QxcBottomBarHelper 负责
 *   - 背景色 #E3F2FD / #FFFFFF / #F3E5F5
 *   - 半屏 Banner 高度 35%
 */
class QxcStyle5Activity : BaseLotteryActivity() {

    /**
     * Forms part of the cache file name cache_<key>.json used by loadData for both reading and
     * writing.
     */
    override val lotteryKey = LOTTERY_KEY

    // ══════════ 视图 ══════════
    private lateinit var recyclerView: RecyclerView
    /**
     * Overlay drawn on top of the recycler rows; it is invalidated on scroll and whenever the
     * adapter reports a data change.
     */
    private lateinit var lineView: QxcLineView

    /**
     * Nullable, so showLoading and hideLoading do nothing when the layout has no overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    /**
     * Replaced by each setupDisplay call and destroyed in onDestroy.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null

    // ══════════ 网络 ══════════
    private val api = LotteryApi.service

    /**
     * Sorted rows that arrived before the content layout was measured; the global layout listener
     * renders them once and then clears this to null.
     */
    private var pendingData: List<QxcData>? = null

    // ══════════ Banner ══════════
    private var bannerImgs: List<String>? = null
    /**
     * Written once, by the first global layout in which both width and height are positive; a
     * value of zero means the layout has not been measured yet.
     */
    var realContentWidth = 0

    // ★ 用 contentLayout 的真实尺寸计算布局
    var realContentHeight = 0
    /**
     * loadData reads this flag to choose between rendering at once and parking the rows in
     * pendingData.
     */
    var isLayoutMeasured = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The license check runs before setContentView; on failure the activity finishes and
        // returns, so no views or network calls are set up.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_qxc)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay or one of loadData's empty or error paths calls
        // hideLoading.
        showLoading("数据加载中…")

        tvDate    = findViewById(R.id.tvDate)
        tvTime    = findViewById(R.id.tvTime)
        tvTime.text = "样式5"

        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)

        // User scrolling is turned off so the grid stays fixed; setupDisplay sizes the rows to fit
        // the space and still calls scrollToPosition to show the newest row.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        lineView.setRecyclerView(recyclerView)
        // Keeps the drawn lines aligned with the rows whenever the recycler's content moves.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })

        applyRecommendVisibility()

        // ★ 等待 contentLayout 真实布局后再布局 Banner 和数据
        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        // Runs on every layout pass until one reports nonzero size, then removes itself so the
        // size is captured only once; for example, a 0×0 pass is ignored and a later 1920×1000
        // pass sets the width to 1920 and the height to 1000.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // ✅ 此时才有最终高度，再处理数据和 Banner
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    // Runs after the pending data is rendered, and both use the same measured
                    // height, so the banner height matches the bannerH subtracted in setupDisplay.
                    applyBannerConfig()
                }
            }
        })

        // Starts at once; whichever finishes second, this load or the layout listener, performs
        // the render.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Cancels the scheduled refresh that loadData registers, so loadData does not run again
        // after the activity is gone.
        AutoRefreshHelper.cancel()
    }

    // ════════════ Title / Banner / Footer 配置 ════════════

    private fun applyTitleConfig() {
        val titleBar     = findViewById<View?>(R.id.titleBar)
        val fancyTitle   = findViewById<View?>(R.id.fancyTitleBar)
        // "fancy" and "none" are the only special values; any other value shows the plain bar. No
        // clock is started for "none".
        val titleStyle   = displayConfig.titleStyle

        when (titleStyle) {
            "fancy" -> {
                titleBar?.visibility   = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式5"
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
            }
            "none" -> {
                titleBar?.visibility   = View.GONE
                fancyTitle?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility   = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    // ★ 半屏模式：Banner 高度为 contentLayout 的 35%
    fun applyBannerConfig() {
        // Returns when the layout has no banner flipper.
        val flipper = findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper) ?: return
        // In half mode the height is an exact pixel value with weight 0, so the parent
        // LinearLayout does not stretch it; a content height of 1000 px gives a 350 px banner.
        if (displayConfig.screenMode == "half") {
            // ★ 直接用 contentLayout 高度计算精确像素
            val bannerH = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height = bannerH
                weight = 0f
            }.also { flipper.layoutParams = it }
            flipper.visibility = View.VISIBLE
            Log.d("QxcStyle5Activity", "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // The image list is only present once a network response has been read; until then the
            // flipper stays empty and loadData fills it after the fetch.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            // 全屏模式：隐藏
            flipper.visibility = View.GONE
            (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.also { flipper.layoutParams = it }
        }
    }


    /**
     * Fills the flipper at most once. With a null or empty list it adds a single dark placeholder,
     * but only into an empty flipper. Any existing child, including that placeholder, makes every
     * later call return without changes.
     */
    fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        val imgs = bannerImgs
        Log.d("QxcStyle5Activity", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val placeholder = android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholder)
            }
            return
        }
        // 已经有子视图就不重复加载
        if (flipper.childCount > 0) {
            Log.d("QxcStyle5Activity", "Banner已加载，跳过")
            return
        }
        // Adds one ImageView per URL in list order; Glide fills each one asynchronously, showing
        // black while loading and dark gray on failure.
        imgs.forEach { url ->
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d("QxcStyle5Activity", "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, fading between them every 4000 ms; a
        // single image stays static.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d("QxcStyle5Activity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Hides footer children at index 2 and 3 when recommendations are off; the childCount checks
     * leave a shorter footer untouched.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footer = findViewById<android.widget.LinearLayout>(R.id.footerBar)
            if (footer.childCount > 2) {
                footer.getChildAt(2).visibility = View.GONE
                if (footer.childCount > 3) footer.getChildAt(3).visibility = View.GONE
            }
        }
    }

    // ════════════ 授权检查 ════════════

    private fun checkAuth(): Boolean {
        // A missing license, or any status other than "active", shows a toast and fails the check.
        val lic = AuthManager.getLocalLicense(this)
        if (lic == null || lic.status != "active") {
            android.widget.Toast.makeText(this, "授权已过期，请返回主页", android.widget.Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ════════════ 数据加载（缓存 + 网络）════════════

    @Suppress("UNCHECKED_CAST")
    fun loadData() {
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed;
        // the file and network work run on Dispatchers.IO.
        lifecycleScope.launch {
            val gson = Gson()

            // 1. 本地缓存
            val cached: List<QxcData>? = withContext(Dispatchers.IO) {
                // Any failure, such as a missing file on first run or malformed JSON, yields null
                // and skips straight to the network step.
                try {
                    val json = openFileInput("cache_$lotteryKey.json").bufferedReader().use { it.readText() }
                    // Builds the runtime type List<QxcData> so Gson creates QxcData elements
                    // rather than generic maps.
                    val type = TypeToken.getParameterized(List::class.java, QxcData::class.java).type
                    gson.fromJson<List<QxcData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }

            // Sorts ascending by issueNo so that takeLast in setupDisplay picks the newest issues.
            // An empty cache hides the overlay, shows a toast and skips rendering, but the network
            // request still runs.
            cached?.sortedBy { it.issueNo }?.let { sorted ->
                if (sorted.isEmpty()) { hideLoading(); android.widget.Toast.makeText(this@QxcStyle5Activity, "暂无数据", android.widget.Toast.LENGTH_SHORT).show(); return@let }
                // ✅ 缓存加载后如果需要，加载 Banner 图片
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    // Fills the banner from the image list already held; on a first launch that
                    // list is still null, so nothing is added here.
                    findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper)?.let { flipper ->
                        if (flipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
                    }
                }
                // ✅ 只在布局就绪后立即渲染，否则交给 contentLayout.onGlobalLayout
                if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                // Schedules a refresh that calls this same method again.
                AutoRefreshHelper.schedule(this@QxcStyle5Activity, AutoRefreshHelper.LotteryType.QXC) { loadData() }
            }

            // 2. 网络请求，成功后写入缓存
            try {
                val fresh = withContext(Dispatchers.IO) {
                    // Requests 50 records for this device's code.
                    val resp = LotteryApi.getQxcCompat(DeviceUtil.getDeviceCode(this@QxcStyle5Activity), 50)
                    try {
                        // Reads the response's declared field "imgs" by reflection. A missing
                        // field, or a value that is not a List, leaves bannerImgs null.
                        val field = resp.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        bannerImgs = field.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    resp.`list`
                }

                // The cache stores the fresh list unsorted; a write failure is only logged and
                // does not block rendering.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$lotteryKey.json", Context.MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(fresh))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Calls loadBannerImages only while the flipper is empty, so it adds the images,
                // or one placeholder if the list is null or empty.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<android.widget.ViewFlipper?>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }

                // List equality compares the elements in order; when the fresh list matches the
                // cache, the cached render stays and no second refresh is scheduled. With no
                // cache, any fetched list differs and is rendered.
                if (fresh != cached) {
                    fresh.sortedBy { it.issueNo }.let { sorted ->
                        if (sorted.isEmpty()) { hideLoading(); android.widget.Toast.makeText(this@QxcStyle5Activity, "暂无数据", android.widget.Toast.LENGTH_SHORT).show(); return@let }
                        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                        AutoRefreshHelper.schedule(this@QxcStyle5Activity, AutoRefreshHelper.LotteryType.QXC) { loadData() }
                    }
                }
            } catch (e: Exception) {
                // Rethrows cancellation so the coroutine ends normally. Other errors show a toast
                // only when there was no cache; otherwise the cached display stays on screen.
                if (e is CancellationException) throw e
                if (cached == null) { hideLoading(); android.widget.Toast.makeText(this@QxcStyle5Activity, "网络错误，请检查连接", android.widget.Toast.LENGTH_LONG).show() }
            }
        }
    }

    // ════════════ 动态行高布局 ════════════

    data class HotColdNumbers(val hotDigits: IntArray, val coldDigits: IntArray)

    /**
     * Sizes every part of the grid from the measured content size and renders the given rows. It
     * needs realContentWidth and realContentHeight to be set and allData sorted ascending by
     * issueNo. Each call replaces the adapter, the bottom bar helper and the header cells.
     */
    fun setupDisplay(allData: List<QxcData>) {
        // ✅ 使用 contentLayout 的真实尺寸（而非窗口尺寸）
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        // 标题栏高度：尚未测量时按 50dp / 56dp 估算
        val titleBar   = findViewById<View>(R.id.titleBar)
        val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)
        /**
         * The plain bar is checked first, so when it is not GONE only its height counts, even if
         * the fancy bar is also visible.
         */
        val titleH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitle == null || fancyTitle.visibility != View.VISIBLE -> 0
            fancyTitle.height > 0 -> fancyTitle.height
            else -> (56 * density).toInt()
        }

        // 底部栏高度：尚未测量时按 22dp 估算
        val footerBar = findViewById<View>(R.id.footerBar)
        val footerH = if (footerBar.height > 0) footerBar.height else (22 * density).toInt()

        /**
         * Uses the same 35% formula as applyBannerConfig, so the two agree without reading the
         * flipper's own height.
         */
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        /**
         * Example at density 2: content 1000, banner 350, unmeasured title 100, footer 44 gives
         * 506 px. The 26dp minimum row is 52 px, and 506/52 = 9, minus 4 leaves maxRows = 5.
         */
        val availableHeight = screenH - bannerH - titleH - footerH

        // 按最小行高估算可显示行数（减去 4 行表头与留白），不超过上限
        val maxRows = minOf(availableHeight / (MIN_ROW_HEIGHT_DP * density).toInt() - 4, MAX_DISPLAY_ROWS)

        val configRows = displayConfig.displayRows
        /**
         * A configured count above zero is capped by maxRows. Both branches keep at least one row,
         * even when a short screen makes maxRows zero or negative.
         */
        val limitRows = if (configRows > 0) minOf(configRows, maxRows).coerceAtLeast(1) else maxRows.coerceAtLeast(1)

        // 实际显示数据条数：不超过真实数据条数
        val actualRows = minOf(allData.size, limitRows).coerceAtLeast(1)
        /**
         * Because the data is sorted ascending, takeLast keeps the newest actualRows issues.
         */
        val displayData = allData.takeLast(actualRows)

        // 数据区行数：数据行 + 2 行留白
        val frameRows = actualRows + 2
        // 行高计算用行数：数据区 + 2 行表头
        val totalRowsForHeight = actualRows + 4
        /**
         * Integer division; the leftover pixels go to the header as extraHeight. Continuing the
         * example, 506/9 = 56 with 2 px left over.
         */
        val rowHeight = availableHeight / totalRowsForHeight

        /**
         * Width example: 1920 px content gives a 4% issue column of 76 px, within the 40–120 px
         * clamp at density 2, so cellW = (1920−76)/75 ≈ 24.6 px.
         */
        Log.d("QxcStyle5Activity", "★ Style5 配置: rows=$configRows(实际=$actualRows) screen=${displayConfig.screenMode}")

        // 期号列宽度：内容宽度的 4%，限制在 20~60dp
        val fixedIssueWidthPx = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        // ★ 75列 = 6位×10 + 第7位×15
        val cellW = (screenW - fixedIssueWidthPx) / 75f

        // 表头字体 = 行高 × 0.6，除不尽的余数加到表头
        createHeader(rowHeight * 0.6f, cellW, fixedIssueWidthPx, rowHeight, availableHeight - totalRowsForHeight * rowHeight)

        /**
         * Hot and cold digits are computed only over the displayed rows, not the whole list.
         */
        val hotCold = calculateHotCold(displayData)
        /**
         * Cell text is 88% of the row height, while the header text passed to createHeader is 60%;
         * each call installs a fresh adapter.
         */
        recyclerView.adapter = QxcStyle5Adapter(
            data            = displayData,
            hotDigits       = hotCold.hotDigits,
            coldDigits      = hotCold.coldDigits,
            cellTextSizePx  = rowHeight * 0.88f,
            cellWidthPx     = cellW,
            rowHeightPx     = rowHeight,
            issueColumnWidthPx = fixedIssueWidthPx,
            showMissCount   = displayConfig.showMissCount,
            onDataChanged   = { lineView.invalidate() }
        )

        // ★ QxcBottomBarHelper 接管底部栏数据显示
        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
        /**
         * The bottom bar receives the full list rather than only the displayed rows, together with
         * the shared row height.
         */
        bottomBarHelper?.setup(allData, rowHeight)

        // 1. 固定总高度
        val totalHeightPx = rowHeight * frameRows
        /**
         * The frame holds the data rows plus two blank rows, with weight 0 so the exact height is
         * kept; in the example that is 7×56 = 392 px. Together with the header's
         * 2×rowHeight+extraHeight, the total is exactly availableHeight.
         */
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val lp = layoutParams as android.widget.LinearLayout.LayoutParams
            lp.height = totalHeightPx; lp.weight = 0f; layoutParams = lp
        }

        // 2. RecyclerView
        recyclerView.apply {
            val lp = layoutParams as FrameLayout.LayoutParams
            lp.height = totalHeightPx
            layoutParams = lp
        }

        // 3. QxcLineView：只覆盖数据行
        lineView.apply {
            val lp = layoutParams as FrameLayout.LayoutParams
            // Only the data rows get lines; the two blank rows below stay clear. In the example
            // that is 5×56 = 280 px.
            lp.height = rowHeight * actualRows
            layoutParams = lp
        }

        /**
         * Each post defers work to a later main-thread turn. The scroll runs after the new adapter
         * and sizes are applied, and the line data is set after that scroll, so lineView reads
         * rows that are already laid out.
         */
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post { lineView.setData(displayData); lineView.invalidate() }
        }

        hideLoading()
    }

    /**
     * fixedWidth is used here as the header text size in pixels; setupDisplay passes
     * rowHeight×0.6. extraHeight is the remainder of the row-height division.
     */
    private fun createHeader(fixedWidth: Float, cellW: Float, fixedIssueWidthPx: Int, rowHeight: Int, extraHeight: Int) {
        // 期号列边框：固定宽度 + 高度覆盖两行
        findViewById<TextView>(R.id.headerIssue).apply {
            val lp = layoutParams as android.widget.LinearLayout.LayoutParams
            // The issue header spans both header rows plus the remainder, keeping its bottom edge
            // level with the two rows beside it.
            lp.width = fixedIssueWidthPx; lp.height = rowHeight * 2 + extraHeight; lp.weight = 0f
            this.setIncludeFontPadding(false); setPadding(0, 0, 0, 0)
            val border = GradientDrawable(); border.setColor(Color.WHITE); border.setStroke(1, Color.parseColor("#AAAAAA"))
            this.background = border
            requestLayout()
        }
        (findViewById<LinearLayout>(R.id.headerContainer).getChildAt(1) as LinearLayout).apply {
            // Width 0 with weight 1 makes the digit header fill whatever width the fixed issue
            // column leaves.
            val lp = layoutParams as android.widget.LinearLayout.LayoutParams; lp.width = 0; lp.weight = 1f; requestLayout()
        }

        // 表头两行高度（第一行加上余数）
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            // Only the first header row takes the leftover pixels, so the header rows and data
            // frame together sum to availableHeight.
            layoutParams.height = rowHeight + extraHeight; requestLayout() }
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowHeight; requestLayout() }

        // ★ scaleX 基于数字宽度计算（一位数以"0"、两位数以"14"为标准，占格宽88%）
        val paint = android.graphics.Paint().apply { textSize = fixedWidth; typeface = android.graphics.Typeface.DEFAULT }
        // Each scale fits the sample text to 88% of a cell and is clamped to 0.3–2.0. For example,
        // if "0" measured 18 px in a 24.6 px cell, h = 21.6 and the scale would be 1.2.
        val digitWidth = paint.measureText("0")
        val maxDigitWidth = paint.measureText("14")
        val h = 0.88f * cellW
        val headerScaleX1 = (h / digitWidth).coerceIn(0.3f, 2.0f)
        val headerScaleX2 = (h / maxDigitWidth).coerceIn(0.3f, 2.0f)

        listOf(
            R.id.header1 to POSITION_COLORS[0],
            R.id.header2 to POSITION_COLORS[1], R.id.header3 to POSITION_COLORS[2],
            R.id.header4 to POSITION_COLORS[3], R.id.header5 to POSITION_COLORS[4],
            R.id.header6 to POSITION_COLORS[5], R.id.header7 to POSITION_COLORS[6]
        ).forEachIndexed { index, (id, color) ->
            val container = findViewById<LinearLayout>(id)
            container.removeAllViews()
            // Positions one to six get digits 0–9 and the seventh gets 0–14, giving 6×10+15 = 75
            // cells, the divisor used for cellW.
            val maxNum = if (index == 6) 14 else 9
            for (i in 0..maxNum) {
                val s = if (i >= 10) headerScaleX2 else headerScaleX1
                container.addView(makeHeaderCell(i, fixedWidth, s, color, POSITION_BG_COLORS[index], i == 0))
            }
        }
    }

    /**
     * Width 0 with weight 1 makes all cells in a position share the container width equally. The
     * text size is given in raw pixels.
     */
    private fun makeHeaderCell(number: Int, sizePx: Float, initScaleX: Float, color: Int, bgColor: Int, isFirst: Boolean = false): BorderTextView {
        return BorderTextView(this).apply {
            layoutParams         = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            text                 = number.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity              = Gravity.CENTER
            maxLines             = 1
            includeFontPadding   = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bgColor)
            textScaleX = initScaleX
            // ★ 边框：全部用#CCCCCC
            val borderColor = Color.parseColor("#CCCCCC")
            val darkLeftColor = Color.parseColor("#333333")  // 深灰色左边框

            val borderDrawable = GradientDrawable().apply {
                setColor(bgColor)  // ← 跟数据行一样
                setStroke(1, borderColor)
            }

            // For the first cell of each position, the filled layer is inset 1 px from the left
            // over a dark layer, leaving a 1 px dark strip that marks where each position's group
            // starts.
            val drawable = if (isFirst) {
                // ★ 每位的0：左侧1px深灰边 + 内层#CCCCCC边框
                val outerBorder = GradientDrawable().apply {
                    setColor(darkLeftColor)
                }
                // 用 LayerDrawable：底层深色，上层填充色
                android.graphics.drawable.LayerDrawable(arrayOf(outerBorder, borderDrawable)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                borderDrawable
            }

            background = drawable
        }
    }


    /**
     * Counts each digit per position and records the index of the row where it last appeared, or
     * −1 if it never did. Hot is the most frequent digit, with ties going to the most recent. Cold
     * is the least frequent, with ties going to the least recent, so unseen digits come first.
     * With empty data every count is zero and both results are 0 at every position.
     */
    private fun calculateHotCold(data: List<QxcData>): HotColdNumbers {
        val maxDigits  = intArrayOf(9, 9, 9, 9, 9, 9, 14)
        val freq       = Array(7) { IntArray(maxDigits[it] + 1) }
        val lastAppear = Array(7) { IntArray(maxDigits[it] + 1) { -1 } }
        data.forEachIndexed { rowIdx, qxc ->
            for (pos in 0..6) {
                // Each row must hold at least seven numbers. Values outside the position's range
                // are skipped and affect neither counts nor recency.
                val d = qxc.numbers[pos]
                if (d in 0..maxDigits[pos]) { freq[pos][d]++; lastAppear[pos][d] = rowIdx }
            }
        }
        // ★ 按出现次数排序，次数相同时按最近出现位置排序，各取第一个
        val hotDigits  = IntArray(7)
        val coldDigits = IntArray(7)
        for (p in 0..6) {
            // sortedWith is stable, so digits still tied after both keys keep ascending order. For
            // example, if 3 and 7 both appear twice and 7 was seen last at row 4 while 3 was last
            // seen at row 2, the hot digit is 7.
            val ranked = (0..maxDigits[p]).sortedWith(
                compareByDescending<Int> { freq[p][it] }.thenByDescending { lastAppear[p][it] }
            )
            hotDigits[p]  = ranked.first()

            val coldRanked = (0..maxDigits[p]).sortedWith(
                compareBy<Int> { freq[p][it] }.thenBy { lastAppear[p][it] }
            )
            coldDigits[p] = coldRanked.first()
        }
        return HotColdNumbers(hotDigits, coldDigits)
    }


    // ════════════ Loading 蒙版 ════════════

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and restores alpha to 1 so the next
        // showLoading appears fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    companion object {
        private const val TAG            = "QxcStyle5Activity"
        private const val LOTTERY_KEY    = "qxc"
        /**
         * Used only to estimate how many rows fit; the actual rowHeight is usually larger.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on displayed rows, applied even when the configured count is larger.
         */
        private const val MAX_DISPLAY_ROWS  = 40

        // ★ 背景色常量
        const val COLOR_BLUE_BG   = "#E3F2FD"   // 蓝色背景（浅蓝）
        const val COLOR_WHITE_BG  = "#FFFFFF"   // 白色背景
        const val COLOR_PURPLE_BG = "#F3E5F5"   // 紫色背景（浅紫）

        /**
         * Text color for each position's header cells, indexed by position 0–6.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )

        // ★ 各位背景色：第1/3/5位白色，第2/4/6位蓝色，第7位紫色
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_WHITE_BG),
            Color.parseColor(COLOR_BLUE_BG),
            Color.parseColor(COLOR_PURPLE_BG)
        )
    }
}
