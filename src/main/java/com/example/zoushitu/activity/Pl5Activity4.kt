/*
 * Shows a trend chart for five-digit draws: each row is one draw, with its digits, sum and span,
 * plus trend columns for sums 0–45 and spans 0–9. Data comes from a cached JSON file first and
 * then from the network through LoadWithCache, which hands a sorted list to setupDisplay.
 * setupDisplay needs the measured size of the content area, which ContentLayoutListener records
 * once. Until then the list waits in pendingData. setupDisplay splits that height and width into
 * rows and columns, rebuilds the header, computes hot and cold values, and hands everything to
 * Pl5Adapter4, Pl5LineView4 and the bottom bar helper.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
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

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter4
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView4
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl5Activity4 : BaseLotteryActivity() {

    /**
     * Also used as the cache key, so the cache file is named cache_pl5.json.
     */
    override val lotteryKey = "pl5"

    companion object {
        private const val TAG = "Pl5Activity4"
        private const val LOTTERY_KEY = "pl5"
        /**
         * Multiplied by screen density in setupDisplay to get the smallest row height in pixels,
         * which is passed to resolveMaxDataRows.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on data rows, passed to resolveMaxDataRows along with the configured row
         * count.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Five digits of 0–9 add up to 0..45, so there is one column per possible sum;
         * calculateHotCold clamps sums into this range.
         */
        private const val SUM_COLUMNS = 46
        /**
         * The span, largest digit minus smallest, of digits 0–9 lies in 0..9, giving ten columns.
         */
        private const val SPAN_COLUMNS = 10

        /**
         * One color per digit position, indexed 0..4 by fillHeaderNumRow, so header numbers 1–5
         * each get their own color.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
    }

    /**
     * Uses NonScrollingLayoutManager and is sized in setupDisplay to hold exactly the rows chosen
     * there.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Drawn over the rows of recyclerView and redrawn whenever the rows scroll or the adapter's
     * callback fires.
     */
    private lateinit var lineView4: Pl5LineView4
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var titleBar: View? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var bottomBarHelper: Pl5BottomBarHelper? = null

    /**
     * Set only by ContentLayoutListener, and zero until the first layout with a non-zero size;
     * applyBannerConfig and setupDisplay depend on it.
     */
    var realContentWidth: Int = 0
    var realContentHeight: Int = 0
    /**
     * Decides whether showItems renders at once or parks the list in pendingData.
     */
    var isLayoutMeasured = false
    /**
     * A sorted list that arrived before measuring; ContentLayoutListener renders it and then
     * clears it.
     */
    var pendingData: List<PlData>? = null

    // Banner图片列表
    var bannerImgs: List<String>? = null

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full screen is set here first, and applyDisplayConfig later clears it in half mode;
        // keep-screen-on stays for the activity's lifetime.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Without an active local license the activity closes before any layout is inflated, so no
        // field below is initialized.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_pl5_trend4)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView4 = findViewById(R.id.lineView4)
        // The view tree must be fully looked up before this point, because the listeners and
        // helpers below capture these views.
        recyclerView.layoutManager = NonScrollingLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        // The line view reads row positions from the recycler, so it must be attached before any
        // adapter is set.
        lineView4.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView4.invalidate()
            }
        })
        bottomBarHelper = Pl5BottomBarHelper(this, findViewById(R.id.footerBar), this)
        // Runs before the first layout pass so the visibility of the title bars is already final
        // when ContentLayoutListener measures the content area.
        applyDisplayConfig()
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // setupDisplay needs the measured content size. The listener removes itself on its first
        // call with a non-zero size, so measuring happens once. Data that arrived earlier is
        // waiting in pendingData and is rendered there.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(ContentLayoutListener(contentLayout, this))
        // Loading starts at once; if the data arrives before measuring, showItems stores it in
        // pendingData instead of rendering.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()

        // Stops the reload that showItems scheduled, so loadData is not called after the activity
        // is gone.
        AutoRefreshHelper.cancel()
    }

    // ========== Banner（ViewFlipper轮播）==========

    /**
     * 根据screenMode调整Banner显示/隐藏和高度
     * half模式：Banner占35%屏高，显示轮播图
     * 其他模式：隐藏Banner（weight=0 + height=0）
     */
    fun applyBannerConfig() {
        // Only runs after measuring, because the banner height is 35% of realContentHeight; for a
        // 1080 px content area that is 378 px. setupDisplay subtracts the same 35% from the data
        // area, so the two factors must stay equal.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerH
            lp.weight = 0f  // 固定尺寸，不参与权重分配
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: ${bannerH}, bannerImgs=${bannerImgs?.size}")

            // 加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                // With no images yet, the flipper is left empty here; the next call to
                // loadBannerImages from LoadWithCache fills it once the fetch has set bannerImgs.
                loadBannerImages(flipper)
            }
        } else {
            // 非half模式：彻底隐藏Banner
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * 加载Banner图片到ViewFlipper并启动轮播
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        // Adds the images only once. With no list, a single dark placeholder is added. A later
        // call that has images replaces that placeholder. A flipper that already holds real images
        // is left alone, so a changed image list is not shown until the activity is recreated.
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 没有图片就显示深色占位
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this)
                placeholder.setBackgroundColor(Color.parseColor("#1A1A2E"))
                placeholder.tag = "banner_placeholder"
                placeholder.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(placeholder)
            }
            return
        }

        // 只有占位图时先移除，再加载真实图片
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "banner_placeholder") {
            flipper.removeAllViews()
        }

        // 如果已经加载过了，跳过
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        for (imgUrl in imgs) {
            val imageView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(imageView)

            // Glide loads each URL in the background into its view; a failed URL shows gray, and
            // the other slides are not affected.
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }

        // 多张图才轮播
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000  // 4秒切换
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ========== Loading ==========

    fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and restores alpha to 1, so a later
        // showLoading shows it fully opaque again.
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    private fun checkAuth(): Boolean {
        val lic = AuthManager.getLocalLicense(this)
        // A missing license (null) or any status other than "active" counts as not authorized.
        return lic?.status == "active"
    }

    /**
     * ✅ 应用显示配置（标题栏样式 + 全面屏/半面屏 + 推荐标签）
     *
     *   fancy    = 美观标题栏
     *   none     = 不显示标题栏
     *   其他     = 标准标题栏
     */
    private fun applyDisplayConfig() {
        val standardTitleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        // Also starts the clock text helper on the date view of whichever title bar is shown and
        // stores the job in clockJob; style "none" starts no clock.
        when {
            displayConfig.titleStyle == "fancy" -> {
                // 美观标题栏，隐藏标准标题栏
                standardTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式4"
                clockJob = ClockTextHelper.start(
                    this@Pl5Activity4,
                    findViewById<TextView>(R.id.tvDate_fan)
                )
            }
            displayConfig.titleStyle == "none" -> {
                standardTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                // standard 或其他值 → 标准标题栏
                standardTitleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this@Pl5Activity4, tvDate)
            }
        }

        // 全面屏/半面屏
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // 推荐标签
        findViewById<TextView?>(R.id.tvRecommendLabel)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }



    fun loadData() {
        // Each call starts a new coroutine tied to the activity lifecycle; AutoRefreshHelper calls
        // this again for periodic reloads.
        lifecycleScope.launch { LoadWithCache(this@Pl5Activity4, lotteryKey, this@Pl5Activity4).run() }
    }

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    // ========== setupDisplay ==========

    fun setupDisplay(allData: List<PlData>) {
        // Lays out the whole chart from the measured content size and must only run after
        // ContentLayoutListener has set realContentWidth and realContentHeight. It hides the
        // loading overlay when it finishes.
        val density = resources.displayMetrics.density

        // ✅ 读取屏幕模式(全面屏/半面屏)
        val isHalfScreen = displayConfig.screenMode == "half"

        // 1. 精确计算各项高度
        val titleBarHeight = findViewById<View>(R.id.titleBar).let {
            if (it.visibility != View.GONE) {
                if (it.height > 0) it.height else (50 * density).toInt()
            } else {
                // 美观标题栏也算入高度
                val fancyBar = findViewById<View?>(R.id.fancyTitleBar)
                if (fancyBar != null && fancyBar.visibility == View.VISIBLE) {
                    if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
                } else 0
            }
        }

        val footerBarHeight = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (66 * density).toInt()
        }

        // ✅ 半面屏时Banner占35%
        val bannerHeight = if (isHalfScreen) (realContentHeight * 0.35f).toInt() else 0

        val availableDataHeight = realContentHeight - bannerHeight - titleBarHeight - footerBarHeight

        // The two header rows plus two extra rows that dataFrame holds below the data rows; they
        // share the height with the data rows.
        val headerRows = 4
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()

        // 2. 计算最佳行高
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availableDataHeight, minRowHeight, headerRows, MAX_DISPLAY_ROWS)
        // At least one row even if resolveMaxDataRows returns 0; the newest draws are kept from
        // the end of the list.
        val dataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val data = allData.takeLast(dataRows)

        val totalRows = headerRows + dataRows
        // Integer division leaves a remainder that createHeader adds to the header. For example,
        // with 848 px and 30 data rows: 34 rows of 24 px leave 32 px, so the header is 80 px and
        // dataFrame is 32 × 24 = 768 px, together exactly 848.
        val rowHeight = availableDataHeight / totalRows
        val remainder = availableDataHeight - rowHeight * totalRows

        // 3. 列宽计算
        val issueW = (realContentWidth * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val sumSpanW = (realContentWidth * 0.03f).toInt()
        val lotteryNumW = (sumSpanW * 2.8f).toInt()
        val trendW = realContentWidth - issueW - lotteryNumW - sumSpanW * 2

        // 46 sum columns (0–45) and 10 span columns (0–9) share trendW in proportion, so every
        // trend cell has the same width. With width 1920 and density 2: issueW 76, sumSpanW 57,
        // lotteryNumW 159, trendW 1571, sumTrendW 1290, spanTrendW 281. The header loop and
        // calculateHotCold use the same SUM_COLUMNS.
        val sumTrendW = (trendW * SUM_COLUMNS / 56f).toInt()
        val spanTrendW = trendW - sumTrendW

        val sumCellW = sumTrendW / SUM_COLUMNS.toFloat()
        val spanCellW = spanTrendW / SPAN_COLUMNS.toFloat()
        // Text and line cells are sized in pixels in proportion to the row height, so fewer rows
        // give larger text.
        val headerTextSize = rowHeight * 0.70f
        val lineViewCellHeight = rowHeight * 0.88f

        createHeader(
            headerTextSize = headerTextSize,
            issueW = issueW,
            lotteryNumW = lotteryNumW,
            sumSpanW = sumSpanW,
            sumTrendW = sumTrendW,
            spanTrendW = spanTrendW,
            rowHeight = rowHeight,
            remainder = remainder
        )
        val hotCold = calculateHotCold(data)
        val adapter = Pl5Adapter4(
            data, hotCold.hotDigits, hotCold.coldDigits,
            hotCold.hotSum, hotCold.coldSum,
            hotCold.hotSpan, hotCold.coldSpan,
            lineViewCellHeight, sumCellW, spanCellW,
            rowHeight,
            issueW, lotteryNumW, sumSpanW,
            sumTrendW, spanTrendW,
            displayConfig.showMissCount,
            { lineView4.invalidate() }
        )
        recyclerView.adapter = adapter

        // Covers the data rows plus the two extra rows counted in headerRows; the weight is set to
        // 0 so this fixed height is not changed by the parent's weight distribution.
        val dataHeight = (dataRows + 2) * rowHeight
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = dataHeight
            weight = 0f
        }
        (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).height = dataHeight

        (lineView4.layoutParams as android.widget.FrameLayout.LayoutParams).height = rowHeight * dataRows
        lineView4.setDataSize(data.size)


        // The first post waits for the adapter's first layout before jumping to the newest row.
        // The second post waits for the layout that follows the scroll, so the lines are drawn at
        // the rows' final positions.
        recyclerView.post {
            recyclerView.scrollToPosition(data.size - 1)
            recyclerView.post {
                lineView4.invalidate()
            }
        }

        bottomBarHelper?.setup(data, rowHeight)
        hideLoading()
        Log.d(TAG, "✅ setupDisplay: ${dataRows}行, 行高${rowHeight}px, 和值走势${sumTrendW}px(46列), 跨度走势${spanTrendW}px(10列)")
    }

    // ========== Header（层叠式背景）==========

    private fun createHeader(
        headerTextSize: Float,
        issueW: Int,
        lotteryNumW: Int,
        sumSpanW: Int,
        sumTrendW: Int,
        spanTrendW: Int,
        rowHeight: Int,
        remainder: Int
    ) {
        // Two header rows plus the leftover pixels from dividing the row height, so header and
        // data together fill the available height exactly.
        val headerTotalHeight = rowHeight * 2 + remainder
        val gridColor = Color.parseColor("#CCCCCC")
        val darkBg = Color.parseColor("#333333")
        val whiteBg = Color.WHITE

        findViewById<TextView>(R.id.headerIssue).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW
                weight = 0f
                height = headerTotalHeight
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
        }

        findViewById<LinearLayout>(R.id.headerLotteryNums).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = lotteryNumW
                weight = 0f
                height = headerTotalHeight
            }
            getChildAt(0)?.apply {
                // The first child row of the draw-number header takes the remainder; the number
                // row below it stays exactly one row high and lines up with the data cells.
                layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { this.height = rowHeight + remainder }
            }
        }
        findViewById<LinearLayout>(R.id.headerNumRow).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { this.height = rowHeight }
            fillHeaderNumRow(this, headerTextSize, gridColor)
        }

        findViewById<View>(R.id.headerSum).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanW
                weight = 0f
                height = headerTotalHeight
            }
            // The dark layer shows only in the 1 px left inset of the white stroked layer, which
            // draws a dark dividing line on the left edge.
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(darkBg) },
                GradientDrawable().apply { setColor(whiteBg); setStroke(1, gridColor) }
            )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
        }
        findViewById<View>(R.id.headerSpan).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = sumSpanW
                weight = 0f
                height = headerTotalHeight
            }
            background = LayerDrawable(arrayOf(
                GradientDrawable().apply { setColor(darkBg) },
                GradientDrawable().apply { setColor(whiteBg); setStroke(1, gridColor) }
            )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
        }

        findViewById<LinearLayout>(R.id.headerTrendNameRow).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { this.height = rowHeight + remainder }
        }
        findViewById<LinearLayout>(R.id.headerTrendNumberRow).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { this.height = rowHeight }
        }

        // Cells are rebuilt on every setupDisplay call, so removeAllViews is needed or the columns
        // would pile up on each refresh.
        findViewById<LinearLayout>(R.id.headerSumTrend).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = sumTrendW; weight = 0f }
            removeAllViews()
            val sumHeaderTextSize = headerTextSize * 0.75f
            val transparentWhite = Color.parseColor("#FFFFFF")

            for (i in 0 until SUM_COLUMNS) {
                val isFirst = (i == 0)
                val cell = TextView(this@Pl5Activity4).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(Color.parseColor("#D32F2F"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, sumHeaderTextSize)
                    setTypeface(null, android.graphics.Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)

                    // 文字超出单元格宽度时横向压缩
                    val textWidth = Paint().apply { textSize = sumHeaderTextSize }.measureText(i.toString())
                    val availableWidth = sumTrendW.toFloat() / SUM_COLUMNS * 0.88f
                    if (textWidth > availableWidth && textWidth > 0) textScaleX = availableWidth / textWidth
                }

                // 第一列左侧加深色分隔线
                cell.background = if (isFirst) {
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply { setColor(darkBg) },
                        GradientDrawable().apply { setColor(transparentWhite); setStroke(1, gridColor) }
                    )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
                } else {
                    GradientDrawable().apply { setColor(transparentWhite); setStroke(1, gridColor) }
                }
                addView(cell)
            }
        }

        findViewById<LinearLayout>(R.id.headerSpanTrend).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = spanTrendW; weight = 0f }
            removeAllViews()
            val transparentYellow = Color.parseColor("#FFF8E1")

            for (i in 0 until SPAN_COLUMNS) {
                val isFirst = (i == 0)
                addView(TextView(this@Pl5Activity4).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(Color.parseColor("#1976D2"))
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                    setTypeface(null, android.graphics.Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = if (isFirst) {
                        LayerDrawable(arrayOf(
                            GradientDrawable().apply { setColor(darkBg) },
                            GradientDrawable().apply { setColor(transparentYellow); setStroke(1, gridColor) }
                        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
                    } else {
                        GradientDrawable().apply { setColor(transparentYellow); setStroke(1, gridColor) }
                    }
                })
            }
        }

        (findViewById<LinearLayout>(R.id.headerTrendNameRow).parent as LinearLayout).apply {
            // The trend header's parent is set to exactly the width of the sum and span columns,
            // so it lines up with the trend cells in the rows.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { width = sumTrendW + spanTrendW; weight = 0f; height = headerTotalHeight }
        }
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply { this.height = headerTotalHeight; weight = 0f }
        }
    }

    /**
     * Clears and re-adds the five position labels, so repeated calls do not duplicate them.
     */
    private fun fillHeaderNumRow(headerNumRow: LinearLayout, headerTextSize: Float, gridColor: Int) {
        headerNumRow.removeAllViews()
        for ((i, text) in arrayOf("1", "2", "3", "4", "5").withIndex()) {
            headerNumRow.addView(TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                this.text = text
                gravity = Gravity.CENTER
                setTextColor(POSITION_COLORS[i])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, gridColor) }
            })
        }
    }

    // 统计各位数字、和值、跨度的冷热号（频次相同时按最近出现位置排序）
    private fun calculateHotCold(data: List<PlData>): HotColdAll {
        val digitFreq = Array(5) { IntArray(10) }
        val digitLastOccur = Array(5) { IntArray(10) { -1 } }
        data.forEachIndexed { rowIndex, plData ->
            for (pos in 0 until 5) {
                val digit = plData.numbers[pos]
                digitFreq[pos][digit]++
                digitLastOccur[pos][digit] = rowIndex
            }
        }

        val hotDigits = (0 until 5).map { pos ->
            (0..9).sortedWith(compareByDescending<Int> { digitFreq[pos][it] }
                .thenByDescending { digitLastOccur[pos][it] })
                .first()
        }.toIntArray()

        val coldDigits = (0 until 5).map { pos ->
            (0..9).sortedWith(compareBy<Int> { digitFreq[pos][it] }
                .thenBy { digitLastOccur[pos][it] })
                .first()
        }.toIntArray()

        val sumFreq = IntArray(SUM_COLUMNS)
        val sumLastOccur = IntArray(SUM_COLUMNS) { -1 }
        data.forEachIndexed { rowIndex, plData ->
            val sum = plData.numbers.sum().coerceIn(0, 45)
            sumFreq[sum]++
            sumLastOccur[sum] = rowIndex
        }
        val hotSum = (0..45).sortedWith(compareByDescending<Int> { sumFreq[it] }
            .thenByDescending { sumLastOccur[it] })
            .first()
        val coldSum = (0..45).sortedWith(compareBy<Int> { sumFreq[it] }
            .thenBy { sumLastOccur[it] })
            .first()

        val spanFreq = IntArray(SPAN_COLUMNS)
        val spanLastOccur = IntArray(SPAN_COLUMNS) { -1 }
        data.forEachIndexed { rowIndex, plData ->
            val span = (plData.numbers.maxOrNull() ?: 0) - (plData.numbers.minOrNull() ?: 0)
            val spanIdx = span.coerceIn(0, 9)
            spanFreq[spanIdx]++
            spanLastOccur[spanIdx] = rowIndex
        }
        val hotSpan = (0..9).sortedWith(compareByDescending<Int> { spanFreq[it] }
            .thenByDescending { spanLastOccur[it] })
            .first()
        val coldSpan = (0..9).sortedWith(compareBy<Int> { spanFreq[it] }
            .thenBy { spanLastOccur[it] })
            .first()

        return HotColdAll(hotDigits, coldDigits, hotSum, coldSum, hotSpan, coldSpan)
    }

    /**
     * Carries the results of calculateHotCold into Pl5Adapter4: one hot and one cold digit per
     * position (index 0..4), plus a single hot and cold sum and span.
     */
    data class HotColdAll(
        val hotDigits: IntArray,
        val coldDigits: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    private class ContentLayoutListener(
        private val contentLayout: LinearLayout, 
        private val activity: Pl5Activity4
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Layout passes before the view has a size are ignored. The first sized pass removes the
         * listener so measuring happens only once, records the size, renders any list waiting in
         * pendingData, and then sizes the banner from the same height.
         */
        override fun onGlobalLayout() {
            val width = contentLayout.width
            val height = contentLayout.height
            if (width <= 0 || height <= 0) return

            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

            activity.realContentWidth = width
            activity.realContentHeight = height
            activity.isLayoutMeasured = true

            activity.pendingData?.let {
                activity.setupDisplay(it)
                activity.pendingData = null
            }
            
            // 布局测量完成后应用 Banner 配置
            activity.applyBannerConfig()
        }
    }

    /**
     * Vertical scrolling is reported as unsupported, so touch drags do not move the rows;
     * setupDisplay sizes the list so every row fits.
     */
    private class NonScrollingLayoutManager(activity: Pl5Activity4) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean = false
    }

    /**
     * Uses stale data first and then fresh data. The cached list is shown at once. The network
     * list is then fetched, saved and shown if it differs. A failed fetch leaves the cached data
     * on screen, and a message appears only when there was no cache.
     */
    private inner class LoadWithCache(
        private val activity: BaseLotteryActivity,
        private val cacheKey: String,
        private val host: Pl5Activity4
    ) {
        suspend fun run() {
            val gson = Gson()
            val cachedList = withContext(Dispatchers.IO) { 
                activity.readCachedList(cacheKey, gson) 
            }
            // With a cache present, the chart appears before the network call, and the loading
            // overlay is hidden by setupDisplay.
            if (cachedList != null) showItems(cachedList)

            try {
                val freshList = withContext(Dispatchers.IO) { host.fetchPlList() }
                withContext(Dispatchers.IO) {
                    // A failed cache write is only logged, so the fresh data is still shown.
                    try { activity.saveCachedList(cacheKey, gson, freshList) } catch (e: Exception) { Log.w(TAG, "缓存写入失败", e) }
                }
                // fetchPlList has just set bannerImgs, so this is the first point where real
                // banner images can replace the placeholder.
                if (host.isLayoutMeasured && host.displayConfig.screenMode == "half") {
                    host.findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { host.loadBannerImages(it) }
                }
                // Compared with equals, so an unchanged list does not rebuild the chart a second
                // time.
                if (freshList != cachedList) showItems(freshList)
            } catch (e: Exception) {
                // Cancellation must propagate so the coroutine stops when the lifecycle ends; only
                // other failures are handled here.
                if (e is CancellationException) throw e
                if (cachedList == null) {
                    host.hideLoading()
                    Toast.makeText(host, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }

        private fun showItems(items: List<PlData>?) {
            // Sorted with PlIssueNoComparator before display, and setupDisplay keeps the last
            // entries of that order. A null or empty list only hides the overlay and schedules no
            // reload.
            val sortedItems = items?.sortedWith(PlIssueNoComparator())
            if (sortedItems == null || sortedItems.isEmpty()) {
                host.hideLoading()
                return
            }
            // 仅在布局完成后执行 Banner 初始化
            if (host.isLayoutMeasured && host.displayConfig.screenMode == "half") {
                val vf = host.findViewById<ViewFlipper>(R.id.bannerFlipper)
                // loadBannerImages skips a flipper that already holds images, so it never loads twice.
                if (vf != null) host.loadBannerImages(vf)
            }
            if (host.isLayoutMeasured) {
                host.setupDisplay(sortedItems)
            } else {
                host.pendingData = sortedItems
            }
            // Each list that is shown schedules a reload that runs loadData again; onDestroy
            // cancels it.
            AutoRefreshHelper.schedule(host, AutoRefreshHelper.LotteryType.PL) { host.loadData() }
        }
    }

    private suspend fun BaseLotteryActivity.readCachedList(cacheKey: String, gson: Gson): List<PlData>? {
        return try {
            // A missing file, a read error or JSON that does not parse all return null, which
            // LoadWithCache treats as having no cache.
            val json = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
            // Builds the List<PlData> type at runtime so Gson creates PlData items rather than
            // generic maps.
            val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
            gson.fromJson<List<PlData>>(json, type)
        } catch (_: Exception) { null }
    }

    private suspend fun BaseLotteryActivity.saveCachedList(cacheKey: String, gson: Gson, fresh: List<PlData>) {
        // Overwrites the previous cache file in private app storage; errors are passed to the
        // caller, which logs them.
        openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
    }

    private suspend fun Pl5Activity4.fetchPlList(): List<PlData> {
        val deviceCode = DeviceUtil.getDeviceCode(this)
        // Runs on the IO dispatcher from LoadWithCache; a network failure throws out of here into
        // the catch in run.
        val resp = LotteryApi.getPlCompat(deviceCode, "pl", 50)
        // 通过反射读取 imgs 字段，不是列表则置空
        try {
            // Any failure, such as a missing field, sets bannerImgs to null. The cast checks only
            // that the value is a List, because generic element types are erased at runtime.
            val f = resp.javaClass.getDeclaredField("imgs")
            f.isAccessible = true
            val raw = f.get(resp)
            @Suppress("UNCHECKED_CAST")
            bannerImgs = raw as? List<String>
        } catch (e: Exception) {
            bannerImgs = null
        }
        return resp.list
    }
}
