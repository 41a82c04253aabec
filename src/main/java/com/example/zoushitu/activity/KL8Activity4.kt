/*
 * Shows a landscape, non-scrolling trend table of the latest KL8 draws, with a two-row column
 * header built in code and a footer with sales, prize pool and 20 suggested numbers. onCreate
 * checks the local license, shows a loading overlay, and waits for the content layout's first
 * non-zero measurement. loadData shows the cached JSON list first, then fetches up to 50 draws,
 * rewrites the cache and redraws when the result differs. Items that arrive before measurement
 * wait in pendingData and are drawn by the layout listener, so setupDisplay always sizes rows from
 * realContentWidth and realContentHeight. setupDisplay makes the header and data rows fill the
 * available height exactly, then hands the rows to KL8Adapter4.
 */
package com.example.zoushitu.activity

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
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
import com.example.zoushitu.adapter.KL8Adapter4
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

class KL8Activity4 : BaseLotteryActivity() {

    /**
     * Used to build the cache file name that loadData reads and writes.
     */
    override val lotteryKey: String = "kl8"

    companion object {
        private const val TAG = "KL8Activity4"
        private const val LOTTERY_KEY = "kl8"
        /**
         * Twelve adjacent ranges, each 100 wide, split by newlines so createHeader can show each
         * one on three short lines inside a narrow column.
         */
        val RANGE_LABELS = arrayOf("210\n-\n310", "311\n-\n410", "411\n-\n510", "511\n-\n610", "611\n-\n710","711\n-\n810", "811\n-\n910", "911\n-\n1010", "1011\n-\n1110", "1111\n-\n1210","1211\n-\n1310", "1311\n-\n1410")
        /**
         * Stroke colour used by cellBg for every header cell border.
         */
        private val colorGrid = Color.parseColor("#CCCCCC")

        /**
         * Used only for the left-edge layer cellBg draws when darkLeft is true.
         */
        private val colorGridDark = Color.parseColor("#333333")

        /**
         * Caps the automatic row count. MIN_ROW_HEIGHT_DP is the smallest row height in dp, and it
         * sets how many rows the automatic count fits into the available height.
         */
        private const val MAX_DISPLAY_ROWS = 30
        private const val MIN_ROW_HEIGHT_DP = 16
    }

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * The safe calls make this do nothing until onCreate has bound the overlay views.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1. Without that reset, a
     * later showLoading would make the overlay visible but still fully transparent.
     */
    fun hideLoading() {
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

    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var titleBar: View? = null
    private lateinit var tvCountdown: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var tvSales: TextView
    private lateinit var layoutRecommend: LinearLayout
    private lateinit var recyclerView: RecyclerView

    /**
     * Written by showData. pendingData holds items that arrived before the first measurement, and
     * the layout listener clears it after drawing them.
     */
    var rawDataList: List<KL8Data> = emptyList()
    var currentItems: List<KL8Item> = emptyList()
    var pendingData: List<KL8Item>? = null
    var isLayoutMeasured = false
    var realContentWidth = 0
    var realContentHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_kl8_4)

        // Runs before the license check, so it also runs when the activity is about to finish.
        setupQrOverlay()

        // Returning here skips every view lookup, so none of the lateinit views are set. onDestroy
        // stays usable because it touches only AutoRefreshHelper and clockJob.
        if (!checkAuth()) {
            finish()
            return
        }

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvPrizePool = findViewById(R.id.tvPrizePool)
        tvSales = findViewById(R.id.tvSales)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView = findViewById(R.id.recyclerView)

        // Vertical scrolling is off because setupDisplay sizes the list to show exactly its rows.
        // The only scroll is the programmatic one in setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // No item animator, so rebuilding the adapter on each refresh does not animate rows.
        recyclerView.itemAnimator = null

        // Must run before the first setupDisplay, because setupDisplay reads title bar visibility
        // to compute the available height.
        applyDisplayConfig()

        val contentLayout = findViewById<android.widget.LinearLayout>(R.id.contentLayout)
        // The listener fires on each layout pass until width and height are both positive. It then
        // removes itself, so the size is recorded only once. Any items showData parked in
        // pendingData before that point are drawn here.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth = w
                        realContentHeight = h
                        isLayoutMeasured = true

