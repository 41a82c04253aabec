/*
 * Draws a full-screen lottery trend chart: a two-row header, a non-scrolling list of recent draws
 * with sums, amplitudes and sum-tail columns, and a footer with prize, sales, pool and a
 * recommendation. onCreate checks the licence, builds the views and starts loading. Rendering
 * waits for a one-shot layout callback that records the content size, then passes any cached
 * pendingData and pendingRawData to setupDisplay and updateFooterInfo. setupDisplay turns that
 * size and the display preferences into row height and column width, rebuilds the header, and
 * installs QLCAdapter5 with hot/cold sets and line decorations.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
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
import com.example.zoushitu.adapter.QLCAdapter5
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QlcLineDecoration

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.launch

/**
 * 七乐彩大屏走势图 - 样式5
 *
 * 样式5：展示7个基本号码 + 1个特殊号码 + 和值范围 + 和值形态 + 和值尾 + 和值尾-分布
 * 总列数：8 + 11 + 3 + 1 + 10 = 33 列
 */
class QLCActivity5 : BaseLotteryActivity() {

    /**
     * The same key selects both the saved display preferences and the data load for this screen.
     */
    override val lotteryKey = "qlc"

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Pixel size of contentLayout, filled once by the global layout callback. setupDisplay and
     * applyBannerConfig read it, so before measurement both would compute from zero.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    var isLayoutMeasured = false

    // 📌 已加载的数据缓存
    var pendingRawData: List<QLCData>? = null
    /**
     * Mapped items waiting to be rendered; the layout callback passes them to setupDisplay once
     * the content area has a nonzero size.
     */
    var pendingData: List<QLCItem>? = null
    // 📌 Banner轮播图列表
    var bannerImgs: List<String>? = null

