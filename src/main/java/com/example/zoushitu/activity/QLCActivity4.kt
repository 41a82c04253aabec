/*
 * Shows a fixed-height, non-scrolling trend chart for the "qlc" lottery, with a two-row header, a
 * fixed number of draw rows and a footer with prize, sales, prize-pool and recommendation text.
 * onCreate checks the local license, builds the screen and starts loadWithCache, which renders
 * cached JSON first and then the network result. Nothing is drawn until a one-shot layout listener
 * has recorded the content container's real size; data that arrives earlier waits in pendingData
 * and pendingRawData. setupDisplay splits the measured height into equal integer rows, sizes the
 * header and list from it, and passes precomputed hot/cold and run-highlight tables to
 * QLCAdapter4.
 */
package com.example.zoushitu.activity

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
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
import com.example.zoushitu.adapter.QLCAdapter4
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

class QLCActivity4 : BaseLotteryActivity() {

    /**
     * Also serves as the cache key, so cached draws are read from and written to the app-private
     * file "cache_qlc.json".
     */
    override val lotteryKey = "qlc"

    /**
     * These four views are assigned in onCreate after setContentView and before anything reads
     * them.
     */
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Nullable and reached only through safe calls, so showLoading and hideLoading do nothing if
     * the layout has no overlay.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    // ★banner图片列表
    private var bannerImgs: List<String>? = null

    // ★内容区真实尺寸（布局完成后测量）
    private var realContentWidth: Int = 0
    /**
     * Zero until the layout listener sees a non-zero size; setupDisplay and applyBannerConfig read
     * it, and every call to them is gated on isLayoutMeasured.
     */
    private var realContentHeight: Int = 0
    /**
     * Set once, by the layout listener. It decides whether loadWithCache renders at once or
     * stashes the data.
     */
    private var isLayoutMeasured: Boolean = false

    // ★待排队的数据（尺寸就绪前暂存）
    private var pendingRawData: List<QLCData>? = null
    /**
     * The two pending lists are written together in loadWithCache and flushed together; the
     * listener renders only when both are non-null.
     */
    private var pendingData: List<QLCItem>? = null