                        val items = pendingData
                        if (items != null) {
                            setupDisplay(items)
                            pendingData = null
                        }
                    }
                }
            })

        // Called after the listener is registered, so data that arrives early is parked rather
        // than lost.
        loadData()

        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    /**
     * Cancels the scheduled refresh and the clock job so neither keeps updating this finished
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
        clockJob?.cancel()
        clockJob = null
    }

    /**
     * Returns true only when a saved license exists and its status is exactly "active". A missing
     * license or any other status shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val saved = AuthManager.getLocalLicense(this)
        return if (saved == null || saved.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        } else {
            true
        }
    }

    /**
     * A titleStyle of "fancy" shows the alternate bar with its clock in tvDate_fan. "none" hides
     * both bars and starts no clock. Any other value shows the original bar with its clock in
     * tvDate. A screenMode of "half" clears fullscreen, and every other value sets it.
     * showRecommend toggles only the label here; updateFooterInfo gates the numbers separately.
     */
    private fun applyDisplayConfig() {
        val config = getDisplayConfig()

        val originalTitleBar: View? = findViewById(R.id.titleBar)
        val fancyTitleBar: View? = findViewById(R.id.fancyTitleBar)

        when (config.titleStyle) {
            "fancy" -> {
                originalTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<android.widget.TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                val dateText = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, dateText)
            }
            "none" -> {
                originalTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                originalTitleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        if (config.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        val recommendLabel: TextView? = findViewById(R.id.tvRecommendLabel)
        recommendLabel?.visibility = if (config.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Each call launches a new coroutine in lifecycleScope, which is cancelled when the activity
     * is destroyed. It is called once from onCreate and again by each AutoRefreshHelper callback.
     */
    fun loadData() {

        lifecycleScope.launch {
            val gson = Gson()

            // Sorts by issue in ascending order, so the last item is the newest. An empty list
            // hides the overlay, shows a toast and keeps the previous table. Otherwise it stores
            // the lists, draws or parks the items, fills the footer and schedules the next
            // refresh.
            fun showData(list: List<KL8Data>) {
                val items = list.map { it.toKL8Item() }
                    .sortedBy { it.issue }
                if (items.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity4, "暂无数据", Toast.LENGTH_SHORT).show()
                    return
                }
                rawDataList = list
                currentItems = items
                if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                updateFooterInfo(list, items)
                AutoRefreshHelper.schedule(
                    this@KL8Activity4,
                    AutoRefreshHelper.LotteryType.KL8
                ) { loadData() }
            }

            // Any exception, such as no file on the first run or malformed JSON, becomes null and
            // is treated as having no cache.
            val cached = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_${lotteryKey}.json").bufferedReader().use { it.readText() }
                        .let { gson.fromJson<List<KL8Data>>(
                            it, object : TypeToken<List<KL8Data>>() {}.type) }
                } catch (e: Exception) { null }
            }
            // Showing the cache at once fills the screen before the network call returns.
            if (cached != null) showData(cached)

            try {
                val fresh = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@KL8Activity4)
                    LotteryApi.getKL8Compat(deviceCode, limit = 50).list
                }
                // A failed cache write is only logged; the fresh data is still shown.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE)
                            .writer().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Redraws only when the fresh list differs from the cached list by equals, which
                // avoids a second identical rebuild. When there is no cache, the fresh list is
                // always shown.
                if (fresh != cached) showData(fresh)
            } catch (e: Exception) {
                // Cancellation is rethrown so that destroying the activity stops the coroutine
                // instead of showing a network error. With a cache present, a failure keeps the
                // cached table without a message.
                if (e is CancellationException) throw e
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@KL8Activity4, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Example: density 2 and height 700 with title 100 and footer 80 give availH 520. The
     * automatic row limit is 520/32 − 2 = 14. dataRows is 16, baseRowH is 520/16 = 32, and the
     * remainder is 520 − 512 = 8. A width of 1600 gives issueW 48 after clamping to 48..100.
     */
    fun setupDisplay(allData: List<KL8Item>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        val titleBarView: View   = findViewById(R.id.titleBar)
        val fancyTB: View?       = findViewById(R.id.fancyTitleBar)
        // Measured heights are used when the bars have been laid out. Otherwise fallbacks apply:
        // 50dp for the original bar, 56dp for the fancy bar and 44dp for the footer. The original
        // bar counts whenever it is not GONE, even if it is INVISIBLE.
        val titleH = when {
            titleBarView.visibility != View.GONE ->
                if (titleBarView.height > 0) titleBarView.height else (50f * density).toInt()
            fancyTB?.visibility == View.VISIBLE ->
                if (fancyTB.height > 0) fancyTB.height else (56f * density).toInt()
            else -> 0
        }
        val footerH  = findViewById<View>(R.id.footerBar)
            .let { if (it.height > 0) it.height else (44f * density).toInt() }
        val availH   = screenH - titleH - footerH

        // A positive displayRows from the config overrides the automatic count. The "- 2" reserves
        // the two header rows.
        val maxRows  = if (getDisplayConfig().displayRows > 0) getDisplayConfig().displayRows
                       else minOf((availH / (MIN_ROW_HEIGHT_DP * density).toInt()) - 2, MAX_DISPLAY_ROWS)
        // Keeps at least one row even if a small height makes maxRows zero or negative. allData is
        // never empty here, because showData returns early on an empty list.
        val actualRows = minOf(allData.size, maxRows).coerceAtLeast(1)
        // The list is sorted oldest-first, so takeLast keeps the newest draws.
        val data     = allData.takeLast(actualRows)

        // The two extra rows are the header. The integer-division remainder goes to the header, so
        // header plus data rows fill availH exactly.
        val dataRows = actualRows + 2
        val baseRowH: Int = availH / dataRows
        val issueW: Int = (screenW * 0.03f).toInt()
            .coerceIn((24f * density).toInt(), (50f * density).toInt())
        val textSize: Float = baseRowH * 0.92f

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availH rows=$dataRows rowH=$baseRowH issueW=$issueW dataCount=$actualRows")

        createHeader(baseRowH * 0.62f, issueW, baseRowH, (availH - dataRows * baseRowH))
        // The same issueW sizes the header issue column in createHeader, and it is also passed to
        // the adapter.
        recyclerView.adapter = KL8Adapter4(data, textSize, baseRowH, issueW, getDisplayConfig().showMissCount)

        val visibleH = baseRowH * actualRows
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        // A fixed height with weight 0 stops the parent LinearLayout from stretching the frame
        // past the rows.
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).also {
            it.height = visibleH; it.weight = 0f
        }
        val rvLp = recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams
        rvLp.height = visibleH
        recyclerView.layoutParams = rvLp

        // Posted so the scroll runs after the new adapter has laid out, which puts the newest row
        // at the bottom.
        recyclerView.post { recyclerView.scrollToPosition(data.size - 1) }

        hideLoading()
    }

    /**
     * Header container height is two rows plus the remainder. Row 1 takes rowH + remainder and row
     * 2 takes rowH. Every dynamic column group is cleared with removeAllViews first, so repeated
     * refreshes do not duplicate columns.
     */
    private fun createHeader(textPx: Float, issueW: Int, rowH: Int, remainder: Int) {

        val headerContainer: LinearLayout = findViewById(R.id.headerContainer)
        headerContainer.layoutParams.height = rowH * 2 + remainder
        headerContainer.requestLayout()

        val tvIssue: TextView = findViewById(R.id.headerIssue)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW; height = android.view.ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
        tvIssue.gravity = Gravity.CENTER
        tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTypeface(null, Typeface.BOLD)
        tvIssue.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        tvIssue.requestLayout()

        val headerRow1: LinearLayout = findViewById(R.id.headerRow1)
        headerRow1.layoutParams.height = rowH + remainder
        headerRow1.requestLayout()
        val headerRow2: LinearLayout = findViewById(R.id.headerRow2)
        headerRow2.layoutParams.height = rowH
        headerRow2.requestLayout()

        // Labels not found in the layout are skipped by the safe call.
        for (labelId in listOf(
            R.id.headerLabelDrawn, R.id.headerLabelSum, R.id.headerLabelParity, R.id.headerLabelRange, R.id.headerLabelTail
        )) {
            findViewById<TextView?>(labelId)?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                background = cellBg(Color.parseColor("#F5F5F5"))
                // 文字太长时自动缩放，不换行
                post {
                    val w = width.toFloat()
                    if (w <= 0) return@post
                    val paint = android.graphics.Paint().apply {
                        this.textSize = textPx
                        typeface = Typeface.DEFAULT_BOLD
                    }
                    val tw = paint.measureText(text.toString())
                    val target = w * 0.92f
                    // Example: a 100px view gives a target of 92. Text measuring 115px gets
                    // textScaleX 92/115 = 0.8, which shrinks it horizontally instead of wrapping.
                    if (tw > target) {
                        textScaleX = target / tw
                    }
                }
            }
        }

        val linDrawn: LinearLayout = findViewById(R.id.headerDrawnNums)
        linDrawn.removeAllViews()
        // Stripe colours change every five numbers: 1–5 use index 0, 6–10 use 1, 11–15 use 2 and
        // 16–20 use 3. DRAWN_STRIPE_COLORS therefore needs at least four entries. Text is 85% of
        // the header size, with the same post-layout horizontal scaling.
        for (n in 1..20) {
            val colorPos = (n - 1) / 5
            val colorVal = KL8Adapter4.DRAWN_STRIPE_COLORS[colorPos]
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = String.format("%02d", n)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.85f)
                setTextColor(Color.parseColor("#333333"))
                gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTypeface(null, Typeface.BOLD)
                background = cellBg(colorVal)
                post {
                    val w = width.toFloat()
                    if (w <= 0) return@post
                    val paint = android.graphics.Paint().apply {
                        this.textSize = textPx * 0.85f
                        typeface = Typeface.DEFAULT_BOLD
                    }
                    val tw = paint.measureText(text.toString())
                    val target = w * 0.92f
                    if (tw > target) {
                        textScaleX = target / tw
                    }
                }
            }
            linDrawn.addView(tv)
        }

        findViewById<TextView>(R.id.headerSubSum).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.85f)
            background = cellBg(Color.WHITE)
        }

        val linParity: LinearLayout = findViewById(R.id.headerParityCols)
        linParity.removeAllViews()
        // Two equal-weight columns, with red for the first label and blue for the second.
        for ((label, colorStr) in listOf("奇" to "#D32F2F", "偶" to "#1565C0")) {
            TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(Color.parseColor(colorStr)); gravity = Gravity.CENTER
                maxLines = 1; isSingleLine = true; includeFontPadding = false
                setPadding(0, 0, 0, 0); setTypeface(null, Typeface.BOLD)
                background = cellBg(Color.WHITE)
            }.also { linParity.addView(it) }
        }

        val linRange: LinearLayout = findViewById(R.id.headerRangeCols)
        linRange.removeAllViews()
        // Range columns have weight 1.5 each, so they are wider than the weight-1 columns. Text is
        // 48% of the header size, with up to three lines at 0.85 line spacing, so a three-line
        // label fits in one header row.
        for (lbl in KL8Activity4.RANGE_LABELS) {
            TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1.5f)
                text = lbl; setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx * 0.48f)
                setTextColor(Color.parseColor("#333333")); gravity = Gravity.CENTER
                maxLines = 3; includeFontPadding = false
                setPadding(0, 0, 0, 0); setLineSpacing(0f, 0.85f)
                background = cellBg(Color.WHITE)
            }.also { linRange.addView(it) }
        }

        val linTail: LinearLayout = findViewById(R.id.headerTailCols)
        linTail.removeAllViews()
        // Ten columns, one for each digit 0 through 9.
        for (j in 0..9) {
            TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = j.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(Color.parseColor("#333333"))
                gravity = Gravity.CENTER; maxLines = 1; isSingleLine = true
                includeFontPadding = false; setPadding(0, 0, 0, 0)
                setTypeface(null, Typeface.BOLD)
                background = cellBg(Color.WHITE)
            }.also { linTail.addView(it) }
        }
    }

    /**
     * Gives a solid fill with a 1px colorGrid stroke. With darkLeft, a dark layer sits underneath
     * and the cell is inset 1px from the left, leaving a 1px dark strip on the left edge. Every
     * call in this class uses the default false.
     */
    private fun cellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val cell = GradientDrawable().apply { setColor(fill); setStroke(1, KL8Activity4.colorGrid) }
        if (!darkLeft) return cell
        val border = GradientDrawable().apply { setColor(KL8Activity4.colorGridDark) }
        return LayerDrawable(arrayOf<Drawable>(border, cell)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /**
     * When called from the main thread, as showData does, runOnUiThread runs the block
     * immediately.
     */
    fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)
            if (getDisplayConfig().showRecommend) {
                displayRecommendedNumbers(items)
            }
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // Walks the raw list from its end and takes the first positive sales figure. Finding none
        // gives 0, which formats as "--".
        val sales = list.reversed().firstOrNull { it.sales > 0 }?.sales ?: 0L
        tvSales.text = "全国销售额：${formatSalesAmount(sales)}"
    }

    /**
     * Examples: 123,456,789 becomes "1.23亿元", 56,789 rounds to "6万元", and 9,999 stays "9999元".
     */
    private fun formatSalesAmount(sales: Long): String = when {
        sales >= 100_000_000L -> "%.2f亿元".format(sales / 100_000_000.0)
        sales >= 10_000L      -> "%.0f万元".format(sales / 10_000.0)
        sales > 0             -> "${sales}元"
        else                  -> "--"
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Walks the raw list from its end for the first positive pool and shows it in units of 1e8
        // with two decimals. For example, 250,000,000.0 shows as 2.50.
        val pool = list.reversed().firstOrNull { it.getActualPrizePool() > 0 }?.getActualPrizePool() ?: 0.0
        tvPrizePool.text = if (pool > 0) "奖池奖金：%.2f亿元".format(pool / 1e8) else "奖池奖金：--"
    }

    /**
     * Each number's score is 0.5 × count/maxCount + 0.3 × weight/maxWeight + 0.2 × gap. The top 20
     * scores are returned in ascending order, and an empty history returns 1..20. Sorting is
     * stable and candidates start at 1, so lower numbers win ties. Values outside 1..80 are
     * ignored, and index 0 stays unused.
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val recommendCount = 20
        val totalDraws = items.size
        if (totalDraws == 0) return (1..20).toList()

        val hotCount = IntArray(81); val hotWeight = DoubleArray(81)
        val lastAppearIdx = IntArray(81) { -1 }
        // Items are oldest-first, so weight rises from 1.0 for the oldest draw to just under 3.0
        // for the newest. With 50 draws, idx 49 gives 1 + 98/50 = 2.96.
        items.forEachIndexed { idx, item ->
            val weight = 1.0 + 2.0 * idx / totalDraws
            item.nums.forEach { n ->
                val num = n.toInt()
                if (num in 1..80) {
                    hotCount[num]++
                    hotWeight[num] += weight
                    lastAppearIdx[num] = idx
                }
            }
        }
        // The gap is the number of draws since the last appearance divided by the total. Last seen
        // at idx 40 of 50 gives (49 − 40)/50 = 0.18, and a number never seen gets 1.0.
        val gapScore = DoubleArray(81) { n ->
            if (n == 0) 0.0 else
                if (lastAppearIdx[n] >= 0) (totalDraws - 1 - lastAppearIdx[n]).toDouble() / totalDraws else 1.0
        }
        // The coerceAtLeast(1) guards against division by zero when no number in 1..80 was
        // counted.
        val maxCount  = hotCount.maxOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        val maxWeight = hotWeight.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0

        return (1..80).map { n ->
            Pair(n, hotCount[n].toDouble() / maxCount * 0.5 +
                    hotWeight[n]  / maxWeight   * 0.3 +
                    gapScore[n]                 * 0.2)
        }.sortedByDescending { it.second }.take(recommendCount).map { it.first }.sorted()
    }

    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()
        val numbers = generateRecommendedNumbers(items)
        val density = resources.displayMetrics.density
        val footerH = findViewById<android.view.View>(R.id.footerBar).height
        // The integer halving happens first. Example: density 2 and footer 88 give 44 × 0.98 = 43,
        // which is clamped to 28..40 and becomes 40. A footer not yet laid out has height 0, which
        // clamps to the 14dp minimum.
        val circleSize = (footerH / 2 * 0.98f).toInt().coerceIn((14f*density).toInt(), (20f*density).toInt())
        val margin = (1f * density).toInt()

        for (n in numbers) {
            layoutRecommend.addView(createCircledNumberView(n, circleSize, margin))
        }
    }

    /**
     * The colour index is (number − 1)/10: 1–10 map to 0 and 71–80 map to 7, and coerceIn keeps
     * other values inside 0..7. Two-digit text is scaled horizontally to fit within 82% of the
     * circle; for size 40 the text is 24.8px.
     */
    private fun createCircledNumberView(number: Int, size: Int, margin: Int): TextView {
        val cellBallPos = ((number - 1) / 10).coerceIn(0, 7)
        val circleColor = KL8Activity2.ZONE_COLORS[cellBallPos]
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                setMargins(margin, 0, margin, 0)
            }
            gravity = Gravity.CENTER; text = number.toString()
            setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.62f)
            setTypeface(null, Typeface.BOLD); includeFontPadding = false; setPadding(0, 0, 0, 0)
            if (number >= 10) {
                val textPaint = android.graphics.Paint().apply {
                    textSize = size * 0.62f
                    typeface = Typeface.DEFAULT_BOLD
                }
                val measuredWidth = textPaint.measureText(number.toString())
                val maxWidth = size * 0.82f
                if (measuredWidth > maxWidth) {
                    textScaleX = maxWidth / measuredWidth
                }
            }
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(circleColor) }
        }
    }
}
