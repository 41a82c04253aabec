/*
 * Builds a full-screen goals trend chart for seven matches: cached JSON is rendered first, then a
 * network list replaces it and is written back to the cache. Rendering needs the real content
 * size, so the data coroutine and a one-shot global-layout listener meet through isLayoutMeasured
 * and pendingData: whichever finishes second calls setupDisplay. setupDisplay fits rows into the
 * free height, then builds the two-row header, the GoalsAdapter grid and the GoalsLineView overlay
 * sized from the same numbers. It also fills the footer with a match countdown, recommended goal
 * labels and a recent-trend line. onCreate must load displayConfig and bind views before any of
 * this, because every later step reads them.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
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
import com.example.zoushitu.adapter.GoalsAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.GoalsData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.view.GoalsLineView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 进球数走势图页
 *
 * 内容区由标题栏、表头（headerContainer）、数据格子（RecyclerView）+ 连线层（GoalsLineView）
 * 以及底栏（footerBar：倒计时 / 推荐 / 近期走势）组成；loadingOverlay 为加载遮罩。
 */
class GoalsActivity : BaseLotteryActivity() {

    /**
     * Key passed to DisplayPrefs.load, so display settings are stored per chart type.
     */
    override val lotteryKey = "goals"

    // ── 数据层 ────────────────────────────────────────────────────────────────
    private var allData: List<GoalsData> = emptyList()

    // ── UI：表头 ──────────────────────────────────────────────────────────────
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    // ── UI：数据区 ────────────────────────────────────────────────────────────
    private lateinit var contentLayout: LinearLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: GoalsLineView

    // ── UI：footerBar ─────────────────────────────────────────────────────────
    private lateinit var tvCountdown: TextView
    private lateinit var llRecommendBalls: LinearLayout
    private lateinit var tvRecentTrend: TextView

    // ── UI：loadingOverlay ────────────────────────────────────────────────────
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var countdownTimer: CountDownTimer? = null

    // ── 布局测量标志（用于延迟 setupDisplay）────────────────────────────────
    /** true = onGlobalLayout 已回调且尺寸有效，可以安全调用 setupDisplay */
    var isLayoutMeasured = false
    /**
     * Data that arrived before measurement; the layout listener renders it once and clears it. If
     * both cached and fresh data arrive first, the later assignment wins, so only the newest list
     * is rendered.
     */
    var pendingData: List<GoalsData>? = null

    /** 真实内容区尺寸（onGlobalLayout 回调后才有效，setupDisplay 内使用） */
    var realContentHeight = 0
    /**
     * Both stay 0 until the listener fires; setupDisplay run before that would compute negative
     * free height.
     */
    var realContentWidth = 0

