/*
 * Shows a full-screen trend chart for the "qlc" lottery. It first checks the local license, then
 * starts loading draw data in a coroutine. Once the content area has a real size, it sizes a
 * non-scrolling RecyclerView, a two-row header and a footer to fit that size exactly. Sizing
 * depends on that measurement, so data that arrives before the global-layout pass is held in
 * pendingData and pendingRawData, and the layout listener applies it later. setupDisplay derives
 * the row height and a 42-weight column grid, builds the header on the same widths, and passes
 * hot/cold and consecutive-number sets to QLCAdapter2, while updateFooterInfo fills the draw-day
 * badge, recommendation row and prize text from the newest issue.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QLCAdapter2
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QLCItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

class QLCActivity2 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "QLCActivity2"
        // 最多显示40行
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Floor for row height in dp; setupDisplay divides the available height by this value to
         * find how many rows can fit.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        // ===== 七乐彩布局权重：42列 =====
        // TOTAL_WEIGHT = 号码区38 + 和值2 + 跨距2 = 42（期号列宽度固定，不计入）
        const val TOTAL_WEIGHT = 42
        /**
         * Column widths are these weights times cellW = (content width − issue column) /
         * TOTAL_WEIGHT, so header and data cells share one grid; changing a weight without
         * TOTAL_WEIGHT breaks the alignment.
         */
        const val BALL_WEIGHT  = 8f   // 每个球列权重
        const val SUM_WEIGHT   = 2f
        const val SPAN_WEIGHT  = 2f

        /**
         * Indexes 0–2 colour the three number zones in the header, and createHeader also reads
         * ZONE_BG_COLORS[3] and [4] for the sum and span labels, so these arrays need five
         * entries.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),  // 深红
            Color.parseColor("#1976D2"),  // 深蓝
            Color.parseColor("#7B1FA2"),  // 深紫
            Color.parseColor("#FF6D00"),  // 橙
            Color.parseColor("#00796B")   // 青
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFEBEE"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5"),
            Color.parseColor("#FFF3E0"),
            Color.parseColor("#E0F2F1")
        )
        // 三个分区的起始号码，分区I=1-10，分区II=11-20，分区III=21-30
        val ZONE_START = intArrayOf(1, 11, 21)

        // ===== 连号高亮色 =====
        val COLOR_ROW_CONSECUTIVE  = Color.parseColor("#FFF176")
        val COLOR_COL_CONSECUTIVE  = Color.parseColor("#A5D6A7")
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")

        // 开奖日：周一/周三/周五（Calendar.DAY_OF_WEEK）
        val DRAW_DAYS = setOf(
            Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY
        )

        /**
         * The index equals the number, so CIRCLED[n] is the circled glyph for n in 0..30;
         * displayRecommend checks the range before indexing.
         */
        val CIRCLED = arrayOf(
            "⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨","⑩",
            "⑪","⑫","⑬","⑭","⑮","⑯","⑰","⑱","⑲","⑳",
            "㉑","㉒","㉓","㉔","㉕","㉖","㉗","㉘","㉙","㉚"
        )

        /**
         * Header cell backgrounds: the first is for the seven ball positions, the second for the
         * special-ball column, which also gets white text.
         */
        val COLOR_BALL_BG          = Color.parseColor("#FFFDE7")  // 浅黄
        val COLOR_SPECIAL_BALL_BG  = Color.parseColor("#FF6D00")  // 橙色（特别号）
    }

    // ── Views ─────────────────────────────────────────────────────────────────
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    /**
     * Nullable and used with ?., so showLoading and hideLoading do nothing if these views are
     * absent from the layout.
     */
    private var tvLoadingHint: TextView? = null
    private var loadingOverlay: FrameLayout? = null
    private lateinit var recyclerView: RecyclerView

    /**
     * Key handed to the loader; DisplayPrefs is loaded with the same literal.
     */
    override val lotteryKey = "qlc"

    /**
     * Public so loaded results can be parked here while isLayoutMeasured is false; the layout
     * listener consumes each one once and clears it.
     */
    var pendingData: List<QLCItem>? = null
    var pendingRawData: List<QLCData>? = null  // 接口原始数据
    /**
     * Measured size of contentLayout in px; zero until the first global layout with a positive
     * size. Every size calculation in setupDisplay and applyBannerConfig reads these values.
     */
    var realContentWidth  = 0
    var realContentHeight = 0
    var isLayoutMeasured  = false
    /**
     * Banner image URLs; applyBannerConfig loads them only when this list is non-empty.
     */
    var bannerImgs: List<String>? = null

    // ── 生命周期 ──────────────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops before any layout is inflated when the license is missing or not active; checkAuth
        // has already shown the toast.
        if (!checkAuth()) { finish(); return }

        // displayConfig must be set before applyTitleStyle and the layout listener, because both
        // read it.
        displayConfig = DisplayPrefs.load(this, "qlc")

        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_qlc2)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // Shown before the other views are looked up, so the overlay covers the screen until
        // setupDisplay ends with hideLoading.
        showLoading("数据加载中…")
        tvDate      = findViewById(R.id.tvDate)
        tvTime      = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)

        setupLicenseInfo()
        // Must run before measurement, because setupDisplay later reads the title bars' visibility
        // to decide how much height they take.
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // 禁止手动滚动，数据行位置由代码定位
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // Rows are sized to fill the visible area exactly; the user cannot scroll, and the
            // position is set only from code by the scrollToPosition call in setupDisplay.
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // With no animator, a new adapter redraws its rows at once, without fade or move effects.
        recyclerView.itemAnimator = null  // 关闭 item 动画

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    // Early passes can report a zero size; the listener stays attached until a
                    // positive size arrives, then removes itself so the block runs only once.
                    if (w <= 0 || h <= 0) return
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    // Banner sizing reads the realContentHeight stored just above, so this call
                    // has to come after those assignments.
                    applyBannerConfig()
                    val data = pendingData
                    // pendingData is cleared before setupDisplay so the same list is not drawn a
                    // second time.
                    if (data != null) {
                        pendingData = null
                        setupDisplay(data)
                    }
                    // Footer data also waits for measurement and is cleared once applied.
                    pendingRawData?.let { updateFooterInfo(it); pendingRawData = null }
                }
            }
        )

        // Loading runs while the first layout is still pending, which is why results may arrive
        // before the content size is known.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    override fun onDestroy() { super.onDestroy(); AutoRefreshHelper.cancel() }

    fun applyBannerConfig() {
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // 35% of the measured content height; setupDisplay subtracts the same amount, so the
            // two formulas must stay equal. Example: a content height of 1080 px gives a 378 px
            // banner.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            // Weight is zeroed so the fixed pixel height is used instead of a share of the
            // leftover space.
            lp.height = bannerHeight; lp.weight = 0f; flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            android.util.Log.d("QLCActivity2", "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images load only when URLs exist; with an empty list the flipper is visible but has
            // no children.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f; flipper.layoutParams = lp
        }
    }

    fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        val imgs = bannerImgs
        android.util.Log.d("QLCActivity2", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        // With no URLs, one dark placeholder is added, and only when the flipper is empty, so
        // repeated calls don't stack placeholders.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }
        // A lone placeholder is dropped when real URLs arrive, so the check below then sees an
        // empty flipper and loads the images.
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
        // 已加载过图片则跳过
        if (flipper.childCount > 0) {
            // Any other existing children mean images were loaded before; the flipper is not
            // rebuilt, so a changed URL list has no effect here.
            android.util.Log.d("QLCActivity2", "Banner已加载，跳过")
            return
        }
        imgs.forEach { url ->
            val iv = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(iv)
            // Glide is bound to the activity's lifecycle; black shows while an image loads and
            // gray shows if it fails.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            android.util.Log.d("QLCActivity2", "Glide加载图片: $url")
        }
        // 设置轮播参数（只在有多张图片时启动轮播）
        if (flipper.childCount > 1) {
            // Fading and the 4-second interval apply only with two or more images; a single image
            // stays still.
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000  // 4秒切换一次
            flipper.startFlipping()
            android.util.Log.d("QLCActivity2", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun applyTitleStyle() {
        val standardTitleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar    = findViewById<View>(R.id.fancyTitleBar)
        // Only "fancy" and "none" are special; any other value, including an unknown one, shows
        // the standard bar with its clock.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                standardTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility    = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                // In the fancy style the clock writes into the fancy bar's own date view, not into
                // tvDate.
                clockJob = ClockTextHelper.start(this,
                    findViewById<TextView>(R.id.tvDate_fan))
            }
            "none" -> {
                standardTitleBar?.visibility = View.GONE
                fancyTitleBar?.visibility    = View.GONE
            }
            else -> {
                standardTitleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility    = View.GONE
                // The standard style runs the clock in tvDate; with "none" no clock is started at
                // all.
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    // ── 授权 ──────────────────────────────────────────────────────────────────
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A null license and any status other than "active" are both rejected.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType   = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (license != null) {
            // Every type other than "vip" is labelled as a trial.
            if (license.type == "vip") {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))
            }
            try {
                // The expire time is parsed with the full date-time pattern and printed as the
                // date only; any parse failure, including a null result, falls back to the raw
                // string.
                val inF  = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val outF = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                tvExpire.text = ":" + outF.format(inF.parse(license.expire_time)!!)
            } catch (e: Exception) {
                tvExpire.text = ":" + license.expire_time
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    // ── 数据加载 ──────────────────────────────────────────────────────────────
    fun loadData() {
        // The loader runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { QLCLoadWithCache(this@QLCActivity2, lotteryKey, this@QLCActivity2).load() }
    }

    /**
     * 用接口原始数据更新页脚信息
     * 期号显示后3位，如 2026070 → 070
     */
    fun updateFooterInfo(rawList: List<QLCData>) {
        // Picks the newest issue by comparing issue numbers as numbers; a non-numeric issue counts
        // as 0 and sorts last. An empty list returns before any view changes.
        val latest = rawList.sortedByDescending { it.issueNo.toLongOrNull() ?: 0L }.firstOrNull() ?: return

        // 判断今日是否开奖
        val cal  = Calendar.getInstance()
        // The draw-day check uses the device's current weekday in its default time zone.
        val isDrawDay = cal.get(Calendar.DAY_OF_WEEK) in DRAW_DAYS
        findViewById<TextView>(R.id.tvDrawToday).visibility =
            if (isDrawDay) View.VISIBLE else View.GONE

        // 更新推荐号码
        val recommendRow = findViewById<View>(R.id.recommendRow)
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // Items are sorted in ascending issue order because calculateRecommend treats the last
            // index as the most recent draw.
            val recommend = calculateRecommend(rawList.map { it.toQLCItem() }.sortedBy { it.issue })
            // 推荐号码是下一期的，期号 = 最新期号 + 1
            val latestIssue = rawList.sortedByDescending { it.issueNo.toLongOrNull() ?: 0L }
                .firstOrNull()?.issueNo ?: "0"
            // The next issue is the latest + 1, cut to three digits. Example: 2026070 → 2026071 →
            // "071". A non-numeric issue gives 0 and prints "000".
            val nextIssue = (try { latestIssue.toLong() + 1 } catch (e: Exception) { 0L })
                .toString().takeLast(3).padStart(3, '0')
            displayRecommend(recommend, nextIssue)
        } else {
            recommendRow?.visibility = View.GONE
        }

        // 期号：取后3位（如2026070 → 070）
        val issueShort = latest.issueNo.takeLast(3).padStart(3, '0')
        findViewById<TextView>(R.id.tvPrizeInfo).text = buildString {
            append("第${issueShort}期")
            // A null first-prize count means the prize figures are not published yet.
            if (latest.firstCount != null) append("一等奖${latest.firstCount}注，")
            else append("奖金数据待公布，")
        }
        // Sales are shown only when positive; zero or negative sales give an empty string, and the
        // pool falls back to "--".
        findViewById<TextView>(R.id.tvSalesInfo).text =
            if (latest.sales > 0) "销售额${formatAmount(latest.sales)}，" else ""
        // formatAmount already ends with 元 below 10,000, but larger amounts end in 万 or 亿, so 元 is
        // appended to them. Example: 123,456,789 → "1.23亿元".
        findViewById<TextView>(R.id.tvPrizePool).text =
            if (latest.prizePool > 0) formatAmount(latest.prizePool).let { if (it.endsWith("元")) it else it + "元" } else "--"
    }

    // ── 推荐号码显示 ──────────────────────────────────────────────────────────
    /**
     * 显示推荐号码，格式：
     * 第XXX期推荐  一区 ①②③  二区 ⑪⑫⑬  三区 ㉑㉒㉓
     */
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        val tv = findViewById<TextView>(R.id.tvRecommendLabel)
        // The zone label colours repeat the first three ZONE_COLORS values.
        val zoneLabels  = arrayOf("一区", "二区", "三区")
        val zoneColors  = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )

        // 期号前缀（加粗深灰）+ 区标签（深红/蓝/紫加粗）
        // 各区推荐号分别用区颜色显示
        val sb = android.text.SpannableStringBuilder()

        val prefix = "第${nextIssue}期推荐  "
        // The prefix spans are exclusive-exclusive, so text appended later does not inherit the
        // bold gray style.
        sb.append(prefix)
        sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
            0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#333333")),
            0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // 按区归类（一区→二区→三区）
        val zones = arrayOf(
            recommend.filter { it in 1..10 }.sorted(),
            recommend.filter { it in 11..20 }.sorted(),
            recommend.filter { it in 21..30 }.sorted()
        )

        // Numbers outside 1..30 fall into no zone and are dropped, and a zone with no picks is
        // skipped together with its label. The two-space gap is added only after an earlier zone
        // has been written, so an empty first zone leaves no leading gap.
        for (zoneIdx in 0..2) {
            val zoneNos = zones[zoneIdx]
            if (zoneNos.isEmpty()) continue

            // 区间分隔（两个空格）
            if (zoneIdx > 0 && sb.length > prefix.length) sb.append("  ")

            // 区标签
            val labelStart = sb.length
            sb.append("${zoneLabels[zoneIdx]} ")
            sb.setSpan(android.text.style.ForegroundColorSpan(zoneColors[zoneIdx]),
                labelStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                labelStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            // 各推荐号（用区颜色加粗，放大1.15倍）
            for (no in zoneNos) {
                // Guards the CIRCLED index; values reaching this point are already within 1..30
                // from the zone filters.
                if (no !in 0..30) continue
                val nStart = sb.length
                sb.append(CIRCLED[no])
                sb.setSpan(android.text.style.ForegroundColorSpan(zoneColors[zoneIdx]),
                    nStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    nStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(android.text.style.RelativeSizeSpan(1.15f),
                    nStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        tv.text = sb
    }

    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // With no history, a fixed set of nine numbers, three per zone, is returned.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)
        // lastMiss starts at data.size for numbers never drawn; for a draw at index idx it becomes
        // data.size − 1 − idx, the number of later draws. Example: with 10 draws, a number last
        // seen at idx 7 has a miss of 2.
        val hotCount = IntArray(31); val lastMiss = IntArray(31) { data.size }
        data.forEachIndexed { idx, item ->
            item.nums.forEach { n ->
                if (n in 1..30) { hotCount[n]++; lastMiss[n] = data.size - 1 - idx }
            }
        }
        // Score = 2 × appearances + draws since last seen. Example: 3 hits with the last at idx 7
        // of 10 scores 3×2 + 2 = 8, while a never-drawn number scores 0 + 10 = 10 and ranks
        // higher.
        val scores = (1..30).map { it to hotCount[it] * 2 + lastMiss[it] }
        // 按区各取3个
        val z1 = scores.filter { it.first in 1..10  }.sortedByDescending { it.second }.take(3)
        val z2 = scores.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val z3 = scores.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)
        // Takes the top three scores per zone, nine in all, and returns them in ascending order;
        // sortedByDescending is stable, so on a tie the lower number comes first.
        return (z1 + z2 + z3).map { it.first }.sorted()
    }

    // ── 正文显示 ─────────────────────────────────────────────────────────────
    fun setupDisplay(allData: List<QLCItem>) {
        val contentW = realContentWidth
        val contentH = realContentHeight
        val density  = resources.displayMetrics.density

        // ── 顶栏实测高度 ──
        val titleBar     = findViewById<View>(R.id.titleBar)
        val fancyTitleBar= findViewById<View>(R.id.fancyTitleBar)
        // Uses a bar's real height when it has been laid out, otherwise an estimate of 50 dp or 56
        // dp. The standard bar counts unless it is GONE, the fancy bar only when VISIBLE, and with
        // neither the height is 0.
        val titleBarH = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        // ── 底部栏实测高度 ──
        val footerBar  = findViewById<View>(R.id.footerBar)
        // The footer falls back to 60 dp when it has not been measured yet.
        val footerBarH = if (footerBar.height > 0) footerBar.height else (60 * density).toInt()

        // Must match the 35% banner height set in applyBannerConfig, or the table overlaps the
        // banner or leaves a gap.
        val bannerH = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0
        // 可用高度 = 总 - Banner - 顶栏 - 底部栏
        val availH = contentH - bannerH - titleBarH - footerBarH

        // ── 根据最小行高反算最大可显示行数 ──
        // 列头占用 2 行（位置+数字），最多显示行数 = availH/minRow - 2 - 2缓冲
        val minRowH   = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Four rows are reserved: two header rows and two spare rows. Example: density 2 and
        // availH 1000 give minRowH 52 and 1000/52 − 4 = 15 rows; a small screen can make this
        // negative.
        val maxRows   = (availH / minRowH) - 4
        val cappedMax = minOf(maxRows, MAX_DISPLAY_ROWS)

        // A positive displayRows from the settings overrides the height limit and is capped only
        // by the data size; otherwise the fitted count is used. Either way at least one row is
        // shown, even with empty data.
        val rows = if (displayConfig.displayRows > 0)
            minOf(displayConfig.displayRows, allData.size).coerceAtLeast(1)
        else minOf(allData.size, cappedMax).coerceAtLeast(1)

        // Keeps the last rows of allData.
        val displayData = allData.takeLast(rows)
        // totalRows counts the same four reserved rows. rowH = availH / totalRows rounds down, so
        // 1000 / 19 = 52 leaves 12 px, which are handed to the header.
        val totalRows   = rows + 2 + 2  // 数据行 + 列头2行 + 缓冲2行

        // ── rowH：向下取整，保证 totalRows*rowH <= availH ──
        val rowH = availH / totalRows  // 整数除法自动向下取整

        // issueW：按比例，范围 18~50dp
        val issueW = (contentW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())

        // cellW 用浮点保留精度，各列宽之和 = contentW - issueW
        val totalW  = contentW.toFloat()
        // issueW is 3.5% of the width, clamped to 18–50 dp, and the rest is split by weight
        // without rounding. Example: 1920 px wide at density 2 gives issueW 67 and cellW (1920 −
        // 67)/42 ≈ 44.1 px.
        val cellW   = (totalW - issueW) / TOTAL_WEIGHT   // 列宽，float，小数部分不丢失
        // Cell text is 70% of the row height, while the header uses 65%.
        val textPx  = rowH * 0.70f

        android.util.Log.d(TAG, "screen=${contentW}x${contentH} availH=$availH rows=$totalRows rowH=$rowH config=$displayConfig")

        // The last argument is the pixels left over from rounding rowH down; createHeader adds
        // them to the header, so header plus data area fill availH exactly: rowH×(rows+4) +
        // remainder.
        createHeader(rowH * 0.65f, cellW, issueW, rowH, availH - rowH * totalRows)

        // Both sets are computed on displayData only, so hot counts, misses and highlights reflect
        // just the visible rows.
        val hotCold = calculateHotCold(displayData)
        // 计算连号高亮集合（预计算一次，传给Adapter）
        val consecutiveHighlights = calculateConsecutiveHighlights(displayData)
        recyclerView.adapter = QLCAdapter2(
            data         = displayData,
            hotCold      = hotCold,
            highlights   = consecutiveHighlights,
            cellTextSizePx     = textPx,
            cellWidthPx        = cellW,
            rowHeightPx        = rowH,
            issueColumnWidthPx = issueW,
            showMissCount      = displayConfig.showMissCount
        )

        // 数据区高度 = (数据行 + 2) × rowH
        val dataH = rowH * (rows + 2)
        // The frame and the RecyclerView both get the fixed height rowH × (rows + 2): the data
        // rows plus the two spare rows.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val frameLp = dataFrame.layoutParams as LinearLayout.LayoutParams
        frameLp.height = dataH; frameLp.weight = 0f
        dataFrame.layoutParams = frameLp
        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = dataH
        recyclerView.layoutParams = rvLp

        recyclerView.post {
            // Posted so it runs after the new adapter and heights have been laid out, bringing
            // position displayData.size + 1 into view.
            recyclerView.scrollToPosition(displayData.size + 1)
        }

        // The overlay hides only at the end of a completed setupDisplay; a load that never reaches
        // this point leaves it on screen.
        hideLoading()
    }

    // ── 连号高亮计算 ─────────────────────────────────────────────────────────
    /**
     * 两个集合：
     * - rowHighlights: 同行连续3号 → (rowIdx, ballValue) 集合
     * - colHighlights: 同列连续3期 → (rowIdx, ballValue) 集合
     */
    data class ConsecutiveHighlights(
        val rowHighlights: Set<Pair<Int, Int>>,  // (行index, 号码)
        val colHighlights: Set<Pair<Int, Int>>   // (行index, 号码)
    )

    private fun calculateConsecutiveHighlights(data: List<QLCItem>): ConsecutiveHighlights {
        val rowSet = mutableSetOf<Pair<Int, Int>>()
        val colSet = mutableSetOf<Pair<Int, Int>>()

        // 横向连号：同行有3个或以上连续号码（如01,02,03）
        // 标准：连续3个或以上才算（04,05 只有2个不算，01,02,03 才算）
        data.forEachIndexed { rowIdx, item ->
            val sorted = item.nums.sorted()
            // Walks the sorted numbers and closes a run wherever the next number is not the
            // previous + 1; i == size closes the final run. Example: 1,2,3,7,8 marks 1, 2 and 3
            // and skips 7,8, a run of only 2. A repeated number breaks a run.
            var groupStart = 0
            for (i in 1..sorted.size) {
                val isEnd = i == sorted.size || sorted[i] != sorted[i - 1] + 1
                if (isEnd) {
                    val groupLen = i - groupStart
                    if (groupLen >= 3) {
                        for (j in groupStart until i) rowSet.add(rowIdx to sorted[j])
                    }
                    groupStart = i
                }
            }
        }

        // 纵向连号：同列（同一号码）连续3期或以上
        for (ball in 1..30) {
            // Counts consecutive rows that contain the ball; when a row without it ends a run of 3
            // or more, every row in that run is marked. Example: the ball in rows 4, 5 and 6 but
            // not in row 7 marks rows 4–6.
            var consecutive = 0
            var groupStart  = -1
            for (rowIdx in data.indices) {
                if (ball in data[rowIdx].nums) {
                    if (consecutive == 0) groupStart = rowIdx
                    consecutive++
                } else {
                    if (consecutive >= 3) {
                        for (j in groupStart until groupStart + consecutive)
                            colSet.add(j to ball)
                    }
                    consecutive = 0
                }
            }
            // 末尾检查
            if (consecutive >= 3) {
                // Handles a run that reaches the last row, which the loop above never closes.
                for (j in groupStart until groupStart + consecutive)
                    colSet.add(j to ball)
            }
        }

        /**
         * Row indices are positions in the list passed in, which setupDisplay supplies as
         * displayData.
         */
        return ConsecutiveHighlights(rowSet, colSet)
    }

    // ── 头部 ─────────────────────────────────────────────────────────────────
    // 双层表头：号码1~7+特别号，以及分区I(1~10)、分区II(11~20)、分区III(21~30)
    //
    // cellW = float 列宽（像素），不截断
    // 各列权重之和 = TOTAL_WEIGHT，列宽 = cellW * 权重
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        // ── 固定高度（所有行强制填满，多余像素分配给最后一行）──
        findViewById<LinearLayout>(R.id.headerContainer).let { v ->
            v.layoutParams.height = rowH * 2 + remainder; v.requestLayout()
        }
        // The container gets two rows plus the remainder, and the position row below gets rowH +
        // remainder, so the two inner rows add up to the container height.
        val headerIssueW = issueW

        // ── 上行 ─────────────────────────────────────
        // 期号固定区，宽度 = issueW（与数据行期号列精确对齐）
        findViewById<BorderTextView>(R.id.headerIssue).let { v ->
            (v.layoutParams as LinearLayout.LayoutParams)
                .apply { width = headerIssueW; height = ViewGroup.LayoutParams.MATCH_PARENT; weight = 0f }
            // 清除行距和内边距，让文字精确居中
            v.includeFontPadding = false
            v.setPadding(0, 0, 0, 0)
            v.requestLayout()
        }
        // 号码区权重 = 38
        findViewById<LinearLayout>(R.id.headerMiddle).let { v ->
            (v.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = BALL_WEIGHT * 4 + SUM_WEIGHT + SPAN_WEIGHT + 2 }; v.requestLayout()
        }
        // 单列标签
        findViewById<BorderTextView>(R.id.headerSumLabel).let { v ->
            (v.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SUM_WEIGHT; height = ViewGroup.LayoutParams.MATCH_PARENT }
            // The sum and span labels take the fourth and fifth background colours, after the
            // three zone colours.
            v.setBorderAndBackground(ZONE_BG_COLORS[3]); v.requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).let { v ->
            (v.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = SPAN_WEIGHT; height = ViewGroup.LayoutParams.MATCH_PARENT }
            v.setBorderAndBackground(ZONE_BG_COLORS[4]); v.requestLayout()
        }

        // ── 下行 ─────────────────────────────────────
        findViewById<LinearLayout>(R.id.headerPositionRow).let { v ->
            v.layoutParams.height = rowH + remainder; v.requestLayout()
        }
        findViewById<LinearLayout>(R.id.headerNumberRow).let { v ->
            v.layoutParams.height = rowH; v.requestLayout()
        }

        // 号码1~7球 + 特别号
        val headerBalls = findViewById<LinearLayout>(R.id.headerBalls)
        headerBalls.removeAllViews()
        val dpW = 1  // 边框宽度
        val borderColor = android.graphics.Color.parseColor("#CCCCCC")
        val labelTextColor = android.graphics.Color.parseColor("#333333")
        val ballLabels = arrayOf("1","2","3","4","5","6","7","特")
        // Seven ball positions plus the special column, each with weight 1 inside headerBalls; the
        // last cell uses the special colours.
        for (i in 0 until 8) {
            val isSpecial = i == 7
            val ballBg   = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
            val textClr  = if (isSpecial) android.graphics.Color.WHITE else android.graphics.Color.parseColor("#333333")
            val bg = android.graphics.drawable.GradientDrawable().apply { setColor(ballBg); setStroke(dpW, borderColor) }
            // The first cell layers a dark fill under its background, inset 1 px on the left,
            // which leaves a 1 px dark line at its left edge.
            val finalBg = if (i == 0) {
                android.graphics.drawable.LayerDrawable(arrayOf(
                    android.graphics.drawable.GradientDrawable().apply { setColor(labelTextColor) }, bg))
                    .apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }
            } else bg
            headerBalls.addView(BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = ballLabels[i]; setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(textClr); setTypeface(null, android.graphics.Typeface.BOLD)
                gravity = android.view.Gravity.CENTER; maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = finalBg
            })
        }

        // 1~30数字分区行：textScaleX 补偿，让"30"占满格宽
        // 用实际画笔测量"00"宽度，动态算 textScaleX 补偿比例
        // 目标：字占格宽 88%
        val paint = android.graphics.Paint()
        paint.textSize = textPx
        // Two zeros are measured as the widest two-digit label at this text size.
        val testW = paint.measureText("00")   // 最宽两位数的绘制像素
        val targetW = cellW * 0.88f
        // Horizontal stretch that makes labels fill 88% of a cell, clamped to 0.3–2. Example:
        // cellW 44 gives a target of 38.7 px; if "00" measures 30 px, scaleX ≈ 1.29.
        val perfectScaleX = (targetW / testW).coerceIn(0.3f, 2f)

        val zoneContainers = intArrayOf(R.id.headerZone1, R.id.headerZone2, R.id.headerZone3)
        for (z in 0 until 3) {
            val container = findViewById<LinearLayout>(zoneContainers[z])
            container.removeAllViews()
            val textColor   = ZONE_COLORS[z]
            val bgColor     = ZONE_BG_COLORS[z]
            val zoneStart   = ZONE_START[z]
            // Each zone gets ten cells numbered from ZONE_START, so the zones show 1–10, 11–20 and
            // 21–30, and each zone's first cell gets the same 1 px dark left edge.
            for (i in 0 until 10) {
                val isFirst = i == 0
                val bg = android.graphics.drawable.GradientDrawable().apply { setColor(bgColor); setStroke(dpW, borderColor) }
                val finalBg = if (isFirst) {
                    android.graphics.drawable.LayerDrawable(arrayOf(
                        android.graphics.drawable.GradientDrawable().apply { setColor(labelTextColor) }, bg))
                        .apply { setLayerInset(0,0,0,0,0); setLayerInset(1,1,0,0,0) }
                } else bg
                container.addView(BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    text = "${zoneStart + i}"
                    setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(textColor); gravity = android.view.Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = finalBg; this.textScaleX = perfectScaleX
                })
            }
        }
    }

    // ── 热冷/遗漏 ─────────────────────────────────────────────────────────────
    data class HotColdNumbers(
        val hotNums: IntArray, val coldNums: IntArray,
        val hotSum: Int, val coldSum: Int, val hotSpan: Int, val coldSpan: Int
    )

    private fun calculateHotCold(data: List<QLCItem>): HotColdNumbers {
        /**
         * lastMiss holds the last index at which a number was seen, or −1 if never. spanCount
         * covers spans 0..29, and larger spans are not counted.
         */
        val hotCount = IntArray(31); val lastMiss = IntArray(31) { -1 }
        val sumCount = mutableMapOf<Int, Int>(); val spanCount = IntArray(30)

        data.forEachIndexed { idx, item ->
            item.nums.forEach { n -> if (n in 1..30) { hotCount[n]++; lastMiss[n] = idx } }
            // Counts draws per sum; sums are not limited to any range.
            val sum = item.nums.sum(); sumCount[sum] = (sumCount[sum] ?: 0) + 1
            // 跨距：最大号 - 最小号
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            if (span in 0..29) spanCount[span]++
        }
        val last = data.size - 1
        /**
         * Miss is the number of draws since a number was last seen: last − index, data.size if
         * never seen, and 0 for the unused slot 0. Example with 10 draws: seen at index 9 gives 0,
         * at index 6 gives 3.
         */
        val miss = IntArray(31) { n -> if (n == 0) 0 else if (lastMiss[n] == -1) data.size else last - lastMiss[n] }
        /**
         * hotSum and coldSum are the most and least frequent sums; hotSpan and coldSpan do the
         * same over 0..29, where spans never seen count 0 and so often win coldSpan. On a tie, the
         * first key or span met wins, and empty data gives 0 throughout.
         */
        return HotColdNumbers(hotCount, miss,
            sumCount.maxByOrNull { it.value }?.key ?: 0,
            sumCount.minByOrNull { it.value }?.key ?: 0,
            (0..29).maxByOrNull { spanCount[it] } ?: 0,
            (0..29).minByOrNull { spanCount[it] } ?: 0)
    }

    /**
     * 1_0000_0000 is 100,000,000 (亿) and 1_0000 is 10,000 (万). Examples: 56,789 → "5.7万"; 999.9 →
     * "999元", cut by toLong.
     */
    private fun formatAmount(amount: Double): String = when {
        amount >= 1_0000_0000 -> "%.2f亿".format(Locale.CHINA, amount / 1_0000_0000)
        amount >= 1_0000      -> "%.1f万".format(Locale.CHINA, amount / 1_0000)
        else                  -> "${amount.toLong()}元"
    }

    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1, so a later
     * showLoading shows it fully opaque.
     */
    fun hideLoading() {
        loadingOverlay?.let {
            it.animate().alpha(0f).setDuration(300)
                .withEndAction { it.visibility = android.view.View.GONE; it.alpha = 1f }
                .start()
        }
    }

    private class ContentLayoutListener(private val contentLayout: LinearLayout, private val activity: QLCActivity2) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val w = contentLayout.width; val h = contentLayout.height
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth = w; activity.realContentHeight = h; activity.isLayoutMeasured = true
                activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
                activity.applyBannerConfig()
                activity.pendingRawData?.let { activity.updateFooterInfo(it); activity.pendingRawData = null }
            }
        }
    }

    private class NonScrollingLayoutManager(activity: QLCActivity2) : LinearLayoutManager(activity) {
        override fun canScrollVertically() = false
    }
}
