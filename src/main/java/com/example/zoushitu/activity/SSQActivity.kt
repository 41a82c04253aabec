/*
 * Shows a trend chart of past draws: red numbers 1–33 in three zones of eleven, plus blue numbers
 * 1–16, with one row per draw. onCreate checks the local license, builds the views and registers a
 * one-time layout listener, then starts LoadWithCache. LoadWithCache shows the cached list first
 * and then the fetched one. showList either draws at once or leaves the rows in pendingData and
 * rawDataForPool until the listener records the content size. setupDisplay fits the rows to the
 * measured height, builds the header and passes hot/cold and consecutive sets to SSQAdapter, while
 * updateFooterInfo fills the draw-day, recommendation and prize lines.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.SSQAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.data.SSQItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.SSQBlueLineView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Open so styled variants can swap the layout and colours through the protected open properties
 * below, while loading and layout arithmetic stay shared.
 */
open class SSQActivity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "SSQTrendActivity"
        /**
         * Index 0–2 are the three red zones (1–11, 12–22, 23–33) and index 3 is the blue numbers,
         * the same order the per-instance colour arrays use.
         */
        val ZONE_COLORS = arrayOf("#D32F2F".toColorInt(), "#E91E63".toColorInt(), "#FF6D00".toColorInt(), "#1976D2".toColorInt())
        val ZONE_BG_COLORS = arrayOf("#FFE5E5".toColorInt(), "#FFCCCC".toColorInt(), "#FFE5E5".toColorInt(), "#E5E5FF".toColorInt())
        /**
         * These are Calendar.DAY_OF_WEEK values, where 1 is Sunday, 3 Tuesday and 5 Thursday;
         * updateFooterInfo shows the draw-today label only on these days of the device calendar.
         */
        val DRAW_DAYS = setOf(3, 5, 1)
        /**
         * Indexed by the number itself, so CIRCLED[7] is ⑦; entries cover 0–33, and appendZone
         * falls back to plain digits for anything outside.
         */
        val CIRCLED = arrayOf("⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨","⑩","⑪","⑫","⑬","⑭","⑮","⑯","⑰","⑱","⑲","⑳","㉑","㉒","㉓","㉔","㉕","㉖","㉗","㉘","㉙","㉚","㉛","㉜","㉝")
    }


    /**
     * Used both as the DisplayPrefs key and as the cache key handed to LoadWithCache.
     */
    override val lotteryKey = "ssq"

    /**
     * Subclasses override these to restyle the chart; layoutResId must still provide every view id
     * looked up in this class, many of them without a null check.
     */
    protected open val layoutResId = R.layout.activity_ssq
    protected open val styleLabel = "样式1"
    protected open val mergedRedHeaderText = "红球号码走势"
    protected open val blueHeaderText: String? = null
    protected open val mergeRedZoneHeader = false
    protected open val useConsecutiveBg = true
    protected open val consecutiveHitColor: Int? = null
    /**
     * Each array has four entries indexed by zone, with blue last; createHeader and makeHeaderCell
     * read indices 0–3 directly, so overrides must keep at least four.
     */
    protected open val zoneBackgrounds = intArrayOf("#FFE5E5".toColorInt(), "#FFCCCC".toColorInt(), "#FFE5E5".toColorInt(), "#E5E5FF".toColorInt())
    protected open val hitTextColors = intArrayOf("#D32F2F".toColorInt(), "#E91E63".toColorInt(), "#FF6D00".toColorInt(), "#1976D2".toColorInt())
    protected open val headerTextColors = intArrayOf("#D32F2F".toColorInt(), "#E91E63".toColorInt(), "#FF6D00".toColorInt(), "#1976D2".toColorInt())

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    protected lateinit var recyclerView: RecyclerView
    protected var blueLineView: SSQBlueLineView? = null
    /**
     * Server rows waiting for updateFooterInfo, in server order; the fetcher and showList set it,
     * and the layout listener uses and clears it when rows arrive before measurement.
     */
    protected var rawDataForPool: List<SSQData>? = null
    private var bannerImgs: List<String>? = null  // banner图片地址列表
    /**
     * Becomes true once contentLayout has a size; until then setupDisplay cannot compute rows, so
     * showList leaves items in pendingData instead.
     */
    protected var isLayoutMeasured = false
    protected var pendingData: List<SSQItem>? = null

    /**
     * Content area size in pixels, taken from the first global layout; every row and column size
     * in setupDisplay is derived from these two.
     */
    protected var realContentWidth = 0
    protected var realContentHeight = 0
    /**
     * The minimum row height caps how many draws fit, and MAX_DISPLAY_ROWS caps the fitted count
     * when displayRows is not configured.
     */
    protected val MIN_ROW_HEIGHT_DP = 26
    protected val MAX_DISPLAY_ROWS = 40

    override fun onCreate(savedInstanceState: Bundle?) {
        // displayConfig is loaded before anything else because applyDisplayConfig,
        // applyBannerConfig and setupDisplay all branch on it.
        super.onCreate(savedInstanceState)
        // 读取显示配置
        displayConfig = DisplayPrefs.load(this, lotteryKey)
        Log.d(TAG, "✅ 载入显示配置: showMiss=${displayConfig.showMissCount}, showRecommend=${displayConfig.showRecommend}, rows=${displayConfig.displayRows}, title=${displayConfig.titleStyle}, screen=${displayConfig.screenMode}")

        // Without an active license the activity closes before any layout or network work starts.
        if (!checkAuth()) { finish(); return }

        // 沉浸式全屏 + 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The content view must be set before setupQrOverlay and every findViewById below; in half
        // mode applyDisplayConfig clears the FLAG_FULLSCREEN added just above.
        setContentView(layoutResId)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        // The overlay stays up until setupDisplay draws rows, or until a load ends with an error
        // and no cache, or with an empty list.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate); tvTime = findViewById(R.id.tvTime); tvCountdown = findViewById(R.id.tvCountdown)
        // tvTime shows the style label, not a time; applyDisplayConfig starts the clock on tvDate.
        tvTime.text = styleLabel

        setupLicenseInfo()

        recyclerView = findViewById(R.id.recyclerView)
        // 数据区不允许手动滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // Runs before the layout pass, so the chosen title bar's visibility is already set when
        // setupDisplay reads its height.
        applyDisplayConfig()

        // 监听布局完成，获取真实尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener removes itself on the first layout pass, so the size is captured once and
        // later resizes do not recompute rows.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                realContentWidth = contentLayout.width
                realContentHeight = contentLayout.height
                isLayoutMeasured = true
                applyBannerConfig()
                // Rows that arrived before measurement are drawn now; pendingData is cleared first
                // so the same rows are not drawn again.
                pendingData?.let {
                    pendingData = null
                    setupDisplay(it)
                }
                // LoadWithCache leaves the footer rows in rawDataForPool until layout is measured.
                rawDataForPool?.let { updateFooterInfo(it); rawDataForPool = null }
            }
        })

        // The blue line overlay is optional in the layout and is tied to the RecyclerView it draws
        // over.
        blueLineView = findViewById<SSQBlueLineView>(R.id.blueLineView)?.also { it.setRecyclerView(recyclerView) }

        // Loading starts after the listener is registered, so rows reach setupDisplay whether they
        // arrive before or after measurement.
        loadData()
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.SSQ)
    }

    /** 配置Banner广告位（只支持half模式） */
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        
        if (displayConfig.screenMode == "half") {
            // half模式：设置固定高度和权重
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            // Weight is cleared so the fixed height is used instead of a share of leftover space.
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            
            // 检查是否有Banner图片
            if (!bannerImgs.isNullOrEmpty()) {
                // Banner URLs come with the network response, so on the first layout this list may
                // still be empty; LoadWithCache calls loadBannerImages again after fetching.
                loadBannerImages(bannerFlipper)
            }
        } else {
            // full模式：隐藏Banner
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    /** 加载Banner图片 */
    private fun loadBannerImages(bannerFlipper: android.widget.ViewFlipper) {
        // Read once into a local so the null check and the loop below see the same list.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${bannerFlipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 没有Banner图片，显示深色占位
            if (bannerFlipper.childCount == 0) {
                // The dark placeholder is added only to an empty flipper and is tagged, so a later
                // call that has images can recognise and remove it.
                val blackView = android.widget.ImageView(this).apply {
                    setBackgroundColor("#1A1A2E".toColorInt())
                    tag = "bannerPlaceholder"
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                bannerFlipper.addView(blackView)
            }
            return
        }
        
        // 移除深色占位，改为加载真实图片
        if (bannerFlipper.childCount == 1 && bannerFlipper.getChildAt(0).tag == "bannerPlaceholder") {
            bannerFlipper.removeAllViews()
        }

        // 检查是否已经加载过图片（避免重复加载）
        if (bannerFlipper.childCount > 0) {
            // Images load at most once per flipper: any child left at this point means an earlier
            // call filled it, so a changed image list is not applied.
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        
        // 加载图片
        imgs.forEach { imgUrl ->
            val imageView = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            bannerFlipper.addView(imageView)
            
            // Glide loads asynchronously into each ImageView and is tied to this activity; black
            // shows while loading and grey on failure.
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }
        
        // 启动轮播
        if (bannerFlipper.childCount > 1) {
            // A single image stays static; fading flips every 4000 ms start only with two or more
            // images.
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000 // 4秒切换
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    /** 应用显示配置 */
    private fun applyDisplayConfig() {
        // 标题显示
        val title = findViewById<android.view.View>(R.id.titleBar)

        val fancy = findViewById<android.view.View>(R.id.fancyTitleBar)
        // fancy shows the alternate bar with its own clock, none hides both bars, and any other
        // value, including an unset one, shows the standard bar with the clock on tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                title?.visibility = View.GONE
                fancy?.visibility = View.VISIBLE
                // 更新样式信息
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = styleLabel
                // 启动时钟
                val tvDate = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = com.example.zoushitu.util.ClockTextHelper.start(this, tvDate)
            }
            "none" -> {
                title?.visibility = View.GONE
                fancy?.visibility = View.GONE
            }
            else -> {
                title?.visibility = View.VISIBLE
                fancy?.visibility = View.GONE
                // 启动时钟
                clockJob = com.example.zoushitu.util.ClockTextHelper.start(this, tvDate)
            }
        }

        // 全屏模式 - 半屏模式下退出全屏
        if (displayConfig.screenMode == "half") {
            // 半屏模式：清除全屏标志，让系统状态栏显示
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            // 全屏模式：设置全屏标志
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // 推荐标识：用 View.GONE 完全移除占位
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        // This only hides the label; updateFooterInfo sets its visibility again from the same flag
        // whenever footer data is shown.
        if (!displayConfig.showRecommend && tvRecommendLabel != null) {
            tvRecommendLabel.visibility = View.GONE
        }

        Log.d(TAG, "✅ 已应用: showRecommend=${displayConfig.showRecommend}, showMiss=${displayConfig.showMissCount}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the auto-refresh scheduled in showList, whose callback holds this activity.
        AutoRefreshHelper.cancel()
    }

    private fun checkAuth(): Boolean {
        // Only a stored license whose status is exactly "active" passes; the stored license is
        // left in place either way.
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            // 不清除授权，直接提示用户
            android.widget.Toast.makeText(this, "授权已过期，请返回主页", android.widget.Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun setupLicenseInfo() {
        val license = AuthManager.getLocalLicense(this)
        val tvType = findViewById<TextView>(R.id.tvLicenseType)
        val tvExpire = findViewById<TextView>(R.id.tvLicenseExpire)
        if (license != null) {
            if (license.type == "vip") {
                tvType.text = "(VIP)"; tvType.setTextColor("#FFD700".toColorInt())
            } else {
                tvType.text = "(试用)"; tvType.setTextColor("#FF9800".toColorInt())
            }
            // expire_time is parsed as yyyy-MM-dd HH:mm:ss and shown as its date part; any other
            // format, or a parse failure, shows the raw string.
            try {
                val sdfIn = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                val sdfOut = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                tvExpire.text = ":${sdfOut.format(sdfIn.parse(license.expire_time)!!)}"
            } catch (_: Exception) { tvExpire.text = ":${license.expire_time}" }
        } else { tvType.text = "(未授权)"; tvType.setTextColor("#FF5252".toColorInt()); tvExpire.text = "" }
    }

    internal fun loadData() {
        // Runs in lifecycleScope, so the load and its network call are cancelled with the
        // activity. Each call, including those from auto-refresh, starts a new LoadWithCache.
        lifecycleScope.launch { LoadWithCache(this@SSQActivity, lotteryKey, this@SSQActivity)() }
    }

    protected open fun updateFooterInfo(rawList: List<SSQData>) {
        // Highest issueNo comes first and is treated as the latest draw; an empty list returns
        // before any footer view is touched.
        val sorted = rawList.sortedByDescending { it.issueNo }
        val latestData = sorted.firstOrNull() ?: return
        val cal = Calendar.getInstance()
        val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
        // The draw-day check uses the device's current day, not the draw data.
        val isDrawDay = dayOfWeek in DRAW_DAYS
        findViewById<TextView>(R.id.tvDrawToday).visibility = if (isDrawDay) View.VISIBLE else View.GONE
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        if (displayConfig.showRecommend) {
            tvRecommend.visibility = View.VISIBLE
            // 使用原始 rawList 数据，保持正序
            val itemList = rawList.map { it.toSSQItem() }.sortedWith(IssueComparator<SSQItem>())
            val (recommendedRed, recommendedBlue) = calculateRecommend(itemList)
            val latestIssue = sorted.firstOrNull()?.issueNo ?: ""
            // The next issue is the latest plus one, zero-padded to the latest's length: "0099"
            // becomes "0100". A non-numeric latest issue counts as 0, which gives "1" padded with
            // zeros.
            val nextIssueLong = (latestIssue.toIntOrNull() ?: 0) + 1
            val nextIssue = nextIssueLong.toString().padStart(latestIssue.length, '0')
            val recName = "第" + nextIssue + "期推荐  "
            val span = android.text.SpannableStringBuilder()
            val start0 = span.length
            span.append(recName)
            span.setSpan(android.text.style.ForegroundColorSpan(Color.BLACK), start0, start0 + recName.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), start0, start0 + recName.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Recommended reds are split back into the three zones by value for colouring; each
            // zone keeps calculateRecommend's ascending order.
            val red1 = recommendedRed.filter { it in 1..11 }
            val red2 = recommendedRed.filter { it in 12..22 }
            val red3 = recommendedRed.filter { it in 23..33 }
            appendZone(span, "一区 ", red1, "#D32F2F".toColorInt())
            appendZone(span, "二区 ", red2, "#E91E63".toColorInt())
            appendZone(span, "三区 ", red3, "#FF6D00".toColorInt())
            appendZone(span, "蓝球 ", recommendedBlue, "#1976D2".toColorInt())
            tvRecommend.text = span
        } else { tvRecommend.visibility = View.GONE }
        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val tvSalesInfo = findViewById<TextView>(R.id.tvSalesInfo)
        val tvPrizePool = findViewById<TextView>(R.id.tvPrizePool)
        val firstCount = latestData.firstCount
        // The first-prize line appears only for a positive count; null or zero hides it.
        if (firstCount != null && firstCount > 0) {
            tvPrizeInfo.text = "一等奖" + firstCount + "注  "
            tvPrizeInfo.visibility = View.VISIBLE
        } else { tvPrizeInfo.visibility = View.GONE }
        val sales = latestData.sales
        if (sales > 0) {
            // Amounts are divided by 100,000,000 and shown with two decimals in units of 亿.
            tvSalesInfo.text = String.format(Locale.CHINA, "销售额%.2f亿  ", sales / 100_000_000)
            tvSalesInfo.visibility = View.VISIBLE
        } else { tvSalesInfo.visibility = View.GONE }
        val prizePoolVal = latestData.prizePool
        if (prizePoolVal > 0) {
            // A pool that is not positive shows dashes instead of hiding the view.
            tvPrizePool.text = String.format(Locale.CHINA, "%.2f亿元", prizePoolVal / 100_000_000, )
        } else { tvPrizePool.text = "--亿元" }
    }

    private fun appendZone(span: android.text.SpannableStringBuilder, prefix: String, ballList: List<Int>, colorInt: Int) {
        // The prefix gets the zone colour in bold; the numbers get the same colour at 1.2× size,
        // and two spaces separate zones.
        val startPrefix = span.length; span.append(prefix); span.setSpan(android.text.style.ForegroundColorSpan(colorInt), startPrefix, span.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); span.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), startPrefix, span.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Numbers 0–33 become circled glyphs through CIRCLED, and any larger number stays as
        // digits.
        val startBall = span.length; val ballStr = ballList.joinToString("") { CIRCLED.getOrNull(it) ?: it.toString() }; span.append(ballStr); span.setSpan(android.text.style.ForegroundColorSpan(colorInt), startBall, span.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); span.setSpan(android.text.style.RelativeSizeSpan(1.2f), startBall, span.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); span.append("  ")
    }

    private fun calculateRecommend(data: List<SSQItem>): Pair<List<Int>, List<Int>> {
        // With no history a fixed set is returned: two reds per zone and two blues.
        if (data.isEmpty()) return Pair(listOf(3,5,12,15,22,25), listOf(5,10))
        val redCount = IntArray(34); val blueCount = IntArray(17)
        // Miss counts start at data.size, which is the value kept for a number never drawn in the
        // window.
        val redMissCount = IntArray(34) { data.size }; val blueMissCount = IntArray(17) { data.size }
        // Rows are in ascending issue order, so the last write wins and the miss becomes rows
        // since the latest hit: with 10 rows and a last hit at index 7 the miss is 10 - 1 - 7 = 2.
        data.forEachIndexed { index, item ->
            item.red.forEach { if (it in 1..33) { redCount[it]++; redMissCount[it] = data.size - 1 - index } }
            item.blue.forEach { if (it in 1..16) { blueCount[it]++; blueMissCount[it] = data.size - 1 - index } }
        }
        // Score is 2 × hits + misses. A number hit twice with miss 2 scores 6, while one never
        // drawn in 10 rows scores 10. Each zone takes its top two, and because sortedByDescending
        // is stable, ties keep the lower number.
        val red1 = (1..33).map { Pair(it, redCount[it] * 2 + redMissCount[it]) }.filter { it.first in 1..11 }.sortedByDescending { it.second }.take(2)
        val red2 = (1..33).map { Pair(it, redCount[it] * 2 + redMissCount[it]) }.filter { it.first in 12..22 }.sortedByDescending { it.second }.take(2)
        val red3 = (1..33).map { Pair(it, redCount[it] * 2 + redMissCount[it]) }.filter { it.first in 23..33 }.sortedByDescending { it.second }.take(2)
        val recommendedRed = (red1 + red2 + red3).map { it.first }
        // Blue uses the same score over 1–16, with no zones.
        val recommendedBlue = (1..16).map { Pair(it, blueCount[it] * 2 + blueMissCount[it]) }.sortedByDescending { it.second }.take(2).map { it.first }
        // Both lists come back ascending, and appendZone keeps that order.
        return Pair(recommendedRed.sorted(), recommendedBlue.sorted())
    }

    protected open fun setupDisplay(allData: List<SSQItem>) {
        // Worked example at density 2 in full mode: a height of 1000 with a 100 px title and a 132
        // px footer leaves 768 px. 768 / 52 = 14, minus 4 gives 10 rows. rowH = 768 / 14 = 54,
        // with 12 px left over for the header.
        val screenW = realContentWidth; val screenH = realContentHeight
        val density = resources.displayMetrics.density
        val titleView = findViewById<android.view.View>(R.id.titleBar)
        val fancyTitleView = findViewById<android.view.View>(R.id.fancyTitleBar)
        // Bars with no height yet fall back to 50 dp and 56 dp; the fancy bar is null-checked, the
        // standard one is not.
        val titleH = when {
            titleView.visibility != View.GONE -> { if (titleView.height > 0) titleView.height else (50 * density).toInt() }
            fancyTitleView?.visibility == View.VISIBLE -> { if (fancyTitleView.height > 0) fancyTitleView.height else (56 * density).toInt() }
            else -> 0
        }
        // The footer falls back to 66 dp when it has no height yet.
        val footerH = findViewById<android.view.View>(R.id.footerBar).height.let { if (it > 0) it else (66 * density).toInt() }

        // 计算dataFrame可用高度：
        // 半屏模式下使用内容区高度的35%作为Banner高度
        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // bannerHeight must match applyBannerConfig, so that banner, bars and rows add up to the
        // content height.
        val fixedHeight = titleH + footerH + bannerHeight
        val availableForDataFrame = screenH - fixedHeight

        // 最大可显示数据行数 = 可用高度 / 最小行高 - 4（标题行+号码行+2蓝线）
        val maxDataRows = availableForDataFrame / (MIN_ROW_HEIGHT_DP * density).toInt() - 4
        // A positive configured row count wins over the fitted maximum and is capped by neither it
        // nor MAX_DISPLAY_ROWS.
        val displayDataRows = if (displayConfig.displayRows > 0) displayConfig.displayRows else minOf(maxDataRows, MAX_DISPLAY_ROWS)

        // maxDataRows uses integer division in pixels and can be zero or negative on a short
        // screen; coerceAtLeast keeps at least one row.
        val effectiveDataRows = minOf(allData.size, displayDataRows).coerceAtLeast(1)
        // Input is ascending by issue, so the newest draws are kept.
        val displayData = allData.takeLast(effectiveDataRows)


        val totalRows = effectiveDataRows + 4  // 标题行+号码行+2蓝线
        // Header and data rows all get the same integer height; the remainder from integer
        // division goes to the header.
        val rowH = availableForDataFrame / totalRows  // 纵向均分
        val issueW = (screenW * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val cellW = (screenW - issueW) / 49f
        val fontSize = rowH * 0.62f

        Log.d(TAG, "screen=${screenW}x${screenH} rows=$totalRows rowH=$rowH showMiss=${displayConfig.showMissCount} showRec=${displayConfig.showRecommend}")

        // The issue column is 4% of the width, held between 20 and 60 dp, and the rest is split
        // into 49 equal columns: 33 red plus 16 blue. The last argument is the remainder, 12 px in
        // the example above.
        createHeader(fontSize, cellW, issueW, rowH, availableForDataFrame - rowH * totalRows)
        val hotCold = calculateHotCold(displayData)
        val (consecutiveRows, consecutiveCols) = calculateConsecutive(displayData)
        val numFontSize = rowH * 0.92f
        // Hot/cold and consecutive sets are computed over the visible rows only, so their row
        // indexes match adapter positions.
        val adapter = SSQAdapter(displayData, hotCold.hotRed, hotCold.hotBlue, hotCold.coldRed, hotCold.coldBlue, consecutiveRows, consecutiveCols, numFontSize, cellW, rowH, issueW, zoneBackgrounds, hitTextColors, displayConfig.showMissCount, consecutiveHitColor, useConsecutiveBg)
        recyclerView.adapter = adapter
        blueLineView?.setData(displayData)
        // 调整dataFrame高度
        val dataFrameHeight = rowH * (effectiveDataRows + 2)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dfLp = dataFrame.layoutParams as LinearLayout.LayoutParams
        dfLp.height = dataFrameHeight; dfLp.weight = 0f; dataFrame.layoutParams = dfLp
        // 手动设置 recyclerView 高度
        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        // The RecyclerView and the overlay get the same explicit height as the frame so their rows
        // line up.
        rvLp.height = dataFrameHeight; recyclerView.layoutParams = rvLp
        // 手动设置 blueLineView 高度
        blueLineView?.let { bv ->
            val bvLp = bv.layoutParams as FrameLayout.LayoutParams
            bvLp.height = dataFrameHeight; bv.layoutParams = bvLp
        }
        // Posted so the scroll runs after the new adapter lays out, pinning the newest row; the
        // overlay redraws 100 ms after that scroll.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            blueLineView?.also { bv ->
                bv.postDelayed({ blueLineView?.invalidate() }, 100)
            }
        }
        // The loading overlay fades out only after the chart is built.
        hideLoading()
    }

    protected open fun createHeader(textSizePx: Float, cellW: Float, issueW: Int, rowH: Int, remainder: Int) {
        val tvHeaderIssue = findViewById<TextView>(R.id.headerIssue)
        val headerIssueLp = tvHeaderIssue.layoutParams as LinearLayout.LayoutParams
        // The issue header cell spans both header rows plus the remainder.
        headerIssueLp.width = issueW; headerIssueLp.height = rowH * 2 + remainder; headerIssueLp.weight = 0f
        tvHeaderIssue.includeFontPadding = false; tvHeaderIssue.setPadding(0, 0, 0, 0)
        val headerIssueBg = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, "#AAAAAA".toColorInt()) }
        tvHeaderIssue.background = headerIssueBg; tvHeaderIssue.requestLayout()
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The second child of headerContainer must be the right-hand LinearLayout; it takes all
        // width left after the issue column.
        val rightHeader = headerContainer.getChildAt(1) as LinearLayout
        (rightHeader.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }; rightHeader.requestLayout()
        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // The position row absorbs the remainder, so the number row keeps exactly rowH.
        headerPositionRow.layoutParams.height = rowH + remainder; headerPositionRow.requestLayout()
        for (i in 0 until headerPositionRow.childCount) {
            val child = headerPositionRow.getChildAt(i)
            // Only the first four children are styled, matching the four zone colour entries.
            if (child is BorderTextView && i < 4) {
                val bg = GradientDrawable().apply { setColor(zoneBackgrounds[i]); setStroke(1, "#CCCCCC".toColorInt()) }
                child.background = bg; child.setTextColor(headerTextColors[i])
            }
        }
        // Merged mode hides zones 2 and 3 and stretches zone 1 to weight 33, one unit per red
        // number, so a single header spans all reds.
        if (mergeRedZoneHeader) {
            val zone1Header = headerPositionRow.getChildAt(0) as? BorderTextView; val zone2Header = headerPositionRow.getChildAt(1) as? BorderTextView; val zone3Header = headerPositionRow.getChildAt(2) as? BorderTextView; val blueHeader = headerPositionRow.getChildAt(3) as? BorderTextView
            zone2Header?.visibility = View.GONE; zone3Header?.visibility = View.GONE
            zone1Header?.also { tv ->
                (tv.layoutParams as LinearLayout.LayoutParams).weight = 33f
                tv.text = mergedRedHeaderText
                tv.setTextColor(headerTextColors[0])
                tv.setTypeface(null, android.graphics.Typeface.NORMAL)
                val bg = GradientDrawable().apply { setColor(zoneBackgrounds[0]); setStroke(1, "#CCCCCC".toColorInt()) }
                tv.background = bg; tv.requestLayout()
            }
            blueHeaderText?.let { blueHeader?.text = it }
        }
        findViewById<LinearLayout>(R.id.headerNumberRow).also { it.layoutParams.height = rowH; it.requestLayout() }
        val testPaint = Paint().apply { textSize = textSizePx }
        // Scales "00" to fill 86% of a column: with cellW 20 px and "00" measuring 40 px the scale
        // is 0.43. The result is clamped to 0.25–1.5.
        val numScaleX = (cellW * 0.86f / testPaint.measureText("00")).coerceIn(0.25f, 1.5f)
        val zoneLayouts = arrayOf(findViewById<LinearLayout>(R.id.headerZone1), findViewById<LinearLayout>(R.id.headerZone2), findViewById<LinearLayout>(R.id.headerZone3), findViewById<LinearLayout>(R.id.headerBlue))
        val ranges = arrayOf(1..11, 12..22, 23..33, 1..16)
        // Each call clears and rebuilds the number cells, so a redraw replaces them instead of
        // appending.
        for (zoneIdx in 0 until 4) { zoneLayouts[zoneIdx].removeAllViews()
            val range = ranges[zoneIdx]
            // The first number of each zone gets the dark left edge that marks the zone boundary.
            for (num in range) { zoneLayouts[zoneIdx].addView(makeHeaderCell(num, textSizePx, numScaleX, headerTextColors[zoneIdx], zoneBackgrounds[zoneIdx], darkLeft = (num == range.first))) }
        }
    }

    protected fun makeHeaderCell(number: Int, sizePx: Float, scaleX: Float, color: Int, bg: Int, darkLeft: Boolean = false): BorderTextView {
        // Zero width with weight 1 makes all cells in a zone share its width equally.
        return BorderTextView(this).apply { layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f); text = number.toString(); setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, sizePx); setTextColor(color); setTypeface(null, android.graphics.Typeface.NORMAL); gravity = android.view.Gravity.CENTER; maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0); textScaleX = scaleX
            val borderColor = "#CCCCCC".toColorInt(); val textBgColor = "#333333".toColorInt()
            val baseGd = GradientDrawable().apply { setColor(bg); setStroke(1, borderColor) }
            // For a zone's first cell, a dark layer sits under the normal background, which is
            // inset 1 px from the left, leaving a 1 px dark line on that edge.
            background = if (darkLeft) {
                val lineGd = GradientDrawable().apply { setColor(textBgColor) }
                val layerDrawable = android.graphics.drawable.LayerDrawable(arrayOf(lineGd, baseGd))
                layerDrawable.setLayerInset(0, 0, 0, 0, 0); layerDrawable.setLayerInset(1, 1, 0, 0, 0); layerDrawable
            } else baseGd
        }
    }

    protected fun calculateHotCold(data: List<SSQItem>): HotColdResult {
        // Arrays are indexed by number, so index 0 is unused; a last index of -1 means the number
        // was not seen.
        val redCount = IntArray(34); val blueCount = IntArray(17); val redLastIndex = IntArray(34) { -1 }; val blueLastIndex = IntArray(17) { -1 }
        data.forEachIndexed { idx, item ->
            item.red.forEach { if (it in 1..33) { redCount[it]++; redLastIndex[it] = idx } }
            item.blue.forEach { if (it in 1..16) { blueCount[it]++; blueLastIndex[it] = idx } }
        }
        val lastIdx = data.size - 1
        // The cold value is rows since the last hit: with 5 rows and a last hit at index 1 it is 4
        // - 1 = 3, and a number absent from the window gets data.size. The hot arrays are plain
        // hit counts.
        val coldRed = IntArray(34).also { arr -> for (i in 1..33) arr[i] = if (redLastIndex[i] == -1) data.size else lastIdx - redLastIndex[i] }
        val coldBlue = IntArray(17).also { arr -> for (i in 1..16) arr[i] = if (blueLastIndex[i] == -1) data.size else lastIdx - blueLastIndex[i] }
        return HotColdResult(redCount, blueCount, coldRed, coldBlue)
    }

    protected fun calculateConsecutive(data: List<SSQItem>): ConsecutiveHighlights {
        val rowHighlights = mutableSetOf<Pair<Int, Int>>(); val colHighlights = mutableSetOf<Pair<Int, Int>>()
        // Row highlights are runs of three or more consecutive red numbers within one draw: reds
        // 4, 5, 6, 20 in row 2 add (2,4), (2,5) and (2,6).
        data.forEachIndexed { idx, item ->
            val sorted = item.red.sorted()
            var i = 0
            while (i < sorted.size) {
                var j = i
                while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) j++
                if (j - i + 1 >= 3) for (k in i..j) rowHighlights.add(Pair(idx, sorted[k]))
                i = j + 1
            }
        }
        // Column highlights are a red number hit in three or more adjacent rows: hits at rows 3,
        // 4, 5 and 9 add (3,n), (4,n) and (5,n). Both sets hold (row index, number).
        for (num in 1..33) {
            val indices = mutableListOf<Int>()
            data.forEachIndexed { idx, item -> if (item.red.contains(num)) indices.add(idx) }
            if (indices.size >= 3) {
                var i = 0
                while (i < indices.size) {
                    var j = i
                    while (j + 1 < indices.size && indices[j + 1] == indices[j] + 1) j++
                    if (j - i + 1 >= 3) for (k in i..j) colHighlights.add(Pair(indices[k], num))
                    i = j + 1
                }
            }
        }
        return ConsecutiveHighlights(rowHighlights, colHighlights)
    }

    /**
     * The overlay is shown at the alpha that hideLoading restores after its fade.
     */
    internal fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    protected fun hideLoading() {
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

    /**
     * Arrays from calculateHotCold are indexed by number: hit counts are the hot values, and rows
     * since the last hit are the cold ones.
     */
    data class HotColdResult(val hotRed: IntArray, val hotBlue: IntArray, val coldRed: IntArray, val coldBlue: IntArray)
    data class ConsecutiveHighlights(val rowHighlights: Set<Pair<Int, Int>>, val colHighlights: Set<Pair<Int, Int>>)

    /**
     * Gives the same non-scrolling behaviour as the anonymous layout manager set in onCreate.
     */
    private class NoVerticalScrollLayoutManager(activity: SSQActivity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean = false
    }

    private class LayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val owner: SSQActivity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Unlike the inline listener in onCreate, this one ignores passes with zero width or
         * height and stays registered until a real size appears. It applies the banner both before
         * and after drawing pending data.
         */
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                owner.realContentWidth = w
                owner.realContentHeight = h
                owner.isLayoutMeasured = true

                owner.applyBannerConfig()

                owner.pendingData?.let { owner.setupDisplay(it); owner.pendingData = null }
                owner.rawDataForPool?.let { owner.updateFooterInfo(it); owner.rawDataForPool = null }

                owner.applyBannerConfig()
            }
        }
    }

    // 按期号升序
    private class IssueComparator<T> : Comparator<SSQItem> {
        /**
         * Orders items ascending by issue, using the natural ordering of issue's type through
         * compareValues.
         */
        override fun compare(a: SSQItem, b: SSQItem): Int =
            compareValues(a.issue, b.issue)
    }

    /**
     * Every element must be an SSQData, since the casts fail for any other type.
     */
    private class IssueNoDescendingComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // b 在前 a 在后 = 降序
            val ia = (a as SSQData).issueNo
            val ib = (b as SSQData).issueNo
            return compareValues(ib, ia)  // 注意顺序：b 在前
        }
    }

    /**
     * Sorts by the Int score, highest first, because b is compared before a.
     */
    private class RecommendScoreComparator1<T> : Comparator<Pair<T, Int>> {
        /**
         * Equal scores return 0, so a stable sort keeps their input order.
         */
        override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
            compareValues(b.second, a.second)
    }

    /**
     * Sorts by the Int score, highest first, because b is compared before a.
     */
    private class RecommendScoreComparator2<T> : Comparator<Pair<T, Int>> {
        override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
            compareValues(b.second, a.second)
    }

    /**
     * Sorts by the Int score, highest first, because b is compared before a.
     */
    private class RecommendScoreComparator3<T> : Comparator<Pair<T, Int>> {
        override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
            compareValues(b.second, a.second)
    }

    /**
     * Each invocation runs one load cycle: cached rows first for a quick display, then fresh rows
     * from the server.
     */
    private class LoadWithCache(
        private val activity: BaseLotteryActivity,
        private val cacheKey: String,
        private val owner: SSQActivity
    ) {
        suspend operator fun invoke() {
            val gson = Gson()
            // The cache is read and parsed off the main thread.
            val cached = withContext(Dispatchers.IO) {
                SsqCacheReader(activity, cacheKey, gson).read()
            }
            // A cached list is drawn at once, before the network call starts.
            if (cached != null) showList(cached)

            try {
                val fresh = withContext(Dispatchers.IO) {
                    SsqListFetcher(owner).fetch()
                }

                // A failed cache write is only logged, and the fresh list is still shown.
                withContext(Dispatchers.IO) {
                    try {
                        SsqCacheWriter(activity, cacheKey, gson, fresh).write()
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Banner URLs arrive only with the fetch, so in half mode the banner is retried
                // here once layout is known.
                if (owner.isLayoutMeasured && owner.displayConfig.screenMode == "half") {
                    owner.findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { owner.loadBannerImages(it) }
                }

                // Compared with !=, so a fresh list equal to the cached one is not drawn again.
                if (fresh != cached) {
                    showList(fresh)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so lifecycleScope can stop. Other errors show a toast
                // only when no cached list was shown; otherwise the cached chart stays without a
                // message.
                if (e is CancellationException) throw e
                if (cached == null) {
                    owner.hideLoading()
                    Toast.makeText(owner, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }

        private fun showList(raw: List<SSQData>) {
            // Sorted ascending by issue, the order that setupDisplay and the highlight
            // calculations expect.
            val items = raw.map { it.toSSQItem() }.sortedWith(IssueComparator<SSQItem>())

            owner.rawDataForPool = raw

            // An empty list hides the overlay and leaves the chart blank.
            if (items.isEmpty()) {
                owner.hideLoading()
                Toast.makeText(owner, "暂无数据", Toast.LENGTH_SHORT).show()
                return
            }

            if (owner.isLayoutMeasured && owner.displayConfig.screenMode == "half") {
                val flipper = owner.findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) {
                    owner.loadBannerImages(flipper)
                }
            }

            // Before layout is measured, rows wait in pendingData for the onCreate layout listener to draw
            // them.
            if (owner.isLayoutMeasured) {
                // Rows are drawn at once when the size is known; the footer gets the unsorted rows
                // because updateFooterInfo sorts them itself.
                owner.setupDisplay(items)
                owner.updateFooterInfo(raw)
            } else {
                owner.pendingData     = items
                owner.rawDataForPool  = raw
            }
            // Each list shown schedules an auto-refresh whose callback reruns loadData.
            AutoRefreshHelper.schedule(owner, AutoRefreshHelper.LotteryType.SSQ, RefreshCallback(owner))
        }
    }

    private class SsqListFetcher(private val owner: SSQActivity) {
        suspend fun fetch(): List<SSQData> {
            val deviceCode = DeviceUtil.getDeviceCode(owner)
            // Requests 100 draws, tagged with this device's code.
            val response = LotteryApi.getSSQCompat(deviceCode, 100)
            // The list is also stored on the activity directly, from the IO context.
            owner.rawDataForPool = response.list

            try {
                // imgs is read by reflection; any failure, or a value that is not a List, leaves
                // bannerImgs null. The cast checks only for a List, not its element type.
                val field = response.javaClass.getDeclaredField("imgs")
                field.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                owner.bannerImgs = field.get(response) as? List<String>
            } catch (e: Exception) {
                owner.bannerImgs = null
            }
            return response.list
        }
    }

    /** Auto-refresh callback that LoadWithCache hands to AutoRefreshHelper.schedule. */
    private class RefreshCallback(private val owner: SSQActivity) : () -> Unit {
        /**
         * Calls loadData, which starts a new cache-then-network cycle.
         */
        override fun invoke() = owner.loadData()
    }
}