    // ── 常量 ─────────────────────────────────────────────────────────────────
    companion object {
        private const val TAG = "GoalsActivity"

        /** 各场次对应颜色（下标 0~6 对应第 1~7 场） */
        val MATCH_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),   // 第1场，红
            Color.parseColor("#1976D2"),   // 第2场，蓝
            Color.parseColor("#388E3C"),   // 第3场，绿
            Color.parseColor("#F57C00"),   // 第4场，橙
            Color.parseColor("#7B1FA2"),   // 第5场，紫
            Color.parseColor("#E91E63"),   // 第6场，粉
            Color.parseColor("#FF6F00")    // 第7场，深橙
        )

        /**
         * Indexed like MATCH_COLORS; the header uses it as cell background, alternating white and
         * light blue.
         */
        val MATCH_BG = arrayOf(
            Color.parseColor("#FFFFFF"),   // 第1场，白
            Color.parseColor("#E3F2FD"),   // 第2场，浅蓝
            Color.parseColor("#FFFFFF"),   // 第3场，白
            Color.parseColor("#E3F2FD"),   // 第4场，浅蓝
            Color.parseColor("#FFFFFF"),   // 第5场，白
            Color.parseColor("#E3F2FD"),   // 第6场，浅蓝
            Color.parseColor("#F3E5F5")    // 第7场，浅紫白
        )

        /**
         * Eight labels, index equal to goal count; 7 matches × 8 labels gives the 56 grid columns
         * used throughout.
         */
        val GOAL_LABELS = arrayOf("0", "1", "2", "3", "4", "5", "6", "7+")

        // 行高根据布局区高度自适应（见 setupDisplay），最小行高保证可读性
        private const val MIN_ROW_HEIGHT_DP = 22   // 最小行高（dp）

        // 最多显示期数
        private const val MAX_DISPLAY_ROWS = 60
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 生命周期
    // ─────────────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the chart full-screen and stops the screen sleeping while it is shown.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Auth is checked before any layout is set, so an unlicensed start binds no views and
        // starts no loading.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_goals)

        setupQrOverlay()
        // Must be loaded here, before the title, recommend and display steps, since all of them
        // read displayConfig.
        displayConfig = DisplayPrefs.load(this, lotteryKey)
        Log.d(TAG, "显示配置: $displayConfig")
        // Bound before bindViews so the overlay can show while views are set up; both are nullable
        // so hideLoading does nothing if the layout lacks them.
        loadingOverlay   = findViewById(R.id.loadingOverlay)
        tvLoadingHint    = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")
        bindViews()
        applyTitleConfig()
        applyRecommendConfig()
        // Registered before loadData so that data which arrives before measurement is parked in
        // pendingData and still rendered.
        observeContentLayoutSize()
        loadData()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 控件绑定
    // ─────────────────────────────────────────────────────────────────────────

    private fun bindViews() {
        tvDate            = findViewById(R.id.tvDate)
        tvTime            = findViewById(R.id.tvTime)
        tvCountdown       = findViewById(R.id.tvCountdown)
        tvRecentTrend     = findViewById(R.id.tvRecentTrend)
        llRecommendBalls  = findViewById(R.id.llRecommendBalls)
        contentLayout     = findViewById(R.id.contentLayout)
        recyclerView      = findViewById(R.id.recyclerView)
        lineView          = findViewById(R.id.lineView)

        // 固定高度列表：禁止列表自身滚动、关闭 item 动画
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(false)
        // Rows change without item animations when the adapter is replaced.
        recyclerView.itemAnimator = null
        lineView.setRecyclerView(recyclerView)

        // Any offset change moves the cells, so the line overlay is redrawn to stay aligned.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 应用配置
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 根据 displayConfig.titleStyle 切换显示常规标题（titleBar）或 fancy 标题（fancyTitleBar），
     * 两者互斥；"none" 时两者都隐藏。可见的标题会启动 ClockTextHelper 时钟。
     */
    private fun applyTitleConfig() {
        val titleBar      = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        // Any value other than "fancy" or "none" falls to the standard title bar.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                // The clock goes to the fancy bar's own date view, not tvDate.
                setClockJob(ClockTextHelper.start(this, tvDateFan))
            }
            "none" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility      = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Hides either the whole recommend row or, if the layout has none, just the ball container.
     */
    private fun applyRecommendConfig() {
        // 有 recommendRow 容器时整体控制可见性
        findViewById<View?>(R.id.recommendRow)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        // 没有 recommendRow 时直接控制 llRecommendBalls
        if (findViewById<View?>(R.id.recommendRow) == null) {
            llRecommendBalls.visibility =
                if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        }
        Log.d(TAG, "推荐显示: ${displayConfig.showRecommend}")
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 布局就绪回调（等 onGlobalLayout，确保 contentLayout 尺寸有效）
    // ─────────────────────────────────────────────────────────────────────────

    /** 等 contentLayout 与 footerBar 尺寸有效后记录尺寸；若已有待显示数据则立即 setupDisplay */
    private fun observeContentLayoutSize() {
        // A global-layout listener is used because widths and heights are 0 until the first layout
        // pass.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    val footBar = findViewById<View>(R.id.footerBar)
                    val footH   = footBar.height
                    // Returns while keeping the listener, so it retries on each layout pass until
                    // content and footer both have size; setupDisplay subtracts the footer height.
                    if (w <= 0 || h <= 0 || footH <= 0) return
                    // Removed after the first valid pass, so later size changes are not recorded
                    // again.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth   = w
                    realContentHeight  = h
                    isLayoutMeasured   = true
                    Log.d(TAG, "measured: ${w}x${h}  footerBar=${footH}")
                    // 布局就绪后，若数据已就绪自动 setupDisplay
                    pendingData?.let { data ->
                        setupDisplay(data)
                        pendingData = null
                    }
                }
            }
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 数据加载
    // ─────────────────────────────────────────────────────────────────────────

    private fun loadData() {
        // Read on the main thread before the coroutine starts; the same code is used for the
        // request.
        val deviceCode = DeviceUtil.getDeviceCode(this)
        // lifecycleScope cancels this coroutine when the activity is destroyed.
        lifecycleScope.launch {
            val cacheKey = "goals"
            val gson = Gson()

            // ① 先读本地缓存，有则立即渲染
            val cached: List<GoalsData>? = withContext(Dispatchers.IO) {
                try {
                    val text = openFileInput("cache_$cacheKey.json")
                        .bufferedReader().use { it.readText() }
                    val type = TypeToken
                        .getParameterized(List::class.java, GoalsData::class.java).type
                    // A missing file on first launch or unparsable JSON lands in the catch and
                    // yields null, meaning no cache.
                    gson.fromJson<List<GoalsData>>(text, type)
                } catch (_: Exception) { null }
            }
            // Cached data is shown at once; if layout is not ready it waits in pendingData.
            if (cached != null) {
                allData = cached
                if (isLayoutMeasured) setupDisplay(cached) else pendingData = cached
            }

            // ② 拉取云端最新数据
            try {
                // 在 IO 线程拉取
                val fresh = withContext(Dispatchers.IO) {
                    // Runs on the IO dispatcher; any exception here skips the cache write and
                    // render and goes to the outer catch.
                    val response = LotteryApi.getGoalsCompat(deviceCode)
                    Log.d(TAG, "response size=${response.list.size}  first.date=${response.list.firstOrNull()?.date}")
                    response.list
                }
                // The cache is rewritten even when data is unchanged; a write failure is only
                // logged and does not stop rendering.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // 只有数据变化时才重新渲染
                if (fresh != cached) {
                    allData = fresh
                    if (isLayoutMeasured) setupDisplay(fresh) else pendingData = fresh
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed activity stops the coroutine instead of
                // treating it as a network error.
                if (e is CancellationException) throw e
                // 云端失败时维持缓存显示；无缓存才结束加载并记录错误
                if (cached == null) {
                    // Nothing is rendered in this case: the overlay is dismissed and the error shown.
                    hideLoading()
                    Log.e(TAG, "加载失败: 网络错误，请检查连接")
                    Toast.makeText(this@GoalsActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 初始化 / 刷新 UI
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 用 rawList 渲染所有 UI 组件。
     * 调用前必须保证 onGlobalLayout 已触发、isLayoutMeasured=true。
     *
     * @param rawList 全量数据，按日期排序后取最近若干期显示，并用于倒计时与近期走势
     */
    fun setupDisplay(rawList: List<GoalsData>) {
        // An empty list only removes the overlay; header, grid and footer are left unbuilt.
        if (rawList.isEmpty()) { hideLoading(); return }

        val density   = resources.displayMetrics.density
        // 最小行高：保证格子内数字可读
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()

        // ── 数据区可用高度 = 内容区高度 − 标题栏 − 表头 − 底栏 ──────────────────
        var titleH = 0
        if (displayConfig.titleStyle != "none") {
            val titleView = if (displayConfig.titleStyle == "fancy")
                findViewById<View?>(R.id.fancyTitleBar) else findViewById<View?>(R.id.titleBar)
            if (titleView != null) {
                // A title bar not yet laid out reports 0, so 50 dp is assumed instead.
                titleH = titleView.height.let { if (it > 0) it else (50 * density).toInt() }
            }
        }
        val headH   = findViewById<View>(R.id.headerContainer).height
        val footH   = findViewById<View>(R.id.footerBar).height
        // Example: content 1000 px, title 100, header 80, footer 60 leaves 760 px for grid rows.
        val dataFrameH = realContentHeight - titleH - headH - footH

        // ── 行数自适应：数据行 + 统计行（显示推荐时多一行）──────────────────────
        val statRows = 2 + (if (displayConfig.showRecommend) 1 else 0)
        // Rows that fit at minimum height after reserving stat rows; with 760 px, 44 px rows and 3
        // stat rows: (760 − 132) / 44 = 14.
        val maxByScreen = ((dataFrameH - minRowHeight * statRows) / minRowHeight).coerceAtLeast(1)
        // Capped by data size, MAX_DISPLAY_ROWS and the screen; e.g. 30 records give min(30, 60,
        // 14) = 14, and never less than 1.
        val dataCount = rawList.size
            .coerceAtMost(MAX_DISPLAY_ROWS)
            .coerceAtMost(maxByScreen)
            .coerceAtLeast(1)
        // Stat rows are counted so they share the height evenly with data rows.
        val totalRows = dataCount + statRows

        // 行高 = 可用高度均分到所有行，余下的像素另行分配
        val rowHeight = (dataFrameH / totalRows).coerceAtLeast(minRowHeight)
        val usedH     = rowHeight * totalRows
        val remH      = (dataFrameH - usedH).coerceAtLeast(0)

        // 按日期排序后取最近 N 期
        val displayData = rawList.sortedBy { it.date ?: "" }.takeLast(dataCount)

        // 期号列宽：内容宽度的 5.5%，限制在 16dp~52dp
        val issueW = (realContentWidth * 0.055f).toInt()
            .coerceIn((16 * density).toInt(), (52 * density).toInt())
        // Grid numbers fill 82% of a row, e.g. 44 px rows give 36.08 px text.
        val numTextSize = rowHeight * 0.82f

        Log.d(TAG, "titleH=$titleH headerH=$headH footerH=$footH dataFrameH=$dataFrameH " +
            "rowH=$rowHeight dataCount=$dataCount totalRows=$totalRows statRows=$statRows " +
            "maxByScreen=$maxByScreen rawSize=${rawList.size}")

        // ── 表头：7 场 × 8 个进球数 = 56 列 ─────────────────────────────────────
        val cellW = (realContentWidth - issueW) / 56f
        // Header text is 58% of row height, smaller than grid numbers.
        buildHeader(rowHeight * 0.58f, cellW, issueW, rowHeight, remH)

        // ── 遗漏矩阵 ──────────────────────────────────────────────────────────
        val missMatrix = if (displayConfig.showMissCount) {
            calculateMissMatrix(displayData)
        } else {
            null
        }

        // ── RecyclerView adapter ─────────────────────────────────────────────
        val adapter = GoalsAdapter(
            displayData,
            numTextSize,
            cellW,
            rowHeight,
            issueW,
            displayConfig.showMissCount,
            missMatrix,
            displayConfig.showRecommend
        ) { lineView.invalidate() }
        recyclerView.adapter = adapter

        // RecyclerView 高度 = 数据行 + 统计行总高 + 余量
        val rvHeight = usedH + remH
        // Assumes both views sit in a FrameLayout; the list gets every row plus the leftover
        // pixels.
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams)
            .also { it.height = rvHeight }
        // The overlay covers only data rows, so lines are not drawn across stat rows.
        lineView.layoutParams = (lineView.layoutParams as FrameLayout.LayoutParams)
            .also { it.height = dataCount * rowHeight }

        // ── 连线层 ────────────────────────────────────────────────────────────
        recyclerView.post {
            lineView.setData(displayData)
            lineView.invalidate()
        }

        // ── 底部栏：倒计时 / 推荐 / 近期走势 ─────────────────────────────────
        buildFooterInfo(rawList, adapter)

        // 全部就绪，关闭 loadingOverlay
        hideLoading()
    }

    // ─ 遗漏矩阵计算 ─────────────────────────────────────────────────────
    /**
     * 计算每一期每个场次×每个进球数的遗漏值（截至该期连续未出现的期数），
     * 结果为每期一个长度 56 的数组（下标 = 场次 × 8 + 进球数）。该场缺数据时遗漏值不变。
     */
    private fun calculateMissMatrix(finalData: List<GoalsData>): Array<IntArray> {
        // Running counters per match and goal value, carried from row to row, so the input must be
        // oldest first.
        val missMatrix = Array(7) { IntArray(8) { 0 } }

        val result = finalData.map { item ->
            val resultArray = IntArray(56)

            for (idx in 0..6) {
                // A missing match entry gives null, which leaves all eight counters of that match
                // unchanged.
                val actualGoal = item.goals.getOrNull(idx)

                for (goalIdx in 0..7) {
                    // Example for one match with goals 2, 1, 2: the goal-2 counter reads 0, 1, 0
                    // and the goal-1 counter reads 1, 0, 1. A value of 8 or more matches no index,
                    // so all eight counters rise.
                    if (actualGoal != null && actualGoal == goalIdx) {
                        missMatrix[idx][goalIdx] = 0
                    } else if (actualGoal != null) {
                        missMatrix[idx][goalIdx]++
                    }
                    // Flattened index, e.g. match 3 (idx 2), goal 3 lands at 2 × 8 + 3 = 19.
                    resultArray[idx * 8 + goalIdx] = missMatrix[idx][goalIdx]
                }
            }
            resultArray
        }

        return result.toTypedArray()
    }

    /**
     * 动态构建表头：上排为 7 个场次标题（第 1~7 场），下排为每场的进球数标签（GOAL_LABELS），
     * 尺寸与 RecyclerView 的期号列宽、格子宽度和行高对齐。
     */
    private fun buildHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remH: Int) {
        // 期号格：宽度与数据区期号列一致，高度跨两排表头
        val headerIssueView = findViewById<TextView>(R.id.headerIssue)
        (headerIssueView.layoutParams as LinearLayout.LayoutParams).also {
            it.width  = issueW
            // Spans both header rows plus the remainder, matching the upper row (rowH + remH) plus
            // the lower row (rowH).
            it.height = rowH * 2 + remH
            it.weight = 0f
        }
        headerIssueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        headerIssueView.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
        headerIssueView.requestLayout()

        // headerContainer 的第 2 个子视图（两排表头）占满剩余宽度
        val headerNum   = findViewById<LinearLayout>(R.id.headerContainer).getChildAt(1) as LinearLayout
        (headerNum.layoutParams as LinearLayout.LayoutParams).also {
            it.width  = 0
            it.weight = 1f
        }
        headerNum.requestLayout()

        // 上排（场次标题）吸收余量高度，下排（进球数）为一行高
        val periodRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // The upper row takes the leftover pixels so the lower row lines up with grid rows.
        periodRow.layoutParams.height = rowH + remH
        periodRow.requestLayout()
        val numberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberRow.layoutParams.height = rowH
        numberRow.requestLayout()

        val periodCells = arrayOf(
            findViewById<LinearLayout>(R.id.header1),
            findViewById<LinearLayout>(R.id.header2),
            findViewById<LinearLayout>(R.id.header3),
            findViewById<LinearLayout>(R.id.header4),
            findViewById<LinearLayout>(R.id.header5),
            findViewById<LinearLayout>(R.id.header6),
            findViewById<LinearLayout>(R.id.header7)
        )
        // 下排：GOAL_LABELS × 7 场
        val goalsCells = arrayOf(
            findViewById<LinearLayout>(R.id.headerNum1),
            findViewById<LinearLayout>(R.id.headerNum2),
            findViewById<LinearLayout>(R.id.headerNum3),
            findViewById<LinearLayout>(R.id.headerNum4),
            findViewById<LinearLayout>(R.id.headerNum5),
            findViewById<LinearLayout>(R.id.headerNum6),
            findViewById<LinearLayout>(R.id.headerNum7)
        )

        for (i in 0..6) {
            // ── 上排：场次标题，与该场同色 ──────────────────────────────────
            periodCells[i].removeAllViews()
            periodCells[i].addView(
                makeLabelCell(String.format("第%3d场", i + 1),
                              (textSizePx * 1.05f), MATCH_COLORS[i], MATCH_BG[i], LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            )
            // ── 下排：该场的进球数标签 ─────
            goalsCells[i].removeAllViews()
            for (lbl in GOAL_LABELS) {
                val pt = Paint().also { it.textSize = textSizePx }
                val tw = pt.measureText(lbl)
                // Labels wider than 90% of a cell are squeezed; e.g. 20 px text in a 16.9 px cell
                // gets scale 15.2 / 20 ≈ 0.76.
                val scaleX = if (tw > cellW * 0.9f && tw > 0f) (cellW * 0.9f) / tw else 1f
                goalsCells[i].addView(
                    TextView(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                        )
                        text      = lbl
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                        setTextColor(MATCH_COLORS[i])
                        setTypeface(null, Typeface.BOLD)
                        gravity   = Gravity.CENTER
                        maxLines  = 1
                        isSingleLine = true
                        includeFontPadding = false
                        setPadding(0, 0, 0, 0)
                        textScaleX = scaleX        // 横向压缩，防止"7+"等标签溢出格子
                        background = GradientDrawable().apply {
                            setColor(MATCH_BG[i])
                            setStroke(1, Color.parseColor("#CCCCCC"))
                        }
                    }
                )
            }
        }
    }

    private fun makeLabelCell(
        text: String, sizePx: Float, color: Int, bg: Int, w: Int, h: Int
    ): TextView = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(w, h)
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        setTextColor(color)
        setTypeface(null, Typeface.BOLD)
        gravity = Gravity.CENTER
        maxLines = 1
        isSingleLine = true
        includeFontPadding = false
        setPadding(0, 0, 0, 0)
        background = GradientDrawable().apply {
            setColor(bg)
            setStroke(1, Color.parseColor("#AAAAAA"))
        }
    }

    private fun buildFooterInfo(rawList: List<GoalsData>, adapter: GoalsAdapter) {
        // ── 1. 倒计时 ───────────────────────────────────────────────
        startCountdown(rawList)

        // ── 2. 推荐 ──────────────────────────────────────────────────
        // 推荐区可见性由 applyRecommendConfig 设置
        if (displayConfig.showRecommend) {
            buildRecommendBalls(adapter.recommendGoals)
        }

        // ── 3. 近期走势 ──────────────────────────────────────────────
        buildRecentTrend(rawList)
    }

    private fun startCountdown(rawList: List<GoalsData>) {
        // The previous timer is stopped so only one timer writes tvCountdown.
        countdownTimer?.cancel()
        val todayFmt  = SimpleDateFormat("yyMMdd", Locale.CHINA)
        val fullFmt   = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        // Today as yyMMdd, compared as a string with each record's date.
        val todayStr  = todayFmt.format(Date())
        val now       = System.currentTimeMillis()

        val todayRow = rawList.find { it.date == todayStr }
        var earliestFutureStart = -1L
        var earliestFutureIdx   = -1

        // 找今日第一场尚未开赛的比赛（场次 1~7）
        todayRow?.let { row ->
            for (i in 0..6) {
                // Missing or unparsable times are skipped rather than failing the countdown.
                val timeStr = row.matchTimes.getOrNull(i) ?: continue
                try {
                    val ms = fullFmt.parse(timeStr)?.time ?: continue
                    // The first future time in match order 1..7 is used and the loop stops there.
                    if (ms > now) {
                        earliestFutureStart = ms
                        earliestFutureIdx   = i + 1
                        break
                    }
                } catch (_: Exception) {}
            }
        }

        if (earliestFutureStart > 0L) {
            // e.g. match 3 gives "'003".
            val label  = String.format("'%03d", earliestFutureIdx)
            // Counts down to the start with a tick each second.
            countdownTimer = object : CountDownTimer(earliestFutureStart - now, 1000L) {
                override fun onTick(ms: Long) {
                    tvCountdown.text = String.format(
                        "$label 开赛倒计时  %02d:%02d:%02d",
                        ms / 3_600_000, ms % 3_600_000 / 60_000, ms % 60_000 / 1000
                    )
                }
                // At kickoff the countdown is rebuilt from allData, moving to the next match or
                // the final message.
                override fun onFinish() { startCountdown(allData) }
            }.start()
        } else {
            // A row for today with no future time means every match started; no row means no data
            // for today.
            tvCountdown.text = if (todayRow != null) "今日 '001–'007 已全部开赛" else "今日暂无比赛数据"
        }
    }

    private fun buildRecommendBalls(recGoals: IntArray) {
        llRecommendBalls.removeAllViews()
        for (i in 0..6) {
            // Missing recommendations default to goal value 1; the value indexes the adapter's
            // label table.
            val goal = if (i < recGoals.size) recGoals[i] else 1
            // e.g. match 1 with recommended goal 2 gives "001:" followed by that label.
            val lbl  = String.format("%03d:%s", i + 1, GoalsAdapter.GOAL_LABELS[goal])
            llRecommendBalls.addView(makeBall(lbl, MATCH_COLORS[i]))
        }
    }

    private fun makeBall(text: String, color: Int): TextView =
        TextView(this).apply {
            // Margin, padding and corner radius are given in dp and converted with the screen
            // density.
            val density = resources.displayMetrics.density
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { leftMargin = (4 * density).toInt() }
            this.text = text
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            val px6 = (6 * density).toInt()
            val py2 = (2 * density).toInt()
            setPadding(px6, py2, px6, py2)
            background = GradientDrawable().apply {
                setColor(color)
                cornerRadius = 4 * density
            }
        }

    private fun buildRecentTrend(rawList: List<GoalsData>) {
        // Takes the last five records in rawList's own order, which is not sorted here, unlike the
        // grid rows.
        val recent = rawList.takeLast(5)
        val sb = StringBuilder()
        // Only the first three matches are shown; a missing goal shows "—".
        for (i in 0..2) {
            val seq = recent.map { d ->
                d.goals.getOrNull(i)?.let { GoalsAdapter.GOAL_LABELS[it] } ?: "—"
            }.joinToString(",")
            sb.append("'%03d:[$seq]  ".format(i + 1))
        }
        // trimEnd drops the spacing appended after the last group.
        tvRecentTrend.text = sb.toString().trimEnd()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 授权 & loadingOverlay
    // ─────────────────────────────────────────────────────────────────────────

    private fun checkAuth(): Boolean {
        // No stored license, or any status other than "active", fails the check.
        val lic = AuthManager.getLocalLicense(this)
        return lic != null && lic.status == "active"
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and restores alpha so a later showLoading
        // shows it opaque.
        loadingOverlay?.animate()?.alpha(0f)?.setDuration(300)?.withEndAction {
            loadingOverlay?.visibility = View.GONE
            loadingOverlay?.alpha = 1f
        }?.start()
    }

    // ─────────────────────────────────────────────────────────────────────────
    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so its ticks and onFinish no longer touch views after destruction.
        countdownTimer?.cancel()
    }
}
