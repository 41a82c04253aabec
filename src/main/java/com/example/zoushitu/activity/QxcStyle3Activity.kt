/*
 * Shows a seven-digit lottery trend table whose row count and row height are fitted to the
 * measured screen area. onCreate builds the views and starts loadData. loadData draws cached data
 * first, then fetches fresh data from the network, caches it and redraws if it changed. Any list
 * that arrives before the content area is measured is parked in pendingData, and the global layout
 * listener draws it once real sizes exist. setupDisplay computes sizes, builds the header,
 * computes hot and cold values, binds the adapter and resizes the table frame, line overlay and
 * bottom bar.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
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
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.view.updateLayoutParams

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcStyle3Adapter
import com.example.zoushitu.adapter.Style3HotCold
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcStyle3LineView
import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds view references, measured sizes and the pending list as activity state shared by the
 * layout listener, the loader coroutine and setupDisplay. All of them run on the main thread.
 */
class QxcStyle3Activity : BaseLotteryActivity() {

    override val lotteryKey: String = LOTTERY_KEY

    // ========== 视图 ==========
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcStyle3LineView
    /**
     * Nullable so showLoading and hideLoading do nothing if the layout has no overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // ========== 工具 ==========
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Filled only by fetchQxcData, so the banner can show images only after at least one
     * successful network fetch in this activity.
     */
    private var bannerImgs: List<String>? = null

    // 实际内容区尺寸
    private var realContentWidth = 0
    /**
     * Both sizes stay 0 until the global layout listener records them. setupDisplay is only called
     * after isLayoutMeasured is true, so it never divides a zero height.
     */
    private var realContentHeight = 0
    private var bottomBarHelper: QxcBottomBarHelper? = null

    // ========== 窗口布局 ==========
    private var isLayoutMeasured = false
    /**
     * Only the newest list is kept. It is cleared before setupDisplay runs so the same list is not
     * drawn twice.
     */
    private var pendingData: List<QxcData>? = null

