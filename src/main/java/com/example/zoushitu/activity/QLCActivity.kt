/*
 * Shows a full-screen lottery trend board for numbers 1–30, split into three zones of ten. It
 * checks the local license and lays out a title bar, an optional banner, a header grid, a
 * non-scrolling RecyclerView and a footer, then sizes every row from the measured content area.
 * Data comes through loadDataWithCache: a cached JSON list is drawn first, and a network list
 * replaces both the screen and the cache when it differs. Rendering depends on the content
 * layout's size, so data that arrives earlier is parked in pendingData and pendingRawData and
 * drawn by a one-shot global layout listener. setupDisplay builds the header and the adapter with
 * hot/cold and consecutive-number statistics, and updateFooterInfo fills the draw-day,
 * recommendation, issue, sales and pool text.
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
import android.os.Handler
import android.os.Looper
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
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.adapter.QLCAdapter
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Open so that style subclasses can override the protected style values (label, zone backgrounds,
 * text colours, zone header labels) while reusing all layout, statistics and loading logic.
 */
open class QLCActivity : BaseLotteryActivity() {
    companion object {
        private const val TAG = "QLCTrendActivity"
        /**
         * Column weights are shared by the header here and the row cells in QLCAdapter; the thirty
         * number columns take weight 1 each, so each weight unit is one number-cell width.
         */
        const val SPAN_WEIGHT = 2f
        const val SUM_WEIGHT = 2f
        const val TOTAL_WEIGHT = 34  // 30 + 2 + 2 = 34
        /**
         * Upper bound on auto-fitted data rows, applied only when displayConfig.displayRows is 0.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Smallest row height allowed when auto-fitting rows; it is converted to pixels with the
         * screen density in setupDisplay.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        // 样式常量
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#FF6D00"), Color.parseColor("#00796B")
        )
        /**
         * Indexed 0..4: the header uses entries 3 and 4 for the sum and span columns. The three
         * number zones draw their backgrounds from the overridable zoneBackgrounds instead.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1")
        )
        /**
         * First number of each zone, so header cell i of zone z shows ZONE_START[z] + i, giving
         * 1–10, 11–20 and 21–30.
         */
        val ZONE_START = intArrayOf(1, 11, 21)
        /**
         * Calendar.DAY_OF_WEEK values, where 1 is Sunday, so 2, 4 and 6 are Monday, Wednesday and
         * Friday.
         */
        val DRAW_DAYS = setOf(2, 4, 6)

        /**
         * Indexed directly by number 0..30; displayRecommend bounds-checks the number against
         * 0..30 before indexing.
         */
        val CIRCLED = arrayOf(
            "⓪", "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨", "⑩",
            "⑪", "⑫", "⑬", "⑭", "⑮", "⑯", "⑰", "⑱", "⑲", "⑳",
            "㉑", "㉒", "㉓", "㉔", "㉕", "㉖", "㉗", "㉘", "㉙", "㉚"
        )
    }

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Pixel size of contentLayout, set once by the global layout listener; every row and banner
     * height in setupDisplay and applyBannerConfig is derived from these.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Gate between rendering now and parking data: it stays false until contentLayout first
     * reports a non-zero width and height.
     */
    var isLayoutMeasured = false
    /**
     * Sorted trend rows that arrived before measurement; the layout listener draws them once and
     * then clears the field.
     */
    var pendingData: List<QLCItem>? = null

    /**
     * Banner image URLs taken from the last network response; they stay null until a response with
     * an imgs field is read.
     */
    private var bannerImgs: List<String>? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Raw list that pairs with pendingData for updateFooterInfo; it is flushed and cleared in the
     * same listener pass.
     */
    var pendingRawData: List<QLCData>? = null

    override val lotteryKey = "qlc"
    /**
     * Shown in the simple title's tvTime and in the fancy title's info text so that each style
     * subclass identifies itself.
     */
    protected open val styleLabel = "样式1"


