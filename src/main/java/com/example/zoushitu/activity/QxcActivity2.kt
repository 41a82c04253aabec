/*
 * A full-screen trend chart Activity. It first checks for an active local license, then shows any
 * cached list, fetches a fresh list from LotteryApi, rewrites the cache and redraws if the data
 * changed. Every size on screen comes from the measured contentLayout, which a one-shot global
 * layout listener captures. Data that arrives before that measurement is parked in pendingData and
 * rendered when the listener fires. setupDisplay splits the measured height into header, data
 * rows, footer and an optional banner. It then sizes the header cells, the adapter rows, the data
 * frame and the line overlay from one shared rowHeight and cellWidth.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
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

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcTrendAdapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcLineView2
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 七星彩走势图
 */
class QxcActivity2 : BaseLotteryActivity() {
    companion object {
        /**
         * Upper bound on data rows, applied even when the configured row count is larger.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height in dp. Dividing the data area by it decides how many rows can fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val TAG = "QxcActivity2"

        private const val LOTTERY_KEY = "qxc"

        /**
         * Each entry is indexed by header position 0–5 in createHeader and used as that position's
         * border colour.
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
        /**
         * Background per odd/even header container, indexed in step with POSITION_COLORS.
         */
        val OE_BG_COLORS = arrayOf(
            Color.parseColor("#FFF8E1"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#E8F5E9"), Color.parseColor("#FFF3E0"),
            Color.parseColor("#F3E5F5"), Color.parseColor("#FCE4EC")
        )
    }

    override val lotteryKey: String = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcLineView2

    /**
     * Pixel size of contentLayout, set once by the global layout listener. Every layout
     * calculation in setupDisplay depends on these, so it must not run while isLayoutMeasured is
     * false.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var bottomBarHelper: QxcBottomBarHelper? = null
    /**
     * Sorted list held back because layout was not yet measured. It is rendered and cleared in
     * onGlobalLayout.
     */
    private var pendingData: List<QxcData>? = null
    /**
     * Banner URLs read by reflection from the API response. The value stays null until the first
     * successful fetch, or when the response has no such field.
     */
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen plus keep-screen-on are set before the auth check, so they apply even though
        // an unlicensed launch finishes at once.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Runs before setContentView, so an unlicensed launch never inflates the layout or starts
        // any loading.
        if (!checkAuth()) {
            finish()
            return
        }
        setContentView(R.layout.activity_qxc_2)

        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // The user cannot scroll the rows; the list is positioned only by the scrollToPosition
        // call in setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The line overlay reads row positions from the RecyclerView. It is invalidated on every
        // scroll below so its drawing follows the rows.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Global layout can fire before sizes are known. The listener is removed only once both
        // width and height are positive, so it records the first real size exactly once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // Render data that loadData delivered before measurement finished.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    // Banner 在 contentLayout 布局完成后加载，保证 half 模式有实际高度
                    applyBannerConfig()
                }
            }
        })

        // Started after the listener is registered, so results landing early are parked rather
        // than lost.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Stops the periodic reload that loadData schedules after each non-empty result.
        AutoRefreshHelper.cancel()
    }

    /**
     * In half mode the banner gets a fixed 35% of the measured content height. For example, 1000
     * px gives 350 px. setupDisplay subtracts the same 35% from the data area. Otherwise the
     * flipper is collapsed to zero height.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // 占整个内容区的35%高度，固定值不被weight稀释
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f; flipper.layoutParams = lp
        }
    }

    /**
     * With no URLs it shows a single tagged placeholder. Once URLs exist the placeholder is
     * replaced by one ImageView per URL. If real images are already present the call does nothing,
     * so later refreshes keep the first image set.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(-1, -1)
                })
            }
            return
        }
        // The placeholder is removed only when it is the sole child. The childCount check below
        // then sees zero and proceeds to add images.
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // Each view is added before Glide starts loading into it, so the flipper's child order
        // matches the URL order.
        for (url in imgs) {
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(-1, -1)
            }
            flipper.addView(iv)
            Glide.with(this@QxcActivity2)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // 启动轮播
        if (flipper.childCount > 1) {
            // Rotation starts only with two or more images; the interval is 4000 ms.
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Picks one of three title modes. Only the fancy and default modes start a clock, each on its
     * own date view. "none" hides both bars, and setupDisplay then counts zero title height.
     */
    private fun applyTitleConfig() {
        val basicTitle = findViewById<View?>(R.id.titleBar)
        val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                basicTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "\u6837\u5f0f2"
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none"  -> {
                basicTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.GONE
            }
            else    -> {
                basicTitle?.visibility = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * When recommendations are off, footer children at index 2 and 3 are hidden if present. A
     * footer with two or fewer children is left as is.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val fb = findViewById<LinearLayout>(R.id.footerBar)
            if (fb.childCount > 2) {
                fb.getChildAt(2).visibility = View.GONE
                if (fb.childCount > 3) fb.getChildAt(3).visibility = View.GONE
            }
        }
    }

    /**
     * Authorised only when a stored license exists and its status is exactly "active"; a missing
     * license counts as unauthorised.
     */
    private fun checkAuth(): Boolean {
        val lic = AuthManager.getLocalLicense(this)
        return lic != null && lic.status == "active"
    }

    private fun loadData() {
        // Tied to lifecycleScope, so the cache read and the network call are cancelled with the
        // Activity.
        lifecycleScope.launch {
            val gson = Gson()

            // Any read or parse failure, including a missing cache file on first launch, yields
            // null. The screen then waits for the network.
            val cached: List<QxcData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_${lotteryKey}.json")
                        .bufferedReader().use { it.readText() }
                    gson.fromJson<List<QxcData>>(json, TypeToken.getParameterized(List::class.java, QxcData::class.java).type)
                } catch (e: Exception) { null }
            }

            if (cached != null) {
                // The list is sorted ascending by issueNo. setupDisplay takes the last rows, so
                // the highest issue numbers are shown.
                val limited = cached.sortedBy { it.issueNo }
                if (limited.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcActivity2, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half") {
                            // On first launch bannerImgs is still null here, so this call only
                            // adds the placeholder. The call at 307 later swaps in real images.
                            val f = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                            if (f != null && f.childCount == 0) loadBannerImages(f)
                        }
                        setupDisplay(limited)
                    } else { pendingData = limited }
                    // The reload is rescheduled after each non-empty result, and each reload calls
                    // loadData again.
                    AutoRefreshHelper.schedule(this@QxcActivity2, AutoRefreshHelper.LotteryType.QXC) { loadData() }
                }
            }

            try {
                val newData = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@QxcActivity2)
                    // Requests 50 entries; setupDisplay then shows only as many as fit.
                    val response = LotteryApi.getQxcCompat(deviceCode, 50)
                    // 用反射读 imgs，兼容现有 LotteryResponse 无 imgs 字段的情况
                    try {
                        // A missing "imgs" field throws NoSuchFieldException. The catch turns this
                        // into null, so the banner keeps the placeholder.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    response.list
                }

                withContext(Dispatchers.IO) {
                    try {
                        // The cache file is written in private mode and named by lotteryKey. The
                        // next launch's cache read at 260 picks it up.
                        openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(newData)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { loadBannerImages(it) }

                // Uses List equality, so an unchanged fetch skips a second full rebuild of the
                // header and adapter.
                if (newData != cached) {
                    val limited = newData.sortedBy { it.issueNo }
                    if (limited.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcActivity2, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(limited)
                        } else { pendingData = limited }
                        AutoRefreshHelper.schedule(this@QxcActivity2, AutoRefreshHelper.LotteryType.QXC) { loadData() }
                    }
                }
            } catch (e: Exception) {
                // Rethrown so coroutine cancellation is not treated as a network error.
                if (e is CancellationException) throw e
                // The network error toast appears only when there was no cache; with cached data
                // on screen, a failed refresh is silent.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@QxcActivity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Worked example at density 2 with content 2000×1000 px, default title (100 px if not yet
     * measured), footer 44 px and no banner. The data area is 856 px and the minimum row is 52 px.
     * Then 856/52 − 4 = 12 rows (capped at 40). With 50 items, actualRows is 12, totalRows is 16
     * and rowHeight is 856/16 = 53. The 8 px left over is passed to createHeader as remainder.
     */
    private fun setupDisplay(allData: List<QxcData>) {
        val contentWidth  = realContentWidth
        val contentHeight = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        val titleHeight = when {
            // The plain bar wins whenever it is not GONE. The fallbacks of 50dp and 56dp cover
            // bars that have not been laid out yet.
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }

        val footerBar      = findViewById<View>(R.id.footerBar)
        val footerBarHeight = if (footerBar.height > 0) footerBar.height else (22 * density).toInt()

        val bannerHeight = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt()
        else 0

        val dataAreaHeight = contentHeight - titleHeight - footerBarHeight - bannerHeight

        val headerRows    = 4
        val minRowHeight  = (MIN_ROW_HEIGHT_DP * density).toInt()
        // A small area can make this negative, for example 100 px / 52 − 4 = −3. The
        // coerceAtLeast(1) calls below still guarantee at least one row.
        val maxPossibleRows = minOf(
            dataAreaHeight / minRowHeight - headerRows,
            MAX_DISPLAY_ROWS
        )

        val configRows = displayConfig.displayRows
        val displayRows = if (configRows > 0) {
            minOf(configRows, maxPossibleRows).coerceAtLeast(1)
        } else {
            maxPossibleRows.coerceAtLeast(1)
        }
        // If there are fewer items than fitting rows, only the available items are shown.
        // rowHeight then grows, since it divides by fewer rows.
        val actualRows = minOf(allData.size, displayRows).coerceAtLeast(1)
        val displayData = allData.takeLast(actualRows)

        val totalRows = headerRows + actualRows
        val rowHeight = dataAreaHeight / totalRows

        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$configRows(实际=$actualRows) screen=${displayConfig.screenMode}")

        // ★ 头部单元格尺寸与数据行使用同一套逻辑
        val issueWidth    = (contentWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val fixedColWidth = (contentWidth * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())
        val numbersWidth = (fixedColWidth * 2.8f).toInt()
        val cellWidth = (contentWidth - issueWidth - numbersWidth - fixedColWidth * 3) / 45.0f

        // ★ 将 cellWidth 传入 adapter，头部 createHeader 也用同一个 cellWidth
        createHeader(rowHeight * 0.6f, cellWidth, issueWidth, numbersWidth, fixedColWidth, rowHeight, dataAreaHeight - totalRows * rowHeight)

        recyclerView.adapter = QxcTrendAdapter2(
            displayData,
            rowHeight * 0.88f,
            cellWidth,
            rowHeight,
            issueWidth,
            numbersWidth,
            fixedColWidth,
            displayConfig.showMissCount,
            { lineView.invalidate() }
        )

        // A new helper is created on each render; onDestroy destroys whichever instance is
        // current.
        bottomBarHelper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
        bottomBarHelper?.setup(allData, rowHeight)

        // ★ 数据框高度：固定为 (actualRows + 2) * rowHeight，防止稀释导致 recyclerView 填满页面
        val dataFrameHeight = rowHeight * (actualRows + 2)
        val dataFrameLp = findViewById<FrameLayout>(R.id.dataFrame).layoutParams as LinearLayout.LayoutParams
        dataFrameLp.height = dataFrameHeight; dataFrameLp.weight = 0f
        findViewById<FrameLayout>(R.id.dataFrame).layoutParams = dataFrameLp

        // ★ RecyclerView 高度与数据框相同
        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = dataFrameHeight
        recyclerView.layoutParams = rvLp

        val lineLp = lineView.layoutParams as FrameLayout.LayoutParams
        // The overlay covers only the data rows, not the frame's two extra rows.
        lineLp.height = rowHeight * actualRows
        lineView.layoutParams = lineLp

        // The first post scrolls once the new adapter has been laid out. The nested post gives the
        // line view its data only after that scroll's layout pass.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }
        hideLoading()
    }

    /**
     * The two-row header takes 2·rowHeight + remainder. The position row absorbs the remainder and
     * the sub-row gets exactly rowHeight, so leftover pixels from integer division land in the
     * header.
     */
    private fun createHeader(
        textSizePx: Float,
        cellWidth: Float,
        issueWidth: Int,
        numbersWidth: Int,
        fixedColWidth: Int,
        rowHeight: Int,
        remainder: Int
    ) {
        val totalHeaderHeight = rowHeight * 2 + remainder
        val unifiedBorder     = Color.parseColor("#CCCCCC")
        val headerGap         = Color.parseColor("#333333")

        fun setupTextView(id: Int, width: Int) {
            val tv = findViewById<TextView>(id)
            val lp = tv.layoutParams as LinearLayout.LayoutParams
            lp.width = width
            lp.height = totalHeaderHeight
            // Weight is zeroed on every sized view here, because a remaining weight would override
            // the fixed height in the LinearLayout.
            lp.weight = 0f  // 防止 weight 稀释指定高度
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            tv.includeFontPadding = false  // 防止字体内置 ascent/descent padding 导致文字偏移
            tv.setPadding(0, 0, 0, 0)
            // 白底灰边
            val bg = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, Color.parseColor("#AAAAAA"))
            }
            tv.background = bg
            tv.requestLayout()  // 强制重新布局
        }

        fun setupBorderTextView(id: Int, width: Int) {
            val btv = findViewById<BorderTextView>(id)
            val lp = btv.layoutParams as LinearLayout.LayoutParams
            lp.width = width
            lp.height = totalHeaderHeight
            lp.weight = 0f  // 防止 weight 稀释指定高度
            btv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            btv.setGravity(Gravity.CENTER)
            btv.requestLayout()  // 强制重新布局
        }

        setupTextView(R.id.headerIssue,  issueWidth)
        setupBorderTextView(R.id.headerNums, numbersWidth)
        setupBorderTextView(R.id.headerSum,  fixedColWidth)
        setupBorderTextView(R.id.headerSpan, fixedColWidth)
        setupBorderTextView(R.id.headerRatio,fixedColWidth)

        // 强制 headerContainer 固定高度
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = totalHeaderHeight
            requestLayout()
        }
        val positionRowHeight = rowHeight + remainder
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            layoutParams.height = positionRowHeight
            requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerSubRow).apply {
            layoutParams.height = rowHeight
            requestLayout()
        }

        // 奇偶格子和7格子也强制刷新
        val oeIds = intArrayOf(R.id.headerOE1, R.id.headerOE2, R.id.headerOE3,
                               R.id.headerOE4, R.id.headerOE5, R.id.headerOE6)

        // One bold Paint at header text size measures glyphs, so horizontal text scale can be
        // fitted to the cell widths.
        val mp2n = Paint().apply { this.textSize = textSizePx }
        mp2n.typeface = Typeface.DEFAULT_BOLD
        val twW = mp2n.measureText("奇")
        // The odd/even label is fitted to 75% of two and a half cells. For example, cellWidth
        // 35.69 gives 66.9 px; against a 32 px glyph that is 2.09, clamped to 2.0.
        val scaleX = ((cellWidth * 5f / 2f) * 0.75f / twW).coerceIn(0.3f, 2.0f)

        var posIdx = 0
        oeIds.forEach { id ->
            val container = findViewById<LinearLayout>(id)
            // Containers are cleared first, so a repeat render after new data does not stack
            // duplicate cells.
            container.removeAllViews()
            val bgColor = OE_BG_COLORS[posIdx]
            val borderColor = POSITION_COLORS[posIdx]
            posIdx++

            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = "奇"
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor("#D32F2F"))
                setTypeface(null, Typeface.NORMAL)
                setGravity(Gravity.CENTER)
                maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                textScaleX = scaleX
                // ★ 奇/偶格子统一边框色 #CCCCCC；奇格子左侧为 #333333 深色分隔
                val layer = LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(headerGap) },
                    GradientDrawable().apply {
                        setColor(bgColor)
                        setStroke(1, unifiedBorder)
                    }
                ))
                layer.setLayerInset(0, 0, 0, 0, 0)
                layer.setLayerInset(1, 1, 0, 0, 0)
                background = layer
                container.addView(this)
            }
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = "偶"
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(Color.parseColor("#1976D2"))
                setTypeface(null, Typeface.NORMAL)
                setGravity(Gravity.CENTER)
                maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                textScaleX = scaleX
                val bg = GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(1, unifiedBorder)
                }
                background = bg
                container.addView(this)
            }
        }

        val cell7Container = findViewById<LinearLayout>(R.id.header7)
        cell7Container.removeAllViews()

        // ★ 计算合适的文字缩放，确保不被挤压
        val textW0 = mp2n.measureText("0")
        val textW14 = mp2n.measureText("14")
        // Digits target 88% of one cell. Numbers 10–14 use a scale measured on "14", so two-digit
        // labels are squeezed more than single digits.
        val targetWidth = cellWidth * 0.88f
        val scaleW = (targetWidth / textW0).coerceIn(0.3f, 2.0f)
        val scale14 = (targetWidth / textW14).coerceIn(0.3f, 2.0f)

        val posBg = Color.parseColor("#F3E5F5")
        val posText = Color.parseColor("#FF6F00")
        // Fifteen cells, labelled 0 to 14. Only cell 0 gets the layered background with the left
        // divider, matching the odd cells.
        repeat(15) { num ->
            val numScaleX = if (num >= 10) scale14 else scaleW
            // ★ 0-14 格子统一边框色 #CCCCCC，统一底色，与奇/偶格子风格一致
            // num=0 为双层（#333333 深底 + #CCCCCC 边框，与奇格子一致）；其余为单层
            val cellBg: Drawable = if (num != 0) {
                // 单层边框
                GradientDrawable().apply {
                    setColor(posBg)
                    setStroke(1, unifiedBorder)
                }
            } else {
                // 双层边框：深色底 + 细边
                val layer = LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(headerGap) },
                    GradientDrawable().apply {
                        setColor(posBg)
                        setStroke(1, unifiedBorder)
                    }
                ))
                layer.setLayerInset(0, 0, 0, 0, 0)
                layer.setLayerInset(1, 1, 0, 0, 0)
                layer
            }
            BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = num.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTextColor(posText)
                setTypeface(null, Typeface.NORMAL)
                setGravity(Gravity.CENTER)
                maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0)
                textScaleX = numScaleX
                background = cellBg
                cell7Container.addView(this)
            }
        }

        (cell7Container.parent as? LinearLayout)?.let { parentLayout ->
            if (parentLayout.childCount >= 2) {
                parentLayout.getChildAt(0).apply { layoutParams.height = positionRowHeight }
                cell7Container.layoutParams.height = rowHeight
            }
        }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * The overlay fades out over 300 ms, then becomes GONE with alpha reset to 1. A later
     * showLoading therefore shows it fully opaque.
     */
    private fun hideLoading() {
        loadingOverlay?.let {
            it.animate().alpha(0f).setDuration(300).withEndAction {
                it.visibility = View.GONE; it.alpha = 1f
            }.start()
        }
    }
}
