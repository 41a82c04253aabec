/*
 * Shows the seven-ball lottery trend table as a fixed-height, non-scrolling grid, with a header,
 * footer prize info, per-area recommendations and an optional banner. onCreate checks the license,
 * loads the display config, sets up the views, registers a one-shot layout listener and then
 * starts loading data. Rendering needs both the data and the measured contentLayout size. The
 * listener replays pendingData and pendingRawData if they are already set when measurement
 * completes. setupDisplay divides the measured height into equal rows, then builds the header, the
 * adapter and the span trend-line decoration from the newest rows.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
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
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QLCAdapter6
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QlcLineDecoration
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 七乐彩·样式6
 *
 * - RecyclerView固定行数（displayRows 或按可用高度自动计算）
 * - 根据 contentLayout 实际测量高度计算行高
 */
class QLCActivity6 : BaseLotteryActivity() {

    /**
     * Layout constants shared by the header built here and by the adapter and decoration, which
     * receive the widths and column indices derived from them.
     */
    companion object {
        private const val TAG = "QLCActivity6"
        /**
         * Used as the estimated row height when counting how many rows fit. At density 2 this is
         * 52 px.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        // RecyclerView最大显示行数
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * Grid weight of the eight ball cells. Together with the span-label, span-distribution and
         * pattern weights it makes up TOTAL_WEIGHT.
         */
        const val BALL_WEIGHT = 8f
        const val SPAN_DIST_COLS = 24
        const val SPAN_PATTERN_COLS = 7
        const val SPAN_WEIGHT = 2f
        /**
         * Smallest span that has its own column. spanToCol subtracts it and clamps the result into
         * 0..23, so spans 0..6 share column 0 and spans of 29 or more share column 23.
         */
        const val SPAN_DIST_MIN = 6  // span=6 时对应第0列

        // 列权重（期号作为独立LinearLayout，不参与网格均分）
        const val TOTAL_WEIGHT = 42f               // 8 + 2 + 24 + 8
        /**
         * Weight of the span-distribution block, one unit per column. This keeps each span column
         * as wide as one ball cell.
         */
        const val SPAN_DIST_WEIGHT = 24f          // 6-29 = 24列
        const val SPAN_PATTERN_WEIGHT = 8f

        /**
         * Header texts "06".."29", zero-padded. There are 24 labels, so label index equals span
         * minus SPAN_DIST_MIN.
         */
        val SPAN_DIST_LABELS = (6..29).map { String.format("%02d", it) }.toTypedArray()
        /**
         * Seven pattern headers, matching SPAN_PATTERN_COLS. The last one is the amplitude column.
         */
        val SPAN_PATTERN_LABELS = arrayOf("奇", "偶", "大", "小", "质", "合", "振幅")

        /**
         * Text colours and light background colours for the span-distribution, pattern and
         * span-label header cells.
         */
        val COLOR_SPAN_DIST = Color.parseColor("#D32F2F")
        val COLOR_SPAN_PATTERN = Color.parseColor("#1976D2")
        val COLOR_SPAN_DIST_BG = Color.parseColor("#FFEBEE")
        val COLOR_SPAN_PATTERN_BG = Color.parseColor("#E3F2FD")
        val COLOR_SPAN_LABEL = Color.parseColor("#00796B")
        val COLOR_SPAN_LABEL_BG = Color.parseColor("#E0F2F1")

        // 开奖日（Calendar.DAY_OF_WEEK）：周一(2)、周三(4)、周五(6)
        val DRAW_DAYS: Set<Int> = setOf(2, 4, 6)
        // 圈号：使用共享常量
        val CIRCLED = QLCActivity.CIRCLED

        // 球体样式：淡黄底，特殊号白字
        val COLOR_BALL_BG = Color.parseColor("#FFFDE7")
        /**
         * Orange background used only by the eighth (special) ball header cell. The other seven
         * use COLOR_BALL_BG.
         */
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")            // 特殊号底色

        /** 跨度值 → 网格列索引 (span-6) */
        fun spanToCol(span: Int): Int = (span - SPAN_DIST_MIN).coerceIn(0, SPAN_DIST_COLS - 1)

        /**
         * Trial division that tests only 2, 3 and numbers of the form 6k±1. For 25, i=5 divides
         * it, so the result is false. For 29, neither 5 nor 7 divides it, and the next i is 11,
         * with 121 > 29, so the result is true.
         */
        fun isPrime(n: Int): Boolean {
            if (n < 2) return false
            if (n == 2 || n == 3) return true
            if (n % 2 == 0 || n % 3 == 0) return false
            var i = 5
            while (i * i <= n) {
                if (n % i == 0 || n % (i + 2) == 0) return false
                i += 6
            }
            return true
        }
    }

