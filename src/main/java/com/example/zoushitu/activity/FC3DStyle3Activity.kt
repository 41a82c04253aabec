/*
 * Loads up to 100 past draws of three digits, caches them as JSON in app-private storage and shows
 * them as a non-scrolling trend table sized to fill the screen, with digit-column headers, a line
 * overlay, a footer summary of the latest draw and three suggested digits per position. onCreate
 * wires the views and registers a one-shot layout listener, then loadData runs loadWithCache,
 * which shows cached rows at once and fresh rows when they differ. Row sizes depend on the
 * measured content height, so showList parks its items in pendingData until the listener has
 * stored that size, and setupDisplay runs only after it. Each successful showList asks
 * AutoRefreshHelper to schedule another loadData.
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
import com.example.zoushitu.adapter.FC3DStyle3Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyle3LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FC3DStyle3Activity : BaseLotteryActivity() {
    companion object {
        private const val TAG = "FC3DStyle3Activity"
        private const val LOTTERY_KEY = "fc3d"
        /**
         * Minimum row height in dp, used to estimate how many rows fit when
         * displayConfig.displayRows is not set above zero.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper bound for the auto-computed row count; an explicit displayConfig.displayRows is
         * not capped by it.
         */
        private const val MAX_DISPLAY_ROWS = 40

        /**
         * Text colors indexed by header zone; createHeader uses indexes 0 to 3 for its four
         * ten-digit zones.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),
            Color.parseColor("#388E3C"), Color.parseColor("#FF6D00"), Color.parseColor("#00796B")
        )
        /**
         * Background colors in the same order; createHeader fills the sum and span header labels
         * with indexes 4 and 5.
         */
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),
            Color.parseColor("#E8F5E9"), Color.parseColor("#FFF3E0"), Color.parseColor("#E0F2F1")
        )
        /**
         * Circled glyphs indexed by digit, so CIRCLED[n] is valid only for n in 0..9.
         */
        val CIRCLED = arrayOf("⓪", "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨")

        const val NUM_WEIGHT = 1.0f
        const val SUM_WEIGHT = 2.0f
        const val SPAN_WEIGHT = 2.0f
        const val RATIO_WEIGHT = 2.0f
        /**
         * Equals the header weights set in createHeader: 3 for the draw numbers, 40 for the middle
         * block, and 2 each for sum, span, headerBigSmall and headerOddEven. setupDisplay divides
         * the width left after the issue column by it to get the pixel width of one weight unit.
         */
        const val TOTAL_WEIGHT = 51
    }

    /**
     * Content size in px, stored once by the global layout listener and read by setupDisplay and
     * applyBannerConfig; both stay 0 until isLayoutMeasured is true.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false

    /**
     * Items that arrived before layout measurement; only the newest list is kept, and the layout
     * listener displays it and clears this.
     */
    private var pendingData: List<FC3DItem>? = null

    private val handler = Handler(Looper.getMainLooper())

    private var bannerImgs: List<String>? = null

    private lateinit var tvDate: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DStyle3LineView

    private var tvTime: TextView? = null
    private var tvSales: TextView? = null
    private var loadingOverlay: android.widget.FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var titleBar: View? = null

    /**
     * Also names the cache file, giving cache_fc3d.json.
     */
    override val lotteryKey = LOTTERY_KEY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen is set here before auth and layout; applyDisplayConfig clears it again in
        // half screen mode.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Auth is checked before setContentView, so a rejected launch finishes without inflating
        // the layout or starting any load.
        if (!checkAuth()) {
            finish()
            return
        }
        setContentView(R.layout.activity_fc3d_style3)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay, the empty-list path or a network error with no
        // cache calls hideLoading.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvSales = findViewById(R.id.fc_sales)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // Rows are sized to fit the screen, so the list itself is not scrolled by the user
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // Item changes do not resize the list itself, and with no item animator rows change in
        // place rather than animating.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The line view is handed the list it draws over; scrolls still come from scrollToPosition
        // in setupDisplay, so the listener below redraws the overlay on each scroll event.
        lineView.setRecyclerView(recyclerView)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // Runs before measurement, so title bar visibility is already final when setupDisplay
        // reads it.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits for the first layout with a non-zero size, then removes itself so the body runs
        // once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // isLayoutMeasured is set before pendingData is replayed, so showList calls
                // arriving later go straight to setupDisplay instead of being parked.
                isLayoutMeasured = true
                realContentWidth = contentLayout.width
                realContentHeight = contentLayout.height
                // Banner height is set before setupDisplay runs, and setupDisplay subtracts the
                // same 35 percent share when sizing rows.
                applyBannerConfig()
                pendingData?.let { setupDisplay(it) }
                pendingData = null
            }
        })

        val tvCountdown = findViewById<TextView>(R.id.tvCountdown)
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.FC3D)

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the pending auto refresh scheduled in showList so loadData is not triggered after
        // the activity is gone.
        AutoRefreshHelper.cancel()
    }

    /**
     * In half screen mode the banner gets a fixed 35 percent of the content height, for example
     * 350 px of 1000, and weight 0 keeps the LinearLayout from stretching it. In any other mode it
     * is hidden with zero height. Images load here only if bannerImgs already holds at least one
     * URL.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val bannerParams = flipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = bannerHeight
            bannerParams.weight = 0f
            flipper.layoutParams = bannerParams
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            val params = flipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            flipper.layoutParams = params
        }
    }

    /**
     * Fills the flipper once. With no URLs it adds a single dark placeholder if the flipper is
     * empty. With URLs it adds one image view per URL and loads it with Glide, black while loading
     * and gray on error. Any existing child makes the call return early, so repeated calls after
     * refreshes add no duplicates.
     */
    private fun loadBannerImages(flipper: android.widget.ViewFlipper) {
        Log.d(
            TAG,
            "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}"
        )

        if (bannerImgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val defaultImg = android.widget.ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(defaultImg)
            }
            return
        }

        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        bannerImgs!!.forEach { url ->
            val imgView = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(imgView)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imgView)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // Rotation starts only with two or more children, fading every 4000 ms; a single image
        // stays still.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Only a cached license whose status is exactly "active" passes; a missing license or any
     * other status shows a toast and returns false, and onCreate then finishes.
     */
    private fun checkAuth(): Boolean {
        val cached = AuthManager.getLocalLicense(this)
        return if (cached != null && cached.status == "active") {
            true
        } else {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        }
    }

    /**
     * Title style "fancy" shows the alternate bar with its own clock, "none" hides both bars, and
     * any other value shows the standard bar with the clock in tvDate. The job returned by
     * ClockTextHelper.start is handed to setClockJob.
     */
    private fun applyDisplayConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                val tvD3 = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(com.example.zoushitu.util.ClockTextHelper.start(this, tvD3))
            }

            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }

            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(com.example.zoushitu.util.ClockTextHelper.start(this, tvDate))
            }
        }

        // Half screen mode drops fullscreen, undoing the flag added in onCreate.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Launched in lifecycleScope so the load is cancelled with the activity; the auto refresh
     * callback also comes back here.
     */
    private fun loadData() {
        lifecycleScope.launch { loadWithCache(lotteryKey) }
    }

    /**
     * Order matters: cache read, cached display, network fetch, cache write, banner fill, fresh
     * display. A cancellation is rethrown so the coroutine ends. Other failures stay silent when
     * cached rows are already on screen; otherwise they hide the overlay and show a network toast.
     */
    suspend fun loadWithCache(cacheKey: String) {
        val gson = Gson()

        // Cached data is shown first and replaced by fresh data when it differs
        val cached = withContext(Dispatchers.IO) {
            readCache(cacheKey, gson)
        }
        if (cached != null) showList(cached)

        try {
            val fresh = withContext(Dispatchers.IO) { fetchFresh() }
            // The cache is written before display; a failed write is only logged.
            withContext(Dispatchers.IO) {
                try { writeCache(cacheKey, gson, fresh) } catch (e: Exception) { Log.w(TAG, "缓存写入失败", e) }
            }
            // fetchFresh has just set bannerImgs, so an empty flipper can be filled now; before
            // measurement applyBannerConfig does this instead.
            if (isLayoutMeasured && displayConfig.screenMode == "half") {
                findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
            }
            // When the fresh list equals the cached one by ==, showList is not called a second
            // time and the table is not rebuilt.
            if (fresh != cached) showList(fresh)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (cached == null) {
                hideLoading()
                Toast.makeText(this, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Any failure, such as no cache file on first launch or JSON that cannot be parsed, yields
     * null, so loadWithCache goes straight to the network.
     */
    private fun readCache(cacheKey: String, gson: Gson): List<FC3DData>? {
        return try {
            val json = openFileInput("cache_${cacheKey}.json").bufferedReader().use { it.readText() }
            val listType = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
            gson.fromJson<List<FC3DData>>(json, listType)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Overwrites the whole file in app-private storage; exceptions propagate to loadWithCache,
     * which logs them.
     */
    private fun writeCache(cacheKey: String, gson: Gson, list: List<FC3DData>) {
        openFileOutput("cache_${cacheKey}.json", Context.MODE_PRIVATE).bufferedWriter().use {
            it.write(gson.toJson(list))
        }
    }

    /**
     * Requests up to 100 draws for this device code. Before returning the draw list it stores the
     * response's imgs field in bannerImgs, or null if that field is absent or is not a list.
     */
    private suspend fun fetchFresh(): List<FC3DData> {
        val deviceCode = DeviceUtil.getDeviceCode(this)
        val response = LotteryApi.getFC3DCompat(deviceCode, limit = 100)
        // The banner images are read from the response's "imgs" field by reflection
        this.bannerImgs = try {
            val field = response.javaClass.getDeclaredField("imgs")
            field.isAccessible = true
            field.get(response) as? List<String>
        } catch (e: Exception) {
            null
        }
        return response.list
    }

    private fun showList(list: List<FC3DData>) {
        // Sorted ascending by issue, so takeLast in setupDisplay keeps the newest draws at the
        // bottom.
        val items = list.map { it.toFC3DItem() }.sortedBy { it.issue }
        // An empty list hides the overlay, shows a toast and returns before auto refresh is
        // scheduled.
        if (items.isEmpty()) {
            hideLoading()
            Toast.makeText(this, "暂无数据", Toast.LENGTH_SHORT).show()
            return
        }
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            val container = findViewById<ViewFlipper?>(R.id.bannerFlipper)
            if (container != null && container.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                loadBannerImages(container)
            }
        }
        // Before the first measured layout, only the newest list waits in pendingData until the
        // layout listener replays it.
        if (isLayoutMeasured) {
            setupDisplay(items)
        } else {
            pendingData = items
        }
        // The footer sorts the raw list itself, so it is updated even while the table waits for
        // measurement.
        updateFooterInfo(list)
        // Each list that reaches this point schedules the next loadData through AutoRefreshHelper.
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.FC3D) { loadData() }
    }

    /**
     * Builds the footer from the draw with the highest issueNo. The issue label keeps the last
     * three digits without leading zeros, so 25007 gives "7", and 25000 gives "0" through ifEmpty.
     * For digits 3, 3, 7 the sum is 13, the span is 7 − 3 = 4, and the highest count of one digit
     * is 2, so the digits turn red and bold and the pair label is appended; a count of 3 gives the
     * triple label instead.
     */
    private fun updateFooterInfo(rawList: List<FC3DData>) {
        val sorted = rawList.sortedByDescending { it.issueNo }
        val latest = sorted.firstOrNull() ?: return
        val item = latest.toFC3DItem()

        val issueSuffix = latest.issueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }
        val sum = item.nums.sum()
        val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        val numFreq = mutableMapOf<Int, Int>()
        for (n in item.nums) numFreq[n] = (numFreq[n] ?: 0) + 1
        val maxFreq = numFreq.values.maxOrNull() ?: 0
        val zuxuanType = when (maxFreq) {
            3 -> "豹子"
            2 -> "对子"
            else -> ""
        }

        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val redColor = Color.parseColor("#D32F2F")
        val builder = SpannableStringBuilder()
        builder.append("第${issueSuffix}期 开奖号码: ")
        val numStart = builder.length
        builder.append(item.nums.joinToString(" "))
        if (maxFreq >= 2) {
            builder.setSpan(ForegroundColorSpan(redColor), numStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), numStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (zuxuanType.isNotEmpty()) {
            val typeStart = builder.length
            builder.append(" ($zuxuanType)")
            builder.setSpan(ForegroundColorSpan(redColor), typeStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), typeStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        builder.append("  和值:$sum 跨度:$span")
        tvPrizeInfo.text = builder

        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Sales come from the newest draw with a positive amount, which may be older than the draw
        // above. From 100000000 up the amount is shown in units of 10^8 with two decimals, so
        // 123456789 gives 1.23. From 10000 up it is shown in rounded units of 10^4, so 56789 gives
        // 6. Smaller values are shown as they are.
        val latestWithSales = sorted.firstOrNull { it.sales > 0 }
        if (latestWithSales != null) {
            val salesText = when {
                latestWithSales.sales >= 100000000 -> String.format("本期销售额：%.2f亿元", latestWithSales.sales / 100000000)
                latestWithSales.sales >= 10000 -> String.format("本期销售额：%.0f万元", latestWithSales.sales / 10000)
                else -> String.format("本期销售额：%.0f元", latestWithSales.sales)
            }
            tvSales.text = salesText
        } else {
            tvSales.text = ""
        }

        // The recommendation uses all fetched draws, not just the displayed rows. Its label is the
        // latest issue suffix plus one, so 7 becomes 8.
        val items = rawList.map { it.toFC3DItem() }.sortedBy { it.issue }
        val recommend = calculateRecommend(items)
        val latestNeed = rawList.maxByOrNull { it.issueNo }
        val nextIssue = (latestNeed?.issueNo ?: 0).toString().takeLast(3).trimStart('0').ifEmpty { "0" }
        displayRecommend(recommend, nextIssue.toInt() + 1)
    }

    /**
     * Ranks each digit per position by twice its count plus how many draws ago it last appeared; a
     * digit never seen gets the full list size. With 10 draws, a digit seen 3 times and last at
     * index 7 scores 3 × 2 + (10 − 1 − 7) = 8, while an absent digit scores 10. The top three per
     * position are returned, and the stable sort puts the smaller digit first on ties. Empty input
     * gives 0, 1, 2 for each position.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        if (data.isEmpty()) return arrayOf(intArrayOf(0, 1, 2), intArrayOf(0, 1, 2), intArrayOf(0, 1, 2))
        val hotCount = Array(3) { IntArray(10) }
        val coldValues = Array(3) { IntArray(10) { data.size } }
        for ((index, item) in data.withIndex()) {
            for (pos in 0..2) {
                // Draws with fewer than three numbers skip the missing positions, and values
                // outside 0..9 are ignored so array indexes stay in range.
                val n = item.nums.getOrNull(pos) ?: continue
                if (n in 0..9) {
                    hotCount[pos][n]++
                    coldValues[pos][n] = data.size - 1 - index
                }
            }
        }
        return Array(3) { pos ->
            val ranking = (0..9).map { num -> Pair(num, hotCount[pos][num] * 2 + coldValues[pos][num]) }.sortedByDescending { it.second }
            intArrayOf(ranking[0].first, ranking[1].first, ranking[2].first)
        }
    }

    /**
     * Renders the bold issue prefix, then for each of the three positions a colored bold label and
     * its three digits, sorted ascending, as enlarged circled glyphs. CIRCLED is indexed by digit,
     * and calculateRecommend only returns digits in 0..9.
     */
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        val zoneColors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"))
        val zoneNames = arrayOf("百位", "十位", "个位")
        val builder = SpannableStringBuilder()
        val prefix = "第${nextIssueNo}期推荐  "
        builder.append(prefix)
        builder.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        for (zone in 0..2) {
            if (zone > 0) builder.append("  ")
            val labelStart = builder.length
            builder.append("${zoneNames[zone]} ")
            builder.setSpan(ForegroundColorSpan(zoneColors[zone]), labelStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(StyleSpan(Typeface.BOLD), labelStart, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val sorted = recommend[zone].sorted()
            for (num in sorted) {
                val ns = builder.length
                builder.append(CIRCLED[num])
                builder.setSpan(ForegroundColorSpan(zoneColors[zone]), ns, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(StyleSpan(Typeface.BOLD), ns, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(RelativeSizeSpan(1.15f), ns, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvRecommendLabel.text = builder
    }

    private fun formatSalesAmount(sales: Double): String = when {
        sales >= 100000000 -> String.format("%.2f亿元", sales / 100000000)
        sales >= 10000 -> String.format("%.0f万元", sales / 10000)
        sales > 0 -> String.format("%.0f元", sales)
        else -> "--"
    }

    /**
     * Sizes everything from the measured content height. Example at density 2 in half mode with h
     * = 1000 and unmeasured bars: the banner takes 350, the title 100 and the footer 88, leaving
     * 462 px. A 52 px minimum row gives 462 / 52 − 4 = 4 auto rows. Then totalRows is 8, rowH is
     * 462 / 8 = 57, and the 6 px remainder goes to the header.
     */
    private fun setupDisplay(allData: List<FC3DItem>) {
        val w = realContentWidth
        val h = realContentHeight
        val density = resources.displayMetrics.density

        val titleBarView = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // A bar that has not been measured falls back to 50 dp or 56 dp, and a GONE bar takes no
        // height.
        val titleHeight = when {
            titleBarView.visibility != View.GONE -> {
                if (titleBarView.height > 0) titleBarView.height else (50 * density).toInt()
            }
            fancyTitleBar?.visibility == View.VISIBLE -> {
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            }
            else -> 0
        }

        val footer = findViewById<View>(R.id.footerBar)
        val footerHeight = if (footer.height > 0) footer.height else (44 * density).toInt()

        val bannerHeight = if (displayConfig.screenMode == "half") {
            val bh = (this@FC3DStyle3Activity.realContentHeight * 0.35f).toInt()
            bh
        } else {
            0
        }

        val newAvailableHeight = h - bannerHeight - titleHeight - footerHeight

        val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Four row heights are reserved, two for the header and two extra in the data frame. The
        // result can be zero or negative on short screens; the coercions below keep at least one
        // row and never more rows than there are items.
        val autoRows = newAvailableHeight / minRowHeightPx - 4

        val displayRows = if (displayConfig.displayRows > 0) {
            displayConfig.displayRows
        } else {
            autoRows.coerceAtMost(MAX_DISPLAY_ROWS)
        }.coerceAtMost(allData.size).coerceAtLeast(1)

        // allData is sorted ascending, so this keeps the newest draws.
        val displayData = allData.takeLast(displayRows)
        val totalRows = displayRows + 4
        val rowH = newAvailableHeight / totalRows

        // The issue column is 3.5 percent of the width, clamped to 18..50 dp. At 1920 px and
        // density 2 that is 67 px, inside 36..100, and the remaining 1853 px over 51 weight units
        // gives about 36.3 px per unit.
        val issueColWidth = (w * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val zhuangXuanWidth = (w - issueColWidth) / TOTAL_WEIGHT.toFloat()
        // Text and ball sizes scale with the row: at rowH 57 they are about 37 and 40 px.
        val numTextSize = rowH * 0.65f
        val ballSize = rowH * 0.7f
        // This is the integer-division leftover from rowH; createHeader adds it to the header so
        // the stack fills the height exactly.
        val headerHeight = newAvailableHeight - totalRows * rowH

        createHeader(numTextSize, zhuangXuanWidth, issueColWidth, rowH, headerHeight)

        val hotCold = calculateHotCold(displayData)
        // A new adapter is built on every display, and its hot and cold statistics cover only the
        // shown rows.
        val adapter = FC3DStyle3Adapter(
            data = displayData,
            hotCold = hotCold,
            cellTextSizePx = ballSize,
            cellWidthPx = zhuangXuanWidth,
            rowHeightPx = rowH,
            issueColumnWidthPx = issueColWidth,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { lineView.invalidate() }
        )
        recyclerView.adapter = adapter

        // The data frame is two rows taller than the data rows, while the line overlay covers only
        // displayRows rows. Header (2 rows plus the remainder) and frame together equal the
        // available height.
        val dataHeight = (displayRows + 2) * rowH
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val dataParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        dataParams.height = dataHeight
        dataParams.weight = 0f
        dataFrame.layoutParams = dataParams

        val recyclerParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        recyclerParams.height = dataHeight
        recyclerView.layoutParams = recyclerParams

        val lineParams = lineView.layoutParams as FrameLayout.LayoutParams
        lineParams.height = rowH * displayRows
        lineView.layoutParams = lineParams

        // Scrolling to the last item is posted until after the new adapter is laid out, and the
        // line data is set in a second post so it is drawn against the scrolled positions.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        hideLoading()
    }

    /**
     * Sets the header to two rows plus the remainder, fixes column weights that add up to
     * TOTAL_WEIGHT, and rebuilds the four zones with ten cells each, labeled 0 to 9.
     */
    private fun createHeader(textSize: Float, zhuangXuanWidth: Float, issueColWidth: Int, rowHeight: Int, extraHeight: Int) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        val totalHeaderHeight = rowHeight * 2 + extraHeight
        headerContainer.layoutParams.height = totalHeaderHeight
        headerContainer.requestLayout()

        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        val issueParams = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueParams.width = issueColWidth; issueParams.height = ViewGroup.LayoutParams.MATCH_PARENT; issueParams.weight = 0f
        headerIssue.includeFontPadding = false; headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.requestLayout()

        val headerLotteryNum = findViewById<BorderTextView>(R.id.headerLotteryNum)
        val lotteryNumParams = headerLotteryNum.layoutParams as LinearLayout.LayoutParams
        lotteryNumParams.width = 0; lotteryNumParams.weight = 3f; lotteryNumParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        headerLotteryNum.setBorderAndBackground(Color.WHITE)
        headerLotteryNum.requestLayout()

        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        val middleParams = headerMiddle.layoutParams as LinearLayout.LayoutParams
        middleParams.width = 0; middleParams.weight = 40f
        headerMiddle.requestLayout()

        val headerSumLabel = findViewById<BorderTextView>(R.id.headerSumLabel)
        val sumLabelParams = headerSumLabel.layoutParams as LinearLayout.LayoutParams
        sumLabelParams.width = 0; sumLabelParams.weight = SUM_WEIGHT; sumLabelParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        headerSumLabel.setBorderAndBackground(ZONE_BG_COLORS[4])
        headerSumLabel.requestLayout()

        val headerSpanLabel = findViewById<BorderTextView>(R.id.headerSpanLabel)
        val spanLabelParams = headerSpanLabel.layoutParams as LinearLayout.LayoutParams
        spanLabelParams.width = 0; spanLabelParams.weight = SPAN_WEIGHT; spanLabelParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        headerSpanLabel.setBorderAndBackground(ZONE_BG_COLORS[5])
        headerSpanLabel.requestLayout()

        val headerBigSmall = findViewById<BorderTextView>(R.id.headerBigSmall)
        val bigSmallParams = headerBigSmall.layoutParams as LinearLayout.LayoutParams
        bigSmallParams.width = 0; bigSmallParams.weight = SPAN_WEIGHT; bigSmallParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        headerBigSmall.setBorderAndBackground(Color.WHITE)
        headerBigSmall.requestLayout()

        val headerOddEven = findViewById<BorderTextView>(R.id.headerOddEven)
        val oddEvenParams = headerOddEven.layoutParams as LinearLayout.LayoutParams
        oddEvenParams.width = 0; oddEvenParams.weight = RATIO_WEIGHT; oddEvenParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        headerOddEven.setBorderAndBackground(Color.WHITE)
        headerOddEven.requestLayout()

        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        val positionParams = headerPositionRow.layoutParams
        // The remainder goes to the upper header row, so the digit row matches rowHeight exactly.
        positionParams.height = rowHeight + extraHeight
        headerPositionRow.requestLayout()
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        val numberRowParams = headerNumberRow.layoutParams
        numberRowParams.height = rowHeight
        headerNumberRow.requestLayout()

        val zoneLayouts = intArrayOf(R.id.header1, R.id.header2, R.id.header3, R.id.headerZuXuan)

        val paint = Paint().apply { this.textSize = textSize }
        // 测量"0"的宽度作为基准字符（所有数字等宽）
        val charWidth = paint.measureText("0")
        // Each cell's text is stretched or squeezed to fill 88 percent of one weight unit. For a
        // 36.3 px unit and a "0" 20 px wide the scale is 31.9 / 20 ≈ 1.6, clamped to 0.3..2.0.
        val availableWidth = zhuangXuanWidth * 0.88f
        val fixedScaleX = (availableWidth / charWidth).coerceIn(0.3f, 2.0f)

        for (zoneIdx in zoneLayouts.indices) {
            val layout = findViewById<LinearLayout>(zoneLayouts[zoneIdx])
            // Existing cells are removed first, so repeated setupDisplay calls do not stack extra
            // columns.
            layout.removeAllViews()

            val textColor = ZONE_COLORS[zoneIdx]
            val bgColor = ZONE_BG_COLORS[zoneIdx]
            val headerDividerColor = Color.parseColor("#CCCCCC")
            val zeroHeaderBg = Color.parseColor("#333333")

            for (col in 0..9) {
                val isFirstCol = col == 0

                val bgDrawable = GradientDrawable().apply {
                    setColor(bgColor); setStroke(1, headerDividerColor)
                }
                // The first column of each zone layers the zone background over a dark fill inset
                // by 1 px on the left, leaving a dark 1 px edge between zones.
                val finalDrawable: Drawable = if (isFirstCol) {
                    val darkBg = GradientDrawable().apply { setColor(zeroHeaderBg) }
                    LayerDrawable(arrayOf(darkBg, bgDrawable)).apply {
                        setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    bgDrawable
                }

                val tv = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    text = col.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    setTextColor(textColor)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = finalDrawable
                    textScaleX = fixedScaleX
                }
                layout.addView(tv)
            }
        }
    }

    /**
     * Collects per-position digit counts, per-digit counts where a digit repeated in one draw
     * counts once through toSet, and counts of sums 0..27 and spans 0..9. A miss is the number of
     * rows since a digit was last seen: with 5 rows and a last sighting at index 2 the miss is 4 −
     * 2 = 2, and a digit never seen gets 5. hotSum and hotSpan take the first value with the
     * highest count and coldSum and coldSpan the first with the lowest, so ties go to the smaller
     * value.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val posFreq = Array(3) { IntArray(10) }
        val posLastSeen = Array(3) { IntArray(10) { -1 } }
        val zuxuanFreq = IntArray(10)
        val zuxuanLastSeen = IntArray(10) { -1 }
        val sumFreq = IntArray(28)
        val spanFreq = IntArray(10)

        for ((index, item) in data.withIndex()) {
            for (pos in 0..2) {
                val n = item.nums.getOrNull(pos) ?: continue
                if (n in 0..9) {
                    posFreq[pos][n]++
                    posLastSeen[pos][n] = index
                }
            }
            item.nums.toSet().forEach { n ->
                if (n in 0..9) {
                    zuxuanFreq[n]++
                    zuxuanLastSeen[n] = index
                }
            }
            val sum = item.nums.sum()
            // Three digits in 0..9 add up to at most 27, hence 28 slots; coerceIn keeps
            // out-of-range data from indexing past the array.
            sumFreq[sum.coerceIn(0, 27)]++
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            spanFreq[span.coerceIn(0, 9)]++
        }

        val totalRows = data.size
        val lastRowIndex = totalRows - 1
        val posMiss = Array(3) { pos ->
            IntArray(10) { num ->
                val last = posLastSeen[pos][num]
                if (last == -1) totalRows else (lastRowIndex - last).coerceAtLeast(0)
            }
        }
        val zuxuanMiss = IntArray(10) { num ->
            val last = zuxuanLastSeen[num]
            if (last == -1) totalRows else (lastRowIndex - last).coerceAtLeast(0)
        }

        return HotColdNumbers(
            hotPos = posFreq,
            coldPos = posMiss,
            hotZuXuan = zuxuanFreq,
            coldZuXuan = zuxuanMiss,
            hotSum = (0..27).maxByOrNull { sumFreq[it] } ?: 0,
            coldSum = (0..27).minByOrNull { sumFreq[it] } ?: 0,
            hotSpan = (0..9).maxByOrNull { spanFreq[it] } ?: 0,
            coldSpan = (0..9).minByOrNull { spanFreq[it] } ?: 0
        )
    }

    /**
     * onCreate also calls this with the default hint to show the overlay at the start.
     */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1, so a later
     * showLoading appears fully opaque.
     */
    private fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }
                .start()
        }
    }

    private class ContentLayoutListener(
        private val contentLayout: LinearLayout,
        private val activity: FC3DStyle3Activity
    ) : ViewTreeObserver.OnGlobalLayoutListener {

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
                activity.applyBannerConfig()
            }
        }
    }

    private class NoVerticalScrollLayoutManager(activity: FC3DStyle3Activity) : LinearLayoutManager(activity) {
        override fun canScrollVertically(): Boolean = false
    }

    /**
     * Per-position arrays are indexed [position][digit]; hot arrays hold counts and cold arrays
     * hold rows since last seen. calculateHotCold builds it and setupDisplay hands it to the
     * adapter.
     */
    data class HotColdNumbers(
        val hotPos: Array<IntArray>,
        val coldPos: Array<IntArray>,
        val hotZuXuan: IntArray,
        val coldZuXuan: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )
}
