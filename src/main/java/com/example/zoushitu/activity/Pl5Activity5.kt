/*
 * Shows a full-screen trend chart for five-digit draws: a header of column titles, a RecyclerView
 * of draw rows with a Pl5LineView5 drawn over it, a bottom bar and, in half-screen mode, a
 * rotating image banner. Data loads in two phases, first from a local cache and then from the
 * network; each result is sorted and either laid out at once or parked in pendingData. A
 * global-layout listener records the real size of the content area and, once it is known, flushes
 * any parked data. setupDisplay splits that measured height and width into equal rows and fixed
 * column widths, builds the header with the same numbers and hands them to the adapter, so header
 * and rows line up.
 */
package com.example.zoushitu.activity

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
import android.widget.ViewFlipper

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.Pl5Adapter5
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView5

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.min

class Pl5Activity5 : BaseLotteryActivity() {

    override val lotteryKey: String = "pl5"

    companion object {
        private const val TAG = "Pl5Activity5"
        private const val LOTTERY_KEY = "pl5"
        /**
         * One color per digit position, indexed 0 to 4, used to tint the five position labels in
         * the header number row.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
        /**
         * Scaled by screen density and passed as the minimum row height in pixels when deciding
         * how many data rows fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound on data rows passed to resolveMaxDataRows, whatever the display config asks
         * for.
         */
        private const val MAX_DISPLAY_ROWS = 40

        // 0-45 (46列)
        private const val SUM_COLUMNS = 46

        // 0-9 (10列)
        private const val SUMTAIL_COLUMNS = 10
    }

    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var titleBar: View? = null
    private var bannerImgs: List<String>? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView5: Pl5LineView5

    /**
     * Set once by the global-layout listener from the content layout's measured size; setupDisplay
     * and applyBannerConfig size everything from these, so both are 0 until that listener fires.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Gates setupDisplay: while false, loaded data goes to pendingData instead of being laid out
     * against a zero size.
     */
    private var isLayoutMeasured = false
    /**
     * Latest sorted data that arrived before layout was measured; the layout listener lays it out
     * and clears it, and a newer arrival simply replaces it.
     */
    private var pendingData: List<PlData>? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var bottomBarHelper: Pl5BottomBarHelper? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Sets window flags, checks the license, binds views and wires the list to the line overlay,
     * then applies the display config before registering the layout listener and starting the
     * load, so the title bar visibility is settled when sizes are later read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Without an active local license the activity closes before any layout is inflated, so no
        // field below is initialized in that case.
        if (!checkAuth()) {
            finish(); return
        }
        setContentView(R.layout.activity_pl5_trend5)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView5 = findViewById(R.id.lineView5)

        // The fixed size and absent item animator keep row positions stable, which the overlay
        // line view relies on when it reads the RecyclerView it is given.
        recyclerView.layoutManager = Pl5Activity5LayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        lineView5.setRecyclerView(recyclerView)