    // ========== 配置 ==========
    companion object {
        private const val TAG = "QxcStyle3Activity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * The smallest row height in dp allowed when working out how many rows fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Hard cap on data rows, even on tall screens.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Sum of the column weights, which is 46. colW is one weight unit in pixels.
         */
        private const val TOTAL_WEIGHT = 7f + 15f + 10f + 7f + 7f

        // 配色
        val COLOR_HEWEI = Color.parseColor("#E91E63")
        val BG_HEWEI = Color.parseColor("#E3F2FD")
        val COLOR_BACK = Color.parseColor("#FF6F00")
        val BG_BACK = Color.parseColor("#F3E5F5")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake and hides the status bar, so the table can stay on screen
        // unattended.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Runs before setContentView, so an unlicensed launch closes without inflating views or
        // starting a network load.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_qxc_style3)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleConfig()
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // The user cannot drag the list. Rows are positioned only by the code, so the overlay
        // lines stay aligned with them.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        lineView.setRecyclerView(recyclerView)
        // Redraws the line overlay on any scroll, including the programmatic scrollToPosition, so
        // its lines follow the rows.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Early layout passes can report zero size. The listener stays attached until
                    // both dimensions are positive, then removes itself so this block runs once.
                    if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // 记录实际内容区尺寸，再渲染测量前到达的数据
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    isLayoutMeasured = true
                    // Banner sizing needs realContentHeight, so it has to run after the sizes are
                    // stored and before the pending data is drawn.
                    applyBannerConfig()
                    pendingData?.let {
                        pendingData = null
                        setupDisplay(it)
                    }
                }
            }
        )

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the bottom bar helper created in setupDisplay. The helper is null if no data
        // was ever drawn.
        bottomBarHelper?.destroy()

        // Stops the auto refresh scheduled by loadData, so loadData is not called on a destroyed
        // activity.
        AutoRefreshHelper.cancel()
    }

    // ========== Banner ==========
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // In "half" mode the banner takes a fixed share of the content height. In any other mode
        // it is collapsed to zero height.
        if (getDisplayConfig().screenMode == "half") {
            // Gives the banner 35% of the content height, for example 350 px of 1000. setupDisplay
            // subtracts the same figure, so both formulas must change together.
            val topHeight = (realContentHeight * 0.35f).toInt()
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = topHeight
                weight = 0f
            }
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $topHeight, bannerImgs=${bannerImgs?.size}")
            // Images are added only when URLs are known. Otherwise the banner stays empty until a
            // later call.
            bannerImgs?.let {
                if (it.isNotEmpty()) {
                    loadBannerImages(bannerFlipper)
                }
            }
        } else {
            bannerFlipper.visibility = View.GONE
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }

    /**
     * Adds the banner images once and starts them rotating. The guard on childCount makes repeated
     * calls from the layout listener and from loadData harmless.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        // With no URLs, a single dark placeholder is added, and only if the flipper is empty, so
        // the area is not left blank.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }
        // Any existing child means the banner was already filled, either with images or with the
        // placeholder. A placeholder therefore blocks images that arrive later.
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        imgs.forEach { url ->
            flipper.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })
            Glide.with(this@QxcStyle3Activity)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(flipper.getChildAt(flipper.childCount - 1) as ImageView)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, fading every 4000 ms. A single image just
        // stays in place.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ========== 标题配置 ==========
    private fun applyTitleConfig() {
        // The titleStyle value picks the classic bar, the fancy bar or no title. Both bar lookups
        // are null-safe in case a layout leaves one of them out.
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val style = getDisplayConfig().titleStyle

        when (style) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                // The fancy bar drives its own date view. The "none" branch starts no clock at
                // all.
                clockJob = ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan))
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
    }

    // ========== 辅助方法 ==========
    private fun applyRecommendVisibility() {
        // When recommendations are off, the footer children at index 2 and 3 are hidden. Each one
        // is checked against childCount, so shorter footers do not throw.
        if (!getDisplayConfig().showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE
            }
        }
    }

    // ========== 授权检查 ==========
    private fun checkAuth(): Boolean {
        // Only a locally stored license with status "active" passes. A missing license is treated
        // the same as an inactive one.
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ========== 加载数据 ==========
    fun loadData() {
        loadData(lotteryKey)
    }

    // ========== 核心：数据渲染 ==========
    fun setupDisplay(allData: List<QxcData>) {
        // setupDisplay works from measured pixels, for example density 2, content 1920×1000, full
        // screen, title 100 px and footer 44 px. That leaves dataH = 856. minRowH is 52, and
        // 856/52 = 16, so 12 rows fit after the header and summary rows are removed. With 50
        // items, 12 are shown. rowH is 856/16 = 53 with a remainder of 8. The list is 53×14 = 742
        // px and the header is 114 px.
        val contentW = realContentWidth
        val contentH = realContentHeight
        val density = resources.displayMetrics.density

        // 1. 各区域精确高度
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // An unmeasured title bar reports height 0, so a fallback of 50 dp (or 56 dp for the fancy
        // bar) is used instead of 0.
        val titleH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE -> if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<LinearLayout>(R.id.footerBar).let { if (it.height > 0) it.height else (22 * density).toInt() }
        val headerRows = 2
        // Must match the height applyBannerConfig gave the banner, or the table will overflow or
        // leave a gap.
        val bannerH = if (getDisplayConfig().screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val dataH = contentH - bannerH - titleH - footerH

        // 2. 计算最大可显示行数（扣除表头2行和统计2行）
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Takes away 2 header rows and 2 summary rows. On a very short screen this can go to zero
        // or below, which the coerceAtLeast calls below turn into 1.
        val maxDisplayableRows = minOf((dataH / minRowH) - headerRows - 2, MAX_DISPLAY_ROWS)

        // 3. 实际显示行数
        val configuredRows = getDisplayConfig().displayRows
        // A configured row count can only lower the fitted count. A value of 0 or less means "as
        // many as fit".
        val actualDisplayRows = if (configuredRows > 0) {
            minOf(configuredRows, maxDisplayableRows).coerceAtLeast(1)
        } else {
            maxDisplayableRows.coerceAtLeast(1)
        }
        // At least one row is used even for an empty list, so the later division and scroll always
        // have a row to work with.
        val displayCount = minOf(allData.size, actualDisplayRows).coerceAtLeast(1)

        // 4. 显示数据（最新在最下方）
        val displayData = allData.takeLast(displayCount)
        val totalRows = displayCount + headerRows + 2

        // 5. 行高计算：数据行等分剩余高度
        val rowH = dataH / totalRows
        val remainder = dataH - totalRows * rowH
        val recyclerH = rowH * (displayCount + 2)

        // 6. 动态配置打印
        Log.d(TAG, "★ 配置: rows=$configuredRows(实际=$displayCount) screen=${getDisplayConfig().screenMode}")

        // ===== 7. 期号列宽：占内容宽度的4% =====
        val issueW = (contentW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val numAreaW = contentW - issueW
        val colW = numAreaW / TOTAL_WEIGHT

        // The text is 60% of the row height, so it shrinks as more rows are fitted.
        val textSize = rowH * 0.6f

        // 8. 表头
        createHeader(textSize, colW, issueW, rowH, remainder)

        // 9. 底部统计 + RecyclerView配置
        val hotCold = calculateAllHotCold(displayData)

        // A new adapter is created on every refresh. The callback makes the overlay redraw
        // whenever the adapter asks it to.
        recyclerView.adapter = QxcStyle3Adapter(
            displayData, hotCold, rowH * 0.88f, colW, rowH, issueW,
            getDisplayConfig().showMissCount
        ) { lineView.invalidate() }

        // Builds a new helper on each call. The summary rows receive the full list, not just the
        // visible slice.
        bottomBarHelper = QxcBottomBarHelper(this, findViewById<View>(R.id.footerBar), this)
        bottomBarHelper?.setup(allData, rowH)

        // 13. 布局参数：dataFrame必须设height和weight=0
        findViewById<FrameLayout>(R.id.dataFrame).run {
            // The frame needs a fixed height with weight 0, or the LinearLayout weights would
            // stretch it past the computed row grid.
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                height = recyclerH
                weight = 0f
            }
            recyclerView.updateLayoutParams<FrameLayout.LayoutParams> { height = recyclerH }
            lineView.updateLayoutParams<FrameLayout.LayoutParams> { height = rowH * displayCount }
        }

        // 14. 滚动到最新数据
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)

            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        hideLoading()
    }

    // ========== 热冷码计算（纯数据逻辑） ==========
    private fun calculateAllHotCold(finalData: List<QxcData>): Style3HotCold {
        // Positions 0 to 5 take digits 0 to 9, and position 6 takes 0 to 14. Values outside these
        // ranges are ignored when counting.
        val maxVal = IntArray(7) { if (it < 6) 9 else 14 }

        // For each position, the hot digit is the most frequent one, and a tie goes to the one
        // seen most recently. For example, [3,5,3,5] gives 5, since both occur twice and 5 was
        // seen last.
        val hewei = IntArray(7) { digitIndex ->
            val max = maxVal[digitIndex]
            val counts = IntArray(max + 1)
            val lastSeen = IntArray(max + 1) { -1 }
            finalData.forEachIndexed { index, data ->
                val value = data.numbers[digitIndex]
                if (value in 0..max) {
                    counts[value]++
                    lastSeen[value] = index
                }
            }
            (0..max).sortedWith(compareByDescending<Int> { counts[it] }.thenByDescending { lastSeen[it] }).first()
        }

        // The cold digit is the least frequent one, with a tie going to the one seen earliest. A
        // digit that never appears has lastSeen −1, so the lowest such digit wins. With no 0 in
        // the data the result is 0.
        val back = IntArray(7) { digitIndex ->
            val max = maxVal[digitIndex]
            val counts = IntArray(max + 1)
            val lastSeen = IntArray(max + 1) { -1 }
            finalData.forEachIndexed { index, data ->
                val value = data.numbers[digitIndex]
                if (value in 0..max) {
                    counts[value]++
                    lastSeen[value] = index
                }
            }
            (0..max).sortedWith(compareBy<Int> { counts[it] }.thenBy { lastSeen[it] }).first()
        }

        // Counts how many draws contain each digit in the first six positions. A digit repeated
        // within one draw still counts once.
        val redBallCounts = IntArray(10)
        val redBallLastSeen = IntArray(10) { -1 }
        finalData.forEachIndexed { index, data ->
            val numbers = data.numbers.take(6)
            for (num in 0..9) {
                // Scans digits 0 to 9 only, so any out-of-range value in the first six positions
                // is never counted.
                if (num in numbers) {
                    redBallCounts[num]++
                    redBallLastSeen[num] = index
                }
            }
        }

        // Same rule as hewei: most frequent, with ties going to the most recent draw.
        val sortedRedBalls = (0..9).sortedWith(compareByDescending<Int> { redBallCounts[it] }.thenByDescending { redBallLastSeen[it] }).first()
        // Least frequent, with ties going to the digit seen earliest or never seen.
        val coldRedBall = (0..9).sortedWith(compareBy<Int> { redBallCounts[it] }.thenBy { redBallLastSeen[it] }).first()

        // Sums use the map-based helper because their range is not bounded by a small digit count.
        val sumVal = finalData.map { it.numbers.take(6).sum() }
        val (hotSum, coldSum) = findValueHotCold(sumVal)
        // Span is the largest minus the smallest of the first six numbers. An empty list gives 0
        // through the elvis fallbacks.
        val spanVal = finalData.map { it.numbers.take(6).let { nums -> (nums.maxOrNull() ?: 0) - (nums.minOrNull() ?: 0) } }
        val (hotSpan, coldSpan) = findValueHotCold(spanVal)

        // The last digit of the sum, always 0 to 9, so the array helper with max 9 fits.
        val lastDigitVal = finalData.map { it.numbers.take(6).sum() % 10 }
        val (hotLastDigit, coldLastDigit) = findDigitHotCold(lastDigitVal, 9)

        // Requires every numbers list to have at least seven entries. Index 6 is the seventh
        // position, with range 0 to 14.
        val buyaVal = finalData.map { it.numbers[6] }
        val (hotBuya, coldBuya) = findDigitHotCold(buyaVal, 14)

        return Style3HotCold(
            hewei, back,
            sortedRedBalls, coldRedBall,
            hotSum, coldSum,
            hotSpan, coldSpan,
            hotLastDigit, coldLastDigit,
            hotBuya, coldBuya
        )
    }

    /**
     * The counting helper for small, bounded values. An empty list leaves every count at 0, so
     * both hot and cold are 0.
     */
    private fun findDigitHotCold(values: List<Int>, maxDigit: Int): Pair<Int, Int> {
        val counts = IntArray(maxDigit + 1)
        val lastSeen = IntArray(maxDigit + 1) { -1 }
        values.forEachIndexed { index, value ->
            if (value in 0..maxDigit) {
                counts[value]++
                lastSeen[value] = index
            }
        }
        // sortedWith is stable, so when both keys tie, the smaller digit comes first.
        val hot = (0..maxDigit).sortedWith(compareByDescending<Int> { counts[it] }.thenByDescending { lastSeen[it] }).first()
        // Ties in count are broken by the older lastSeen, and never-seen values (−1) come first.
        val cold = (0..maxDigit).sortedWith(compareBy<Int> { counts[it] }.thenBy { lastSeen[it] }).first()
        return hot to cold
    }

    /**
     * Works for any integer value by counting in maps. Only values that actually occur can be
     * chosen as hot or cold.
     */
    private fun findValueHotCold(values: List<Int>): Pair<Int, Int> {
        val valueCounts = mutableMapOf<Int, Int>()
        val valueLastSeen = mutableMapOf<Int, Int>()
        values.forEachIndexed { index, value ->
            valueCounts[value] = (valueCounts[value] ?: 0) + 1
            valueLastSeen[value] = index
        }
        // Guards first() against an empty list, which would throw.
        if (valueCounts.isEmpty()) return 0 to 0
        // lastSeen has an entry for every key in valueCounts, because both maps are filled
        // together, so the !! cannot fail.
        val hot = valueCounts.entries.sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { valueLastSeen[it.key]!! }).first().key
        val cold = valueCounts.entries.sortedWith(compareBy<Map.Entry<Int, Int>> { it.value }.thenBy { valueLastSeen[it.key]!! }).first().key
        return hot to cold
    }

    // ========== 表头 ==========
    private fun createHeader(textSizePx:Float,colW: Float, issueW: Int,rowH:Int,rem:Int) {
        // Two row heights plus the division remainder. With rowH 53 and remainder 8 this is 114.
        val headerH = rowH*2+rem
        val tableLineColor = Color.parseColor("#CCCCCC")
        val headerColor = Color.parseColor("#333333")
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = headerH
        headerContainer.requestLayout()

        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        headerIssue?.run {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW
                height = headerH
                weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            val bg = GradientDrawable()
            bg.setColor(Color.WHITE)  // 默认白色背景
            bg.setStroke(1, Color.parseColor("#AAAAAA"))  // 设置边框
            background = bg
            requestLayout()

        }
        val headerSumLabel = findViewById<BorderTextView>(R.id.headerSumLabel)
        headerSumLabel?.background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, tableLineColor) }
        val headerSpanLabel = findViewById<BorderTextView>(R.id.headerSpanLabel)
        headerSpanLabel?.background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, tableLineColor) }
        val testPaint = Paint().apply {
            textSize = textSizePx
            typeface = Typeface.DEFAULT
        }
        // Measures one digit at the final text size to find how wide a header label renders.
        val standardTextWidth = testPaint.measureText("0")
        val backTextWidth = testPaint.measureText("14")
        // 文字最多占列宽的88%，据此计算横向缩放
        val maxWidth = colW * 0.88f
        // textScaleX squeezes or stretches the label toward 88% of the column width, limited to
        // 0.3–2. For example, a 40 px column with an 18 px glyph gives about 1.96.
        val headerScaleX = (maxWidth / standardTextWidth).coerceIn(0.3f, 2f)
        // Two-digit labels are measured separately so that "10" to "14" still fit their narrower
        // share.
        val backScaleX = (maxWidth / backTextWidth).coerceIn(0.3f, 2f)

        findViewById<LinearLayout>(R.id.headerLotteryNums).apply {
            removeAllViews()
            for (i in 1..7) addView(makeHeaderCell(i.toString(), textSizePx,headerScaleX, Color.parseColor("#333333"), Color.WHITE, i == 1))
        }
        findViewById<LinearLayout>(R.id.headerDist).apply {
            removeAllViews()
            for (i in 0..9) addView(makeHeaderCell(i.toString(), textSizePx, headerScaleX, Color.parseColor("#333333"), Color.WHITE, i == 0))
        }
        findViewById<LinearLayout>(R.id.headerHewei).apply {
            removeAllViews()
            for (i in 0..9) addView(makeHeaderCell(i.toString(), textSizePx,headerScaleX, COLOR_HEWEI, BG_HEWEI, i == 0))
        }
        findViewById<LinearLayout>(R.id.headerBack).apply {
            removeAllViews()
            for (i in 0..14) {
                // Only the labels 10 to 14 use the two-digit scale.
                val scaleX = if (i >= 10) backScaleX else headerScaleX
                addView(makeHeaderCell(i.toString(), textSizePx,scaleX, COLOR_BACK, BG_BACK, i == 0))
            }
        }
    }

    /**
     * Each cell gets weight 1, so the cells in a group split the group width equally.
     */
    private fun makeHeaderCell(text: String, sizePx: Float,scaleX: Float, color: Int, bg: Int, darkLeft: Boolean = false): BorderTextView {
        val tableLineColor = Color.parseColor("#CCCCCC")
        val headerColor = Color.parseColor("#333333")
        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground( bg)
            textScaleX = scaleX
            val norm = GradientDrawable().apply { setColor(bg); setStroke(1, tableLineColor) }
            // For the first cell of a group, a dark layer sits under the normal one, and the
            // normal layer is inset 1 px from the left. This leaves a 1 px dark line as a
            // separator.
            background = if (!darkLeft) norm else LayerDrawable(arrayOf(GradientDrawable().apply { setColor(headerColor) }, norm)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
        }
    }

    // ========== 加载遮罩 ==========
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1, so the next
        // showLoading appears fully opaque.
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }.start()
        }
    }

    /**
     * A named form of the same one-shot measuring logic used in onCreate. It stores the sizes,
     * draws the pending data and then applies the banner config.
     */
    private class LayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val activity: QxcStyle3Activity
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Does nothing until both sizes are positive, then detaches so it runs only once.
         */
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                // 移除监听器，只触发一次
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w
                activity.realContentHeight = h
                activity.isLayoutMeasured = true

                // 如果有待执行的数据，执行 setupDisplay
                activity.pendingData?.let { data ->
                    activity.setupDisplay(data)
                    activity.pendingData = null
                }

                // 布局尺寸就绪后再应用轮播配置
                activity.applyBannerConfig()
            }
        }
    }

    // 禁止 RecyclerView 垂直滚动
    private class NonVerticalScrollLayoutManager(activity: QxcStyle3Activity) :
        LinearLayoutManager(activity) {
        /**
         * Blocks user dragging in the same way as the inline layout manager in onCreate.
         */
        override fun canScrollVertically(): Boolean = false
    }

    private fun loadData(cacheKey: String) {
        lifecycleScope.launch {
            val gson = Gson()
            // 先读取本地缓存
            val cachedList = withContext(Dispatchers.IO) {
                // The cache is read on the IO dispatcher, so a cold start can draw data before any
                // network call finishes.
                readQxcCache(this@QxcStyle3Activity, cacheKey, gson)
            }
            cachedList?.let { list ->
                val sortedList = list.sortedBy { it.issueNo }
                // A cache that is present but empty shows "no data" straight away. The network
                // fetch still runs afterwards.
                if (sortedList.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle3Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    // Repeats the banner fill attempt for loads that happen after measuring,
                    // because the layout listener has already fired by then.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                            loadBannerImages(flipper)
                        }
                    }
                    // Before the first measurement, the list is parked in pendingData. The layout
                    // listener draws it later.
                    if (isLayoutMeasured) {
                        setupDisplay(sortedList)
                    } else {
                        // Held until the layout listener sees real sizes. A later assignment
                        // replaces an earlier one, so only the newest list is drawn.
                        pendingData = sortedList
                    }
                    // Each data set that is drawn or parked schedules the next refresh, which
                    // calls loadData again.
                    AutoRefreshHelper.schedule(
                        this@QxcStyle3Activity,
                        AutoRefreshHelper.LotteryType.QXC,
                        { loadData() }
                    )
                }
            }
            // A null cache falls through to here. The network result decides what is drawn.
            try {
                // fetchQxcData also sets bannerImgs, which is why the banner check below comes
                // after this call.
                val finalList = withContext(Dispatchers.IO) { fetchQxcData(this@QxcStyle3Activity) }
                // 将最新数据写入缓存
                withContext(Dispatchers.IO) {
                    try {
                        // Writes the fetched list to a private file, replacing the whole file. A
                        // failed write is only logged, so the display still updates.
                        openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter()
                            .use { w -> w.write(gson.toJson(finalList)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // bannerImgs may be known only now. If the flipper is still empty, it is filled
                // here.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }
                // Compares with equals, so an unchanged network result does not rebuild the table
                // or schedule a duplicate refresh.
                if (finalList != cachedList) {
                    val sortedList = finalList.sortedBy { it.issueNo }
                    if (sortedList.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@QxcStyle3Activity, "暂无数据", Toast.LENGTH_SHORT).show()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(sortedList)
                        } else {
                            pendingData = sortedList
                        }
                        AutoRefreshHelper.schedule(
                            this@QxcStyle3Activity,
                            AutoRefreshHelper.LotteryType.QXC,
                            { loadData() }
                        )
                    }
                }
            } catch (e: Exception) {
                // Rethrows cancellation so that the coroutine stops when lifecycleScope is
                // cancelled.
                if (e is CancellationException) throw e
                // Network errors are shown only when there was no cache. A cached display stays up
                // without an error message.
                if (cachedList == null) {
                    hideLoading()
                    Toast.makeText(this@QxcStyle3Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Returns the API's list and, as a side effect, stores the response's banner URLs on the
     * activity.
     */
    private suspend fun fetchQxcData(activity: QxcStyle3Activity): List<QxcData> {
        val deviceCode = DeviceUtil.getDeviceCode(activity)
        // Asks the API for 50 issues for this device code.
        val resp = LotteryApi.getQxcCompat(deviceCode, 50)
        try {
            // 反射取 imgs 字段
            val field = resp.javaClass.getDeclaredField("imgs")
            field.isAccessible = true
            activity.bannerImgs = field.get(resp) as? List<String>
        } catch (e: Exception) {
            // On failure the banner falls back to the placeholder, or keeps the images it has
            // already loaded.
            activity.bannerImgs = null
        }
        return resp.list
    }
}