    // ==================== 常量定义 ====================
    companion object {
        private const val TAG = "QLCActivity5"
        
        // 显示行数限制
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height in dp, used to decide how many rows fit when the user has not fixed
         * a row count; MAX_DISPLAY_ROWS caps the result.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        
        // 列宽配置
        const val BALL_WEIGHT = 8f             // 8个号码 每个1f
        const val SUM_RANGE_COLS = 11          // 和值范围11列
        const val SUM_PATTERN_COLS = 3         // 和值形态3列
        const val SUM_TAIL_WEIGHT = 1f         // 和值尾1列
        const val TAIL_DIST_COLS = 10          // Distribute to 0-9 tails
        
        // 总权重
        const val TOTAL_WEIGHT = 42f
        
        // 和值范围权重（和值范围11列）
        const val SUM_RANGE_WEIGHT = 1.5f * SUM_RANGE_COLS  // 1.5*11=16.5
        
        // 和值形态权重（和值形态3列）
        const val SUM_PATTERN_WEIGHT = 1.5f * SUM_PATTERN_COLS  // 1.5*3=4.5
        
        // 和值列权重
        const val SUM_WEIGHT = 2f
        
        // 和值尾-分布权重
        const val TAIL_DIST_WEIGHT = 1f * TAIL_DIST_COLS  // 1*10=10
        
        // 和值范围标签（最后一列为151-210）
        val SUM_RANGE_LABELS = arrayOf("28-60", "61-70", "71-80", "81-90", "91-100", "101-110", "111-120", "121-130", "131-140", "141-150", "151-210")
        
        // 和值形态标签
        val SUM_PATTERN_LABELS = arrayOf("奇", "偶", "振幅")
        
        // 和值尾-分布标签（0-9）
        val TAIL_DIST_LABELS = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        
        // 颜色定义（和值范围红色系，和值尾绿色系，和值形态蓝色系，和值尾-分布紫色系）
        val COLOR_SUM_RANGE = Color.parseColor("#D32F2F")   // 和值范围-深红色
        val COLOR_SUM_PATTERN = Color.parseColor("#1976D2")  // 和值形态-蓝色
        val COLOR_SUM_TAIL = Color.parseColor("#00796B")    // 和值尾-绿色
        val COLOR_TAIL_DIST = Color.parseColor("#7B1FA2")   // 和值尾-分布-紫色
        val COLOR_SUM_RANGE_BG = Color.parseColor("#FFEBEE") // 和值范围背景-浅红
        val COLOR_SUM_PATTERN_BG = Color.parseColor("#E3F2FD") // 和值形态背景-浅蓝
        val COLOR_SUM_TAIL_BG = Color.parseColor("#E0F2F1")  // 和值尾背景-浅绿
        val COLOR_TAIL_DIST_BG = Color.parseColor("#F3E5F5") // 和值尾-分布背景-浅紫
        
        // 开奖日（Calendar.DAY_OF_WEEK）：周一(2)、周三(4)、周五(6)
        val DRAW_DAYS = setOf(2, 4, 6)
        
        // 推荐号码标注用的带圈数字
        val CIRCLED = QLCActivity.CIRCLED
        
        // 颜色配置
        val COLOR_BALL_BG = Color.parseColor("#FFFDE7")
        /**
         * The special-number header cell is filled with this orange and drawn with white text,
         * while the seven regular numbers share COLOR_BALL_BG.
         */
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")
        
        /**
         * 根据和值返回和值范围列索引
         */
        fun sumToRangeCol(sum: Int): Int {
            // Every sum up to 60 lands in column 0 and every sum above 150 in column 10; otherwise
            // each column covers ten values. For example, a sum of 95 fails the first four tests
            // and returns 4, the 91-100 column.
            return when {
                sum <= 60 -> 0
                sum <= 70 -> 1
                sum <= 80 -> 2
                sum <= 90 -> 3
                sum <= 100 -> 4
                sum <= 110 -> 5
                sum <= 120 -> 6
                sum <= 130 -> 7
                sum <= 140 -> 8
                sum <= 150 -> 9
                else -> 10
            }
        }
    }

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The licence check runs before any layout is inflated; a failed check shows a toast and
        // closes the screen without loading data.
        if (!checkAuth()) { finish(); return }
        // displayConfig must be loaded before applyTitleStyle, applyBannerConfig and setupDisplay,
        // because all three read it.
        displayConfig = DisplayPrefs.load(this, lotteryKey)
        
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_qlc5)
        setupQrOverlay()
        // The overlay views are assigned before showLoading, because showLoading does nothing
        // while they are null.
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        
        tvTime.text = "样式5"
        
        setupLicenseInfo()
        // Chooses the title bar variant before the first layout; setupDisplay later relies on this
        // when it reads each bar's visibility and height.
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // 走势表固定高度展示，不允许手动滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // The list size does not depend on its content, since setupDisplay sets the height
        // explicitly. With no item animator, no change animations run when the adapter is
        // replaced.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        findViewById<LinearLayout>(R.id.contentLayout).let { layout ->
            // 内容区测量完成后记录尺寸，并渲染已缓存的数据
            layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Early layout passes can report a zero size, so the listener stays registered
                    // until a real size arrives.
                    if (layout.width <= 0 || layout.height <= 0) return
                    // The listener is removed before any work is done, so later layout passes,
                    // including those caused by setupDisplay resizing views, do not run the
                    // rendering again.
                    layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = layout.width
                    realContentHeight = layout.height
                    isLayoutMeasured = true
                    // The banner is sized before setupDisplay because both use the same 35 percent
                    // of realContentHeight in half mode.
                    applyBannerConfig()
                    pendingData?.let { setupDisplay(it) }
                    pendingRawData?.let { updateFooterInfo(it) }
                }
            })
        }

        // Loading starts after the listener is registered, so data that arrives before measurement
        // can wait in the pending fields.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
    }

    // ==================== 授权检查 ====================

    private fun checkAuth(): Boolean {
        val local = AuthManager.getLocalLicense(this)
        // Only a stored licence whose status is exactly "active" passes; a missing licence and any
        // other status are treated the same.
        if (local == null || local.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Shows the licence type and expiry date next to the title. Any type other than "vip" is
     * labelled as a trial, and with no stored licence an unauthorised label appears and the expiry
     * text is cleared.
     */
    private fun setupLicenseInfo() {
        val local = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        
        if (local != null) {
            if (local.type == "vip") {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))
            }
            
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // expire_time is parsed as a full date and time and only the date part is shown. A
                // parse failure or a null result lands in the catch, which shows the raw text
                // instead.
                val date = sdf.parse(local.expire_time)
                tvExpire.text = ":${dateFormat.format(date!!)}"
            } catch (e: Exception) {
                tvExpire.text = ":${local.expire_time}"
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    // ==================== 数据加载 ====================

    fun loadData() {
        // 缓存数据，布局测量完成后再渲染
        lifecycleScope.launch { loadQlcData(lotteryKey) }
    }

    /**
     * Fills the footer from the raw draw list: the draw-day notice, an optional recommendation for
     * the next issue, and the newest issue's first-prize count, sales and prize pool.
     */
    fun updateFooterInfo(rawList: List<QLCData>) {
        // issueNo values are compared as strings, so the first element is the newest issue when
        // all issue numbers have the same length.
        val sorted = rawList.sortedByDescending { it.issueNo }
        // With an empty list the footer is left untouched.
        val latest = sorted.firstOrNull() ?: return
        
        val todayDow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        val isDrawDay = todayDow in DRAW_DAYS
        findViewById<TextView>(R.id.tvDrawToday).visibility =
            if (isDrawDay) View.VISIBLE else View.GONE
        
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // The recommendation uses items in ascending issue order, so the last item counts as
            // the most recent draw in calculateRecommend's omission count.
            val items = rawList.map { it.toQLCItem() }.sortedBy { it.issue }
            val recommend = calculateRecommend(items)
            val currentIssue = sorted.firstOrNull()?.issueNo ?: "0"
            // The next issue is the latest plus one, and a non-numeric issue becomes 0. For
            // example, "1089" gives 1090, shown as "090"; a small result such as 7 is padded to
            // "007".
            val nextIssue = (try { currentIssue.toLong() + 1 } catch(e: Exception) { 0L }).toString()
            val displayIssue = nextIssue.takeLast(3).padStart(3, '0')
            displayRecommend(recommend, displayIssue)
        } else {
            recommendRow?.visibility = View.GONE
        }
        
        val issueLast3 = latest.issueNo.takeLast(3).padStart(3, '0')
        findViewById<TextView>(R.id.tvPrizeInfo).apply {
            val sb = StringBuilder("第${issueLast3}期")
            // A null firstCount means the draw's prize counts are not yet known, so a pending
            // notice is shown instead.
            if (latest.firstCount != null) sb.append("一等奖${latest.firstCount}注，")
            else sb.append("奖金数据待公布，")
            text = sb.toString()
        }
        
        findViewById<TextView>(R.id.tvSalesInfo).text =
            if (latest.sales > 0) "销售额${formatAmount(latest.sales)}，" else ""
        
        findViewById<TextView>(R.id.tvPrizePool).text =
            if (latest.prizePool > 0) formatAmount(latest.prizePool).let { if (it.endsWith("元")) it else it + "元" } else "--"
    }

    /**
     * Builds one styled line: a bold grey prefix, then each non-empty zone as a coloured bold
     * label followed by its numbers, drawn as enlarged circled characters from CIRCLED.
     */
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        val tv = findViewById<TextView>(R.id.tvRecommendLabel)
        
        val areaNames = arrayOf("一区", "二区", "三区")
        val rangeColors = intArrayOf(
            Color.parseColor("#D32F2F"),   // 一区: 红
            Color.parseColor("#1976D2"),   // 二区: 蓝
            Color.parseColor("#7B1FA2")    // 三区: 紫
        )
        
        val sb = SpannableStringBuilder()
        val prefix = "第${nextIssue}期推荐  "
        sb.append(prefix)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        
        // Numbers are grouped into zones 1-10, 11-20 and 21-30; a number outside 1..30 falls into
        // no zone and is dropped.
        val area1 = recommend.filter { it in 1..10 }.sorted()
        val area2 = recommend.filter { it in 11..20 }.sorted()
        val area3 = recommend.filter { it in 21..30 }.sorted()
        val areaList = listOf(area1, area2, area3)
        
        for (ai in 0 until 3) {
            val areas = areaList[ai]
            if (areas.isEmpty()) continue
            // Two spaces separate zones only when something already follows the prefix, so an
            // empty first zone leaves no leading gap.
            if (ai > 0 && sb.length > prefix.length) sb.append("  ")
            val areaStart = sb.length
            sb.append(areaNames[ai] + " ")
            sb.setSpan(ForegroundColorSpan(rangeColors[ai]), areaStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(StyleSpan(Typeface.BOLD), areaStart, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            for (num in areas) {
                // CIRCLED is indexed by the number itself, so only values 0..30 are looked up.
                if (num in 0..30) {
                    val s = sb.length
                    sb.append(CIRCLED[num])
                    sb.setSpan(ForegroundColorSpan(rangeColors[ai]), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(StyleSpan(Typeface.BOLD), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(RelativeSizeSpan(1.15f), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        
        tv.text = sb
    }

    /**
     * Scores each number 1..30 as twice its appearance count plus its current omission, then keeps
     * the three best per zone, giving nine numbers in ascending order.
     */
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // With no history, a fixed set of three numbers per zone is returned.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)
        val freq = IntArray(31)
        // omit starts at data.size for numbers never drawn and is overwritten with the count of
        // draws since the last appearance. For example, with 50 items, a number last seen at index
        // 45 gets 50 - 1 - 45 = 4, and one in the newest item gets 0.
        val omit = IntArray(31) { data.size }
        data.forEachIndexed { idx, item ->
            item.nums.forEach { n -> if (n in 1..30) { freq[n]++; omit[n] = data.size - 1 - idx } }
        }
        // For example, a number drawn 10 times with omission 4 scores 24, while one never drawn in
        // 50 items scores 50, so a long absence can outrank frequency.
        val scores = (1..30).map { n -> n to (freq[n] * 2 + omit[n]) }
        // sortedByDescending is stable, so among equal scores the lower number wins a place.
        val a1 = scores.filter { it.first in 1..10 }.sortedByDescending { it.second }.take(3)
        val a2 = scores.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val a3 = scores.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)
        return (a1 + a2 + a3).map { it.first }.sorted()
    }

    /**
     * Can be called more than once: each call rebuilds the header cells, replaces the adapter and
     * removes earlier decorations instead of adding to them.
     */
    fun setupDisplay(allData: List<QLCItem>) {
        val contentWidth  = realContentWidth
        val contentHeight = realContentHeight
        val density       = resources.displayMetrics.density
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // A visible bar that has not been laid out yet reports height 0, so fixed fallbacks of 50
        // dp and 56 dp are used instead. The plain bar is checked first.
        val titleHeight   = when {
            titleBar.visibility != View.GONE        -> if (titleBar.height      > 0) titleBar.height      else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE -> if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else                                    -> 0
        }
        val footerBar     = findViewById<View>(R.id.footerBar)
        val footerHeight  = if (footerBar.height > 0) footerBar.height else (60 * density).toInt()

        // This is the same 35 percent banner height that applyBannerConfig assigns in half-screen
        // mode.
        val bannerH     = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val dataContentHeight = contentHeight - bannerH - titleHeight - footerHeight
        val minRowHeight      = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Four rows are reserved: two for the header and two extra list rows. For example, at
        // density 2 minRowHeight is 52 px, and 1200 px of data height gives 1200 / 52 = 23, minus
        // 4 leaves 19 rows.
        val visibleRowsCount  = (dataContentHeight / minRowHeight) - 4
        val maxDisplayRows    = minOf(visibleRowsCount, MAX_DISPLAY_ROWS)

        val displayRows = displayConfig.displayRows
        // A positive displayRows preference overrides the fitted count but still cannot exceed the
        // data size. Both branches keep at least one row, even for empty data.
        val validDisplayRows = if (displayRows > 0) minOf(displayRows, allData.size).coerceAtLeast(1)
        else minOf(allData.size, maxDisplayRows).coerceAtLeast(1)

        // takeLast keeps the newest draws when allData is in ascending issue order.
        val displayData = allData.takeLast(validDisplayRows)
        val totalRows   = validDisplayRows + 4
        // Integer division leaves a few pixels over, and they are passed to createHeader as extra
        // header height. Continuing the example, 1200 / 23 = 52 px per row, and 1200 - 23 * 52 = 4
        // px go to the header.
        val rowHeight   = dataContentHeight / totalRows

        // The issue column takes 3.5 percent of the width, clamped between 18 dp and 50 dp.
        val issueWidth      = (contentWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val remainingWidth  = contentWidth - issueWidth
        // colWidth is the pixel width of one weight unit. The weights are 8 for balls, 16.5 for
        // sum ranges, 4.5 for patterns, 2 for the sum, 1 for its tail and 10 for the tail
        // distribution, adding up to TOTAL_WEIGHT, 42. For example, 1920 px wide with a 67 px
        // issue column gives 1853 / 42 ≈ 44.1 px.
        val colWidth        = remainingWidth.toFloat() / TOTAL_WEIGHT
        val ballTextSize    = rowHeight.toFloat() * 0.75f
        val headerTextSize  = rowHeight.toFloat() * 0.65f
        createHeader(headerTextSize, colWidth, issueWidth, rowHeight, dataContentHeight - totalRows * rowHeight)

        val hotCold        = calculateHotCold(displayData)
        val ballPositionHotCold = calculateBallPositionHotCold(displayData)

        // Sums use only the first seven balls and leave the special eighth number out.
        val sumList  = displayData.map { item ->
            item.rawBalls.take(7).sum()
        }
        // Amplitude is the absolute change of the sum from the row above; the first shown row has
        // no predecessor in this window and gets 0.
        val diffList = displayData.mapIndexed { i, _ ->
            if (i == 0) 0 else abs(sumList[i] - sumList[i - 1])
        }

        recyclerView.adapter = QLCAdapter5(
            data            = displayData,
            hotCold         = hotCold,
            ballHotCold     = ballPositionHotCold,
            sums               = sumList.toIntArray(),
            amplitudes         = diffList.toIntArray(),
            cellTextSizePx     = ballTextSize,
            cellWidthPx        = colWidth,
            rowHeightPx        = rowHeight,
            issueColumnWidthPx = issueWidth,
            showMissCount   = displayConfig.showMissCount
        )

        // 每行间距：和值范围、和值尾-分布的分组线
        val rainbowDecoration = QlcLineDecoration()
        val strokeW = 2f * density
        // 组1: 和值范围分组线
        rainbowDecoration.addGroup(QlcLineDecoration.LineGroup(
            color = COLOR_SUM_RANGE, strokeWidth = strokeW, dataSize = displayData.size,
            columnMapper = { pos -> sumToRangeCol(sumList[pos.toInt()]) },
            zoneViewId = R.id.layoutSumRange
        ))
        // 组2: 和值尾-分布分组线
        rainbowDecoration.addGroup(QlcLineDecoration.LineGroup(
            color = COLOR_TAIL_DIST, strokeWidth = strokeW, dataSize = displayData.size,
            columnMapper = { pos -> sumList[pos.toInt()] % 10 },
            zoneViewId = R.id.layoutTailDist
        ))
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)  // 先移除上次渲染的连线
        recyclerView.addItemDecoration(rainbowDecoration)

        // The list is sized for the data rows plus two extra rows; the other two of the four
        // reserved rows belong to the header.
        val finalHeight = rowHeight * (validDisplayRows + 2)
        
        findViewById<FrameLayout>(R.id.dataFrame).run {
            // Weight is cleared so the parent LinearLayout keeps the exact height instead of
            // stretching the frame.
            val params = layoutParams as LinearLayout.LayoutParams
            params.height = finalHeight; params.weight = 0f; layoutParams = params
        }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).run {
            height = finalHeight; recyclerView.layoutParams = this
        }
        
        // Posted so the scroll runs after the new adapter has been attached. It targets index
        // displayData.size + 1, so the view ends at the bottom of the rows the height was sized
        // for.
        recyclerView.post { recyclerView.scrollToPosition(displayData.size + 1) }
        hideLoading()
    }

    // ==================== 构建表头 ====================

    private fun createHeader(textSizePx: Float, colWidth: Float, issueWidth: Int, rowHeight: Int, extraHeight: Int) {
        val borderColor = Color.parseColor("#CCCCCC")
        val dividerColor = Color.parseColor("#333333")
        
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The header spans two rows plus the pixels left over from the row-height division, so the
        // header and the list together fill the data area.
        headerContainer.layoutParams.height = rowHeight * 2 + extraHeight
        headerContainer.requestLayout()

        findViewById<BorderTextView>(R.id.headerIssue).apply {
            (layoutParams as LinearLayout.LayoutParams).run {
                width = issueWidth; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
            }
            includeFontPadding = false; 
            setPadding(0, 0, 0, 0); requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerMiddle).apply {
            (layoutParams as LinearLayout.LayoutParams).run {
                // The middle part takes all the width left after the fixed issue column, with
                // weight TOTAL_WEIGHT.
                width = 0; weight = TOTAL_WEIGHT; requestLayout()
    }
}

val headerBalls = findViewById<LinearLayout>(R.id.headerBalls)
// Views are cleared first so repeated calls do not append a second set of cells.
headerBalls.removeAllViews()
val ballLabels = arrayOf("1", "2", "3", "4", "5", "6", "7", "特")
for (i in 0 until 8) {
// Index 7 is the special number, drawn with white text on orange.
val isSpecial = (i == 7)
val textColor = if (isSpecial) Color.WHITE else Color.parseColor("#333333")
val bgColor = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG

val bgDrawable = GradientDrawable().apply { setColor(bgColor); setStroke(1, borderColor) }
// The first cell of a group stacks its background over a solid dark layer and insets the
// background by 1 px on the left, so a 1 px dark divider shows at the group's left edge.
val finalDrawable: Drawable = if (i == 0) {
val leftLine = GradientDrawable().apply { setColor(dividerColor) }
LayerDrawable(arrayOf<Drawable>(leftLine, bgDrawable)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
} else bgDrawable

headerBalls.addView(BorderTextView(this).apply {
    // Equal weights share the group's width evenly among its cells.
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
    text = ballLabels[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
    setTextColor(textColor); typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER; background = finalDrawable; maxLines = 1; includeFontPadding = false
    setPadding(0, 0, 0, 0)
})
}

// 和值范围（11列，最后一列为151-210）
findViewById<LinearLayout>(R.id.headerSumRange).apply {
removeAllViews()
for (i in 0 until SUM_RANGE_COLS) {
val bgDrawable = GradientDrawable().apply { setColor(COLOR_SUM_RANGE_BG); setStroke(1, borderColor) }
val finalDrawable: Drawable = if (i == 0) {
val leftLine = GradientDrawable().apply { setColor(dividerColor) }
LayerDrawable(arrayOf<Drawable>(leftLine, bgDrawable)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
} else bgDrawable
addView(BorderTextView(this@QLCActivity5).apply {
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
    // Range labels such as 151-210 are longer, so they use 70 percent of the text size and may
    // wrap onto two lines.
    text = SUM_RANGE_LABELS[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx * 0.7f)
    setTextColor(COLOR_SUM_RANGE); typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER; maxLines = 2; includeFontPadding = false; background = finalDrawable
    setPadding(0, 0, 0, 0)
})
}
}

// 和值形态（奇、偶、振幅）
findViewById<LinearLayout>(R.id.headerSumPattern).apply {
removeAllViews()
for (i in 0 until SUM_PATTERN_COLS) {
val bgDrawable = GradientDrawable().apply { setColor(COLOR_SUM_PATTERN_BG); setStroke(1, borderColor) }
val finalDrawable: Drawable = if (i == 0) {
val leftLine = GradientDrawable().apply { setColor(dividerColor) }
LayerDrawable(arrayOf<Drawable>(leftLine, bgDrawable)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
} else bgDrawable
addView(BorderTextView(this@QLCActivity5).apply {
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
    text = SUM_PATTERN_LABELS[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
    setTextColor(COLOR_SUM_PATTERN); typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; background = finalDrawable
    setPadding(0, 0, 0, 0)
})
}
}

// 和值尾-分布（0-9列，独立颜色和背景）
findViewById<LinearLayout>(R.id.headerTailDist).apply {
removeAllViews()
for (i in 0 until TAIL_DIST_COLS) {
val bgDrawable = GradientDrawable().apply { setColor(COLOR_TAIL_DIST_BG); setStroke(1, borderColor) }
val finalDrawable: Drawable = if (i == 0) {
val leftLine = GradientDrawable().apply { setColor(dividerColor) }
LayerDrawable(arrayOf<Drawable>(leftLine, bgDrawable)).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
} else bgDrawable
addView(BorderTextView(this@QLCActivity5).apply {
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
    text = TAIL_DIST_LABELS[i]; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
    setTextColor(COLOR_TAIL_DIST); typeface = Typeface.DEFAULT_BOLD
    gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false; background = finalDrawable
    setPadding(0, 0, 0, 0)
})
}
}
}

    // ==================== 计算冷热 ====================

    data class HotColdInfo(
val hotSumRangeCols: Set<Int>,     // 和值范围热号列
val coldSumRangeCols: Set<Int>,    // 和值范围冷号列
val hotTailCols: Set<Int>,          // 和值尾-分布热号列
val coldTailCols: Set<Int>,         // 和值尾-分布冷号列
val hotBallNums: IntArray,          // 每个位置热号（0=无热号）
val coldBallNums: IntArray          // 每个位置冷号（0=无冷号）
)

private fun calculateHotCold(data: List<QLCItem>): HotColdInfo {
val sumCols  = IntArray(SUM_RANGE_COLS)
val tailCols = IntArray(TAIL_DIST_COLS)
/**
 * There are eight positions, the last being the special number; each map counts how often each
 * ball from 1 to 30 appeared there.
 */
val ballFreqs = Array(8) { mutableMapOf<Int, Int>() }

data.forEach { item ->
val sum = item.rawBalls.take(7).sum()
sumCols[sumToRangeCol(sum)]++
tailCols[sum % 10]++
// 统计每个位置的号码频率（8个位置）
for (i in 0 until 8) {
    if (i < item.rawBalls.size) {
        val ball = item.rawBalls[i].toInt()
        if (ball in 1..30) {
            ballFreqs[i][ball] = (ballFreqs[i][ball] ?: 0) + 1
        }
    }
}
}

/**
 * Column indices are ordered by count, highest first. The sort is stable, so ties keep the lower
 * index first.
 */
val sumSorted  = sumCols.indices.sortedByDescending { colIdx -> sumCols[colIdx] }
val tailSorted = tailCols.indices.sortedByDescending { colIdx -> tailCols[colIdx] }

// 找每个位置的热号和冷号
val hotBallNums  = IntArray(8)
val coldBallNums = IntArray(8)
for (i in 0 until 8) {
if (ballFreqs[i].isEmpty()) continue
// maxByOrNull and minByOrNull return the first entry among ties, and mutableMapOf keeps insertion
// order, so the ball seen earliest in the data wins a tie.
val hotBall = ballFreqs[i].entries.maxByOrNull { it.value }?.key ?: 0
val coldBall = ballFreqs[i].entries.minByOrNull { it.value }?.key ?: 0
hotBallNums[i] = hotBall
coldBallNums[i] = coldBall
}

/**
 * With 11 range columns, the five hot and five cold sets leave one middle column in neither; with
 * 10 tail columns they split all ten. With empty data every count is 0, so the stable order alone
 * decides, for example hot columns 0-4 and cold columns 6-10.
 */
return HotColdInfo(
hotSumRangeCols  = sumSorted.take(5).toSet(),
coldSumRangeCols = sumSorted.takeLast(5).toSet(),
hotTailCols      = tailSorted.take(5).toSet(),
coldTailCols     = tailSorted.takeLast(5).toSet(),
hotBallNums      = hotBallNums,
coldBallNums     = coldBallNums
)
}

/**
 * For each of the eight positions, finds the most and least frequent ball over the shown rows. A
 * position with no ball in 1..30 keeps 0.
 */
private fun calculateBallPositionHotCold(data: List<QLCItem>): QLCActivity4.BallPositionHotCold {
val hotBallNums  = IntArray(8)
val coldBallNums = IntArray(8)
for (i in 0 until 8) {
val freq = mutableMapOf<Int, Int>()
data.forEach { item ->
if (i < item.rawBalls.size) {
val ball = item.rawBalls[i].toInt()
if (ball in 1..30) freq[ball] = (freq[ball] ?: 0) + 1
}
}
if (freq.isEmpty()) continue
hotBallNums[i]  = freq.entries.maxByOrNull { it.value }?.key ?: 0
coldBallNums[i] = freq.entries.minByOrNull { it.value }?.key ?: 0
}
return QLCActivity4.BallPositionHotCold(hotBallNums, coldBallNums)
}

/**
 * Amounts from 100 million show in 亿 with two decimals, amounts from 10 thousand show in 万 with
 * one decimal, and anything smaller shows as whole 元. For example, 45,000 gives "4.5万".
 */
private fun formatAmount(amount: Double): String = when {
    amount >= 100_000_000 -> String.format(Locale.CHINA, "%.2f亿", amount / 100_000_000)
    amount >= 10_000      -> String.format(Locale.CHINA, "%.1f万", amount / 10_000)
    else                  -> "${amount.toLong()}元"
}

/**
 * Sizes the banner flipper from the measured height: 35 percent with zero weight in half mode, or
 * zero height and hidden otherwise. Does nothing if the layout has no flipper.
 */
fun applyBannerConfig() {
    val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
    if (displayConfig.screenMode == "half") {
        val bH = (realContentHeight * 0.35f).toInt()
        (flipper.layoutParams as LinearLayout.LayoutParams).let {
            it.height = bH; it.weight = 0f; flipper.layoutParams = it
        }
        flipper.visibility = View.VISIBLE
        Log.d(TAG, "Banner高度设置: $bH, bannerImgs=${bannerImgs?.size}")
        // Images may arrive after measurement; loadQlcData then loads them into a still empty
        // flipper.
        if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
    } else {
        flipper.visibility = View.GONE
        (flipper.layoutParams as LinearLayout.LayoutParams).let {
            it.height = 0; it.weight = 0f; flipper.layoutParams = it
        }
    }
}

/**
 * Fills the flipper once: a dark placeholder while no URLs are known, replaced by one Glide-loaded
 * image per URL when they are known.
 */
fun loadBannerImages(flipper: ViewFlipper) {
    Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
    val imgs = bannerImgs
    if (imgs.isNullOrEmpty()) {
        if (flipper.childCount == 0) {
            val iv = ImageView(this).apply {
                tag = "placeholder"
                setBackgroundColor(Color.parseColor("#1A1A2E"))
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
        }
        return
    }
    // A lone placeholder is removed so real images can load; any other existing child means images
    // are already in place, and the call returns.
    if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
    // 已有图片则不重复加载
    if (flipper.childCount > 0) {
        Log.d(TAG, "Banner已加载，跳过")
        return
    }
    imgs.forEach { url ->
        val iv = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        flipper.addView(iv)
        // Shows black while loading and dark grey on failure, so a URL that fails to load still
        // leaves a slide.
        Glide.with(this).load(url)
            .placeholder(android.R.color.black)
            .error(android.R.color.darker_gray)
            .into(iv)
        Log.d(TAG, "Glide加载图片: $url")
    }
    // Rotation only starts with two or more images, fading every 4000 ms.
    if (flipper.childCount > 1) {
        flipper.setInAnimation(this, android.R.anim.fade_in)
        flipper.setOutAnimation(this, android.R.anim.fade_out)
        flipper.flipInterval = 4000
        flipper.startFlipping()
        Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
    }
}

// ==================== 标题栏样式 ====================

private fun applyTitleStyle() {
val titleBar      = findViewById<View>(R.id.titleBar)
val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
// Any value other than "fancy" or "none" shows the plain bar. The fancy bar's clock writes to
// tvDate_fan and the plain bar's clock to tvDate, and no clock starts when both bars are hidden.
when (displayConfig.titleStyle) {
"fancy" -> {
titleBar?.visibility = View.GONE
fancyTitleBar?.visibility = View.VISIBLE
findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
}
"none" -> {
titleBar?.visibility = View.GONE
fancyTitleBar?.visibility = View.GONE
}
else -> {
titleBar?.visibility = View.VISIBLE
fancyTitleBar?.visibility = View.GONE
setClockJob(ClockTextHelper.start(this, tvDate))
}
}
}

// ==================== Loading 管理 ====================

private var loadingOverlay: FrameLayout? = null
private var tvLoadingHint: TextView? = null

/**
 * Does nothing until onCreate has assigned the overlay views.
 */
fun showLoading(hint: String = "数据加载中…") {
loadingOverlay?.visibility = View.VISIBLE
tvLoadingHint?.text = hint
}

fun hideLoading() {
val overlay = loadingOverlay ?: return
// Fades out over 300 ms, then hides the overlay and restores alpha to 1 so the next showLoading
// appears fully opaque.
overlay.animate().alpha(0f).setDuration(300).withEndAction {
overlay.visibility = View.GONE
overlay.alpha = 1f
}.start()
}

    /**
     * Performs the same one-shot measurement as the inline listener in onCreate, but it renders
     * before sizing the banner and clears each pending field after using it.
     */
    private class ContentLayoutListener(
        private val contentLayout: LinearLayout,
        private val activity: QLCActivity5
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            val width = contentLayout.width
            val height = contentLayout.height
            if (width > 0 && height > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.apply {
                    realContentWidth = width
                    realContentHeight = height
                    isLayoutMeasured = true

                    pendingData?.let { setupDisplay(it); pendingData = null }
                    pendingRawData?.let { updateFooterInfo(it); pendingRawData = null }

                    applyBannerConfig()
                }
            }
        }
    }

    /**
     * 自定义 LayoutManager，禁止竖向滚动
     */
    private class NonScrollingLayoutManager(context: QLCActivity5) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean = false
    }
}