        // Every scroll redraws the overlay so its lines stay aligned with the rows underneath.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                lineView5.invalidate()
            }
        })

        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = Pl5BottomBarHelper(this, footerBar, this)

        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(Pl5Activity5GlobalLayoutListener(contentLayout, this))

        loadData()
    }

    /**
     * Cancelling the auto-refresh here stops the callback scheduled after each load from calling
     * loadData on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    /**
     * Returns false when no license is cached locally or its status is anything other than the
     * exact string "active".
     */
    private fun checkAuth(): Boolean {
        val cached = AuthManager.getLocalLicense(this) ?: return false
        if (cached.status != "active") return false
        return true
    }

    /**
     * Chooses one of three title modes from displayConfig.titleStyle: "fancy" shows the fancy bar
     * and runs its clock, "none" hides both bars, any other value shows the static bar with its
     * clock; the job from ClockTextHelper.start is handed to setClockJob. Half screen mode then
     * drops the fullscreen flag set in onCreate.
     */
    private fun applyDisplayConfig() {
        val staticBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                staticBar?.visibility = View.GONE
                fancyBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }

            "none" -> {
                staticBar?.visibility = View.GONE; fancyBar?.visibility = View.GONE
            }

            else -> {
                staticBar?.visibility = View.VISIBLE; fancyBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
        if (displayConfig.screenMode == "half") window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) else window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Runs the cache-then-network loader in lifecycleScope, passing this activity both as the base
     * activity and as the concrete one; the auto-refresh callback calls this method again.
     */
    private fun loadData() {
        lifecycleScope.launch { Pl5Activity5LoadDataWithCache(this@Pl5Activity5, lotteryKey, this@Pl5Activity5).run() }
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE;
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and restores alpha to 1 so a later
     * showLoading appears fully opaque.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE; overlay.alpha = 1f
        }.start()
    }

    /**
     * Splits the measured content area into a header and data rows of one shared height, derives
     * every column width from the measured width, then builds the header, adapter, overlay and
     * bottom bar from those numbers; it also hides the loading overlay.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val density = resources.displayMetrics.density
        val realWidth = realContentWidth
        val realHeight = realContentHeight

        // A bar not measured yet reports height 0, so the static bar falls back to 50 dp and the
        // fancy bar to 56 dp; the static bar is checked first, and with both gone no space is
        // reserved.
        val titleHeight = run {
            val staticBar = findViewById<View>(R.id.titleBar)
            val fancyBar = findViewById<View>(R.id.fancyTitleBar)
            when {
                staticBar.visibility != View.GONE -> if (staticBar.height > 0) staticBar.height else (50 * density).toInt()
                fancyBar != null && fancyBar.visibility == View.VISIBLE -> if (fancyBar.height > 0) fancyBar.height else (56 * density).toInt()
                else -> 0
            }
        }
        val footerBarHeight = run {
            val h = findViewById<View>(R.id.footerBar).height;
            if (h > 0) h else (66 * density).toInt()
        }

        // Reserves the same 35 percent of the content height that applyBannerConfig gives the
        // banner in half mode, so the chart fits under it.
        val bannerHeight = if (displayConfig.screenMode == "half") (realHeight * 0.35f).toInt() else 0
        val headerAvailableHeight = realHeight - bannerHeight - titleHeight - footerBarHeight

        // Four rows are reserved for chrome: two header rows plus the two extra rows added to the
        // RecyclerView height below; the result caps how many data rows are shown.
        val body = resolveMaxDataRows(
            configRows = displayConfig.displayRows,
            availableH = headerAvailableHeight,
            minRowHPx = (MIN_ROW_HEIGHT_DP * density).toInt(),
            chromeRows = 4,
            maxDisplayRows = MAX_DISPLAY_ROWS
        )

        // At least one row is kept, so totalRows is at least 5 and the divisions below never
        // divide by zero; the newest rows are the ones at the end of the sorted list.
        val visibleDataCount = min(allData.size, body).coerceAtLeast(1)
        val displayData = allData.takeLast(visibleDataCount)

        val totalRows = visibleDataCount + 4
        // Worked example: 1000 px available and 30 data rows give totalRows 34, perLog 29 and
        // remainder 14; the header then gets 2*29+14 = 72 px and the list (30+2)*29 = 928 px,
        // exactly 1000 in total.
        val perLog = headerAvailableHeight / totalRows
        val remainder = headerAvailableHeight - (totalRows * perLog)

        // 列宽计算
        val issueW = (realWidth * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        // Example at width 1920 and density 2: issueW 76 (inside the 40..120 clamp), posW 57, opW
        // 159, leaving historyW = 1920-76-159-114 = 1571.
        val posW = (realWidth * 0.03f).toInt()
        val opW = (posW * 2.8f).toInt()

        // Two posW columns are taken out: one for the sum and one for the sum tail.
        val historyW = realWidth - issueW - opW - posW * 2
        // The history width is shared 46:10 between the sum and sum-tail trends, so their cells
        // come out nearly equal; with 1571 px the sum trend gets 1290 (about 28.0 px a cell) and
        // the tail 281 (28.1 px a cell).
        val sumTrendW = (historyW * SUM_COLUMNS / 56f).toInt()
        val sumTailTrendW = historyW - sumTrendW

        // Header text is 70 percent of the row height, while the adapter's cell text size is 88
        // percent of it.
        val originalTextSizePx = perLog * 0.7f
        val sumCellWidth = sumTrendW.toFloat() / SUM_COLUMNS
        val sumTailCellWidth = sumTailTrendW.toFloat() / SUMTAIL_COLUMNS

        val maxTextWidth = perLog * 0.88f

        createHeader(
            textSizePx = originalTextSizePx,
            issueW = issueW,
            opW = opW,
            posW = posW,
            sumTrendW = sumTrendW,
            sumTailTrendW = sumTailTrendW,
            perLog = perLog,
            remainder = remainder
        )

        // Hot and cold values are computed over only the rows being shown, not the whole loaded
        // list.
        val ca = calculateHotCold(displayData)
        recyclerView.adapter = Pl5Adapter5(
            data = displayData,
            hotDigits = ca.hotDigits,
            coldDigits = ca.coldDigits,
            hotSumValue = ca.hotSum,
            coldSumValue = ca.coldSum,
            hotSumTailValue = ca.hotSumTail,
            coldSumTailValue = ca.coldSumTail,
            cellTextSizePx = maxTextWidth,
            sumCellWidthPx = sumCellWidth,
            sumTailCellWidthPx = sumTailCellWidth,
            rowHeightPx = perLog,
            issueColumnWidthPx = issueW,
            lotteryNumTotalWidthPx = opW,
            sumSumTailColumnWidthPx = posW,
            sumTrendWidthPx = sumTrendW,
            sumTailTrendWidthPx = sumTailTrendW,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { lineView5.invalidate() }
        )

        // The list is two rows taller than the data, while the overlay covers only the data rows,
        // visibleDataCount * perLog; the frame's weight is cleared so the fixed height is what
        // gets used.
        val recyclerHeight = (visibleDataCount + 2) * perLog
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = recyclerHeight;
            lp.weight = 0f;
            layoutParams = lp
        }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = recyclerHeight
        (lineView5.layoutParams as FrameLayout.LayoutParams).height = visibleDataCount * perLog
        lineView5.setDataSize(displayData.size)

        // Posted so the scroll runs after the new adapter and heights are laid out, bringing the
        // last row into view; the second post redraws the overlay after that scroll has been
        // applied.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post { lineView5.invalidate() }
        }

        // The bottom bar gets the same visible rows and row height as the chart.
        bottomBarHelper?.setup(displayData, perLog)

        hideLoading()

        Log.d(
            TAG,
            "✅ setupDisplay: ${visibleDataCount}行, 行高${perLog}px, 和值走势${sumTrendW}px(46列), 和尾走势${sumTailTrendW}px(10列)"
        )
    }

    /**
     * Sizes every header view to the column widths from setupDisplay and a total height of two
     * rows plus the leftover pixels, and rebuilds the numbered trend header cells; the name rows
     * take perLog + remainder and the number rows perLog, so both stacks add up to the header
     * height.
     */
    private fun createHeader(
        textSizePx: Float,
        issueW: Int,
        opW: Int,
        posW: Int,
        sumTrendW: Int,
        sumTailTrendW: Int,
        perLog: Int,
        remainder: Int
    ) {
        // 标题区域高度 = 两行高度 + 余数
        val titleHeight = perLog * 2 + remainder

        val gridColor = Color.parseColor("#CCCCCC")
        val fillColor = Color.parseColor("#333333")

        // 期号列
        findViewById<TextView>(R.id.headerIssue).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueW;
            lp.weight = 0f;
            lp.height = titleHeight
            layoutParams = lp
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        }

        // 开奖号
        findViewById<LinearLayout>(R.id.headerLotteryNums).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = opW;
            lp.weight = 0f;
            lp.height = titleHeight
            layoutParams = lp
            // 调整第一个子元素（分组名称行）的高度
            getChildAt(0)?.let {
                val nameLp = it.layoutParams as LinearLayout.LayoutParams
                nameLp.height = perLog + remainder
                it.layoutParams = nameLp
            }
        }

        // 号码行 - 每列一个数字，动态添加，用数字行高度
        findViewById<LinearLayout>(R.id.headerNumRow).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = perLog
            layoutParams = lp
        }
        fillHeaderNumRow(
            headerNumRow = findViewById(R.id.headerNumRow),
            textSizePx = textSizePx,
            colorGrid = gridColor
        )

        // 和值名称
        findViewById<View>(R.id.headerSum).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = posW;
            lp.weight = 0f;
            lp.height = titleHeight
            layoutParams = lp
            // Two layers: the lower one is filled with the dark fill color, and the white, stroked
            // upper one is inset 1 px on the left, so a 1 px dark line shows along the left edge.
            background = LayerDrawable(
                arrayOf(
                    GradientDrawable().apply { setColor(fillColor) },
                    GradientDrawable().apply {
                        setColor(Color.WHITE)
                        setStroke(1, gridColor)
                    }
                )
            ).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }

        // 和尾名称
        findViewById<View>(R.id.headerSumTail).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = posW;
            lp.weight = 0f;
            lp.height = titleHeight
            layoutParams = lp
            background = LayerDrawable(
                arrayOf(
                    GradientDrawable().apply { setColor(fillColor) },
                    GradientDrawable().apply {
                        setColor(Color.WHITE)
                        setStroke(1, gridColor)
                    }
                )
            ).apply {
                setLayerInset(0, 0, 0, 0, 0)
                setLayerInset(1, 1, 0, 0, 0)
            }
        }

        // 走势区域
        findViewById<LinearLayout>(R.id.headerTrendNameRow).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = perLog + remainder
            layoutParams = lp
        }
        findViewById<LinearLayout>(R.id.headerTrendNumberRow).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = perLog
            layoutParams = lp
        }

        // 和值走势表头 - 46列，每列一个数字，动态添加
        findViewById<LinearLayout>(R.id.headerSumTrend).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumTrendW;
            lp.weight = 0f
            layoutParams = lp
            // Children are cleared first because this runs on every setupDisplay, which would
            // otherwise append another 46 cells each time.
            removeAllViews()
            val valueTextSizePx = textSizePx * 0.75f  // 和值更小字体
            for (i in 0 until SUM_COLUMNS) {
                val isFirstColumn = i == 0
                val tv = TextView(this@Pl5Activity5).apply {
                    // Zero width with weight 1 spreads the cells evenly across sumTrendW.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(Color.parseColor("#D32F2F")) // 统一红色
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSizePx) // 更小字体
                    setTypeface(null, Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)

                    // 用 textScaleX 缩放压缩宽数字，不影响行高
                    val tempPaint = Paint().apply {
                        this.textSize = valueTextSizePx
                    }
                    // When the label is wider than 88 percent of one cell, the text is squeezed
                    // horizontally instead of shrunk; for example, a label measuring 30 px with 24
                    // px available gets textScaleX 0.8, and the line height stays the same.
                    val textWidth = tempPaint.measureText(i.toString())
                    val availableWidth = sumTrendW.toFloat() / SUM_COLUMNS * 0.88f
                    if (textWidth > availableWidth && textWidth > 0) {
                        textScaleX = availableWidth / textWidth
                    }
                }
                // Only the first column gets the layered background with the dark left edge; the
                // rest use a plain white cell with a 1 px stroke.
                tv.background = if (isFirstColumn) {
                    LayerDrawable(
                        arrayOf(
                            GradientDrawable().apply { setColor(fillColor) },
                            GradientDrawable().apply {
                                setColor(Color.WHITE)
                                setStroke(1, gridColor)
                            }
                        )
                    ).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Color.WHITE)
                        setStroke(1, gridColor)
                    }
                }
                addView(tv)
            }
        }

        // 和尾走势表头 - 10列，每列一个数字（0-9），动态添加
        findViewById<LinearLayout>(R.id.headerSumTailTrend).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumTailTrendW;
            lp.weight = 0f
            layoutParams = lp
            // Cleared for the same reason as the sum header: it is rebuilt on every layout pass.
            removeAllViews()
            for (i in 0 until SUMTAIL_COLUMNS) {
                val isFirstColumn = i == 0
                val tv = TextView(this@Pl5Activity5).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(Color.parseColor("#1976D2")) // 和尾用蓝色区分
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx) // 必须用 PX！
                    setTypeface(null, Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                }
                tv.background = if (isFirstColumn) {
                    LayerDrawable(
                        arrayOf(
                            GradientDrawable().apply { setColor(fillColor) },
                            GradientDrawable().apply {
                                setColor(Color.parseColor("#FFF8E1")) // 和尾用浅黄背景区分
                                setStroke(1, gridColor)
                            }
                        )
                    ).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    GradientDrawable().apply {
                        setColor(Color.parseColor("#FFF8E1"))
                        setStroke(1, gridColor)
                    }
                }
                addView(tv)
            }
        }

        // 走势group
        (findViewById<LinearLayout>(R.id.headerTrendNameRow).parent as LinearLayout).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = sumTrendW + sumTailTrendW;
            lp.weight = 0f;
            lp.height = titleHeight
            layoutParams = lp
        }

        // header容器
        findViewById<LinearLayout>(R.id.headerContainer).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.height = titleHeight;
            lp.weight = 0f
            layoutParams = lp
        }
    }

    /**
     * Rebuilds five equal-width cells labelled 1 to 5, each colored by its position in
     * POSITION_COLORS; it is cleared first so repeated calls do not stack cells.
     */
    private fun fillHeaderNumRow(
        headerNumRow: LinearLayout,
        textSizePx: Float,
        colorGrid: Int
    ) {
        headerNumRow.removeAllViews()
        val posNames = arrayOf("1", "2", "3", "4", "5")
        val positionColors = POSITION_COLORS

        for (i in 0 until 5) {
            val tv = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = posNames[i]
                gravity = Gravity.CENTER
                setTextColor(positionColors[i])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                setTypeface(null, Typeface.NORMAL)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)

            }
            // 开奖号每位区分实线边框
            tv.background = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, colorGrid)
            }
            headerNumRow.addView(tv)
        }
    }

    /**
     * Hot and cold results for the shown rows: one hot and one cold digit per position, plus a hot
     * and a cold sum and sum tail.
     */
    data class HotColdAll(
        val hotDigits: IntArray, val coldDigits: IntArray,
        val hotSum: Int, val coldSum: Int,
        val hotSumTail: Int, val coldSumTail: Int
    )

    // 统计显示数据中各位号码、和值、和尾的冷热：出现最多为热、最少为冷；同频时热取最近出现者，冷取最久未出现者
    private fun calculateHotCold(data: List<PlData>): HotColdAll {
        /**
         * Counts each digit per position and records the last index where it appeared; -1 marks a
         * digit never seen.
         */
        val digitCnt = Array(5) { IntArray(10) }
        val digitLastRound = Array(5) { IntArray(10) { -1 } }
        data.forEachIndexed { round: Int, item ->
            for (p in 0..4) {
                val d = item.numbers[p]
                digitCnt[p][d]++
                digitLastRound[p][d] = round
            }
        }
        /**
         * The hot digit has the highest count, with ties going to the one seen at the highest
         * index; for example, if 3 and 7 both appear 5 times, last at indices 20 and 28, 7 is
         * chosen.
         */
        val hotDigits = IntArray(5) { p ->
            val cnt = digitCnt[p]
            val lr = digitLastRound[p]
            (0..9).sortedWith(
                compareByDescending<Int> { cnt[it] }
                    .thenByDescending { lr[it] }
            ).first()
        }
        /**
         * The cold digit has the lowest count, with ties going to the lowest last index, so a
         * digit never seen (count 0, index -1) wins; among several unseen digits the stable sort
         * keeps the smallest.
         */
        val coldDigits = IntArray(5) { p ->
            val cnt = digitCnt[p]
            val lr = digitLastRound[p]
            (0..9).sortedWith(
                compareBy<Int> { cnt[it] }
                    .thenBy { lr[it] }
            ).first()
        }

        val sumCnt = IntArray(SUM_COLUMNS)
        val sumLastRound = IntArray(SUM_COLUMNS) { -1 }
        data.forEachIndexed { round, item ->
            val s = item.numbers.sum().coerceIn(0, 45)
            sumCnt[s]++
            sumLastRound[s] = round
        }
        val hotSum = (0..45).sortedWith(
            compareByDescending<Int> { sumCnt[it] }
                .thenByDescending { sumLastRound[it] }
        ).first()
        val coldSum = (0..45).sortedWith(
            compareBy<Int> { sumCnt[it] }
                .thenBy { sumLastRound[it] }
        ).first()

        val sumTailCnt = IntArray(SUMTAIL_COLUMNS)
        val sumTailLastRound = IntArray(SUMTAIL_COLUMNS) { -1 }
        data.forEachIndexed { round, item ->
            val st = (item.numbers.sum() % 10).coerceIn(0, 9)
            sumTailCnt[st]++
            sumTailLastRound[st] = round
        }
        val hotSumTail = (0..9).sortedWith(
            compareByDescending<Int> { sumTailCnt[it] }
                .thenByDescending { sumTailLastRound[it] }
        ).first()
        val coldSumTail = (0..9).sortedWith(
            compareBy<Int> { sumTailCnt[it] }
                .thenBy { sumTailLastRound[it] }
        ).first()

        return HotColdAll(hotDigits, coldDigits, hotSum, coldSum, hotSumTail, coldSumTail)
    }

    /**
     * In half mode the banner is given 35 percent of the measured content height, with weight
     * cleared, and images load only if URLs are already known; otherwise it is hidden and
     * collapsed to zero height.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            // 确保使用 LinearLayout.LayoutParams
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f  // 不使用weight
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * Shows a dark background while no URLs are known, and returns early if images were already
     * added, so repeated calls from the loader and the layout listener never duplicate them.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        // With no images, the empty flipper shows a dark background until images arrive.
        if (bannerImgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) flipper.setBackgroundColor(Color.parseColor("#1A1A2E"))
            return
        }
        if (flipper.childCount > 0) { Log.d(TAG, "Banner已加载，跳过"); return }
        // Each URL gets a center-cropped full-size ImageView loaded by Glide, with a black
        // placeholder and a gray error image.
        for (url in bannerImgs!!) {
            val img = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams =
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(img)
            Glide.with(this).load(url).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(img)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with more than one image, switching every 4000 ms with fade
        // animations.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in); flipper.setOutAnimation(this, android.R.anim.fade_out); flipper.setFlipInterval(
            4000
        ); flipper.startFlipping(); Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }


    /**
     * Fires on layout passes until the content layout has a nonzero width and height, then
     * unregisters itself so this runs once.
     */
    private class Pl5Activity5GlobalLayoutListener(
        private val contentLayout: android.widget.LinearLayout,
        private val activity: Pl5Activity5
    ) : android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val realWidth = contentLayout.width
            val realHeight = contentLayout.height
            if (realWidth > 0 && realHeight > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = realWidth
                activity.realContentHeight = realHeight
                activity.isLayoutMeasured = true
                // Parked data is laid out before the banner is sized; setupDisplay already
                // reserves the banner's space from the same measured height.
                activity.pendingData?.let {
                    activity.setupDisplay(it)
                    activity.pendingData = null
                }
                activity.applyBannerConfig()
            }
        }
    }

    /**
     * Loads from the cache first for a quick display, then fetches from the network, stores the
     * result and updates the display only when it differs from the cache; activity and pl5Activity
     * are the same instance when started from loadData.
     */
    private class Pl5Activity5LoadDataWithCache(
        private val activity: com.example.zoushitu.BaseLotteryActivity,
        private val cacheKey: String,
        private val pl5Activity: Pl5Activity5
    ) {
        suspend fun run() {
            val gson = com.google.gson.Gson()

            // === Phase 1: Update from Cache (Fast Refresh) ===
            val cachedData = withContext(Dispatchers.IO) {
                readCachedPlData(activity, cacheKey, gson)
            }

            if (cachedData != null) {
                val sorted = cachedData.sortedWith(com.example.zoushitu.activity.PlDataIssueNoComparator())
                // An empty list only hides the loading overlay, and no auto-refresh is scheduled.
                if (sorted.isEmpty()) {
                    pl5Activity.hideLoading()
                } else {
                    // On a first load bannerImgs is still null here, since only fetchPlData sets
                    // it, so this call can only set the dark placeholder background.
                    if (pl5Activity.isLayoutMeasured && pl5Activity.displayConfig.screenMode == "half") {
                        val flipper = pl5Activity.findViewById<android.widget.ViewFlipper>(com.example.zoushitu.R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) pl5Activity.loadBannerImages(flipper)
                    }
                    if (pl5Activity.isLayoutMeasured) pl5Activity.setupDisplay(sorted) else pl5Activity.pendingData = sorted
                    // Schedules the next loadData through AutoRefreshHelper; onDestroy cancels it.
                    com.example.zoushitu.util.AutoRefreshHelper.schedule(pl5Activity, com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL, { pl5Activity.loadData() })
                }
            }

            // === Phase 2: Fetch Latest from Network (Background Update) ===
            try {
                // The fetch also sets bannerImgs, so the banner check after the cache write can
                // find URLs.
                val finalData = withContext(Dispatchers.IO) {
                    pl5Activity.fetchPlData(pl5Activity)
                }

                // Save updated data to cache
                withContext(Dispatchers.IO) {
                    // A save that throws is logged, and the UI update below still runs.
                    try { writeCachedPlData(activity, cacheKey, gson, finalData) } catch (e: Exception) { Log.w(TAG, "缓存写入失败", e) }
                }
                if (pl5Activity.isLayoutMeasured && pl5Activity.displayConfig.screenMode == "half") {
                    pl5Activity.findViewById<android.widget.ViewFlipper>(com.example.zoushitu.R.id.bannerFlipper)?.let { if (it.childCount == 0) pl5Activity.loadBannerImages(it) }
                }

                // Only update UI if the fetched data differs from the cached data
                if (finalData != cachedData) {
                    val newSorted = finalData.sortedWith(com.example.zoushitu.activity.PlDataIssueNoComparator())
                    if (newSorted.isEmpty()) {
                        pl5Activity.hideLoading()
                    } else {
                        if (pl5Activity.isLayoutMeasured) pl5Activity.setupDisplay(newSorted) else pl5Activity.pendingData = newSorted
                        com.example.zoushitu.util.AutoRefreshHelper.schedule(pl5Activity, com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL, { pl5Activity.loadData() })
                    }
                }

            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so cancelling lifecycleScope actually stops the coroutine instead of
                // being handled as a network error.
                throw e
            } catch (e: Exception) {
                // Only show error if no cached data was available
                if (cachedData == null) {
                    pl5Activity.hideLoading()
                    android.widget.Toast.makeText(pl5Activity, "网络错误，请检查连接", android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Requests draws from LotteryApi using the device code, and returns the response list; any
     * "imgs" field on the response is read as banner URLs.
     */
    internal suspend fun fetchPlData(activity: Pl5Activity5): List<PlData> {
        val code = DeviceUtil.getDeviceCode(activity)
        val resp = LotteryApi.getPlCompat(code, "pl", 50)

        // 通过反射读取响应中的 imgs 字段作为横幅图片
        try {
            // If the field is missing, not accessible or not a list, bannerImgs becomes null and
            // the banner shows no images.
            val field = resp.javaClass.getDeclaredField("imgs")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            activity.bannerImgs = field.get(resp) as? List<String>
        } catch (_: Exception) {
            activity.bannerImgs = null
        }

        return resp.list
    }
}