    /**
     * Cache/data key passed to loadDataWithCache by loadData.
     */
    override val lotteryKey: String = "qlc"

    /**
     * Assigned in onCreate right after setContentView and before any method reads it.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    // 加载指示器
    private var loadingOverlay: FrameLayout? = null
    /**
     * Nullable so that showLoading and hideLoading do nothing if the layout lacks the overlay
     * views.
     */
    private var tvLoadingHint: TextView? = null

    // 数据就绪 + 实际高度就绪后，一次性渲染
    internal var pendingData: List<QLCItem>? = null
    /**
     * Set once by the layout listener. It also makes the inline listener ignore any later
     * callbacks.
     */
    internal var isLayoutMeasured: Boolean = false
    /**
     * Measured contentLayout height in pixels. It stays 0 until the first layout pass with a
     * non-zero size, and setupDisplay and applyBannerConfig both compute from it.
     */
    internal var realContentHeight = 0
    internal var realContentWidth = 0
    /**
     * Raw rows kept for updateFooterInfo. The layout listener replays them together with
     * pendingData.
     */
    internal var pendingRawData: List<QLCData>? = null
    /**
     * Banner image URLs read by applyBannerConfig and loadBannerImages. When the list is null or
     * empty, loadBannerImages adds a dark placeholder instead.
     */
    internal var bannerImgs: List<String>? = null

    /**
     * The order of steps matters: config before title style, layout listener before loadData. This
     * way data arriving before or after measurement is rendered exactly once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView. An unlicensed launch finishes without inflating or touching
        // any view.
        if (!checkAuth()) {
            finish()
            return
        }

        // displayConfig must be set before applyTitleStyle, applyBannerConfig and setupDisplay
        // read its titleStyle, screenMode, displayRows and showRecommend.
        displayConfig = com.example.zoushitu.util.DisplayPrefs.load(this, "qlc")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_qlc6)
        // setupQrOverlay is called right after inflation and before any view lookup below.
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay finishes and calls hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        // tvTime shows the fixed style label rather than a time. The clock text goes to tvDate
        // through applyTitleStyle.
        tvTime.text = "样式6"  // 左侧显示样式标识

        // Fills the license type and expiry texts before the title style decides which title bar
        // is visible.
        setupLicenseInfo()
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // The row count is chosen so that all rows fit, so touch scrolling is disabled.
        // Positioning is done only by the programmatic scrollToPosition in setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // 行数固定，RecyclerView 自身不滚动
            override fun canScrollVertically(): Boolean = false
        }
        // The RecyclerView height is set explicitly in setupDisplay, so adapter changes never need
        // to resize it.
        recyclerView.setHasFixedSize(true)
        // Without an animator, replacing the adapter on refresh redraws immediately instead of
        // cross-fading rows.
        recyclerView.itemAnimator = null

        // 监听contentLayout高度变化
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)

        // Global layout fires on every layout pass. This listener acts only on the first pass
        // where both sizes are positive, then removes itself, so the size is recorded once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val h = contentLayout.height
                val w = contentLayout.width
                if (h <= 0 || w <= 0 || isLayoutMeasured) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentHeight = h
                realContentWidth = w
                isLayoutMeasured = true
                // Runs before setupDisplay so that the banner height (35% of realContentHeight) is
                // applied in the same pass. setupDisplay subtracts the same amount on its own.
                applyBannerConfig()
                // 数据先于布局就绪时，在此补渲染
                val data = pendingData ?: return
                // Data that arrived before measurement is rendered here, and its footer is filled
                // too. Clearing pendingData afterwards stops a later path from rendering it again.
                setupDisplay(data)
                pendingRawData?.let { updateFooterInfo(it) }
                pendingData = null
            }
        })

        // Started after the listener is registered, so it does not matter whether the data or the
        // layout measurement finishes first.
        loadData()
        // Starts the countdown helper for this lottery type on tvCountdown.
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Calls AutoRefreshHelper.cancel() after the base onDestroy.
        com.example.zoushitu.util.AutoRefreshHelper.cancel()
    }

    /**
     * 根据屏幕模式控制 ViewFlipper 显示/隐藏，并在 half 模式下设置高度和加载图片
     */
    internal fun applyBannerConfig() {
        // Returns quietly when the layout has no banner flipper.
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        val config = displayConfig

        // In half mode the banner takes 35% of the measured content height, for example 350 px of
        // 1000. Weight 0 keeps it from also absorbing leftover space.
        if (config.screenMode == "half") {
            val bannerH = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerH
                weight = 0f
                // The layout params are reassigned so the flipper is laid out again with the new
                // height.
                flipper.layoutParams = this
            }
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            val imgs = bannerImgs
            // Images are added only when URLs are already known. Otherwise the flipper stays as it
            // is.
            if (!imgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            // In any other mode the flipper is hidden and given zero height, so it takes no space
            // in contentLayout.
            flipper.visibility = View.GONE
            (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
                flipper.layoutParams = this
            }
        }
    }

