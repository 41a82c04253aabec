/*
 * Shows a landscape, full-screen KL8 trend table that fills the measured screen area exactly.
 * loadData first shows records from a private JSON cache file, then fetches up to 50 records over
 * the network, rewrites the cache and shows them again if they differ. Rendering needs the real
 * size of contentLayout, so data that arrives before the first layout waits in pendingData until
 * the global layout listener calls setupDisplay. setupDisplay works out the row count and row
 * height, builds the two header rows through createHeader, and gives the newest rows to
 * KL8Adapter5. The footer shows sales, the prize pool and 20 recommended numbers. Each successful
 * display schedules an auto refresh, which onDestroy cancels.
 */
package com.example.zoushitu.activity

import android.content.Context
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
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.KL8Adapter5
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KL8Activity5 : BaseLotteryActivity() {

    /**
     * Also builds the cache file name in loadData, which becomes "cache_kl8.json".
     */
    override val lotteryKey: String = LOTTERY_KEY

    /**
     * Replaced together with rawDataList each time showData gets a non-empty list.
     */
    private var currentItems: List<KL8Item> = emptyList()
    private var rawDataList: List<KL8Data> = emptyList()
    /**
     * Set once by the global layout listener. Until it is true, showData stores its list in
     * pendingData instead of rendering.
     */
    private var isLayoutMeasured = false
    /**
     * Holds at most one list, and a later list overwrites an earlier one, so only the newest data
     * is rendered after layout.
     */
    private var pendingData: List<KL8Item>? = null
    /**
     * Pixel size of contentLayout, captured once. setupDisplay divides this space into rows.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var layoutRecommend: LinearLayout
    private var titleBar: View? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    companion object {
        /**
         * Shared with KL8Activity4. Each label becomes one range header column with weight 1.5.
         */
        val RANGE_LABELS = KL8Activity4.RANGE_LABELS
        private const val LOTTERY_KEY = "kl8"
        private const val TAG = "KL8Activity5"
        /**
         * Caps the row count only when displayConfig.displayRows is 0 or less.
         */
        private const val MAX_DISPLAY_ROWS = 30
        /**
         * Minimum row height in dp, used to work out how many rows fit the height.
         */
        private const val MIN_ROW_HEIGHT_DP = 16
        /**
         * Border colour used by cellBg. colorGridDark fills the layer under the inset cell when
         * thickLeft is true.
         */
        private val colorGrid = Color.parseColor("#CCCCCC")
        private val colorGridDark = Color.parseColor("#333333")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The table is laid out for landscape. Full screen set here may be cleared again by
        // applyDisplayConfig in "half" mode.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_kl8_5)

        setupQrOverlay()

        // Returning before the views are looked up means no loading, layout listener or countdown
        // starts for a missing or inactive license.
        if (!checkAuth()) {
            finish()
            return
        }

        // 初始化视图引用
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays until setupDisplay runs, or until showData gets an empty list, or
        // until the network fails with no cache.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvPrizePool = findViewById(R.id.tvPrizePool)
        tvSales = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView = findViewById(R.id.recyclerView)

        // 数据区禁用滚动
        val noScrollLayoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.layoutManager = noScrollLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // Must run before setupDisplay, which reads title bar visibility to work out the height
        // left for rows.
        applyDisplayConfig()

        val contentLayout: LinearLayout = findViewById(R.id.contentLayout)
        // Waits for a non-zero size, then removes itself so it runs only once, and renders any
        // data that arrived earlier.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                }
            }
        })

        // Called after the listener is registered, so a fast cache result before layout is parked
        // rather than lost.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the refresh scheduled by showData. Coroutines in lifecycleScope end with the
        // lifecycle.
        AutoRefreshHelper.cancel()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Only a non-null license whose status is exactly "active" passes.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun applyDisplayConfig() {
        val normalTitle = findViewById<View?>(R.id.titleBar)
        val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)

        // "fancy" and the default branch each start a clock and store it in clockJob. "none" hides
        // both titles and starts no clock.
        val titleStyle = displayConfig.titleStyle
        when {
            titleStyle == "fancy" -> {
                // 显示花俏标题，隐藏普通标题
                normalTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                // 设置花俏标题中的附加信息
                val tvFancyInfo = findViewById<TextView?>(R.id.tvFancyStyleInfo)
                tvFancyInfo?.text = "样式5"
                // 启动时钟（显示在花俏标题中）
                val tvDateFancy = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvDateFancy)
            }
            titleStyle == "none" -> {
                // 全部隐藏
                normalTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.GONE
            }
            else -> {
                // 普通标题
                normalTitle?.visibility = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        // Any screenMode other than "half" keeps the full-screen flag already added in onCreate.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Only hides or shows the label. updateFooterInfo checks the same flag before building the
        // circles.
        val tvRecommend = findViewById<TextView?>(R.id.tvRecommendLabel)
        tvRecommend?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    private fun loadData() {
        // Sorting ascending by issue puts the newest draw last, which setupDisplay and the
        // recommendation weights rely on. An empty result hides the overlay and schedules no
        // refresh.
        fun showData(rawList: List<KL8Data>) {
            val sorted = rawList.map { it.toKL8Item() }.sortedBy { it.issue }
            if (sorted.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                return
            }
            rawDataList = rawList
            currentItems = sorted
            // Render now if the content size is known, otherwise leave it for the layout listener.
            if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
            updateFooterInfo(rawList, sorted)
            // Each refresh reruns the whole loadData, including the cache read, so the cache can
            // be shown again before fresh data arrives.
            AutoRefreshHelper.schedule(this@KL8Activity5, AutoRefreshHelper.LotteryType.KL8) {
                loadData()
            }
        }

        lifecycleScope.launch {
            val cacheFileName = "cache_${lotteryKey}.json"
            val gson = Gson()
            // Builds the runtime type List<KL8Data>, because a plain List class would lose the
            // element type that Gson needs.
            val type = TypeToken.getParameterized(List::class.java, KL8Data::class.java).type

            // 先显示本地缓存，再从网络刷新
            val cached = withContext(Dispatchers.IO) {
                try {
                    openFileInput(cacheFileName).bufferedReader().use { it.readText() }
                        .let { gson.fromJson<List<KL8Data>>(it, type) }
                } catch (e: Exception) { null }
            }
            // Showing the cache first puts a table on screen before the network call returns.
            cached?.let { showData(it) }

            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@KL8Activity5)
                    LotteryApi.getKL8Compat(deviceCode, limit = 50).list
                }
                // A failed cache write is only logged and does not stop the fresh data from being
                // shown.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput(cacheFileName, Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Skips a second render when the fresh list equals the cached one.
                if (fresh != cached) showData(fresh)
            } catch (e: Exception) {
                // Rethrown so that coroutine cancellation is not handled like a network error.
                if (e is CancellationException) throw e
                // If cached data is already on screen, a network failure stays silent.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity5, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Splits the measured content height into header and data rows. For each refresh it sets the
     * header, adapter and frame heights, then hides the overlay.
     */
    private fun setupDisplay(allData: List<KL8Item>) {
        val width = realContentWidth
        val height = realContentHeight
        val density = resources.displayMetrics.density
        // 根据标题栏显示状态动态计算高度
        val normalTitle = findViewById<View>(R.id.titleBar)
        val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)
        // Uses the real title height once it is laid out, otherwise a 50dp or 56dp estimate. Any
        // visibility other than GONE counts the normal title, and 0 is used when both titles are
        // hidden.
        val dateHeight = when {
            normalTitle.visibility != View.GONE ->
                if (normalTitle.height > 0) normalTitle.height
                else (50 * density).toInt()   // 普通标题栏默认50dp
            fancyTitle?.visibility == View.VISIBLE ->
                if (fancyTitle.height > 0) fancyTitle.height
                else (56 * density).toInt()   // 花俏标题栏稍高
            else -> 0   // 两个都隐藏
        }
        // Falls back to 44dp before the footer has been measured.
        val bottomHeight = findViewById<View>(R.id.footerBar)
            .let { if (it.height > 0) it.height else (44 * density).toInt() }
        val availableForRows = height - dateHeight - bottomHeight

        // ====== 计算显示行数 ======
        val configuredRows = displayConfig.displayRows
        // Example: density 2 and 600px available gives 32px minimum rows, 600/32 = 18, minus 2
        // header rows = 16 data rows.
        val maxRowsByHeight = (availableForRows / (MIN_ROW_HEIGHT_DP * density).toInt()) - 2
        // A positive configured value is used as it is, even if it needs more than the available
        // height.
        val rows = if (configuredRows > 0) configuredRows
        else minOf(maxRowsByHeight, MAX_DISPLAY_ROWS)
        // At least one row is kept even if the height fits none. showData never passes an empty
        // list.
        val validCount = minOf(allData.size, rows).coerceAtLeast(1)
        // takeLast keeps the newest draws because the list is sorted ascending.
        val displayData = allData.takeLast(validCount)

        // ====== 行高（包含头部2行） ======
        val totalRows = validCount + 2   // 数据行 + 头部2行
        // Integer division. For example, 600/(16+2) = 33px rows, using 594px. The 6px left over
        // goes to header row 1.
        val rowHeight = availableForRows / totalRows
        val totalRowHeight = rowHeight * totalRows

        // ====== 期号宽度 ======
        val issueWidth = (width * 0.03f).toInt().coerceIn((24 * density).toInt(), (50 * density).toInt())
        // 头部文字为行高的0.62
        val headerTextSize = rowHeight * 0.62f
        // With 33px rows, header text is about 20.5px and data text about 30.4px.
        val dataTextSize = rowHeight * 0.92f

        Log.d(TAG, "screen=${width}x${height} availH=$availableForRows rows=$totalRows rowH=$rowHeight issueW=$issueWidth dataCount=$validCount")

        createHeader(headerTextSize, issueWidth, rowHeight, availableForRows - totalRowHeight)

        recyclerView.adapter = KL8Adapter5(
            data = displayData,
            cellTextSizePx = dataTextSize,
            rowHeightPx = rowHeight,
            issueColumnWidthPx = issueWidth,
            showMissCount = displayConfig.showMissCount
        )

        // 数据框和RecyclerView用相同高度
        val containerHeight = rowHeight * validCount
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dfLp = dataFrame.layoutParams as LinearLayout.LayoutParams
        dfLp.height = containerHeight
        dfLp.weight = 0f
        dataFrame.layoutParams = dfLp

        val rcvLp = recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams
        rcvLp.height = containerHeight
        recyclerView.layoutParams = rcvLp

        // Posted so it runs after the new adapter is attached, keeping the newest row in view.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
        }
        hideLoading()
    }

    /**
     * The header takes two row heights plus the leftover from integer division. All of the
     * leftover goes to row 1, so the data rows start exactly under row 2.
     */
    private fun createHeader(headerTextSize: Float, issueWidth: Int, rowHeight: Int, extraHeightForRow1: Int) {
        // 设置头部容器高度（2行 + 余下高度）
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The existing layout params are changed in place, so requestLayout is needed for the new
        // height to apply.
        headerContainer.layoutParams.height = rowHeight * 2 + extraHeightForRow1
        headerContainer.requestLayout()

        // 期号列和数据列同宽
        val issueTv = findViewById<TextView>(R.id.headerIssue)
        val issueLp = issueTv.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueWidth; issueLp.height = LinearLayout.LayoutParams.MATCH_PARENT; issueLp.weight = 0f
        issueTv.includeFontPadding = false
        issueTv.setPadding(0, 0, 0, 0)
        issueTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
        issueTv.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
        issueTv.setTextColor(Color.parseColor("#333333"))
        issueTv.setTypeface(null, Typeface.BOLD)
        issueTv.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        issueTv.requestLayout()

        // 第一行高度加上extraHeightForRow1，使其下边界与右侧尾数组对齐
        val row1 = findViewById<LinearLayout>(R.id.headerRow1)
        row1.layoutParams.height = rowHeight + extraHeightForRow1
        row1.requestLayout()

        val row2 = findViewById<LinearLayout>(R.id.headerRow2)
        row2.layoutParams.height = rowHeight
        row2.requestLayout()

        // 合并单元格文字用setTextScaleX自适应宽度
        listOf(R.id.headerLabelDrawn, R.id.headerLabelSum, R.id.headerLabelParity,
            R.id.headerLabelRange, R.id.headerLabelTail).forEach { resId ->
            findViewById<TextView?>(resId)?.let { tv ->
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                tv.background = cellBg(Color.parseColor("#F5F5F5"))
                // Posted so the real width is known. Example: 100px cell and 120px of text gives a
                // 92px target and a 0.767 scale. A zero width skips scaling.
                tv.post {
                    val w = tv.width.toFloat()
                    if (w <= 0f) return@post
                    val paint = Paint().apply { textSize = headerTextSize; typeface = Typeface.DEFAULT_BOLD }
                    val textNeeded = paint.measureText(tv.text.toString())
                    val targetWidth = w * 0.92f
                    if (textNeeded > targetWidth) tv.textScaleX = targetWidth / textNeeded
                }
            }
        }

        // 第一行：中奖号码标签 + 20个数字格
        findViewById<LinearLayout>(R.id.headerDrawnNums).run {
            // Clearing first stops repeated setupDisplay calls on refresh from adding duplicate
            // cells.
            removeAllViews()
            // 数字格文字为头部字号的0.85
            val numTxtSize = headerTextSize * 0.85f
            // Twenty equal-weight cells labelled 01 to 20.
            for (n in 1..20) {
                val tv = TextView(this@KL8Activity5).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                    )
                    text = String.format("%02d", n)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, numTxtSize)
                    setTextColor(Color.parseColor("#333333"))
                    gravity = Gravity.CENTER
                    maxLines = 1; isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.BOLD)
                    background = cellBg(Color.WHITE)
                    // 横向等比缩放文字
                    post {
                        val w = width.toFloat()
                        if (w <= 0f) return@post
                        val paint = Paint().apply { textSize = numTxtSize; typeface = Typeface.DEFAULT_BOLD }
                        val textNeeded = paint.measureText(text.toString())
                        val targetWidth = w * 0.92f
                        if (textNeeded > targetWidth) textScaleX = targetWidth / textNeeded
                    }
                }
                addView(tv)
            }
        }

        findViewById<TextView>(R.id.headerSubSum).run {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize * 0.85f)
            background = cellBg(Color.WHITE)
        }

        findViewById<LinearLayout>(R.id.headerParityCols).run {
            removeAllViews()
            // Two equal columns, odd in red and even in blue.
            listOf("奇" to "#D32F2F", "偶" to "#1565C0").forEach { (txt, hex) ->
                TextView(this@KL8Activity5).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = txt
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                    setTextColor(Color.parseColor(hex))
                    gravity = Gravity.CENTER
                    maxLines = 1; isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.BOLD)
                    background = cellBg(Color.WHITE)
                    // Inside apply, this is the new TextView, and addView goes to the LinearLayout
                    // receiver from run.
                    addView(this)
                }
            }
        }

        findViewById<LinearLayout>(R.id.headerRangeCols).run {
            removeAllViews()
            // Smaller text on up to three tighter lines, so the multi-character range labels fit.
            val rangeSize = headerTextSize * 0.48f
            RANGE_LABELS.forEach { label ->
                TextView(this@KL8Activity5).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.5f)
                    text = label
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, rangeSize)
                    setTextColor(Color.parseColor("#333333"))
                    gravity = Gravity.CENTER
                    maxLines = 3; includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setLineSpacing(0f, 0.85f)
                    background = cellBg(Color.WHITE)
                    addView(this)
                }
            }
        }

        findViewById<LinearLayout>(R.id.headerTailCols).run {
            removeAllViews()
            // One column for each tail digit 0 to 9.
            for (n in 0..9) {
                TextView(this@KL8Activity5).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = n.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextSize)
                    setTextColor(Color.parseColor("#333333"))
                    gravity = Gravity.CENTER
                    maxLines = 1; isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.BOLD)
                    background = cellBg(Color.WHITE)
                    addView(this)
                }
            }
        }
    }

    /**
     * Builds a cell with a 1px colorGrid border. When thickLeft is true, a solid colorGridDark
     * layer sits under the normal cell inset by 1px on the left, so a dark strip shows along that
     * edge.
     */
    private fun cellBg(fill: Int, thickLeft: Boolean = false): Drawable {
        val draw: (Int, Int) -> Drawable = { fillColor, borderColor ->
            GradientDrawable().apply {
                setColor(fillColor)
                setStroke(1, borderColor)
            }
        }
        val normal = draw(fill, colorGrid)

        return if (thickLeft) {
            val thick = GradientDrawable().apply {
                setColor(colorGridDark)
            }
            LayerDrawable(arrayOf(thick, normal)).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        } else {
            normal
        }
    }

    /**
     * Fills sales and prize pool, and the recommended circles only when showRecommend is set.
     */
    private fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        runOnUiThread {
            updateSales(rawList); updatePrizePool(rawList)
            if (displayConfig.showRecommend) displayRecommendedNumbers(items)
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // Searches rawList from its end for the first positive sales value. If none is found, 0 is
        // shown as "--".
        val v = list.asReversed().firstOrNull { it.sales > 0 }?.sales ?: 0L
        tvSales.text = "全国销售额：${formatSalesAmount(v)}"
    }

    /**
     * Examples: 123,456,789 gives 1.23 followed by the 亿元 unit. 56,789 gives 6 with the 万元 unit
     * after %.0f rounding. 500 shows as is. Zero or a negative value gives "--".
     */
    private fun formatSalesAmount(sales: Long): String = when {
        sales >= 100_000_000 -> String.format("%.2f亿元", sales / 100_000_000.0)
        sales >= 10000 -> String.format("%.0f万元", sales / 10000.0)
        sales > 0 -> "${sales}元"; else -> "--"
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Same search from the end. For example, 250,000,000 displays as 2.50 in units of
        // 100,000,000.
        val pool = list.asReversed().firstOrNull { it.getActualPrizePool() > 0.0 }?.getActualPrizePool() ?: 0.0
        tvPrizePool.text = if (pool > 0.0) String.format("奖池奖金：%.2f亿元", pool / 100_000_000.0) else "奖池奖金：--"
    }

    /**
     * Scores each number 1–80 as 0.5 of its normalised count, plus 0.3 of its recency-weighted
     * count, plus 0.2 of recency. Returns the top 20 in ascending order, or 1 to 20 when there are
     * no items.
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val size = items.size
        if (size == 0) return (1..20).toList()
        // Indexed by the number itself. Slot 0 and values outside 1–80 are never counted.
        val counts = IntArray(81)
        val weights = DoubleArray(81)
        val lastIndex = IntArray(81) { -1 }
        items.forEachIndexed { idx, item ->
            val weight = 1.0 + 2.0 * idx / size
            item.nums.forEach { n -> val i = n.toInt(); if (i in 1..80) { counts[i]++; weights[i] += weight; lastIndex[i] = idx } }
        }
        // Fraction of draws since last seen. With 10 items and a last appearance at index 7,
        // (10-1-7)/10 = 0.2. A number never drawn gets 1.0.
        val recency = DoubleArray(81) { n -> if (n == 0) 0.0 else if (lastIndex[n] >= 0) (size - 1 - lastIndex[n]).toDouble() / size else 1.0 }
        // The lower bound of 1 avoids division by zero when nothing was counted.
        val maxCount = (counts.maxOrNull() ?: 1).coerceAtLeast(1).toDouble()
        val maxWeight = (weights.maxOrNull() ?: 1.0).coerceAtLeast(1.0)
        // The sort is stable, so equal scores keep the lower number first before the final
        // ascending sort.
        return (1..80).map { n -> n to (counts[n] / maxCount) * 0.5 + (weights[n] / maxWeight) * 0.3 + recency[n] * 0.2 }
            .sortedByDescending { it.second }.take(20).map { it.first }.sorted()
    }

    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        // Clears earlier circles so a refresh replaces them instead of adding more.
        layoutRecommend.removeAllViews(); val nums = generateRecommendedNumbers(items)
        val density = resources.displayMetrics.density; val bottomH = findViewById<View>(R.id.footerBar).height
        // Half the footer height times 0.98, clamped to 14–20dp. Example: a 88px footer at density
        // 2 gives 43, clamped into 28–40, so 40px. A footer not yet laid out gets the 14dp
        // minimum.
        val targetDia = ((bottomH / 2) * 0.98f).toInt().coerceIn((14 * density).toInt(), (20 * density).toInt())
        val gapPx = (1 * density).toInt(); nums.forEach { layoutRecommend.addView(createCircledNumberView(it, targetDia, gapPx)) }
    }

    private fun createCircledNumberView(number: Int, dia: Int, gap: Int): TextView = TextView(this).apply {
        // Groups by tens: 1–10 gives zone 0 and 71–80 gives zone 7, which indexes
        // KL8Activity2.ZONE_COLORS.
        val zone = ((number - 1) / 10).coerceIn(0, 7); val bgColor = KL8Activity2.ZONE_COLORS[zone]
        layoutParams = LinearLayout.LayoutParams(dia, dia).apply { setMargins(gap, 0, gap, 0) }
        gravity = Gravity.CENTER; text = number.toString(); setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dia * 0.62f)
        setTypeface(null, Typeface.BOLD)
        includeFontPadding = false; setPadding(0, 0, 0, 0)
        if (number >= 10) {
            // Two-digit numbers are measured at 62% of the diameter and scaled down to fit 82% of
            // it.
            val p = Paint().apply { textSize = dia * 0.62f; typeface = Typeface.DEFAULT_BOLD }
            p.measureText(number.toString()).let { w -> val t = dia * 0.82f; if (w > t) textScaleX = t / w }
        }
        // An oval on a square view makes the circle behind the number.
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(bgColor) }
    }

    /**
     * Makes the overlay fully visible, since hideLoading resets alpha to 1 after its fade.
     */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        // Does nothing without an overlay. Otherwise it fades out over 300ms, then sets GONE and
        // restores alpha so the next showLoading is opaque.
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
