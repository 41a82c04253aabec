/*
 * Shows a trend chart of recent three-digit draws: a header grid of digit columns, a RecyclerView
 * of draw rows with a line view drawn over it, a footer with the latest result, sales and a
 * recommendation line, and an optional image banner. onCreate checks the local license, wires the
 * views and registers a one-shot layout listener that records the content size. loadFc3dData shows
 * the cached list first and then the network list. A list that arrives before that measurement
 * waits in pendingData until the listener runs. setupDisplay splits the measured height into equal
 * integer rows and hands the sizes to createHeader, the adapter and the line view.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.example.zoushitu.adapter.FC3DStyle4Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Fc3dCountdownHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyle4LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FC3DStyle4Activity : BaseLotteryActivity() {

    /**
     * Also names the cache file, so the list is stored as "cache_fc3d.json" in private app
     * storage.
     */
    override val lotteryKey: String = LOTTERY_KEY

    /**
     * Nullable because both overlay views are looked up by id, and showLoading and hideLoading do
     * nothing when a lookup returns null.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    private var titleBar: View? = null
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var tvSales: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DStyle4LineView

    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "FC3DStyle4Activity"
        private const val LOTTERY_KEY = "fc3d"

        // Upper bound handed to resolveMaxDataRows, so no more than this many draw rows are shown
        // whatever the configured row count.
        private const val MAX_DISPLAY_ROWS = 40

        // 列宽权重：开奖号3 + 和值2 + 跨度2 + 大小2 + 奇偶2 + 号码区40 = TOTAL_WEIGHT
        const val SPAN_WEIGHT = 2f
        // Weight of the sum header cell; createHeader gives the header cells weights of 3,
        // SUM_WEIGHT, SPAN_WEIGHT, RATIO_WEIGHT twice and 40, which add up to TOTAL_WEIGHT.
        const val SUM_WEIGHT = 2f
        const val RATIO_WEIGHT = 2f
        // Divides the data width into column units: with a data width of 1020 px, colW = 1020 / 51
        // = 20 px, and each digit cell in the header and the adapter is one such unit wide.
        const val TOTAL_WEIGHT = 51
        // Converted to pixels with the screen density and passed to resolveMaxDataRows as the
        // smallest row height, so at density 2.0 each row needs at least 52 px.
        private const val MIN_ROW_HEIGHT_DP = 26

        // Indexed by zone: createHeader uses indices 0 to 3 for the four digit groups, and 4 and 5
        // only through ZONE_BG_COLORS for the sum and span labels.
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), // 百位
            Color.parseColor("#1976D2"), // 十位
            Color.parseColor("#7B1FA2"), // 个位
            Color.parseColor("#388E3C"), // 组选
            Color.parseColor("#FF6D00"), // 和值
            Color.parseColor("#00796B")  // 跨度
        )
        // Background colours with the same index order as ZONE_COLORS; both arrays must keep six
        // entries in this order.
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), // 百位白底
            Color.parseColor("#E3F2FD"), // 十位浅蓝
            Color.parseColor("#F3E5F5"), // 个位浅紫
            Color.parseColor("#E8F5E9"), // 组选浅绿
            Color.parseColor("#FFF3E0"), // 和值浅橙
            Color.parseColor("#E0F2F1")  // 跨度浅青
        )

        // 推荐号码所用的带圈数字 0-9
        val CIRCLED = arrayOf("⓪", "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨")
    }

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window flags keep the screen on and start in fullscreen; applyDisplayConfig later
        // clears fullscreen again in "half" mode.
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Runs before setContentView, so an unlicensed start finishes without inflating the layout
        // or starting any loading.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_fc3d_style4)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until hideLoading runs from setupDisplay, from an empty result, or
        // from a network error when there is no cache.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvSales = findViewById(R.id.fc_sales)

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)
        // A plain vertical LinearLayoutManager; the list is scrolled to its last row in
        // setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {}
        recyclerView.setHasFixedSize(true)
        // With no item animator, rows do not animate on update, so the line view is not drawn over
        // rows that are still moving.
        recyclerView.itemAnimator = null

        // The line view gets the RecyclerView it draws over, and the scroll listener below
        // invalidates it on every scroll so the overlay is redrawn with the rows.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // Must run after tvDate is found, because the default title style starts the clock on
        // tvDate.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Row sizes depend on the real content size, which is only known after the first layout
        // pass, so display setup waits for this listener.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val cw = contentLayout.width
                    val ch = contentLayout.height
                    // Layout passes with a zero size are skipped; the isLayoutMeasured flag also
                    // stops a second run if the callback fires again before removal takes effect.
                    if (cw <= 0 || ch <= 0 || isLayoutMeasured) return
                    isLayoutMeasured = true
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                    realContentWidth = cw
                    realContentHeight = ch

                    // Applied before the pending data is shown, so the banner height is already
                    // set when setupDisplay subtracts it.
                    applyBannerConfig()
                    // 布局测量前已到达的数据在此展示
                    pendingData?.let {
                        pendingData = null
                        setupDisplay(it)
                    }
                }
            })

        // Starts loading in parallel with the layout pass; whichever finishes second triggers
        // setupDisplay, through pendingData or directly.
        loadData()

        val tvCountdown: TextView = findViewById(R.id.tvCountdown)
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.FC3D)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown and auto-refresh helpers, which are global objects, so they do not
        // keep working for a finished activity.
        Fc3dCountdownHelper.stop()
        AutoRefreshHelper.cancel()
    }

    // ==================== Banner ====================

    private var isLayoutMeasured = false
    /**
     * Measured size of contentLayout in pixels, set once by the layout listener; setupDisplay
     * splits this area into banner, title, footer and rows.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Image URLs read from the network response by reflection; null until the first successful
     * request or when the response has no such field.
     */
    private var bannerImgs: List<String>? = null
    /**
     * Holds a sorted draw list that arrived before layout measurement; the layout listener
     * displays it and clears it.
     */
    private var pendingData: List<FC3DItem>? = null

    /**
     * In "half" mode the banner takes a fixed 35% of the measured content height, e.g. 1000 px
     * gives 350 px; weight 0 makes the height exact, and setupDisplay subtracts the same value.
     */
    private fun applyBannerConfig() {
        val banner = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val config = displayConfig
        if (config.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = banner.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            banner.layoutParams = lp
            banner.visibility = View.VISIBLE
            android.util.Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images are only added here when the URLs already arrived; otherwise loadFc3dData
            // calls loadBannerImages once the response is in.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(banner)
        } else {
            // In other modes the banner is hidden and given zero height and weight, so it takes no
            // room in the layout.
            banner.visibility = View.GONE
            val lp = banner.layoutParams as LinearLayout.LayoutParams
            lp.height = 0; lp.weight = 0f
            banner.layoutParams = lp
        }
    }

    /**
     * Fills the flipper once: a set of real images is never replaced, while a placeholder child is
     * removed when URLs arrive.
     */
    private fun loadBannerImages(banner: ViewFlipper) {
        val imgs = bannerImgs
        android.util.Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${banner.childCount}")
        if (!imgs.isNullOrEmpty()) {
            // A first child without the "placeholder" tag means real images were loaded by an
            // earlier call, so nothing is rebuilt.
            if (banner.childCount > 0 && banner.getChildAt(0).tag != "placeholder") {
                android.util.Log.d(TAG, "Banner已加载，跳过")
                return
            }
            banner.removeAllViews()
            for (url in imgs) {
                val iv = ImageView(this)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
                banner.addView(iv)
                // Glide loads each image asynchronously into its own ImageView, showing black
                // while loading and gray on failure.
                Glide.with(this)
                    .load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(iv)
                android.util.Log.d(TAG, "Glide加载图片: $url")
            }
            // Fading and flipping every 4000 ms only start with more than one image; a single
            // image stays static.
            if (banner.childCount > 1) {
                banner.setInAnimation(this, android.R.anim.fade_in)
                banner.setOutAnimation(this, android.R.anim.fade_out)
                banner.flipInterval = 4000
                banner.startFlipping()
                android.util.Log.d(TAG, "✅ Banner轮播启动，共 ${banner.childCount} 张")
            }
        } else if (banner.childCount == 0) {
            // fallback：无图片
            val iv = ImageView(this)
            iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
            // The tag lets the next call recognise this view and replace it with real images.
            iv.tag = "placeholder"
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            banner.addView(iv)
        }
    }

    // ==================== 授权 ====================

    private fun checkAuth(): Boolean {
        val ctx = this
        val license = AuthManager.getLocalLicense(ctx)
        // Only a license whose status is exactly "active" passes; a null license or any other
        // status shows the toast and returns false.
        if (license?.status == "active") return true
        Toast.makeText(ctx, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    // ==================== 显示配置 ====================

    private fun applyDisplayConfig() {
        val config = displayConfig
        val defaultTitle = findViewById<View>(R.id.titleBar)
        val fancyTitle = findViewById<View>(R.id.fancyTitleBar)

        // "fancy" shows the alternate title bar with its own clock, "none" hides both bars, and
        // any other value shows the default bar with the clock on tvDate; setupDisplay reads these
        // visibilities to decide the title height.
        when (config.titleStyle) {
            "fancy" -> {
                defaultTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                val tvTimeFan = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvTimeFan)
            }
            "none" -> {
                defaultTitle?.visibility = View.GONE
                fancyTitle?.visibility = View.GONE
            }
            else -> {
                defaultTitle?.visibility = View.VISIBLE
                fancyTitle?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }

        // Undoes the fullscreen flag from onCreate in "half" mode, so the status bar is shown.
        if (config.screenMode == "half") window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (config.showRecommend) View.VISIBLE else View.GONE
    }

    // ==================== 数据加载 ====================

    private fun loadData() {
        // Runs on the activity's lifecycle scope, so the work is cancelled when the activity is
        // destroyed; the suspend function moves file and network work to IO itself.
        lifecycleScope.launch { loadFc3dData(this@FC3DStyle4Activity, lotteryKey, this@FC3DStyle4Activity) }
    }

    /**
     * A named callback that auto-refresh runs to reload data through this activity.
     */
    private class RefreshFc3dAction(private val activity: FC3DStyle4Activity) : () -> Unit {
        override fun invoke() = activity.loadData()
    }

    /**
     * Loads in two stages: the cached JSON list is shown at once, then the network list replaces
     * it. The cache is overwritten with every successful response, and the screen is only rebuilt
     * when the new list differs from the cached one.
     */
    internal suspend fun loadFc3dData(
        baseActivity: BaseLotteryActivity,
        cacheKey: String,
        activity: FC3DStyle4Activity
    ) {
        val gson = Gson()

        // Any failure reading or parsing the cache, including a missing file, gives null, which
        // later decides whether a network error shows a toast.
        val cachedData = withContext(Dispatchers.IO) {
            try {
                val cacheFile = "cache_$cacheKey.json"
                val text = baseActivity.openFileInput(cacheFile).bufferedReader().use { it.readText() }
                val type = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
                gson.fromJson<List<FC3DData>>(text, type)
            } catch (e: Exception) {
                null
            }
        }

        if (cachedData != null) {
            // Rows are displayed in ascending issue order, so the newest draw is last and ends up
            // at the bottom after the scroll in setupDisplay.
            val dataList = cachedData.map { it.toFC3DItem() }.sortedBy { it.issue }
            if (dataList.isEmpty()) {
                activity.hideLoading()
                Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
            } else {
                // Adds banner images only to an empty flipper here; at this point bannerImgs still
                // holds the URLs of an earlier response, if any.
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null && flipper.childCount == 0) {
                        activity.loadBannerImages(flipper)
                    }
                }

                if (activity.isLayoutMeasured) {
                    activity.setupDisplay(dataList)
                } else {
                    activity.pendingData = dataList
                }
                activity.updateFooterInfo(cachedData)
                // Auto-refresh is scheduled whenever a non-empty list is shown, from the cache
                // here or from the network below.
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, RefreshFc3dAction(activity))
            }
        }

        try {
            val apiData = withContext(Dispatchers.IO) {
                val response = LotteryApi.getFC3DCompat(
                    DeviceUtil.getDeviceCode(activity),
                    limit = 100
                )
                try {
                    // Reads the private "imgs" field of the response by reflection; if the field
                    // is missing or not a list, the result is null and no banner images are
                    // loaded.
                    val field = response.javaClass.getDeclaredField("imgs")
                    field.isAccessible = true
                    activity.bannerImgs = field.get(response) as? List<String>
                } catch (e: Exception) {
                    activity.bannerImgs = null
                }
                response.list
            }

            // A failed cache write is only logged; the fresh data is still displayed.
            withContext(Dispatchers.IO) {
                try {
                    baseActivity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE)
                        .bufferedWriter().use { it.write(gson.toJson(apiData)) }
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "缓存写入失败", e)
                }
            }

            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) {
                    activity.loadBannerImages(flipper)
                }
            }

            // List equality compares elements in order with their equals, so an unchanged response
            // leaves the display built from the cache as it is.
            if (apiData != cachedData) {
                val dataList = apiData.map { it.toFC3DItem() }.sortedBy { it.issue }
                if (dataList.isEmpty()) {
                    activity.hideLoading()
                    Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    if (activity.isLayoutMeasured) {
                        activity.setupDisplay(dataList)
                    } else {
                        activity.pendingData = dataList
                    }
                    activity.updateFooterInfo(apiData)
                    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, RefreshFc3dAction(activity))
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops normally instead of being treated as
            // a network error.
            if (e is CancellationException) throw e
            // A network failure only shows a message when nothing was shown from the cache;
            // otherwise the cached display stays.
            if (cachedData == null) {
                activity.hideLoading()
                Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds the footer from the draw with the highest issueNo, then derives the recommendation
     * from the whole list.
     */
    private fun updateFooterInfo(rawList: List<com.example.zoushitu.data.FC3DData>) {
        val sortedRaw = rawList.sortedByDescending { it.issueNo }
        val target = sortedRaw.firstOrNull() ?: return
        val item = target.toFC3DItem()

        // Keeps the last three characters without leading zeros: an issue ending in "045" shows as
        // 45 and one ending in "000" shows as 0.
        val issueNoDisplay = target.issueNo.toString().takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
        val sumValue = item.nums.sum()
        // Span is max minus min of the drawn digits: 2, 9, 4 gives 9 - 2 = 7 and a sum of 15.
        val spanValue = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
        
        // Highest count of any single digit: 3, 3, 7 gives 2 and picks the first label, 5, 5, 5
        // gives 3 and picks the second, and three different digits give 1 and no label.
        val maxDup = item.nums.groupingBy { it }.eachCount().values.maxOrNull() ?: 0
        val dupText = when(maxDup) {
             2 -> "对子"
             3 -> "豹子"
             else -> ""
        }

        val tvPrize = findViewById<TextView>(R.id.tvPrizeInfo)
        val sb = android.text.SpannableStringBuilder()
        
        val prefix = "第${issueNoDisplay}期 开奖号码: "
        sb.append(prefix)
        val numStart = sb.length
        val numText = item.nums.joinToString(" ")
        sb.append(numText)
        
        val hasSpecial = maxDup >= 2
        // The drawn digits are set red and bold only for a repeated digit.
        if (hasSpecial) {
             sb.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#D32F2F")), numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
             sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        
        if (dupText.isNotEmpty()) {
             val tagStart = sb.length
             sb.append(" ($dupText)")
             sb.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#D32F2F")), tagStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
             sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), tagStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        
        val extra = "  和值:$sumValue 跨度:$spanValue"
        sb.append(extra)
        
        tvPrize.text = sb

        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Takes the newest draw with positive sales, so a latest draw without sales falls back to
        // an older one.
        val salesItem = sortedRaw.firstOrNull { it.sales > 0 }
        if (salesItem != null) {
            val salesText = when {
                // 123,456,789 is at least 100,000,000 and shows as 1.23 in the first unit;
                // 56,780,000 falls to the second branch and shows as 5678.
                salesItem.sales >= 100_000_000 -> String.format("本期销售额：%.2f亿元", salesItem.sales / 100_000_000.0)
                salesItem.sales >= 10_000 -> String.format("本期销售额：%.0f万元", salesItem.sales / 10_000.0)
                else -> String.format("本期销售额：%.0f元", salesItem.sales)
            }
            tvSales.text = salesText
        } else {
            tvSales.text = ""
        }

        val itemsForRecommend = rawList.map { it.toFC3DItem() }.sortedBy { it.issue }
        val recommendNums = calculateRecommend(itemsForRecommend)
        val maxIssueVal = rawList.maxOfOrNull { it.issueNo } ?: "0"
        // The recommendation issue is the last three digits of the largest issue plus one, e.g. an
        // ending of "087" gives 88.
        val nextIssue = maxIssueVal.takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }.toInt() + 1
        displayRecommend(recommendNums, nextIssue)
    }

    /**
     * Picks three digits per position from the ascending draw list. Each digit scores twice its
     * count plus the number of draws since it last appeared; a digit never seen counts as
     * data.size draws ago. Example with 10 draws: a digit seen 3 times with its last hit at index
     * 6 scores 3*2 + (10-1-6) = 9, while a digit never seen scores 10.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        val result = Array(3) { IntArray(0) }
        if (data.isEmpty()) {
            // With no draws, every position gets 0, 1 and 2.
            for (d in 0..2) result[d] = intArrayOf(0, 1, 2)
            return result
        }

        val posCount = Array(3) { IntArray(10) }
        // Defaults to data.size for digits that never appear; the loop overwrites it with the
        // distance from the newest draw, which is 0 for a digit in the last draw.
        val posLastPos = Array(3) { IntArray(10) { data.size } }

        data.forEachIndexed { index, item ->
            for (d in 0..2) {
                val n = item.nums.getOrNull(d)
                // Missing positions and values outside 0..9 are skipped, so a short or malformed
                // nums list cannot index past the arrays.
                if (n != null && n in 0..9) {
                    posCount[d][n]++
                    posLastPos[d][n] = data.size - 1 - index
                }
            }
        }

        for (d in 0..2) {
            val scores = (0..9).map { n ->
                n to (posCount[d][n] * 2 + posLastPos[d][n])
            }.sortedByDescending { it.second }
            // sortedByDescending keeps the original order on ties, so among equal scores the lower
            // digit wins.
            result[d] = intArrayOf(scores[0].first, scores[1].first, scores[2].first)
        }
        return result
    }

    /**
     * Renders the next issue followed by each position's three digits in ascending order as
     * circled digits, in the position colours.
     */
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tv = findViewById<TextView>(R.id.tvRecommendLabel)
        val colors = intArrayOf(
            Color.parseColor("#D32F2F"), // 百位
            Color.parseColor("#1976D2"), // 十位
            Color.parseColor("#7B1FA2")  // 个位
        )

        val sb = android.text.SpannableStringBuilder()
        
        val prefix = "第${nextIssueNo}期推荐  "
        sb.append(prefix)
        sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(android.text.style.ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val posNames = arrayOf("百位", "十位", "个位")

        for (d in 0..2) {
            if (d > 0) sb.append("  ")
            val tagStart = sb.length
            val tag = "${posNames[d]} "
            sb.append(tag)
            sb.setSpan(android.text.style.ForegroundColorSpan(colors[d]), tagStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), tagStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val sorted = recommend[d].sorted()
            for (n in sorted) {
                val numStart = sb.length
                // Safe to index because calculateRecommend only returns digits from 0 to 9.
                sb.append(CIRCLED[n])
                sb.setSpan(android.text.style.ForegroundColorSpan(colors[d]), numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(android.text.style.StyleSpan(android.graphics.Typeface.BOLD), numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(android.text.style.RelativeSizeSpan(1.15f), numStart, sb.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        tv.text = sb
    }

    // ==================== 核心展示 ====================

    private fun setupDisplay(allData: List<FC3DItem>) {
        // Needs realContentWidth and realContentHeight from the layout listener; both callers only
        // reach this after isLayoutMeasured is true.
        val halfW = realContentWidth
        val halfH = realContentHeight
        val density = resources.displayMetrics.density

        val tb = findViewById<View>(R.id.titleBar)
        val ft = findViewById<View>(R.id.fancyTitleBar)
        // Uses the bar's measured height and falls back to 50 dp or 56 dp before it has been laid
        // out; a hidden bar takes no height.
        val titleH = when {
            tb.visibility != View.GONE -> if (tb.height > 0) tb.height else (50 * density).toInt()
            ft?.visibility == View.VISIBLE -> if (ft.height > 0) ft.height else (56 * density).toInt()
            else -> 0
        }

        val fb = findViewById<View>(R.id.footerBar)
        val footH = if (fb.height > 0) fb.height else (44 * density).toInt()

        // Recomputed exactly as in applyBannerConfig so the space left for the table matches the
        // banner's real height.
        val bannerH = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0

        // Height left for the header and data rows, e.g. 1000 - 0 - 50 - 44 = 906 px with no
        // banner.
        val footerNeedHeight = halfH - bannerH - titleH - footH

        val minDataRowH = (MIN_ROW_HEIGHT_DP * density).toInt()
        val displayRows = resolveMaxDataRows(
            displayConfig.displayRows, footerNeedHeight, minDataRowH, 4, MAX_DISPLAY_ROWS)
        // Never more rows than there are draws, and at least one, so the division below is never
        // by zero.
        val visibleRows = minOf(allData.size, displayRows).coerceAtLeast(1)

        val list = allData.takeLast(visibleRows)

        val headerRows = 4

        val totalRows = visibleRows + headerRows
        // Integer division: 906 px over 30 data rows plus 4 header rows gives rowH = 906 / 34 = 26
        // px, with 906 - 884 = 22 px left over for the header.
        val rowH = footerNeedHeight / totalRows
        // The issue column is 3.5% of the width, clamped between 18 dp and 50 dp, and the rest is
        // split into TOTAL_WEIGHT units.
        val issueW = (halfW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val dataAreaW = halfW - issueW
        val totalWeight = TOTAL_WEIGHT
        val colW = dataAreaW.toFloat() / totalWeight

        // Text size scales with row height, so a 26 px row gives 18.2 px data text and 16.9 px
        // header text.
        val textSizePx = rowH * 0.7f
        val headerTextSizePx = rowH * 0.65f
        createHeader(headerTextSizePx, colW, issueW, rowH, footerNeedHeight - totalRows * rowH)

        val hotCold = calculateHotCold(list)

        // The adapter invalidates the line view through the callback so the lines are redrawn
        // after rows change.
        val adapter = FC3DStyle4Adapter(list, hotCold, textSizePx, colW, rowH, issueW, displayConfig.showMissCount) {
            lineView.invalidate()
        }
        recyclerView.adapter = adapter

        // The header takes 2 rows plus the leftover and this frame takes visibleRows + 2, which
        // together give the 4 header rows counted in totalRows and fill footerNeedHeight exactly.
        val dataHeight = rowH * (visibleRows + 2)
        findViewById<FrameLayout>(R.id.dataFrame).let { frame ->
            val lp = frame.layoutParams as LinearLayout.LayoutParams
            lp.height = dataHeight
            lp.weight = 0f
            frame.layoutParams = lp
        }

        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = dataHeight
        // Setting the same LayoutParams object back makes the view take the changed height.
        recyclerView.layoutParams = recyclerView.layoutParams

        (lineView.layoutParams as FrameLayout.LayoutParams).height = rowH * visibleRows
        lineView.layoutParams = lineView.layoutParams

        // The first post scrolls once the new adapter has been laid out; the nested post hands the
        // data to the line view only after the scroll request has been processed.
        recyclerView.post {
            recyclerView.scrollToPosition(list.size - 1)
            recyclerView.post {
                lineView.setData(list)
                lineView.invalidate()
            }
        }
        hideLoading()
    }

    /**
     * Sizes the fixed header to match the data rows: the position row gets one rowH plus the
     * leftover pixels and the number row one rowH, then the four digit groups are rebuilt with ten
     * cells each.
     */
    private fun createHeader(textSizePx: Float, colW: Float, issueW: Int, rowH: Int, remainingHeight: Int) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = rowH * 2 + remainingHeight
        headerContainer.requestLayout()

        val tvIssue = findViewById<BorderTextView>(R.id.headerIssue)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            // The issue header cell uses a fixed pixel width equal to issueW, matching the issue
            // column of the rows.
            width = issueW; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
        }

        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)

        tvIssue.requestLayout()

        val tvLoto = findViewById<BorderTextView>(R.id.headerLotteryNum)
        (tvLoto.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 3f; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        tvLoto.setBorderAndBackground(0xFFFFFFFF.toInt())
        tvLoto.requestLayout()
        val tvSumL = findViewById<BorderTextView>(R.id.headerSumLabel)
        (tvSumL.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = SUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        tvSumL.setBorderAndBackground(ZONE_BG_COLORS[4])
        tvSumL.requestLayout()
        val tvSpanL = findViewById<BorderTextView>(R.id.headerSpanLabel)
        (tvSpanL.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = SPAN_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        tvSpanL.setBorderAndBackground(ZONE_BG_COLORS[5])
        tvSpanL.requestLayout()
        val tvRatioL = findViewById<BorderTextView>(R.id.headerBigSmall)
        (tvRatioL.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = RATIO_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        tvRatioL.setBorderAndBackground(0xFFFFFFFF.toInt())
        tvRatioL.requestLayout()

        val tvParityL = findViewById<BorderTextView>(R.id.headerOddEven)
        (tvParityL.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = RATIO_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        tvParityL.setBorderAndBackground(0xFFFFFFFF.toInt())
        tvParityL.requestLayout()

        val middle = findViewById<LinearLayout>(R.id.headerMiddle)
        (middle.layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = 40f
        }
        middle.requestLayout()

        val positionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        positionRow.layoutParams.height = rowH + remainingHeight
        positionRow.requestLayout()

        val numberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberRow.layoutParams.height = rowH
        numberRow.requestLayout()

        // 号码横向缩放，使数字宽度约为格宽的 88%
        val headerPaint = android.graphics.Paint().apply { this.textSize = textSizePx }
        // Horizontal scale that makes one digit about 88% of a column: colW 20 px and a 10 px
        // digit give 1.76, clamped to between 0.3 and 2.0.
        val headerDigitW = headerPaint.measureText("0")
        val headerSx = (colW * 0.88f / headerDigitW).coerceIn(0.3f, 2.0f)

        val digitIds = intArrayOf(R.id.header1, R.id.header2, R.id.header3, R.id.headerZuXuan)
        // Group index zi selects the colours, so the first three groups use the three position
        // colours and the fourth uses the group-select colours.
        for (zi in 0..3) {
            val ll = findViewById<LinearLayout>(digitIds[zi])
            ll.removeAllViews()
            val textColor = ZONE_COLORS[zi]
            val bgColor = ZONE_BG_COLORS[zi]
            val borderColor = Color.parseColor("#CCCCCC")
            val borderWidth = 1
            val centerText = Color.parseColor("#333333")

            for (n in 0..9) {
                val isZero = (n == 0)
                // 每组首格左侧加一条深色分隔线
                val background: Drawable = if (isZero) {
                    // The bottom layer is the dark fill and the top layer is inset by the border
                    // width on the left only, so a 1 px dark strip shows at the left edge of the
                    // first cell.
                    LayerDrawable(arrayOf(
                        GradientDrawable().apply { setColor(centerText) },
                        GradientDrawable().apply { setColor(bgColor); setStroke(borderWidth, borderColor) }
                    )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, borderWidth, 0, 0, 0) }
                } else {
                    GradientDrawable().apply { setColor(bgColor); setStroke(borderWidth, borderColor) }
                }
                ll.addView(BorderTextView(this).apply {
                    // Every cell has weight 1 in its group, so the ten digits share the group
                    // width equally.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = "$n"; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    gravity = Gravity.CENTER; maxLines = 1; setTextColor(textColor)
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    this.background = background
                    this.textScaleX = headerSx
                })
            }
        }
    }

    // ==================== 冷热号计算 ====================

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

    /**
     * Counts per draw list: how often each digit appears per position and anywhere in the draw,
     * and how many draws ago it last appeared, with data.size for never. It also finds the most
     * and least frequent sum (0..27) and span (0..9).
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val posCount = Array(3) { IntArray(10) }
        val coldPosPeriods = Array(3) { IntArray(10) { -1 } }
        val zuCount = IntArray(10)
        val coldZuPeriods = IntArray(10) { -1 }
        val sumCount = IntArray(28)
        val spanCount = IntArray(10)

        data.forEachIndexed { i, item ->
            for (d in 0..2) {
                val n = item.nums.getOrNull(d)
                if (n != null && n in 0..9) {
                    posCount[d][n]++
                    coldPosPeriods[d][n] = i
                }
            }
            // toSet counts a digit once per draw, so 3, 3, 7 adds one to digit 3 and one to digit
            // 7.
            for (n in item.nums.toSet()) {
                if (n in 0..9) {
                    zuCount[n]++
                    coldZuPeriods[n] = i
                }
            }
            // Sum and span are clamped into the array ranges so values out of range cannot index
            // outside the arrays.
            sumCount[item.nums.sum().coerceIn(0, 27)]++
            spanCount[((item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)).coerceIn(0, 9)]++
        }

        /**
         * A digit last seen in the newest draw gets 0; with an empty list all values are 0 and the
         * hot and cold sum and span are 0.
         */
        val lastIdx = data.size - 1
        val coldPos = Array(3) { d -> IntArray(10) { n ->
            if (coldPosPeriods[d][n] == -1) data.size else lastIdx - coldPosPeriods[d][n]
        }}
        val coldZu = IntArray(10) { n ->
            if (coldZuPeriods[n] == -1) data.size else lastIdx - coldZuPeriods[n]
        }
        /**
         * maxByOrNull and minByOrNull return the first value on ties, so the lowest sum or span
         * wins among equal counts.
         */
        return HotColdNumbers(
            hotPos = posCount, coldPos = coldPos,
            hotZuXuan = zuCount, coldZuXuan = coldZu,
            hotSum = (0..27).maxByOrNull { sumCount[it] } ?: 0,
            coldSum = (0..27).minByOrNull { sumCount[it] } ?: 0,
            hotSpan = (0..9).maxByOrNull { spanCount[it] } ?: 0,
            coldSpan = (0..9).minByOrNull { spanCount[it] } ?: 0
        )
    }

    /**
     * On the first layout with a non-zero size it removes itself, stores the size, shows and
     * clears any pending data, and then applies the banner config.
     */
    internal class LayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val activity: FC3DStyle4Activity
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
                activity.applyBannerConfig() // 应用横幅配置
            }
        }
    }

    internal class NonScrollingLayoutManager(context: FC3DStyle4Activity) : LinearLayoutManager(context) {
        /**
         * Returning false makes the RecyclerView ignore vertical scroll from touch while using
         * this manager.
         */
        override fun canScrollVertically() = false
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }
    /**
     * Fades the overlay out over 300 ms, then hides it and resets alpha to 1 so a later
     * showLoading shows it fully opaque.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE; overlay.alpha = 1f
        }.start()
    }
}