    // 样式参数
    protected open val zoneBackgrounds = intArrayOf(
        Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"),
        Color.parseColor("#F3E5F5"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1")
    )
    /**
     * Passed straight to QLCAdapter along with the two consecutive colours below; how the cells
     * use them is decided there.
     */
    protected open val hitTextColor = Color.parseColor("#333333")
    protected open val rowConsecutiveTextColor = Color.parseColor("#D32F2F")
    protected open val colConsecutiveTextColor = Color.parseColor("#1976D2")
    protected open val headerZoneLabels = arrayOf("一区 (1-10)", "二区 (11-20)", "三区 (21-30)")
    protected open val useConsecutiveBg = true  // 样式1: 背景色
    protected open val consecutiveHitColor: Int? = null  // 样式1不填充这个参数

    /**
     * The order matters here: display config must be loaded before applyTitleStyle and the layout
     * listener read it, and the views must be bound before loadData, which can render as soon as
     * the cache is read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no active license the activity closes before any layout is inflated, so none of the
        // lateinit views are ever touched.
        if (!checkAuth()) { finish(); return }

        // ✅ 加载展示配置
        displayConfig = DisplayPrefs.load(this, "qlc")

        // Full screen and keep-screen-on suit a board meant to stay visible with no user input.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_qlc)

        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay or an error path calls hideLoading.
        showLoading("数据加载中…")
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvTime.text = styleLabel  // ✅ 显示样式信息
        setupLicenseInfo()

        // ✅ 根据配置显示不同标题样式
        applyTitleStyle()
        recyclerView = findViewById(R.id.recyclerView)
        // 自定义 LayoutManager：行高已按屏幕算好，不需要滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // No item animations, so replacing the adapter on refresh redraws in place without fading
        // rows.
        recyclerView.itemAnimator = null

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Sizes are 0 before the first layout pass, so this listener waits for real dimensions and
        // runs its body only once: the flag check and the listener removal both stop later layout
        // passes from repeating it.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (isLayoutMeasured) return
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    isLayoutMeasured = true
                    realContentWidth = w
                    realContentHeight = h
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    // ✅ 根据配置应用 Banner 设置
                    applyBannerConfig()

                    // Each pending field is cleared after use, so a later loadDataWithCache pass
                    // that finds isLayoutMeasured true renders directly instead.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    pendingRawData?.let { updateFooterInfo(it); pendingRawData = null }
                }
            }
        })
        // loadData starts a coroutine and returns at once; whether the result is drawn now or
        // parked depends on whether the listener above has already fired.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun onDestroy() {
        super.onDestroy()
        // Stops the helper used by loadDataWithCache to schedule refreshes; the scheduled
        // callbacks also check isFinishing and isDestroyed themselves.
        AutoRefreshHelper.cancel()
    }

    /**
     * 根据 displayConfig.titleStyle 显示不同标题样式
     */
    private fun applyTitleStyle() {
        // Both bars are looked up nullably, so a layout without one of them simply skips its
        // visibility change.
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // Any value other than "fancy" or "none" falls through to the simple bar. Only the fancy
        // and simple branches start a clock, each on its own date TextView, and setClockJob
        // receives the returned job.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = styleLabel
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {  // "simple"
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))  // ✅ 用Helper启动
            }
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Only status "active" counts as licensed; a missing local license fails the same way.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * 根据配置应用 Banner 设置
     */
    fun applyBannerConfig() {
        // Returns quietly when the layout has no banner flipper.
        val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            // For example, a 1000 px content height gives a 350 px banner. setupDisplay subtracts
            // the same 0.35 share, so the grid and banner never overlap.
            val targetHeight = (realContentHeight * 0.35f).toInt()

            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = targetHeight
            // A leftover weight would let LinearLayout stretch the flipper past the fixed height,
            // so the weight is cleared in both branches.
            params.weight = 0f  // ✅ 固定高度时清除权重
            flipper.layoutParams = params
            flipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $targetHeight, bannerImgs=${bannerImgs?.size}")

            // ✅ 直接在这里调用加载图片
            if (!bannerImgs.isNullOrEmpty()) {
                // This call may run before the network response has set bannerImgs; in that case
                // loadDataWithCache calls loadBannerImages again later.
                loadBannerImages(flipper)
            }
        } else {
            // ✅ 全屏模式：隐藏并设置为固定0（不要用weight）
            flipper.visibility = View.GONE
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f  // ✅ 权重设为0
            flipper.layoutParams = params
        }
    }

    /**
     * 加载 Banner 图片（使用 Glide）
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        // Copied into a local val so the null and empty check smart-casts and stays valid for the
        // rest of the method.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        if (imgs.isNullOrEmpty()) {
            // With no URLs, a single dark ImageView fills the flipper so the banner area is not
            // blank. It counts as a child, so later calls return early at the childCount check
            // below.
            if (flipper.childCount == 0) {
                val imgView = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(imgView)
            }
            return
        }

        // Any existing child, including that placeholder, stops images from being added twice when
        // several load paths call this method.
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        imgs.forEach { url ->
            val imgView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(imgView)

            // Glide loads each image asynchronously into its own child, showing the black
            // placeholder first and the grey one if the load fails.
            Glide.with(this).load(url).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(imgView)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Flipping starts only with two or more children, changing slides every 4 s with fades; a
        // single image stays static.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)

        // Any type other than "vip" is labelled as a trial.
        if (license != null) {
            // 显示授权类型（文本格式，有颜色区分）
            if (license.type == "vip") {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))  // 金色
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))  // 橙色
            }

            // 显示到期时间
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val sdfDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                // expire_time must match yyyy-MM-dd HH:mm:ss to be shortened to a date. Any parse
                // failure, including a null result hitting the !! check, falls back to showing the
                // raw string.
                val date = sdf.parse(license.expire_time)
                tvExpire.text = ":${sdfDate.format(date!!)}"
            } catch (e: Exception) {
                tvExpire.text = ":${license.expire_time}"
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    // 通过缓存加载数据，布局测量完成后再渲染
    fun loadData() {
        // Tied to lifecycleScope, so the load, and any refresh it starts, is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch { loadDataWithCache(lotteryKey) }
    }


    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        loadingOverlay?.let {
            // It fades out over 300 ms and then restores alpha to 1 after hiding, so the next
            // showLoading makes the overlay visible at full opacity again.
            it.animate().alpha(0f).setDuration(300).withEndAction { it.visibility = View.GONE; it.alpha = 1f }.start()
        }
    }

    /**
     * 更新页脚信息：今日开奖提示、推荐码、期号、奖金池
     */
    fun updateFooterInfo(rawList: List<QLCData>) {
        if (rawList.isEmpty()) return
        // The latest draw is chosen by numeric issue number, not list order; an issue number that
        // is not numeric counts as 0 and so never wins against a numeric one.
        val latest = rawList.maxByOrNull { it.issueNo.toLongOrNull() ?: 0L } ?: return

        // 判断解析星期（用于显示"今日开奖"提示）
        val calendar = Calendar.getInstance()
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) // 1=周日...6=周五
        // This uses the device's current day of the week, not any date from the data.
        val isDrawDay = DRAW_DAYS.contains(dayOfWeek) // 2,4,6 是开奖日

        // 1. 今日开奖提示
        val tvDrawToday = findViewById<TextView>(R.id.tvDrawToday)
        tvDrawToday.visibility = if (isDrawDay) View.VISIBLE else View.GONE

        // 2. 推荐码
        val recommendRow = findViewById<View?>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // ✅ 转换为走势数据后计算推荐
            var list = java.util.ArrayList<QLCItem>()
            if (rawList.isNotEmpty()) {
                // The converted list is sorted by issue so that calculateRecommend's "last index"
                // is the newest draw.
                rawList.mapTo(list) { it.toQLCItem() }.sortBy { it.issue }
            }

            val recommend = calculateRecommend(list)
            // The next issue is the latest number plus one, cut to its last three digits: for
            // example "1099" becomes 1100, shown as "100". A non-numeric issue yields "0", which
            // is padded to "000".
            val nextIssue = (latest.issueNo.toLongOrNull()?.plus(1)?.toString() ?: "0")
                .takeLast(3).padStart(3, '0')
            displayRecommend(recommend, nextIssue)
        } else {
            recommendRow?.visibility = View.GONE
        }

        // 3. 期号 + 奖金
        val shortIssue = latest.issueNo.takeLast(3).padStart(3, '0')
        findViewById<TextView>(R.id.tvPrizeInfo).apply {
            val sb = StringBuilder()
            sb.append("第${shortIssue}期")
            // ✅ 如果有数据就显示"一等奖X注，"，没有就显示"待公布"
            if (latest.firstCount != null) {
                sb.append("一等奖${latest.firstCount}注，")
            } else {
                sb.append("奖金数据待公布，")
            }
            text = sb.toString()
        }

        // 4. 销售额
        findViewById<TextView>(R.id.tvSalesInfo).apply {
            // A sales value of 0 or less hides the sales text entirely rather than showing zero.
            text = if (latest.sales > 0) {
                "销售额${formatAmount(latest.sales)}，"
            } else ""
        }

        // 5. 奖池
        findViewById<TextView>(R.id.tvPrizePool).apply {
            text = if (latest.prizePool > 0) {
                // formatAmount already ends small amounts with 元, so the unit is only appended to
                // the 亿 and 万 forms: for example, "1.23亿" becomes "1.23亿元".
                formatAmount(latest.prizePool).let { if (it.endsWith("元")) it else it + "元" }
            } else "--"
        }



    }

    // --- 1. 显示推荐 ---
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        val zones = arrayOf("一区", "二区", "三区")
        val zoneColors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"))

        val spannable = SpannableStringBuilder()

        // ✅ 期号标题后加两个空格
        val title = "第${nextIssue}期推荐  "
        spannable.append(title)
        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Numbers are grouped by value range, not by their position in the list, and each group is
        // sorted so every zone reads in ascending order.
        val zone1 = recommend.filter { it in 1..10 }.sorted()
        val zone2 = recommend.filter { it in 11..20 }.sorted()
        val zone3 = recommend.filter { it in 21..30 }.sorted()
        val zoneNums = listOf(zone1, zone2, zone3)

        for (k in 0..2) {
            val nums = zoneNums[k]
            // Empty zones are skipped, and their separator along with them.
            if (nums.isEmpty()) continue

            // ✅ 区域与区域之间加 2个空格
            if (k > 0 && spannable.length > title.length) {
                spannable.append("  ")
            }

            val zoneStart = spannable.length
            // ✅ 区域名称后加 1个空格再接号码
            val zoneName = "${zones[k]} "
            spannable.append(zoneName)
            spannable.setSpan(ForegroundColorSpan(zoneColors[k]), zoneStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), zoneStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            for (num in nums) {
                // The filters above already restrict numbers to 1..30; this check also keeps the
                // CIRCLED lookup in bounds.
                if (num in 0..30) {
                    val numStart = spannable.length
                    spannable.append(CIRCLED[num])
                    spannable.setSpan(ForegroundColorSpan(zoneColors[k]), numStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(StyleSpan(Typeface.BOLD), numStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(RelativeSizeSpan(1.15f), numStart, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        tvRecommend.text = spannable
    }
    // ✅ 按区独立评分排序：得分 = 出现次数 * 2 + 遗漏期数
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // With no history, this fixed set of three numbers per zone is returned.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28) // 默认每区3个号码
        val freqs = IntArray(31); val lastSeen = IntArray(31);
        // lastSeen counts draws since a number last appeared; a number that never appears gets
        // data.size, the largest possible gap.
        for (i in 0..30) lastSeen[i] = data.size

        // For example, with 10 draws, a number seen 4 times including the newest draw (idx 9) gets
        // lastSeen 0 and a score of 8. A number never seen gets 0*2 + 10 = 10 and ranks above it.
        data.forEachIndexed { idx, item -> item.nums.forEach { n -> if (n in 1..30) { freqs[n]++; lastSeen[n] = data.size - 1 - idx } } }

        val candidates = (1..30).map { it to (freqs[it] * 2 + lastSeen[it]) }

        // 每区取得分最高的3个
        val z1 = candidates.filter { it.first in 1..10 }.sortedByDescending { it.second }.take(3)
        val z2 = candidates.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val z3 = candidates.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)

        return (z1.map { it.first } + z2.map { it.first } + z3.map { it.first }).sorted()
    }

    // 渲染走势数据
    fun setupDisplay(allData: List<QLCItem>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        // ✅ 根据标题栏可见性计算标题高度
        val titleH = if (titleBar.visibility != View.GONE) {
            if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyTitleBar == null || fancyTitleBar.visibility != View.VISIBLE) {
            0
        } else {
            if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
        }

        val footH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (60 * density).toInt() }
        // This must match applyBannerConfig's 35% so that the grid fills exactly the space left
        // below the banner.
        val bannerH =  if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val availH = screenH - bannerH - titleH - footH
        // For example, availH 1000 px at density 2 gives 26 dp = 52 px rows, 1000/52 = 19, minus
        // the 4 non-data rows = 15, and the result is capped at 40.
        val maxRows = ((availH / (MIN_ROW_HEIGHT_DP * density).toInt()) - 4).coerceAtMost(MAX_DISPLAY_ROWS)

        // ✅ 根据配置决定显示行数（0=按屏幕自适应）
        val displayRowCount = if (displayConfig.displayRows > 0)
            // A configured row count is limited by the data available, and both branches show at
            // least one row, even when the data is empty or the screen is tiny.
            minOf(displayConfig.displayRows, allData.size).coerceAtLeast(1)
        else
            minOf(allData.size, maxRows).coerceAtLeast(1)
        // The newest rows are kept, because allData arrives sorted by ascending issue.
        val displayData = allData.takeLast(displayRowCount)

        // Four extra row units: two for the header and two more inside the data frame. Continuing
        // the example, 15 data rows give 19 units; 1000/19 = 52 px per row, leaving 12 px over.
        val rowCount = displayRowCount + 4
        val rowHRaw = availH / rowCount
        // The issue column gets 3.5% of the width, clamped to between 18 dp and 50 dp. For
        // example, 1920 px at density 2 gives 67 px.
        val issueW = (screenW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // 统一分母为 TOTAL_WEIGHT (34)，保证所有权重单位一致
        val zoneW = (screenW - issueW).toFloat() / TOTAL_WEIGHT
        val rowHF = rowHRaw.toFloat()

        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availH rows=$rowCount rowH=$rowHRaw config=$displayConfig")

        // The leftover pixels from the integer division (12 px in the example) go to the header,
        // so header plus frame fill availH exactly: 2*52 + 12 + 17*52 = 1000.
        createHeader(rowHF * 0.65f, zoneW, issueW, rowHRaw, availH - rowHRaw * rowCount)

        // Both statistics use only the displayed rows, so the row indices in the highlight sets
        // match adapter positions.
        val hotColdNums = calculateHotCold(displayData)
        val consecutiveHighlights = calculateConsecutiveHighlights(displayData)

        recyclerView.adapter =
                QLCAdapter(
                        displayData,
                        hotColdNums,
                        consecutiveHighlights,
                        rowHF * 0.7f,
                        zoneW,
                        rowHRaw,
                        issueW,
                        displayConfig.showMissCount,
                        zoneBackgrounds,
                        hitTextColor,
                        rowConsecutiveTextColor,
                        colConsecutiveTextColor
                )

        // The frame holds the data rows plus two more row units and has a fixed height with no
        // weight, so it cannot grow or shrink with the parent.
        val totalH =(displayRowCount + 2)  * rowHRaw
        val contentFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (contentFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = totalH
            weight = 0f
        }.also { contentFrame.layoutParams = it }
        val rvParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvParams.height = totalH
        recyclerView.layoutParams = rvParams

        // Posted so the scroll runs after the new adapter is laid out. The target position lies
        // just beyond the last data row, whose index is displayData.size - 1.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size + 1)
        }

        // Each successful render ends by fading out the loading overlay.
        hideLoading()
    }

    /**
     * 计算号码间连号高亮
     * @return 同行连号集合和同列连号集合
     */
    private fun calculateConsecutiveHighlights(data: List<QLCItem>): ConsecutiveHighlights {
        val rowConsecutive = mutableSetOf<Pair<Int, Int>>()
        val colConsecutive = mutableSetOf<Pair<Int, Int>>()

        // 同行连号（号码间连号）
        for (i in data.indices) {
            // Sorting lets runs be found in one pass. For example, [3,4,5,9,10] marks 3, 4 and 5
            // in row i; the pair 9,10 is too short. A repeated number breaks a run because it is
            // not the previous number plus one.
            val nums = data[i].nums.sorted()
            var start = 0
            for (j in 1..nums.size) {
                // j runs one past the end, so a run that reaches the last number is closed without
                // a separate check. An empty number list makes the loop range 1..0, which does
                // nothing.
                if (j == nums.size || nums[j] != nums[j - 1] + 1) {
                    if (j - start >= 3) {  // ✅ 3个及以上
                        for (k in start until j) {
                            rowConsecutive.add(i to nums[k])
                        }
                    }
                    start = j
                }
            }
        }

        // 同列连号（号码在连续期数出现）
        for (num in 1..30) {
            var streak = 0
            var streakStart = -1
            for (i in data.indices) {
                // A streak counts a number found in consecutive rows. For example, if 7 appears in
                // rows 2, 3 and 4 and not in row 5, then (2,7), (3,7) and (4,7) are marked when
                // row 5 ends the streak.
                if (data[i].nums.contains(num)) {
                    if (streak == 0) streakStart = i
                    streak++
                } else {
                    if (streak >= 3) {  // ✅ 3个及以上
                        for (k in streakStart until streakStart + streak) {
                            colConsecutive.add(k to num)
                        }
                    }
                    streak = 0
                }
            }
            // A streak still open at the last row is closed here; without this step, runs reaching
            // the newest draw would never be highlighted.
            if (streak >= 3) {
                for (k in streakStart until streakStart + streak) {
                    colConsecutive.add(k to num)
                }
            }
        }

        return ConsecutiveHighlights(rowConsecutive, colConsecutive)
    }

    /**
     * 连号高亮数据
     */
    data class ConsecutiveHighlights(
        val rowHighlights: Set<Pair<Int, Int>>,  // (rowIndex, number) 同行连号
        val colHighlights: Set<Pair<Int, Int>>   // (rowIndex, number) 同列连号
    )

    /**
     * The header takes exactly two row units plus the remainder pixels passed in by setupDisplay.
     * Its issue cell, number zones, sum column and span column use the same widths and weights as
     * the adapter's rows, so the columns line up.
     */
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, rowH: Int,remainder:Int) {
        val container = findViewById<LinearLayout>(R.id.headerContainer)
        container.layoutParams.height = rowH * 2 + remainder
        container.requestLayout()

        findViewById<BorderTextView>(R.id.headerIssue).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
            }
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            requestLayout()
        }


        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 30f }
        headerMiddle.requestLayout()

        // 和值列：按 SUM_WEIGHT 分配
        findViewById<BorderTextView>(R.id.headerSumLabel).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }
            setBorderAndBackground(ZONE_BG_COLORS[3])
            requestLayout()
        }

        // 跨度列：按 SPAN_WEIGHT 分配
        findViewById<BorderTextView>(R.id.headerSpanLabel).apply {
            (layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SPAN_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT }
            setBorderAndBackground(ZONE_BG_COLORS[4])
            requestLayout()
        }

        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        /**
         * The zone-label row takes the remainder pixels, and the number row below it keeps exactly
         * rowH.
         */
        headerPositionRow.layoutParams.height = rowH + remainder
        headerPositionRow.requestLayout()

        /**
         * This is the same view as headerPositionRow. Labels go to as many children as both the
         * row and headerZoneLabels allow, so extra children or extra labels are ignored.
         */
        val headerPositionRow2 = findViewById<LinearLayout>(R.id.headerPositionRow)
        val labelCount = headerZoneLabels.size
        for (i in 0 until minOf(headerPositionRow2.childCount, labelCount)) {
            (headerPositionRow2.getChildAt(i) as? TextView)?.text = headerZoneLabels[i]
        }


        findViewById<LinearLayout>(R.id.headerNumberRow).layoutParams.height = rowH
        findViewById<LinearLayout>(R.id.headerNumberRow).requestLayout()

        val p = Paint().apply { this.textSize = textPx }
        // ✅ 缩放比例：88%宽度，最小0.3，最大2.0
        val sx = ((cellW * 0.88f) / p.measureText("00")).coerceIn(0.3f, 2.0f)

        val ids = intArrayOf(R.id.headerZone1, R.id.headerZone2, R.id.headerZone3)
        val gridColor = Color.parseColor("#CCCCCC")
        val borderColor = Color.parseColor("#333333")

        var zoneBgIdx = 0
        for (z in 0..2) {
            val layout = findViewById<LinearLayout>(ids[z])
            // Cells are rebuilt on every render, because setupDisplay runs on every refresh and
            // text size and scale depend on the new sizes.
            layout.removeAllViews()
            val textColor = ZONE_COLORS[zoneBgIdx]
            // zoneBgIdx goes up once per zone, so zone z takes colour z from both ZONE_COLORS and
            // zoneBackgrounds.
            val bgColor = zoneBackgrounds[zoneBgIdx++]
            val startNum = ZONE_START[z]

            for (i in 0..9) {
                val isFirst = (i == 0)
                val cellBg = GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(1, gridColor)
                }

                // 每区第一格左侧加一条深色分隔线
                val finalBg: Drawable = if (!isFirst) cellBg else
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply { setColor(borderColor) },
                        cellBg
                    )).apply {
                        val borderWidth = 1
                        setLayerInset(0, 0, 0, 0, 0)
                        // In the first cell of each zone the top layer is inset 1 px from the
                        // left, letting the dark bottom layer show as a zone divider line.
                        setLayerInset(1, borderWidth, 0, 0, 0)
                    }

                layout.addView(BorderTextView(this).apply {
                    // Ten cells of weight 1 share the zone's width equally, so each one matches a
                    // number column in the rows.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = "${startNum + i}"
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(textColor)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = finalBg
                    textScaleX = sx
                })
            }
        }
    }

    /**
     * It returns per-number frequencies as hotNums and miss counts as coldNums, each indexed by
     * number with slot 0 unused, plus the most and least frequent sum and span.
     */
    private fun calculateHotCold(data: List<QLCItem>): HotColdNumbers {
        val freqs = IntArray(31)
        val lastIndex = IntArray(31) { -1 }
        val sums = mutableMapOf<Int, Int>()
        val spans = IntArray(30)

        data.forEachIndexed { index, item ->
            item.nums.forEach { num -> if (num in 1..30) { freqs[num]++; lastIndex[num] = index } }
            val sum = item.nums.sum()
            sums[sum] = (sums[sum] ?: 0) + 1
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            // Span is the largest number minus the smallest; a draw with no numbers gives 0, and
            // spans outside 0..29 are not counted.
            if (span in 0..29) spans[span]++
        }
        val latestIndex = data.size - 1
        // For example, with 20 rows (latestIndex 19), a number last seen at index 15 has missed 4
        // draws, and a number never seen gets 20.
        val missCounts = IntArray(31) { num -> if (num == 0) 0 else if (lastIndex[num] == -1) data.size else latestIndex - lastIndex[num] }

        // When several sums tie, the first one inserted into the map wins, because mutableMapOf
        // keeps insertion order. An empty list falls back to 0.
        val hotSum = sums.maxByOrNull { it.value }?.key ?: 0
        val coldSum = sums.minByOrNull { it.value }?.key ?: 0
        val hotSpan = (0..29).maxByOrNull { spans[it] } ?: 0
        // Spans never seen have a count of 0, so whenever such a span exists, coldSpan is the
        // smallest span that never occurred.
        val coldSpan = (0..29).minByOrNull { spans[it] } ?: 0

        return HotColdNumbers(freqs, missCounts, hotSum, coldSum, hotSpan, coldSpan)
    }

    data class HotColdNumbers(val hotNums: IntArray, val coldNums: IntArray, val hotSum: Int, val coldSum: Int, val hotSpan: Int, val coldSpan: Int)

    private fun formatAmount(amount: Double): String {
        return when {
            // For example, 123456789 gives "1.23亿", 56789 gives "5.7万", and 999.9 gives "999元",
            // because toLong truncates.
            amount >= 100000000 -> String.format(Locale.CHINA, "%.2f亿", amount / 100000000)
            amount >= 10000 -> String.format(Locale.CHINA, "%.1f万", amount / 10000)
            else -> "${amount.toLong()}元"
        }
    }

    /**
     * The cached list is shown first, then the network list, which is drawn only if it differs
     * from the cache. Each render either draws now or parks its data for the layout listener.
     * Cache read and write run on Dispatchers.IO, and the UI work resumes on the caller's
     * main-thread scope.
     */
    suspend fun loadDataWithCache(cacheKey: String) {
        val gson = Gson()

        // 1. 先从缓存加载，立即显示（不显示加载状态）
        val cachedData = withContext(Dispatchers.IO) {
            try {
                val jsonString = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                val type = TypeToken.getParameterized(List::class.java, QLCData::class.java).type
                gson.fromJson<List<QLCData>>(jsonString, type)
            } catch (e: Exception) {
                // A missing file or unparsable JSON both count as having no cache, which makes the
                // network result always render.
                null
            }
        }

        cachedData?.let { apiList ->
            val filteredData = apiList.map { it.toQLCItem() }.sortedBy { it.issue }
            if (filteredData.isEmpty()) {
                hideLoading()
                Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // Until the content layout has a size, data is parked for the layout listener to
                // draw.
                if (isLayoutMeasured) {
                    if (displayConfig.screenMode == "half") {
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    setupDisplay(filteredData)
                    updateFooterInfo(apiList)
                } else {
                    pendingData = filteredData
                    pendingRawData = apiList
                }
                // 调度下一次刷新，销毁后不再回调
                AutoRefreshHelper.schedule(this@QLCActivity, AutoRefreshHelper.LotteryType.QLC) {
                    if (isFinishing || isDestroyed) return@schedule
                    lifecycleScope.launch {
                        loadDataWithCache(cacheKey)
                    }
                }
            }
        }

        // 2. 获取最新数据
        try {
            val newData = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(this@QLCActivity)
                val response = LotteryApi.getQLCCompat(deviceCode = deviceCode, limit = 100)
                // 更新轮播图
                try {
                    // The banner URLs are read by reflection from a field named imgs on the
                    // response; if the field is missing, inaccessible or not a list, bannerImgs
                    // becomes null.
                    val imgsField = response.javaClass.getDeclaredField("imgs")
                    imgsField.isAccessible = true
                    bannerImgs = imgsField.get(response) as? List<String>
                } catch (e: Exception) {
                    bannerImgs = null
                }
                response.list
            }
            // 更新缓存
            withContext(Dispatchers.IO) {
                try {
                    // The raw network list is written with MODE_PRIVATE, replacing the previous
                    // cache. A write failure is only logged and does not block the render below.
                    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use { stream ->
                        stream.bufferedWriter().use { writer ->
                            writer.write(gson.toJson(newData))
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "缓存写入失败", e)
                }
            }
            // This is the first point where bannerImgs from this response is available; a flipper
            // that already has children is left unchanged by loadBannerImages.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
            }

            // 3. 只在数据有变化时更新UI
            if (cachedData != newData) {
                val filteredData = newData.map { it.toQLCItem() }.sortedBy { it.issue }
                if (filteredData.isEmpty()) {
                    hideLoading()
                    Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (isLayoutMeasured) {
                        setupDisplay(filteredData)
                        updateFooterInfo(newData)
                    } else {
                        pendingData = filteredData
                        pendingRawData = newData
                    }
                    // 调度下一次刷新，销毁后不再回调
                    AutoRefreshHelper.schedule(this@QLCActivity, AutoRefreshHelper.LotteryType.QLC) {
                        if (isFinishing || isDestroyed) return@schedule
                        lifecycleScope.launch {
                            loadDataWithCache(cacheKey)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends when lifecycleScope is cancelled,
            // instead of being treated as a network error.
            if (e is CancellationException) throw e
            // 如果网络请求失败且没有缓存数据，显示错误
            if (cachedData == null) {
                hideLoading()
                Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * This listener does the same job as the anonymous listener in onCreate: it waits for a
     * non-zero contentLayout size, stores it, and flushes parked data. Here the pending rows are
     * drawn before applyBannerConfig runs.
     */
    private class LayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val activity: QLCActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w
                activity.realContentHeight = h
                activity.isLayoutMeasured = true
                activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
                activity.applyBannerConfig()
                activity.pendingRawData?.let { activity.updateFooterInfo(it); activity.pendingRawData = null }
            }
        }
    }

    /**
     * A LinearLayoutManager with vertical scrolling turned off, like the anonymous manager set up
     * in onCreate.
     */
    private class NonScrollingLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean = false
    }
}