    /**
     * 使用 Glide 将轮播图加入 ViewFlipper
     */
    internal fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (!imgs.isNullOrEmpty()) {
            // A lone placeholder is removed so that the real images can take its place.
            if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
            // Any remaining child means the images were added on an earlier call. Returning here
            // stops repeated calls from duplicating them.
            if (flipper.childCount > 0) {
                Log.d(TAG, "Banner已加载，跳过")
                return
            }
            // One full-size, center-cropped ImageView is added per URL. Glide fills each one
            // asynchronously, showing black while loading and dark gray on error.
            for (url in imgs) {
                val iv = android.widget.ImageView(this).apply {
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(iv)
                Glide.with(this)
                    .load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(iv)
                Log.d(TAG, "Glide加载图片: $url")
            }
            // Flipping starts only with at least two images. Images fade in and out every 4000 ms.
            if (flipper.childCount > 1) {
                flipper.setInAnimation(this, android.R.anim.fade_in)
                flipper.setOutAnimation(this, android.R.anim.fade_out)
                flipper.flipInterval = 4000
                flipper.startFlipping()
                Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
            }
        } else if (flipper.childCount == 0) {
            // With no URLs and an empty flipper, a dark view tagged "placeholder" fills the space.
            // A later call with URLs recognises the tag and removes it.
            val iv = android.widget.ImageView(this).apply {
                tag = "placeholder"
                setBackgroundColor(Color.parseColor("#1A1A2E"))
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
        }
    }

    /**
     * 根据管理员设置应用标题栏样式
     *  - default（默认）：显示标准标题栏（日期时间）
     *  - none（不显示）：隐藏标题栏
     *  - fancy（个性化）：显示个性化标题栏
     */
    private fun applyTitleStyle() {
        // Both lookups are nullable, so a layout missing either bar only skips that bar's
        // visibility change.
        val standard = findViewById<android.view.View>(R.id.titleBar)
        val fancy    = findViewById<android.view.View>(R.id.fancyTitleBar)
        val style = displayConfig.titleStyle

        // "fancy" and "none" are matched exactly. Any other value, including an unset one, falls
        // to the standard bar. Only the two visible styles start a clock, and its job is kept in
        // clockJob.
        when (style) {
            "fancy" -> {
                standard?.visibility = android.view.View.GONE
                fancy?.visibility    = android.view.View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式6"
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
            }
            "none" -> {
                standard?.visibility = android.view.View.GONE
                fancy?.visibility    = android.view.View.GONE
            }
            else -> {
                // default（默认）
                standard?.visibility = android.view.View.VISIBLE
                fancy?.visibility    = android.view.View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /**
     * Reads the locally stored license. It passes only when one exists and its status is exactly
     * "active"; otherwise it shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val license = com.example.zoushitu.util.AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Only type "vip" gets the gold "(VIP)" label; every other type is shown as a trial in orange.
     */
    private fun setupLicenseInfo() {
        val license = com.example.zoushitu.util.AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (license != null) {
            if (license.type == "vip") {
                tvType.text = "(VIP)"
                tvType.setTextColor(android.graphics.Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(android.graphics.Color.parseColor("#FF9800"))
            }
            // Trims expire_time from "yyyy-MM-dd HH:mm:ss" down to the date part. If the text does
            // not parse, the raw string is shown instead.
            try {
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
                val outputFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                val date = inputFormat.parse(license.expire_time)
                tvExpire.text = ":${outputFormat.format(date!!)}"
            } catch (e: Exception) {
                tvExpire.text = ":${license.expire_time}"
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(android.graphics.Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    /**
     * Runs loadDataWithCache in lifecycleScope, so the load is cancelled when the activity is
     * destroyed.
     */
    internal fun loadData() {
        lifecycleScope.launch { loadDataWithCache(lotteryKey) }
    }

    /**
     * The latest draw is chosen by sorting issueNo in descending order. issueNo is text, so this
     * ordering matches the numeric order for issue numbers of equal length.
     */
    internal fun updateFooterInfo(rawList: List<QLCData>) {
        val sorted = rawList.sortedByDescending { it.issueNo }
        // An empty list returns here and leaves every footer view unchanged.
        val data = sorted.firstOrNull() ?: return
        // 判断今天是否开奖日：tvDrawToday 用 GONE 避免占位空间
        val today = Calendar.getInstance()
        // Calendar numbers Sunday as 1, so the set {2, 4, 6} shows the draw-day notice on Monday,
        // Wednesday and Friday.
        val todayDow = today.get(Calendar.DAY_OF_WEEK)
        findViewById<android.widget.TextView>(R.id.tvDrawToday).visibility =
            if (todayDow in DRAW_DAYS) android.view.View.VISIBLE else android.view.View.GONE

        // 推荐（受 config 控制）
        val recommendRow: android.view.View? = findViewById(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // Recommendations are computed from every raw row, converted and ordered oldest first
            // by issue, as calculateRecommend expects.
            val recommend = calculateRecommend(rawList.map { it.toQLCItem() }.sortedBy { it.issue })
            // The next issue is the latest issueNo plus one, reduced to its last three digits. For
            // example, "1099" becomes 1100 and then "100". A non-numeric issueNo yields 0 and
            // becomes "000".
            val nextIssueNo = (sorted.firstOrNull()?.issueNo ?: "0").let { it.toLongOrNull()?.plus(1L) ?: 0L }.let { "$it".takeLast(3).padStart(3, '0') }
            displayRecommend(recommend, nextIssueNo)
        } else {
            recommendRow?.visibility = View.GONE
        }
        // 期号尾3位（与主数据行对齐）
        val issueTail = data.issueNo.takeLast(3).padStart(3, '0')

        // When firstCount is null, the prize line says the data is not yet published instead of
        // showing a count.
        findViewById<TextView>(R.id.tvPrizeInfo).text = buildString {
            append("第${issueTail}期")
            if (data.firstCount != null) append("一等奖${data.firstCount}注，")
            else append("奖金数据待公布，")
        }
        // Sales of zero or less produce empty text, which hides the sales figure.
        findViewById<TextView>(R.id.tvSalesInfo).text =
            if (data.sales > 0) "销售额${formatAmount(data.sales)}，" else ""
        // formatAmount already ends amounts below 10,000 with 元. Only the 万 and 亿 forms get 元
        // appended, for example 150000000 becomes "1.50亿元". A pool of zero or less shows "--".
        findViewById<TextView>(R.id.tvPrizePool).text =
            if (data.prizePool > 0) formatAmount(data.prizePool).let { if (it.endsWith("元")) it else it + "元" } else "--"
    }

    /** 显示多区推荐，按区分组，每区不同彩色 */
    private fun displayRecommend(recommend: List<Int>, nextIssueNo: String) {
        // Builds one styled line: a bold dark prefix, then each non-empty area in its own colour,
        // with enlarged circled numbers.
        val tv = findViewById<android.widget.TextView>(R.id.tvRecommendLabel)
        val areas = arrayOf("一区", "二区", "三区")
        val areaColors = intArrayOf(
            android.graphics.Color.parseColor("#D32F2F"),
            android.graphics.Color.parseColor("#1976D2"),
            android.graphics.Color.parseColor("#7B1FA2")
        )
        val sb = android.text.SpannableStringBuilder()
        val prefix = "第${nextIssueNo}期推荐  "
        sb.append(prefix)
        sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#333333")), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Numbers are split into the ranges 1..10, 11..20 and 21..30. A number outside 1..30 lands
        // in no group and is not shown.
        val r1 = recommend.filter { it in 1..10 }.sorted()
        val r2 = recommend.filter { it in 11..20 }.sorted()
        val r3 = recommend.filter { it in 21..30 }.sorted()
        val groups = listOf(r1, r2, r3)
        for (ai in areas.indices) {
            val nums = groups[ai]
            if (nums.isEmpty()) continue
            // The separator goes only between printed areas. If area one is empty, area two still
            // starts right after the prefix.
            if (ai > 0 && sb.length > prefix.length) sb.append("  ")
            val areaStart = sb.length
            sb.append("${areas[ai]} ")
            val areaColor = areaColors[ai]
            sb.setSpan(android.text.style.ForegroundColorSpan(areaColor), areaStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), areaStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            for (n in nums) {
                // Indexes CIRCLED by the number itself. Values outside 0..30 are skipped.
                if (n >= 0 && n < 31) {
                    val s = sb.length
                    sb.append(CIRCLED[n])
                    sb.setSpan(android.text.style.ForegroundColorSpan(areaColor), s, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), s, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    sb.setSpan(android.text.style.RelativeSizeSpan(1.15f), s, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        tv.text = sb
    }

    /** 计算多区推荐号码（热号+遗漏加权） */
    private fun calculateRecommend(data: List<com.example.zoushitu.data.QLCItem>): List<Int> {
        // With no history, the result is a fixed set of three numbers per area.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)

        // Both arrays have size 31 so that numbers 1..30 index them directly; slot 0 is unused.
        val freq = IntArray(31)
        // Every number starts at data.size, meaning it has not appeared in any of the draws.
        val miss = IntArray(31) { data.size }

        // Rows run oldest to newest, so the last write to miss wins. It leaves the number of draws
        // since the latest appearance, which is 0 for a number in the newest draw.
        data.forEachIndexed { idx, item ->
            item.nums.forEach { n ->
                if (n in 1..30) {
                    freq[n]++
                    miss[n] = data.size - 1 - idx
                }
            }
        }

        // The score counts each appearance twice and adds the current miss count. A number seen 3
        // times and last drawn 4 draws ago scores 3*2+4=10.
        val scores = (1..30).map { n ->
            n to (freq[n] * 2 + miss[n])
        }

        // Each area keeps its top three scores. The sort is stable, so tied scores keep the lower
        // number. The nine picks are then returned in ascending order.
        val area1 = scores.filter { it.first in 1..10 }.sortedByDescending { it.second }.take(3)
        val area2 = scores.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val area3 = scores.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)

        return (area1 + area2 + area3).map { it.first }.sorted()
    }

    /**
     * Needs realContentWidth and realContentHeight to be measured, so it runs only from the layout
     * listener or after isLayoutMeasured is set. Calling it again rebuilds the header, adapter and
     * decoration.
     */
    internal fun setupDisplay(allData: List<QLCItem>) {
        val contentWidth = realContentWidth
        val contentHeight = realContentHeight

        val density = resources.displayMetrics.density
        // Minimum row height in pixels, used only to estimate how many rows fit.
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()

        // TitleBar / FancyTitleBar + FooterBar 高度
        val titleBar  = findViewById<View>(R.id.titleBar)
        val fancyBar  = findViewById<View>(R.id.fancyTitleBar)
        // A visible standard bar takes priority over the fancy one. A bar with height 0, not yet
        // laid out, is counted as 50 dp (standard) or 56 dp (fancy). The "none" style counts as 0.
        val titleBarHeight = when {
            titleBar.visibility != View.GONE    -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyBar?.visibility == View.VISIBLE -> if (fancyBar.height  > 0) fancyBar.height  else (56 * density).toInt()
            else -> 0
        }
        val footerBar = findViewById<View>(R.id.footerBar)
        // Before the footer has been laid out, its height is estimated as 60 dp.
        val footerBarHeight = if (footerBar.height > 0) footerBar.height else (60 * density).toInt()

        // half 模式：从可用高度中减去 Banner
        val config = displayConfig
        // Uses the same 35% formula as applyBannerConfig, so the rows fit the space the banner
        // leaves.
        val bannerH = if (config.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        // 计算最大可显示行数（用于 displayRows=0 的自动模式）
        val estimatedRowHeight = minRowHeight
        val headerRows = 2
        val footerRows = 2
        val availableHeight = contentHeight - bannerH - titleBarHeight - footerBarHeight
        // Two header rows and two extra rows are reserved. For example, 1080 − 100 − 120 = 860 px
        // at 52 px per row gives 16 rows, minus 4, which leaves 12 data rows, capped at 40.
        val availableRows = availableHeight / estimatedRowHeight - headerRows - footerRows
        val maxDisplayRows = minOf(availableRows, MAX_DISPLAY_ROWS)
        // displayRows > 0 时按设置显示，否则按可显示行数自动决定
        val actualDisplayRows = if (config.displayRows > 0) {
            minOf(config.displayRows, allData.size).coerceAtLeast(1)
        } else {
            minOf(allData.size, maxDisplayRows).coerceAtLeast(1)
        }
        // Keeps the last rows of allData.
        val displayData = allData.takeLast(actualDisplayRows)
        // The real row height is computed over data rows plus the four reserved rows, so the whole
        // area is filled exactly.
        val totalRows = actualDisplayRows + headerRows + footerRows   // 显示行数 + header + footer
        val dataAreaHeight = contentHeight - bannerH - titleBarHeight - footerBarHeight    // contentLayout - Banner - TitleBar - FooterBar
        // Integer division leaves spare pixels. For example, 860 / 16 = 53 px per row leaves 12
        // px, which createHeader adds to the header label row.
        val rowHeight = dataAreaHeight / totalRows
        val headerExtraRemainder = dataAreaHeight - totalRows * rowHeight                    // 整数除法剩余像素分配给表头

        // 期号区：约3.5%宽度，独立于权重网格
        val issueColWidth = (contentWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // Pixels per weight unit across the remaining width. For example, (1920 − 67) / 42 ≈ 44.1
        // px, so one ball cell is 44.1 px wide and the ball block is 8 times that.
        val cellWidthRealFree = (contentWidth - issueColWidth) / TOTAL_WEIGHT               // 各网格区域实际格子宽度
        // The ball diameter leaves 15% of the row height as margin, for example 45 px in a 53 px
        // row.
        val ballCellSize = rowHeight * 0.85f                                                 // 球体大小：行高 * 85%

        // 创建header
        createHeader(rowHeight * 0.65f, cellWidthRealFree, issueColWidth, rowHeight, headerExtraRemainder)

        // 计算跨度（前7个球）及跨度变化
        val spans = displayData.map { item ->
            val sorted = item.rawBalls.take(7)
            (sorted.maxOrNull() ?: 0) - (sorted.minOrNull() ?: 0)
        }
        // Absolute change from the previous row's span. The first row has no predecessor and gets
        // 0.
        val spanChanges = IntArray(displayData.size) { i ->
            if (i == 0) 0 else kotlin.math.abs(spans[i] - spans[i - 1])
        }
        // 根据displayData动态计算冷热
        val hotColdInfo = calculateHotCold(displayData, spans)
        val ballPositionHotCold = calculateBallPositionHotCold(displayData)

        // RecyclerView adapter（期号作为独立LinearLayout，不在网格中）
        val adapter = QLCAdapter6(
            displayData, hotColdInfo, ballPositionHotCold,
            spans.toIntArray(), spanChanges,
            ballCellSize, cellWidthRealFree, rowHeight, issueColWidth, config.showMissCount
        )
        recyclerView.adapter = adapter

        // 跨度走势线：仅在跨度分布字段显示
        val lineDeco = QlcLineDecoration()
        lineDeco.addGroup(QlcLineDecoration.LineGroup(
            COLOR_SPAN_DIST, 2f * density, displayData.size,
            { spanToCol(spans[it]) }, R.id.layoutSpanDist
        ))
        // Earlier decorations are removed first so that a repeated render does not stack old trend
        // lines.
        while (recyclerView.itemDecorationCount > 0) recyclerView.removeItemDecorationAt(0)  // 先移除上次渲染的连线
        recyclerView.addItemDecoration(lineDeco)

        // dataFrame 高度 = (显示行数 + 2) 行
        val totalHeight = rowHeight * (actualDisplayRows + 2)

        // dataFrame and the RecyclerView are both set to rowHeight × (rows + 2) in pixels.
        val dataFrame = findViewById<android.widget.FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            this.height = totalHeight
            // Weight 0 means the explicit pixel height is used as is.
            this.weight = 0f  // 不参与 LinearLayout 权重分配，避免撑满剩余空间
            dataFrame.layoutParams = this
        }

        // 设置RecyclerView高度为totalHeight
        val lp = recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams
        // The RecyclerView gets the same pixel height as its frame.
        lp.height = totalHeight
        recyclerView.layoutParams = lp

        // 异步滚动
        recyclerView.post {
            // Posted so the scroll runs after the new adapter has been laid out, to position
            // displayData.size + 1.
            recyclerView.scrollToPosition(displayData.size + 1)
        }

        // 渲染完成，隐藏加载层
        hideLoading()
    }

    /**
     * Header geometry has to match the rows. The container is two rows high plus the division
     * remainder, for example 53*2 + 12 = 118 px.
     */
    private fun createHeader(textSize: Float, cellWidthReal: Float, issueColRealWidth: Int, rowHeight: Int, remainder: Int) {
        // headerContainer 显式设置高度 = 2行 + 剩余像素
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = rowHeight * 2 + remainder
        headerContainer.requestLayout()

        // 期号固定真实像素宽度
        val issueView = findViewById<com.example.zoushitu.view.BorderTextView>(R.id.headerIssue)
        (issueView.layoutParams as LinearLayout.LayoutParams).apply {
            // The issue header has a fixed pixel width with weight 0, matching the separate issue
            // column in each row instead of taking a grid share.
            width = issueColRealWidth; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
        }
        issueView.includeFontPadding = false
        issueView.setPadding(0, 0, 0, 0)
        // Font padding and view padding are removed so the pixel text size fits inside short rows.
        issueView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize); issueView.requestLayout()

        // 跨度标签确保字号有效
        findViewById<com.example.zoushitu.view.BorderTextView>(R.id.headerSpanLabel)
            .setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)

        // 标签行高度 = rowHeight + remainder；内容行高度 = rowHeight
        val headerRowHeight = rowHeight + remainder
        // The label row absorbs the remainder pixels and the value row gets exactly rowHeight.
        // Missing views are skipped.
        fun setTwoRows(labelId: Int, valId: Int) {
            val label = findViewById<View>(labelId)
            if (label != null) {
                label.layoutParams.height = headerRowHeight
                label.requestLayout()
            }
            val value = findViewById<View>(valId)
            if (value != null) {
                value.layoutParams.height = rowHeight
                value.requestLayout()
            }
        }
        setTwoRows(R.id.headerBallsLabel, R.id.headerBalls)
        setTwoRows(R.id.headerSpanDistLabel, R.id.headerSpanDist)
        setTwoRows(R.id.headerSpanPatternLabel, R.id.headerSpanPattern)

        // 字段名标签统一字号
        listOf(R.id.headerBallsLabel, R.id.headerSpanDistLabel, R.id.headerSpanPatternLabel)
            .forEach { id ->
                findViewById<TextView>(id)
                    ?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
            }

        // One-pixel grey stroke shared by every header cell.
        val borderColor = Color.parseColor("#CCCCCC")    // 格子描边颜色

        // 球体（每个格子带描边 + 首格左侧深色框）
        val headerBalls = findViewById<LinearLayout>(R.id.headerBalls)
        // Clearing first keeps repeated renders from appending a second set of cells.
        headerBalls.removeAllViews()
        // Eight cells; only index 7, the special ball, uses the orange background with white text.
        val ballLabels = arrayOf("1", "2", "3", "4", "5", "6", "7", "特")
        for (i in 0 until 8) {
            val isSpecial = i == 7
            val bgColor = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
            val textColor = if (isSpecial) Color.WHITE else Color.parseColor("#333333")
            val gd = android.graphics.drawable.GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, borderColor)
            }
            // On the first cell a dark layer sits under the stroked cell, which is inset 1 px on
            // the left. The dark 1 px edge marks the start of the block. The span and pattern
            // blocks repeat this.
            val bg: android.graphics.drawable.Drawable = if (i == 0) {
                android.graphics.drawable.LayerDrawable(
                    arrayOf(android.graphics.drawable.GradientDrawable().apply { setColor(Color.parseColor("#333333")) }, gd)
                ).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                gd
            }
            headerBalls.addView(BorderTextView(this).apply {
                // Each cell has weight 1 inside its block, so cells share the block's width
                // equally.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = ballLabels[i]; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(textColor); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; maxLines = 1
                includeFontPadding = false; setPadding(0, 0, 0, 0); background = bg
            })
        }

        // 跨度分布（格子描边与球体一致）
        val headerSpanDist = findViewById<LinearLayout>(R.id.headerSpanDist)
        headerSpanDist.removeAllViews()
        // 24 span labels at 80% of the header text size, one per span column.
        for (i in SPAN_DIST_LABELS.indices) {
            val gd = android.graphics.drawable.GradientDrawable().apply {
                setColor(COLOR_SPAN_DIST_BG)
                setStroke(1, borderColor)
            }
            val bg: android.graphics.drawable.Drawable = if (i == 0) {
                android.graphics.drawable.LayerDrawable(
                    arrayOf(android.graphics.drawable.GradientDrawable().apply { setColor(Color.parseColor("#333333")) }, gd)
                ).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                gd
            }
            headerSpanDist.addView(BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = SPAN_DIST_LABELS[i]; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize * 0.8f)
                setTextColor(COLOR_SPAN_DIST); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = bg
            })
        }

        // 特征值格子（描边与球体/跨度分布一致）
        val headerSpanPattern = findViewById<LinearLayout>(R.id.headerSpanPattern)
        headerSpanPattern.removeAllViews()
        // Seven pattern labels at 85% of the header text size.
        for (i in SPAN_PATTERN_LABELS.indices) {
            val gd = android.graphics.drawable.GradientDrawable().apply {
                setColor(COLOR_SPAN_PATTERN_BG)
                setStroke(1, borderColor)
            }
            val bg: android.graphics.drawable.Drawable = if (i == 0) {
                android.graphics.drawable.LayerDrawable(
                    arrayOf(android.graphics.drawable.GradientDrawable().apply { setColor(Color.parseColor("#333333")) }, gd)
                ).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                gd
            }
            headerSpanPattern.addView(BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = SPAN_PATTERN_LABELS[i]; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize * 0.85f)
                setTextColor(COLOR_SPAN_PATTERN); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER; maxLines = 1; includeFontPadding = false
                setPadding(0, 0, 0, 0); background = bg
            })
        }
    }

    // ===============================================================
    // 热冷值计算
    // ===============================================================

    /**
     * 热冷信息
     */
    data class HotColdInfo(
        val hotSpanCols: Set<Int>,       // 热号跨度列（前12）
        val coldSpanCols: Set<Int>,      // 冷号跨度列（后12）
        val hotBallNums: IntArray,       // 各位热号 [每列1个]
        val coldBallNums: IntArray       // 各位冷号 [每列1个]
    )

    /**
     * 根据数据计算热冷信息
     */
    private fun calculateHotCold(data: List<QLCItem>, spans: List<Int>): HotColdInfo {
        // 跨度分布冷热
        val spanFreq = IntArray(SPAN_DIST_COLS) { 0 }
        for (s in spans) {
            val col = spanToCol(s)
            if (col in 0 until SPAN_DIST_COLS) {
                spanFreq[col]++
            }
        }
        /**
         * Columns are ordered by how often a span fell in them, and the stable sort keeps lower
         * columns first on ties. With 24 columns, the first 12 (hot) and the last 12 (cold) split
         * the columns into two disjoint halves.
         */
        val sortedCols = (0 until SPAN_DIST_COLS).sortedByDescending { spanFreq[it] }
        val hotCols = sortedCols.take(12).toSet()
        val coldCols = sortedCols.takeLast(12).toSet()

        // 各位热冷号
        val ballFreq = Array(8) { mutableMapOf<Int, Int>() }
        /**
         * Counts, per ball position, how often each number 1..30 appears. Rows with fewer than
         * eight balls only add to the positions they have.
         */
        for (item in data) {
            for (i in 0 until 8) {
                if (i < item.rawBalls.size) {
                    val n = item.rawBalls[i]
                    if (n in 1..30) {
                        ballFreq[i][n] = (ballFreq[i][n] ?: 0) + 1
                    }
                }
            }
        }

        /**
         * The hot number has the highest count and the cold number the lowest. A tie goes to the
         * number counted first in the map's insertion order. A position with no counts stays 0.
         */
        val hotBalls = IntArray(8)
        val coldBalls = IntArray(8)
        for (i in 0 until 8) {
            if (ballFreq[i].isNotEmpty()) {
                hotBalls[i] = ballFreq[i].maxByOrNull { it.value }?.key ?: 0
                coldBalls[i] = ballFreq[i].minByOrNull { it.value }?.key ?: 0
            }
        }

        return HotColdInfo(hotCols, coldCols, hotBalls, coldBalls)
    }

    /**
     * 各球位热号/冷号（出现次数最多/最少的号码）
     */
    private fun calculateBallPositionHotCold(data: List<QLCItem>): QLCActivity4.BallPositionHotCold {
        // Same per-position hot/cold computation as in calculateHotCold, returned as
        // QLCActivity4.BallPositionHotCold for the adapter.
        val hotBalls = IntArray(8)
        val coldBalls = IntArray(8)
        for (i in 0 until 8) {
            val freq = mutableMapOf<Int, Int>()
            for (item in data) {
                if (i < item.rawBalls.size) {
                    val n = item.rawBalls[i]
                    if (n in 1..30) {
                        freq[n] = (freq[n] ?: 0) + 1
                    }
                }
            }
            if (freq.isNotEmpty()) {
                hotBalls[i] = freq.maxByOrNull { it.value }?.key ?: 0
                coldBalls[i] = freq.minByOrNull { it.value }?.key ?: 0
            }
        }
        return QLCActivity4.BallPositionHotCold(hotBalls, coldBalls)
    }

    /**
     * At 100,000,000 and above the amount is shown in 亿 with two decimals, and from 10,000 in 万
     * with one decimal. Below that it is truncated to whole 元. For example, 123456789 gives
     * "1.23亿", 56789 gives "5.7万" and 999.9 gives "999元".
     */
    private fun formatAmount(amount: Double): String = when {
        amount >= 100_000_000 -> "${"%.2f".format(Locale.CHINA, amount / 100_000_000)}亿"
        amount >= 10_000 -> "${"%.1f".format(Locale.CHINA, amount / 10_000)}万"
        else -> "${amount.toLong()}元"
    }

    // ===============================================================
    // 加载指示器控制
    // ===============================================================

    /** 显示加载遮罩 */
    internal fun showLoading(hint: String = "数据加载中…") {
        // Sets visibility and hint only. The alpha was already restored by hideLoading.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /** 隐藏加载遮罩（渲染完成后调用） */
    internal fun hideLoading() {
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1. Without the reset,
        // a later showLoading would make an invisible overlay visible.
        val overlay = loadingOverlay ?: return
        // fade-out 300ms 后隐藏，并恢复透明度
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    /**
     * 等待内容布局测量完成后记录尺寸，并处理尚未显示的数据
     */
    private class ContentLayoutListener(
        private val contentLayout: LinearLayout,
        private val activity: QLCActivity6
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Records the size on the first layout with positive width and height, then removes
         * itself. It replays pending data and footer rows, clearing both, and applies the banner
         * last. setupDisplay computes the banner height itself, so that order does not change the
         * row math.
         */
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w
                activity.realContentHeight = h
                activity.isLayoutMeasured = true
                activity.pendingData?.let {
                    activity.setupDisplay(it)
                    activity.pendingData = null
                }
                activity.pendingRawData?.let {
                    activity.updateFooterInfo(it)
                    activity.pendingRawData = null
                }
                activity.applyBannerConfig()
            }
        }
    }

    /**
     * 自定义 LinearLayoutManager，禁用垂直滚动
     */
    private class NonScrollingLayoutManager(context: QLCActivity6) : LinearLayoutManager(context) {
        /**
         * Stops vertical scrolling, as the inline layout manager in onCreate does.
         */
        override fun canScrollVertically(): Boolean = false
    }
}