    /**
     * In ZONE_COLORS and ZONE_BG_COLORS, indices 0 to 2 belong to the three number zones that
     * start at ZONE_START; createHeader uses background indices 3 and 4 for the sum and span
     * columns.
     */
    companion object {
        private const val TAG = "QLCActivity4"
        /**
         * Smallest row height, in dp, that the automatic row count may produce. It is multiplied
         * by display density in setupDisplay.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound for the automatic row count only. An explicit displayRows setting is not
         * capped by it.
         */
        private const val MAX_DISPLAY_ROWS = 40
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#FF6D00"),
            Color.parseColor("#00796B")
        )
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFEBEE"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5"),
            Color.parseColor("#FFF3E0"),
            Color.parseColor("#E0F2F1")
        )
        /**
         * First number of each zone, so zone zi covers ZONE_START[zi] to ZONE_START[zi] + 9, which
         * gives 1 to 30 in total.
         */
        val ZONE_START = intArrayOf(1, 11, 21)
        val COLOR_ROW_CONSECUTIVE = Color.parseColor("#FFF176")
        val COLOR_COL_CONSECUTIVE = Color.parseColor("#A5D6A7")
        val COLOR_BOTH_CONSECUTIVE = Color.parseColor("#FFB74D")

        // 列权重常量
        const val SUM_WEIGHT = 2f
        const val SPAN_WEIGHT = 2f
        const val BALL_WEIGHT = 8f
        /**
         * Compared with Calendar.DAY_OF_WEEK of the device's current time to decide whether the
         * "draw today" label is visible.
         */
        val DRAW_DAYS = setOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY)

        /** 统一权重总数 = 号码区(38) + SUM_WEIGHT(2) + SPAN_WEIGHT(2) = 42 */
        const val TOTAL_WEIGHT = 42
        /**
         * Indexed directly by ball number in displayRecommend, which checks the range 0..30 before
         * indexing.
         */
        val CIRCLED = QLCActivity.CIRCLED

        // 号码区域底纹颜色
        val COLOR_BALL_BG = Color.parseColor("#FFFDE7")
        val COLOR_SPECIAL_BALL_BG = Color.parseColor("#FF6D00")//特别号颜色
    }

    /**
     * The order matters: the license check runs before any view work, and displayConfig must be
     * loaded before applyTitleStyle and setupDisplay read titleStyle, screenMode and displayRows.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active local license the activity closes at once, after checkAuth has shown
        // its toast.
        if (!checkAuth()) { finish(); return }

        // ★启动时加载显示配置
        displayConfig = DisplayPrefs.load(this, "qlc")

        // ★全屏并保持屏幕常亮
        @Suppress("DEPRECATION")
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // Each findViewById call below depends on this layout having been set first.
        setContentView(R.layout.activity_qlc2)

        // ★设置二维码浮动层
        setupQrOverlay()

        // ★从布局文件获取loadingOverlay（已在activity_qlc2中定义）
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay finishes or loadWithCache gives up with an
        // empty or failed load.
        showLoading("数据加载中…")

        tvDate  = findViewById(R.id.tvDate)
        tvTime  = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        // ★左上角显示样式
        tvTime.text = "样式4"

        setupLicenseInfo()

        // ★根据titleStyle切换标题栏显示
        applyTitleStyle()

        // The layout manager refuses vertical scrolling, so the rows shown are exactly the ones
        // setupDisplay sizes to fit the container.
        recyclerView = findViewById(R.id.recyclerView)
        // ★自定义布局管理器：禁止手动滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // Fixed size and no item animator keep the precomputed row heights from changing or
        // animating when a new adapter is set on refresh.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // ★内容区布局完成后记录真实尺寸，并处理暂存的数据
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The container has no size until its first layout pass. This listener waits for a
        // non-zero width and height, then removes itself so the measurement and flush happen only
        // once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // An early pass with zero size is ignored and the listener stays registered for
                // the next pass.
                if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = contentLayout.width
                realContentHeight = contentLayout.height
                isLayoutMeasured = true
                val items = pendingData
                val rawList = pendingRawData
                // Pending data is rendered only when both lists were stashed. setupDisplay runs
                // before the banner is configured, which is safe because setupDisplay works out
                // the banner height itself from realContentHeight.
                if (items != null && rawList != null) {
                    setupDisplay(items)
                    updateFooterInfo(rawList)
                    pendingData = null
                    pendingRawData = null
                }
                applyBannerConfig()
            }
        })

        // Data loading starts right away, in parallel with layout. Whichever finishes second
        // triggers the first render.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.QLC)
    }

    // ★titleStyle 切换（fancy/none/其他）
    private fun applyTitleStyle() {
        // Both bars are looked up as nullable, so a layout that lacks one of them is tolerated.
        val titleBar: android.view.View? = findViewById(R.id.titleBar)
        val fancyTitleBar: android.view.View? = findViewById(R.id.fancyTitleBar)
        // "fancy" shows the two-layer bar and runs the clock in its date view, "none" hides both
        // bars and starts no clock, and any other value shows the normal bar with the clock in
        // tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyTitleBar?.visibility = android.view.View.VISIBLE
                val tvStyleInfo = findViewById<TextView?>(R.id.tvFancyStyleInfo)
                tvStyleInfo?.text = "样式4"
                val tvFancyDate = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvFancyDate)
            }
            "none" -> {
                titleBar?.visibility = android.view.View.GONE
                fancyTitleBar?.visibility = android.view.View.GONE
            }
            else -> {
                titleBar?.visibility = android.view.View.VISIBLE
                fancyTitleBar?.visibility = android.view.View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /**
     * Cancels the scheduled refresh that loadWithCache sets up after each render, so it can't
     * reload data into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AutoRefreshHelper.cancel()
    }

    /** ★根据displayConfig.screenMode控制Banner显示，并应用真实尺寸 */
    private fun applyBannerConfig() {
        // Leaves the banner alone when the layout has no bannerFlipper.
        val bannerFlipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // 半屏模式：Banner占中上区域，高度= 0.35 * 内容区高度（给数据区留65%）
            val bannerH = (realContentHeight * 0.35f).toInt()
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerH
            // A weight of zero makes the LinearLayout use the fixed height instead of sharing
            // leftover space.
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // ★动态加载Banner图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // 全屏模式：隐藏Banner，数据区占满
            bannerFlipper.visibility = View.GONE
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /** ★用Glide动态加载Banner图片到ViewFlipper */
    private fun loadBannerImages(flipper: ViewFlipper) {
        // The field is copied to a local so that the null check and the loop see the same list
        // even if a later fetch replaces it.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 没有图片时，添加占位图
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E")) // 深蓝背景占位
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(placeholder)
            }
            return
        }
        // A lone placeholder is removed so real images can replace it. Any other existing children
        // mean images were already added, so a later list is not applied.
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return // 已经加载过，跳过
        }
        imgs.forEach { url ->
            val img = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // Each view is added before Glide starts loading into it. It shows the black
            // placeholder until loading finishes and the gray color on failure.
            flipper.addView(img)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(img)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // ★启动轮播
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000 // 每张图停留4秒
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Only a license that exists and has status "active" passes. Any other status, or no
        // stored license, fails.
        val ok = license != null && license.status == "active"
        if (!ok) {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        }
        return ok
    }

    @SuppressLint("SetTextI18n")
    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)

        if (license != null) {
            // 显示授权类型
            if (license.type == "vip") {
                tvType.text = "(VIP)"
                tvType.setTextColor(Color.parseColor("#FFD700"))  // 金色
            } else {
                tvType.text = "(试用)"
                tvType.setTextColor(Color.parseColor("#FF9800"))  // 橙色
            }
            // 显示到期时间
            try {
                // The stored expiry is parsed as a full timestamp and shown as its date part only.
                // Any parse failure, including a null result hitting the !!, falls back to the raw
                // string.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val sdf2 = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val expireDate = sdf.parse(license.expire_time)
                tvExpire.text = ":" + sdf2.format(expireDate!!)
            } catch (e: Exception) {
                tvExpire.text = ":" + license.expire_time
            }
        } else {
            tvType.text = "(未授权)"
            tvType.setTextColor(Color.parseColor("#FF5252"))
            tvExpire.text = ""
        }
    }

    /**
     * ★加载数据（带缓存）
     */
    private fun loadData() {
        // ★先读文件缓存并显示，再请求API（见下方 loadWithCache(cacheKey)）
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }


    @SuppressLint("SetTextI18n")
    private fun updateFooterInfo(rawList: List<QLCData>) {
        // ★按期号降序排列（最新期在前）
        val sorted = rawList.sortedByDescending { it.issueNo.toLongOrNull() ?: 0L }
        // With an empty list the footer keeps whatever text it had before.
        val latest = sorted.firstOrNull() ?: return

        // ★开奖提示 + 推荐号码
        val isDrawDay = DRAW_DAYS.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
        findViewById<TextView>(R.id.tvDrawToday).visibility =
            if (isDrawDay) View.VISIBLE else View.GONE

        val recommendRow = findViewById<View?>(R.id.recommendRow) // 布局中可能不存在
        if (displayConfig.showRecommend) {
            recommendRow?.visibility = View.VISIBLE
            // The recommendation input is sorted oldest to newest, because calculateRecommend
            // measures how long ago a number appeared from the end of its list.
            val items = rawList.map { it.toQLCItem() }.sortedBy { it.issue }
            val recommended = calculateRecommend(items)
            // Example: latest issue "1099" gives 1100 and shows as "100". A non-numeric issue
            // gives "0", shown as "000".
            val nextIssue = (sorted.firstOrNull()?.issueNo?.toLongOrNull()?.plus(1)?.toString() ?: "0").takeLast(3).padStart(3, '0')
            displayRecommend(recommended, nextIssue)
        } else {
            recommendRow?.visibility = View.GONE
        }

        // Only the last three characters of the issue are shown, left-padded with zeros.
        val displayLatest = latest.issueNo.takeLast(3).padStart(3, '0')
        // ★开奖信息
        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val prizeText = StringBuilder("第${displayLatest}期")
        // A null firstCount means prize data has not been published yet. A count of zero is still
        // shown as a number.
        if (latest.firstCount != null) {
            prizeText.append("一等奖${latest.firstCount}注，")
        } else {
            prizeText.append("奖金数据待公布，")
        }
        tvPrizeInfo.text = prizeText.toString()

        // ★销售额
        val tvSalesInfo = findViewById<TextView>(R.id.tvSalesInfo)
        if (latest.sales > 0) {
            tvSalesInfo.text = "销售额${formatAmount(latest.sales)}，"
        } else {
            tvSalesInfo.text = ""
        }

        // ★奖池
        val tvPrizePool = findViewById<TextView>(R.id.tvPrizePool)
        if (latest.prizePool > 0) {
            val pool = latest.prizePool
            // formatAmount adds the 元 unit only below 10,000, so the unit is appended here to the
            // 万 and 亿 forms.
            tvPrizePool.text = formatAmount(pool).let { if (it.endsWith("元")) it else it + "元" }
        } else {
            tvPrizePool.text = "--"
        }
    }

    @SuppressLint("SetTextI18n")
    private fun displayRecommend(recommend: List<Int>, nextIssue: String) {
        // ★分区推荐：每区3个，共9个
        val label = findViewById<TextView>(R.id.tvRecommendLabel)
        val zoneNames = arrayOf("一区", "二区", "三区")
        val zoneColors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )

        // The built text looks like the example below. Each span covers only the characters
        // appended just before it, so spans from different zones never overlap.
        val sb = SpannableStringBuilder()
        // "第XXX期推荐  一区 ①②③  二区 ④⑤⑥  三区 ⑦⑧⑨"
        val prefix = "第${nextIssue}期推荐  "
        sb.append(prefix)
        sb.setSpan(
            StyleSpan(Typeface.BOLD), 0, prefix.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(
            ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // 按区域分组：一区 1-10，二区 11-20，三区 21-30
        val zone1 = recommend.filter { it in 1..10 }.sorted()
        val zone2 = recommend.filter { it in 11..20 }.sorted()
        val zone3 = recommend.filter { it in 21..30 }.sorted()
        val zones = listOf(zone1, zone2, zone3)

        for (i in zones.indices) {
            val numbers = zones[i]
            if (numbers.isEmpty()) continue  // ★跳过空区

            // The two-space gap is added only when some zone text already follows the prefix, so a
            // skipped first zone leaves no leading gap.
            if (i > 0 && sb.length > prefix.length) {
                sb.append("  ")
            }
            val prefixStart = sb.length
            sb.append("${zoneNames[i]} ")
            sb.setSpan(
                ForegroundColorSpan(zoneColors[i]),
                prefixStart, sb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            sb.setSpan(
                StyleSpan(Typeface.BOLD), prefixStart, sb.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            for (n in numbers) {
                // Guards the CIRCLED lookup. The zone filters above already limit values to 1..30.
                if (n >= 0 && n < 31) {
                    val start = sb.length
                    sb.append(CIRCLED[n])
                    sb.setSpan(
                        ForegroundColorSpan(zoneColors[i]), start, sb.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sb.setSpan(
                        StyleSpan(Typeface.BOLD), start, sb.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sb.setSpan(
                        RelativeSizeSpan(1.15f), start, sb.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        label.text = sb
    }

    /**
     * 按区推荐：每区选3个号码，共9个
     * 区规则：一区(1-10), 二区(11-20), 三区(21-30)
     */
    private fun calculateRecommend(data: List<QLCItem>): List<Int> {
        // Without history, a fixed set of nine numbers is returned, three per zone.
        if (data.isEmpty()) return listOf(3, 5, 8, 12, 15, 18, 22, 25, 28)

        val freq = IntArray(31)
        // Starts every number at data.size, the value for "never seen". Because rows are scanned
        // oldest to newest, the last write leaves the number of rows since the most recent
        // appearance.
        val lastAppear = IntArray(31) { data.size }

        data.forEachIndexed { index, item ->
            item.nums.forEach { n ->
                if (n in 1..30) {
                    freq[n]++
                    lastAppear[n] = data.size - 1 - index
                }
            }
        }

        // 计算分数：频率*2 + 遗漏值
        val scored = (1..30).map { num ->
            Pair(num, freq[num] * 2 + lastAppear[num])
        }

        // 按分区选号（每区前3名）
        val zone1 = scored.filter { it.first in 1..10  }.sortedByDescending { it.second }.take(3)
        val zone2 = scored.filter { it.first in 11..20 }.sortedByDescending { it.second }.take(3)
        val zone3 = scored.filter { it.first in 21..30 }.sortedByDescending { it.second }.take(3)

        return (zone1 + zone2 + zone3).map { it.first }.sorted()
    }

    /**
     * ★布局完全由数据行数决定，精确计算，零冗余空间。
     * displayRows 配置 → rows=displayRows → 截取最后 displayRows 期数据展示
     * displayRows=0(自动) → rows=自动计算
     */
    private fun setupDisplay(allData: List<QLCItem>) {
        // Called only after isLayoutMeasured is true; with zero sizes the row arithmetic below
        // would be meaningless.
        val screenW = realContentWidth
        val screenH = realContentHeight
        val d = resources.displayMetrics.density

        // 获取实际标题栏高度（普通模式 or 双层模式）
        val normalTitle: View = findViewById(R.id.titleBar)
        val fancyTitleBar: View? = findViewById(R.id.fancyTitleBar)
        // A visible bar that has not been measured yet uses a fixed dp estimate. A hidden normal
        // bar with a hidden or missing fancy bar takes no height.
        val titleH = when {
            normalTitle.visibility != View.GONE && normalTitle.height > 0 -> normalTitle.height
            normalTitle.visibility != View.GONE -> (50 * d).toInt() // fallback
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE && fancyTitleBar.height > 0 -> fancyTitleBar.height
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> (56 * d).toInt() // fallback
            else -> 0 // none 模式，不占空间
        }
        // The footer uses a 60 dp estimate until it has a measured height.
        val footH = findViewById<View>(R.id.footerBar).let { v ->
            if (v.height > 0) v.height else (60 * d).toInt()
        }
        // ★计算Banner高度（半屏模式下）
        val bannerH = if (displayConfig.screenMode == "half") {
            (realContentHeight * 0.35f).toInt() // 与applyBannerConfig保持一致
        } else 0
        // ★数据区可用高度 = 内容容器 - banner - 标题 - 页脚
        val availH = screenH - bannerH - titleH - footH

        // === ★行数定义 ===
        // 总行数 = 表头2行 + 数据行 N + 2行 = N + 4，每行定高 rowH
        val minRowH = (MIN_ROW_HEIGHT_DP * d).toInt()
        // Example: availH 900 px at density 2 gives minRowH 52, so 900 / 52 = 17, minus the 4
        // non-data rows, leaves at most 13 data rows.
        val maxByHeight = availH / minRowH - 4
        val maxCap = minOf(maxByHeight, MAX_DISPLAY_ROWS)

        val displayRows = displayConfig.displayRows
        // An explicit displayRows is limited only by the data size. Automatic mode also respects
        // the height and MAX_DISPLAY_ROWS caps. Both always show at least one row, even if maxCap
        // is zero or negative.
        val actualDataRows = if (displayRows > 0) minOf(displayRows, allData.size).coerceAtLeast(1)
        else minOf(allData.size, maxCap).coerceAtLeast(1)
        // Keeps the last rows in the order loadWithCache sorted them, so all per-row indices below
        // count within this slice, not within allData.
        val displayData = allData.takeLast(actualDataRows)

        val dataRows = actualDataRows + 4
        // Integer division. Example: 900 px over 13 + 4 rows gives rowH 52, which leaves 900 -
        // 52*17 = 16 px that createHeader gives to the header position row.
        val rowH = availH / dataRows

        // ★数据区宽度 = 内容宽度 - 期号列宽度
        val issueW = (screenW * 0.035f).toInt().coerceIn((18 * d).toInt(), (50 * d).toInt())
        val dataW  = screenW - issueW
        // One weight unit of the 42-unit grid shared by header and rows. Example: (1920 - 67) / 42
        // is about 44.1 px.
        val unitW  = dataW.toFloat() / TOTAL_WEIGHT
        // 字体大小 = rowH * 0.7
        val textPx = rowH * 0.7f
        Log.d(TAG, "screen=${screenW}x${screenH} availH=$availH rows=$dataRows rowH=$rowH")

        // 1. 设置表头（表头字体 = rowH * 0.65）
        createHeader(rowH * 0.65f, unitW, issueW, rowH, availH - rowH * dataRows)

        // 2. 准备数据（使用按行着色）
        val hotCold      = calcHotCold(displayData)
        val highlights   = calculateConsecutiveHighlights(displayData)
        val ballHotCold  = calcBallPositionHotCold(displayData)

        // 3. 绑定 Adapter（传入尺寸参数）
        val adapter = QLCAdapter4(displayData, hotCold, highlights, ballHotCold, textPx, unitW, rowH, issueW, displayConfig.showMissCount)

        recyclerView.adapter = adapter

        // 4. dataFrame 高度 = (数据行数 + 2) * rowH
        val contentH = (actualDataRows + 2) * rowH
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val flp = dataFrame.layoutParams as LinearLayout.LayoutParams
        flp.height = contentH
        flp.weight = 0f
        dataFrame.layoutParams = flp

        // ★设置 dataFrame 高度后同步设置 RecyclerView 高度
        val rvParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvParams.height = contentH
        recyclerView.layoutParams = rvParams

        // ★滚动到末尾
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size + 1)
        }
        // Ends the loading state here, so the overlay stays up until a render actually completes.
        hideLoading()
    }

    /**
     * Both sets hold pairs of (row index within the displayed slice, ball number), matching the
     * coordinates the adapter receives.
     */
    data class ConsecutiveHighlights(
        val rowHighlights: Set<Pair<Int, Int>>,
        val colHighlights: Set<Pair<Int, Int>>
    )

    private fun calculateConsecutiveHighlights(data: List<QLCItem>): ConsecutiveHighlights {
        val rowHighlights = mutableSetOf<Pair<Int, Int>>()
        for ((rowIndex, item) in data.withIndex()) {
            // Sorting lets runs of consecutive numbers be found in one pass. A repeated value
            // breaks a run, because it is not previous + 1.
            val balls = item.nums.sorted()
            var start = 0
            // Looping to balls.size lets the final run close inside the loop. Example: 3,4,5,9
            // marks 3, 4 and 5, while 9 alone is not marked.
            for (i in 1..balls.size) {
                if (i == balls.size || balls[i] != balls[i-1] + 1) {
                    if (i - start >= 3) {
                        for (j in start until i) rowHighlights.add(Pair(rowIndex, balls[j].toInt()))
                    }
                    start = i
                }
            }
        }
        val colHighlights = mutableSetOf<Pair<Int, Int>>()
        /**
         * For each number, marks runs of three or more adjacent rows that all contain it. Example:
         * rows 2, 3 and 4 containing 7, with row 5 lacking it, mark (2,7), (3,7) and (4,7).
         */
        for (num in 1..30) {
            var consecutiveStart = -1
            var consecutiveCount = 0
            for ((rowIndex, item) in data.withIndex()) {
                if (num in item.nums) {
                    if (consecutiveCount == 0) consecutiveStart = rowIndex
                    consecutiveCount++
                } else {
                    if (consecutiveCount >= 3) {
                        for (r in consecutiveStart until consecutiveStart + consecutiveCount) colHighlights.add(Pair(r, num))
                    }
                    consecutiveCount = 0
                }
            }
            // Handles a run that reaches the last displayed row, which the else branch never
            // closes.
            if (consecutiveCount >= 3) {
                for (r in consecutiveStart until consecutiveStart + consecutiveCount) colHighlights.add(Pair(r, num))
            }
        }
        return ConsecutiveHighlights(rowHighlights, colHighlights)
    }

    /**
     * ★双层表头：位置行 + 号码行。
     */
    private fun createHeader(textPx: Float, unitW: Float, issueW: Int, rowH: Int, remainder: Int) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The position row gets rowH plus the remainder and the number row gets rowH, so the
        // container height matches their sum.
        headerContainer.layoutParams.height = rowH * 2 + remainder
        headerContainer.requestLayout()

        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        val issueParams = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueParams.width = issueW
        issueParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        issueParams.weight = 0f
        // ★精确居中：设置 includeFontPadding=false
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.requestLayout()

        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        val middleParams = headerMiddle.layoutParams as LinearLayout.LayoutParams
        middleParams.width = 0
        // 38 units plus 2 for sum and 2 for span equal TOTAL_WEIGHT, so one unit here matches the
        // unitW that setupDisplay derives for the rows.
        middleParams.weight = 38f
        headerMiddle.requestLayout()

        findViewById<BorderTextView>(R.id.headerSumLabel).apply {
            val p = layoutParams as LinearLayout.LayoutParams
            p.width = 0; p.weight = SUM_WEIGHT; p.height = LinearLayout.LayoutParams.MATCH_PARENT
            setBorderAndBackground(ZONE_BG_COLORS[3])
            requestLayout()
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).apply {
            val p = layoutParams as LinearLayout.LayoutParams
            p.width = 0; p.weight = SPAN_WEIGHT; p.height = LinearLayout.LayoutParams.MATCH_PARENT
            setBorderAndBackground(ZONE_BG_COLORS[4])
            requestLayout()
        }

        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        headerPositionRow.layoutParams.height = rowH + remainder
        headerPositionRow.requestLayout()

        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = rowH
        headerNumberRow.requestLayout()

        // ★动态生成号码位置表头（1-7 + 特别号）
        val headerBallsContainer = findViewById<LinearLayout>(R.id.headerBalls)
        // Cells are rebuilt on every call, so clearing first keeps refreshes from doubling the
        // header.
        headerBallsContainer.removeAllViews()
        // ★每个单元格 border+默认底纹，特别号高亮底纹
        val headerBorderColor = Color.parseColor("#CCCCCC")
        val headerNumberColor = Color.parseColor("#333333")
        val labels = arrayOf("1", "2", "3", "4", "5", "6", "7", "特")
        for (i in labels.indices) {
            val isSpecial = (i == 7)
            // 底纹
            val bgColor = if (isSpecial) COLOR_SPECIAL_BALL_BG else COLOR_BALL_BG
            // 字体颜色
            val textColor = if (isSpecial) Color.WHITE else Color.parseColor("#333333")
            // 创建底纹
            val bgLayer = GradientDrawable().apply { setColor(bgColor); setStroke(1, headerBorderColor) }
            // The first cell gets a dark bottom layer with the cell background inset 1 px from the
            // left, which shows a 1 px dividing line at its left edge. Other cells use only the 1
            // px gray stroke.
            val finalBg = if (i == 0) {
                val lineLayer = GradientDrawable().apply { setColor(headerNumberColor) }
                val layers = arrayOf<Drawable>(lineLayer, bgLayer)
                LayerDrawable(layers).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                bgLayer
            }
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = labels[i]
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(textColor)
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = finalBg
            }
            headerBallsContainer.addView(tv)
        }

        // 计算表头号码的 textScaleX，防止两位数被截断
        val paint = Paint().apply { this.textSize = textPx }
        val targetW = unitW * 0.88f  // 留出 12% 余量
        val zoneNumW = paint.measureText("00") // 两位数的宽度

        // Example: unitW 44 px gives a target of 38.7 px; if "00" measures 50 px the scale is
        // 0.77. The clamp keeps the scale between 0.3 and 2.0.
        val idealZoneScale = (targetW / zoneNumW).coerceIn(0.3f, 2.0f)

        // 动态创建每个区（一/二/三区）的单元格
        val zoneContainerIds = intArrayOf(R.id.headerZone1, R.id.headerZone2, R.id.headerZone3)
        // Builds ten cells per zone container, numbered from ZONE_START, in the zone's text color
        // and background. Only these cells get the horizontal scale.
        for ((zi, containerId) in zoneContainerIds.withIndex()) {
            val container = findViewById<LinearLayout>(containerId)
            container.removeAllViews()
            val zColor = ZONE_COLORS[zi]
            val zBg = ZONE_BG_COLORS[zi]
            val start = ZONE_START[zi]
            // ★每个区底纹与区颜色（zBg）一致，border与普通号码相同
            for (j in 0..9) {
                val num = start + j
                val isFirstInZone = (j == 0)
                // 创建底纹（使用区的底色zBg）
                val bgLayer = GradientDrawable().apply { setColor(zBg); setStroke(1, headerBorderColor) }
                val finalBg = if (isFirstInZone) {
                    val lineLayer = GradientDrawable().apply { setColor(headerNumberColor) }
                    val layers = arrayOf<Drawable>(lineLayer, bgLayer)
                    LayerDrawable(layers).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    bgLayer
                }
                val tv = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    this.text = num.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(zColor)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)  // ★去除padding，覆盖XML默认值
                    background = finalBg  // ★使用新的底纹（包含竖线）

                    this.textScaleX = idealZoneScale
                }
                container.addView(tv)
            }
        }


    }

    // ★精确计算热冷号、冷热和、和值、跨度
    data class HotColdNumbers(
        val hotNums: IntArray,        // 31个元素，索引1-30对应号码的出现次数
        val coldNums: IntArray,       // 31个元素，索引1-30对应号码的遗漏值
        val hotSum: Int,              // 最热和值（出现次数最多的和值）
        val coldSum: Int,             // 最冷和值（出现次数最少的和值）
        val hotSpan: Int,             // 最热跨度
        val coldSpan: Int             // 最冷跨度
    )

    /**
     * All statistics are taken over the displayed slice only, so they change with the row count.
     */
    private fun calcHotCold(data: List<QLCItem>): HotColdNumbers {
        // 1. 计算每个号码的出现次数（用于热号）和遗漏值（用于冷号）
        val countArr = IntArray(31)      // 索引0不用，1-30对应号码1-30
        val lastSeenIndex = IntArray(31) { -1 }  // 每个号码上次出现的位置索引

        // 2. 计算和值、跨度的出现次数
        val sumFreq = mutableMapOf<Int, Int>()  // 和值 -> 出现次数
        /**
         * Sized for spans 0 to 29. Any other span is not counted.
         */
        val spanFreq = IntArray(30)  // 跨度 -> 出现次数

        data.forEachIndexed { index, item ->
            // ★统计每个号码的出现次数
            item.nums.forEach { n ->
                if (n in 1..30) {
                    countArr[n]++
                    lastSeenIndex[n] = index
                }
            }

            // ★计算并统计和值
            val sum = item.nums.sumOf { it.toInt() }
            // The sum covers every value in nums without the 1..30 filter used for counts.
            sumFreq[sum] = (sumFreq[sum] ?: 0) + 1

            // ★计算并统计跨度
            val maxNum = item.nums.maxOfOrNull { it.toInt() } ?: 0
            // A row with empty nums gives 0 for both, so its span is counted as 0.
            val minNum = item.nums.minOfOrNull { it.toInt() } ?: 0
            val span = maxNum - minNum
            if (span in 0..29) {
                spanFreq[span]++
            }
        }

        // 3. 计算每个号码的遗漏值
        val latestIndex = data.size - 1
        val missArr = IntArray(31)  // 索引0不用，1-30对应号码1-30
        for (i in 1..30) {
            // Example: with 10 rows and last seen at index 6, the miss is 9 - 6 = 3. A number
            // never seen gets the full row count.
            missArr[i] = if (lastSeenIndex[i] == -1) data.size else latestIndex - lastSeenIndex[i]
        }

        // 4. 找出最热和值（出现次数最多）和最冷和值（出现次数最少）
        val hotSum = sumFreq.entries.maxByOrNull { it.value }?.key ?: 0
        val coldSum = sumFreq.entries.minByOrNull { it.value }?.key ?: 0

        // 5. 找出最热跨度和最冷跨度
        val hotSpan = (0..29).maxByOrNull { spanFreq[it] } ?: 0
        /**
         * Every span from 0 to 29 is a candidate, including ones that never occurred, so coldSpan
         * is the smallest span with the lowest count, and that can be a count of zero.
         */
        val coldSpan = (0..29).minByOrNull { spanFreq[it] } ?: 0

        return HotColdNumbers(
            hotNums = countArr,
            coldNums = missArr,
            hotSum = hotSum,
            coldSum = coldSum,
            hotSpan = hotSpan,
            coldSpan = coldSpan
        )
    }

    // ★计算8个位置（7个基本号 + 特别号）的热号和冷号
    data class BallPositionHotCold(
        val hotNums: IntArray,  // 8个元素，索引0-6对应7个基本号位置，7对应特别号
        val coldNums: IntArray  // 8个元素，索引0-6对应7个基本号位置，7对应特别号
    )

    /**
     * Positions follow rawBalls order, so index 7 is the eighth raw value, labelled 特 in the
     * header.
     */
    private fun calcBallPositionHotCold(data: List<QLCItem>): BallPositionHotCold {
        val hot = IntArray(8)
        val cold = IntArray(8)
        for (pos in 0..7) {
            val counts = mutableMapOf<Int, Int>()
            data.forEach { item ->
                if (pos < item.rawBalls.size) {
                    val n = item.rawBalls[pos].toInt()
                    if (n in 1..30) counts[n] = (counts[n] ?: 0) + 1
                }
            }
            if (counts.isNotEmpty()) {
                // Cold is the least frequent among numbers that did appear. A position with no
                // valid values keeps 0 for both.
                hot[pos] = counts.maxByOrNull { it.value }?.key ?: 0
                cold[pos] = counts.minByOrNull { it.value }?.key ?: 0
            }
        }
        return BallPositionHotCold(hot, cold)
    }

    /**
     * Example: 123,456,789 gives "1.23亿", 56,780 gives "5.7万", and 9,999.9 gives "9999元" because
     * the fraction is dropped.
     */
    private fun formatAmount(amount: Double): String = when {
        amount >= 100_000_000 -> String.format(Locale.CHINA, "%.2f亿", amount / 100_000_000)
        amount >= 10_000 -> String.format(Locale.CHINA, "%.1f万", amount / 10_000)
        else -> "${amount.toLong()}元"
    }

    // ★统一的加载动画管理
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * After the 300 ms fade the overlay is hidden and its alpha is set back to 1, so a later
     * showLoading is visible again.
     */
    private fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f  // 恢复透明度
            }.start()
        }
    }

    /**
     * Runs on the lifecycle scope's main dispatcher. Only the file and network work switches to
     * IO, so show() and every view access run on the main thread.
     */
    private suspend fun loadWithCache(cacheKey: String) {
        val gson = Gson()

        // Local helper shared by the cached and network paths. Each successful render reschedules
        // the automatic refresh, which calls loadData again.
        fun show(raw: List<QLCData>) {
            val items = raw.map { it.toQLCItem() }.sortedWith(IssueComparator())
            if (items.isEmpty()) { hideLoading(); Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show(); return }
            // In half-screen mode the banner is filled once the layout is measured, if it is still
            // empty or shows only the placeholder.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null && (flipper.childCount == 0 || flipper.getChildAt(0).tag == "placeholder")) {
                    loadBannerImages(flipper)
                }
            }
            // Before measurement, data waits for the layout listener in onCreate to render it.
            if (isLayoutMeasured) { setupDisplay(items); updateFooterInfo(raw) }
            else { pendingData = items; pendingRawData = raw }
            AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.QLC) { loadData() }
        }

        // 读缓存
        val cached = withContext(Dispatchers.IO) {
            try {
                val json = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                gson.fromJson<List<QLCData>>(json, TypeToken.getParameterized(List::class.java, QLCData::class.java).type)
            } catch (e: Exception) { null }
        }
        // The cached copy is shown before the network request, so the screen can fill without
        // waiting for the server.
        cached?.let { show(it) }

        // 拉网络
        try {
            val raw = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(this@QLCActivity4)
                LotteryApi.getQLCCompat(deviceCode, limit = 100).also { resp ->
                    try {
                        // Reads a field named imgs from the response by reflection. If the field
                        // is missing or its value is not a list, bannerImgs becomes null.
                        val imgsField = resp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        bannerImgs = imgsField.get(resp) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                }.list
            }
            // A failed cache write is only logged and does not stop the fresh data from being
            // shown.
            withContext(Dispatchers.IO) {
                try {
                    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(raw)) }
                } catch (e: Exception) {
                    Log.w(TAG, "缓存写入失败", e)
                }
            }
            // Runs after bannerImgs has been updated, so a banner that got only the placeholder on
            // first layout can now load its images.
            if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
            // Uses List equality, so a response equal to the cached list doesn't trigger a second
            // render.
            if (raw != cached) show(raw!!)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine can stop normally when the lifecycle ends,
            // instead of being reported as a network error.
            if (e is CancellationException) throw e
            // When cached data is already on screen, a network failure is silent. Only the
            // no-cache case clears the overlay and shows the error toast.
            if (cached == null) { hideLoading(); Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
        }
    }

    // contentLayout 测量完成回调
    private class ContentLayoutListener(
        private val contentLayout: LinearLayout,
        private val activity: QLCActivity4
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Does the same one-shot measurement as the listener in onCreate, but applies the banner
         * configuration first and flushes each pending list on its own.
         */
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                activity.realContentWidth  = w
                activity.realContentHeight = h
                activity.isLayoutMeasured  = true
                activity.applyBannerConfig()
                activity.pendingData?.let { activity.setupDisplay(it); activity.pendingData = null }
                activity.pendingRawData?.let { activity.updateFooterInfo(it); activity.pendingRawData = null }
            }
        }
    }
}
