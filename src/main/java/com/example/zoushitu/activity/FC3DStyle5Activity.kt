/*
 * Shows a lottery trend chart. After a local license check it lays out the title bar, banner and
 * screen flags from the display config, loads cached draw data and then fresh network data, and
 * renders the newest rows in a RecyclerView with a line view drawn over it, plus a footer with the
 * latest draw, sales and a per-position recommendation. Data can arrive before the content area is
 * measured. In that case it waits in pendingData until the global layout listener records the real
 * width and height, and setupDisplay then sizes every row from those numbers. Each successful
 * display schedules an auto refresh that runs loadData again.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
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
import com.example.zoushitu.adapter.FC3DStyle5Adapter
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
import com.example.zoushitu.view.FC3DStyle5LineView
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 福彩3D 走势图样式5 Activity
 */
class FC3DStyle5Activity : BaseLotteryActivity() {

    /**
     * Also used as the cache key that loadData passes to loadFc3dDataWithCache.
     */
    override val lotteryKey: String = LOTTERY_KEY

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DStyle5LineView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var tvSales: TextView? = null         // 本期销售额 TextView
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var titleBar: View? = null  // 标题栏引用

    /**
     * Set by fetchFc3dList from the response. It is null before the first fetch or when the
     * response carries no usable image list, and it is read by applyBannerConfig and
     * loadBannerImages.
     */
    private var bannerImgs: List<String>? = null
    /**
     * Holds sorted items that showFc3dData received before the content area was measured. The
     * layout listener in onCreate displays them once and then clears them.
     */
    private var pendingData: List<FC3DItem>? = null

    /**
     * 实际可用内容区域尺寸（contentLayout 布局完成后测量）
     */
    private var realContentWidth  = 0
    /**
     * Both sizes stay 0 until the layout listener fills them in. setupDisplay and the banner
     * height only run after that point, so rows are never sized from zero.
     */
    private var realContentHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fullscreen is set here before anything else. applyDisplayConfig later clears it again
        // when the screen mode is "half".
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // A failed check finishes the activity before setContentView, so none of the view lookups
        // below run.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_fc3d_style5)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until setupDisplay finishes, or until a load ends with empty
        // data or a network error and no cache.
        showLoading("数据加载中…")

        titleBar  = findViewById(R.id.titleBar)
        tvDate  = findViewById(R.id.tvDate)
        tvTime  = findViewById(R.id.tvTime)
        tvSales = findViewById(R.id.fc_sales)   // 本期销售额

        // Must run after tvDate is assigned, because the default title style starts a clock on it.
        // It must also run before setupDisplay, which reads the title bars' visibility.
        applyDisplayConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)

        recyclerView.layoutManager = object : LinearLayoutManager(this) {}
        recyclerView.setHasFixedSize(true)
        // With no item animator, rows jump straight to their new places when the adapter is
        // replaced.
        recyclerView.itemAnimator = null

        // The line view reads row positions from this RecyclerView. The scroll listener below
        // invalidates it on every scroll so the line moves with the rows.
        lineView.setRecyclerView(recyclerView)

        // 滚动时显式触发重绘
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Global layout can fire many times. The flag check and the listener removal
                    // make the measurement happen once, using whatever size this first pass
                    // reports.
                    if (!isLayoutMeasured) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        isLayoutMeasured = true
                        realContentWidth  = contentLayout.width
                        realContentHeight = contentLayout.height
                        Log.d("FC3DStyle5Activity",
                            "实际内容区域: ${realContentWidth}x${realContentHeight}")
                        // The banner height is a fraction of realContentHeight, so it can only be
                        // set after the sizes above are stored.
                        applyBannerConfig()
                        // 布局测量前已到达的数据在此显示
                        pendingData?.let { data ->
                            pendingData = null
                            // pendingData is cleared before setupDisplay, so a later load is not
                            // held back by stale items.
                            setupDisplay(data)
                        }
                    }
                }
            }
        )

        // Started after the listener is registered, so data that arrives before measurement is
        // kept in pendingData rather than dropped.
        loadData()

        // 开奖倒计时
        val tvCountdown = findViewById<android.widget.TextView>(R.id.tvCountdown)
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.FC3D)
    }

    /** 半屏模式显示 Banner（有图片时加载轮播），否则隐藏。*/
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = getDisplayConfig().screenMode == "half"
        if (isHalf ) {
            // Uses 35% of the measured content height, e.g. 1000 px gives 350 px. Weight is set to
            // 0 so this fixed height is used. setupDisplay subtracts the same 0.35 share, so the
            // two factors must stay equal.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerHeight
                weight = 0f
            }
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // If the fetch has not set bannerImgs yet, images are not loaded here. showFc3dData
            // and reloadBannerIfPlaceholder load them once the response is in.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(flipper)
        } else {
            // In other modes the banner takes no space: it is hidden, with height 0 and weight 0.
            flipper.visibility = View.GONE
            val lp = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
            flipper.layoutParams = lp
        }
    }

    /**
     * With no images it adds one dark placeholder, tagged so reloadBannerIfPlaceholder can find it
     * and replace it. With images it adds one center-cropped ImageView per URL, each filled by
     * Glide. It returns early if the flipper already has children, so callers that want to replace
     * a placeholder must remove all views first.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // 无图时用深色背景，半屏样式应有黑色板块
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this).apply {
                    tag = BANNER_PLACEHOLDER_TAG
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    layoutParams = android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(iv)
            }
            return
        }
        // Guards against a second set of images when several paths call this after the images are
        // already shown.
        if (flipper.childCount > 0) { Log.d(TAG, "Banner已加载，跳过"); return }
        for (url in imgs) {
            val iv = android.widget.ImageView(this).apply {
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(iv)
            Glide.with(this as androidx.fragment.app.FragmentActivity)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // A single image stays static. With two or more, the flipper fades between them every 4000
        // ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /** 仅校验本地授权 */
    private fun checkAuth(): Boolean {
        val localInfo = AuthManager.getLocalLicense(this)
        // Only a stored license whose status is exactly "active" passes. A missing license or any
        // other status shows a toast and returns false, and onCreate then finishes.
        if (localInfo != null && localInfo.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown and cancels the refresh scheduled in showFc3dData, so
        // FC3DLoadDataRefresh no longer reloads data for this activity.
        Fc3dCountdownHelper.stop()
        AutoRefreshHelper.cancel()
    }

    private fun applyDisplayConfig() {
        val oldTitleBar  = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val titleStyle   = getDisplayConfig().titleStyle

        // "fancy" shows the fancy bar with a clock in tvDate_fan, "none" hides both bars, and any
        // other value shows the old bar with a clock in tvDate. setupDisplay derives the title
        // height from the visibility set here.
        when (titleStyle) {
            "fancy" -> {
                oldTitleBar?.visibility    = View.GONE
                fancyTitleBar?.visibility  = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式5"
                // 花式标题栏时钟
                val tvClockFan = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvClockFan))
            }
            "none" -> {
                oldTitleBar?.visibility    = View.GONE
                fancyTitleBar?.visibility  = View.GONE
            }
            else -> {
                oldTitleBar?.visibility    = View.VISIBLE
                fancyTitleBar?.visibility  = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
        // 半屏模式移除 FULLSCREEN，显示状态栏
        if (getDisplayConfig().screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        findViewById<TextView>(R.id.tvRecommendLabel)?.visibility =
            if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
        // A displayRows value of 0 is logged as adaptive, meaning the row count comes from the
        // available height.
        Log.d("FC3DStyle5Activity", "  显示期数: ${if (getDisplayConfig().displayRows == 0) "自适配" else "${getDisplayConfig().displayRows}期"}")
        Log.d("FC3DStyle5Activity", "  显示遗漏: ${getDisplayConfig().showMissCount}")
    }

    private fun loadData() {
        // 带缓存加载；布局尚未测量时先暂存数据
        lifecycleScope.launch { loadFc3dDataWithCache(this@FC3DStyle5Activity, lotteryKey, this@FC3DStyle5Activity) }
    }

    /**
     * A function object handed to AutoRefreshHelper. Invoking it simply reruns loadData on the
     * activity it holds.
     */
    private class FC3DLoadDataRefresh(private val activity: FC3DStyle5Activity) : () -> Unit {
        override fun invoke() = activity.loadData()
    }

    // Shows cached data first, then fetches fresh data, stores it and shows it if it changed
    internal suspend fun loadFc3dDataWithCache(baseActivity: BaseLotteryActivity, cacheKey: String, fc3dActivity: FC3DStyle5Activity) {
        // The cache read, network fetch and cache write all run on the IO dispatcher. Display and
        // toasts run back on the coroutine's own context.
        val gson = Gson()
        val cached = withContext(Dispatchers.IO) { readFc3dCache(baseActivity, cacheKey, gson) }
        // Cached data may show before layout is measured, in which case showFc3dData places it in
        // pendingData.
        if (cached != null) showFc3dData(fc3dActivity, cached)
        try {
            val fresh = withContext(Dispatchers.IO) { fetchFc3dList(fc3dActivity) }
            // A failed cache write is only logged, so the fresh data is still shown.
            withContext(Dispatchers.IO) { try { writeFc3dCache(baseActivity, cacheKey, gson, fresh) } catch (e: Exception) { Log.w(TAG, "缓存写入失败", e) } }
            // Runs after the fetch because bannerImgs is only set by fetchFc3dList.
            reloadBannerIfPlaceholder(fc3dActivity)
            // Fresh data is compared with the cached list by equality. Unchanged data does not
            // redraw the chart and does not reschedule the refresh.
            if (fresh != cached) showFc3dData(fc3dActivity, fresh!!)
        } catch (e: Exception) { if (e is CancellationException) throw e; if (cached == null) { fc3dActivity.hideLoading(); Toast.makeText(fc3dActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show() } }
    }

    private fun reloadBannerIfPlaceholder(activity: FC3DStyle5Activity) {
        // Only acts in half mode after measurement, since before that the banner has no height and
        // applyBannerConfig will load the images itself.
        if (!activity.isLayoutMeasured || activity.displayConfig.screenMode != "half") return
        val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        // Replaces an empty flipper or the dark placeholder with the images now known. Real images
        // that are already loaded are left alone.
        if (flipper.childCount == 0 || flipper.getChildAt(0).tag == BANNER_PLACEHOLDER_TAG) {
            flipper.removeAllViews()
            activity.loadBannerImages(flipper)
        }
    }

    internal suspend fun fetchFc3dList(activity: FC3DStyle5Activity): List<FC3DData>? {
        val deviceCode = DeviceUtil.getDeviceCode(activity)
        // Asks for at most 100 records for this device's code.
        val resp = LotteryApi.getFC3DCompat(deviceCode, limit = 100)
        // Banner images come from the response's "imgs" field when it has one
        try { val field = resp.javaClass.getDeclaredField("imgs"); field.isAccessible = true; activity.bannerImgs = field.get(resp) as? List<String> }
        catch (_: Exception) { activity.bannerImgs = null }
        // bannerImgs falls back to null when the response type has no "imgs" field or reading it
        // fails. The returned list itself may be null.
        return resp.list
    }

    /**
     * Converts the raw records to items sorted by ascending issue, so the newest draws are at the
     * end, where setupDisplay takes its tail slice. Empty input hides the overlay, shows a toast
     * and schedules no refresh. Otherwise it displays the items or parks them, updates the footer
     * from the raw list, and schedules the next auto refresh each time.
     */
    internal fun showFc3dData(activity: FC3DStyle5Activity, raw: List<FC3DData>) {
        val items = raw.map { it.toFC3DItem() }.sortedWith(compareBy { it.issue })
        if (items.isEmpty()) { activity.hideLoading(); Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show(); return }
        // A fallback so half mode still gets a banner when applyBannerConfig ran before images
        // were known.
        if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
            val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
            if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
        }
        if (activity.isLayoutMeasured) activity.setupDisplay(items) else activity.pendingData = items
        activity.updateFooterInfo(raw)
        AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, FC3DLoadDataRefresh(activity))
    }

    private fun updateFooterInfo(allDataRaw: List<FC3DData>) {
        // Descending issue order puts the newest draw first. The first record of this list drives
        // the prize line and the sales search.
        val sortedAll = allDataRaw.sortedByDescending { it.issueNo }
        val latestRaw  = sortedAll.firstOrNull() ?: return
        val latest     = latestRaw.toFC3DItem()

        // Keeps the last three digits of the issue number without leading zeros, e.g. 1234056
        // gives "056" and then "56". "000" becomes "0".
        val issueNum = latestRaw.issueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }
        val sum  = latest.nums.sum()
        // For example, numbers 3 3 8 give sum 14 and span 5.
        val span = (latest.nums.maxOrNull() ?: 0) - (latest.nums.minOrNull() ?: 0)

        // The size of the largest group of equal digits: 3 3 8 gives 2 (a pair label), 7 7 7 gives
        // 3 (a triple label), and three different digits give 1 with no label.
        val maxCount = latest.nums.groupBy { it }.values.maxOfOrNull { it.size } ?: 0
        val fbType = when (maxCount) {
            3 -> "豹子"; 2 -> "对子"; else -> ""
        }

        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val prizeText = SpannableStringBuilder()
        prizeText.append("第${issueNum}期 开奖号码: ")
        val numStart = prizeText.length
        prizeText.append(latest.nums.joinToString(" "))
        // The winning numbers turn red and bold only when at least two digits repeat.
        if (maxCount >= 2) {
            prizeText.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), numStart, prizeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            prizeText.setSpan(StyleSpan(Typeface.BOLD), numStart, prizeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (fbType.isNotEmpty()) {
            val typeStart = prizeText.length
            prizeText.append(" ($fbType)")
            prizeText.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), typeStart, prizeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            prizeText.setSpan(StyleSpan(Typeface.BOLD), typeStart, prizeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        prizeText.append("  和值:$sum 跨度:$span")
        tvPrizeInfo.text = prizeText

        // 本期销售额：找第一个有 sales 的期次
        findViewById<TextView>(R.id.fc_sales).let { tv ->
            val withSales = sortedAll.firstOrNull { it.sales > 0 }
            tv.text = if (withSales != null) {
                val amt = withSales.sales
                when {
                    // At 100,000,000 or more the amount is divided by 1e8 and shown with two
                    // decimals, e.g. 123,456,789 gives 1.23. From 10,000 up it is divided by 1e4
                    // with no decimals, e.g. 52,340 gives 5. Smaller amounts are shown as they
                    // are.
                    amt >= 100_000_000 -> "本期销售额：%.2f亿元".format(amt / 100_000_000.0)
                    amt >= 10_000      -> "本期销售额：%.0f万元".format(amt / 10_000.0)
                    else               -> "本期销售额：%.0f元".format(amt)
                }
            } else ""
        }

        // 直接用原始数据和下期期号刷新推荐
        val allItems = allDataRaw.sortedBy { it.issueNo }.map { it.toFC3DItem() }
        val recommend = calculateRecommend(allItems)
        val latestIssueNo = allDataRaw.maxByOrNull { it.issueNo }?.issueNo ?: 0
        // The next issue is the short number plus one, e.g. 1234056 gives 56 and then 57.
        val nextIssueNum = latestIssueNo.toString().takeLast(3).trimStart('0').ifEmpty { "0" }.toInt() + 1
        displayRecommend(recommend, nextIssueNum)
    }

    /**
     * 计算位置推荐：每个位置（百/十/个）从0-9取评分最高的3个号码。
     * 评分 = 出现次数*2 + 遗漏值。
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        val n = data.size
        // With no data, every position recommends 0, 1 and 2.
        if (n == 0) return Array(3) { intArrayOf(0, 1, 2) }
        val freq = Array(3) { IntArray(10) }
        // Digits never seen keep a miss of n, the full window length.
        val miss = Array(3) { IntArray(10) { n } }
        data.forEachIndexed { index, item ->
            for (pos in 0..2) {
                val num = item.nums.getOrNull(pos) ?: continue
                // The newest draw has index n-1, so its digits get miss 0. Positions that are
                // missing or hold a value outside 0–9 are skipped.
                if (num in 0..9) { freq[pos][num]++; miss[pos][num] = n - 1 - index }
            }
        }
        return Array(3) { pos ->
            val rec = (0..9).map { num -> Pair(num, freq[pos][num] * 2 + miss[pos][num]) }
                .sortedByDescending { it.second }
            intArrayOf(rec[0].first, rec[1].first, rec[2].first)
        }
    }

    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tv = findViewById<TextView>(R.id.tvRecommendLabel)
        // One color per position, in the order hundreds, tens, units. Each position's label and
        // its digits share that color.
        val colors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val posNames = arrayOf("百位", "十位", "个位")
        val sb = SpannableStringBuilder()
        // The prefix is bold dark grey and shows the next issue number from updateFooterInfo.
        val prefix = "第${nextIssueNo}期推荐  "
        sb.append(prefix)
        sb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        for (pos in 0..2) {
            if (pos > 0) sb.append("  ")
            val posStart = sb.length
            sb.append("${posNames[pos]} ")
            sb.setSpan(ForegroundColorSpan(colors[pos]), posStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            sb.setSpan(StyleSpan(Typeface.BOLD), posStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The three recommended digits are sorted ascending for display. Each is a value 0–9
            // used as an index into CIRCLED's ten entries, and is drawn bold, colored and 1.15
            // times larger.
            for (num in recommend[pos].sorted()) {
                val numStart = sb.length
                sb.append(CIRCLED[num])
                sb.setSpan(ForegroundColorSpan(colors[pos]), numStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(StyleSpan(Typeface.BOLD), numStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(RelativeSizeSpan(1.15f), numStart, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tv.text = sb
    }

    private fun setupDisplay(allData: List<FC3DItem>) {
        val screenW = realContentWidth
        val screenH  = realContentHeight
        val density  = resources.displayMetrics.density

        // === 1. 标题栏高度（未测量时按默认 dp 估算）===
        val oldTitleBar   = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // If the old bar is visible, its measured height is used, or 50 dp when it has not been
        // measured yet. Otherwise a visible fancy bar gives its height or 56 dp, and no visible
        // bar gives 0.
        val titleHeight = when {
            oldTitleBar.visibility != View.GONE ->
                if (oldTitleBar.height > 0) oldTitleBar.height else (50 * density).toInt()
            fancyTitleBar == null || fancyTitleBar.visibility != View.VISIBLE -> 0
            fancyTitleBar.height > 0 -> fancyTitleBar.height
            else -> (56 * density).toInt()
        }

        val footerHeight = findViewById<View>(R.id.footerBar).let {
            if (it.height > 0) it.height else (44 * density).toInt()
        }
        // 半屏模式扣除 Banner 高度
        val bannerHeight = if (getDisplayConfig().screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // For example, content 1000 px in full mode with a 50 px title and a 44 px footer leaves
        // 906 px for the header and the data rows.
        val availableH  = screenH - bannerHeight - titleHeight - footerHeight
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        val headerRows = 4

        // Derived from the configured row count, the available height, the minimum row height, the
        // four header-equivalent rows and a cap of 40.
        val maxDataRows = resolveMaxDataRows(
            getDisplayConfig().displayRows, availableH, minRowHeight, headerRows, MAX_DISPLAY_ROWS
        )

        // Never fewer than 1 row, nor more rows than there are items.
        val dataRows   = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataRows)
        val totalRows  = dataRows + headerRows
        // Integer division drops the remainder. For example, 906 / (30+4) gives rowHeight 26 and
        // leaves 22 px, which createHeader adds to the header.
        val rowHeight  = availableH / totalRows

        // The issue column is 3.5% of the width, kept between 18 and 50 dp. For example, 1920 px
        // at density 2 gives 67 px, within 36–100 px.
        val issueWidth = (screenW * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // The width of one weight unit. For example, (1920−67)/52.5 is about 35.3 px, and each
        // column multiplies this by its weight.
        val cellWidth  = (screenW - issueWidth) / TOTAL_WEIGHT

        Log.d("FC3DStyle5Activity", "screen=${screenW}x${screenH} availH=$availableH rows=$totalRows rowH=$rowHeight issueW=$issueWidth cellW=$cellWidth")

        // === 2. 表头重建 ===
        val textSize   = rowHeight * 0.65f
        val cellTextSize = rowHeight * 0.7f  // 数字格子字号

        // The last argument is the leftover from the integer division above. Giving it to the
        // header makes header plus data frame fill availableH exactly.
        createHeader(textSize, cellWidth, issueWidth, rowHeight, availableH - rowHeight * totalRows)

        // === 3. 数据预处理（冷热计算）===
        val stats = calculateHotCold(displayData)

        // === 4. RecyclerView 初始化（每次创建新 Adapter）===
        val adapter = FC3DStyle5Adapter(
            data = displayData, hotCold = stats,
            cellTextSizePx = cellTextSize,
            cellWidthPx = cellWidth, rowHeightPx = rowHeight, issueColumnWidthPx = issueWidth,
            showMissCount = getDisplayConfig().showMissCount,
            onDataChanged = { lineView.invalidate() }
        )
        // A new adapter is built on each call, so a refresh replaces the data, the hot/cold stats
        // and the cell sizes together.
        recyclerView.adapter = adapter

        // === 5. 固定数据区容器高度为 (dataRows + 2) × rowHeight ===
        val fixedH = (dataRows + 2) * rowHeight
        val dataFrameView = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrameView.layoutParams as LinearLayout.LayoutParams).apply {
            height = fixedH
            weight = 0f  // 固定高度，不用 weight
        }.also { dataFrameView.layoutParams = it }

        // recyclerView 高度同样固定
        (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = fixedH
        }.also { recyclerView.layoutParams = it }

        (lineView.layoutParams as FrameLayout.LayoutParams).apply {
            // The line layer covers only the data rows, so its drawing area matches the rows of
            // displayData.
            height = rowHeight * dataRows   // 连线层高度 = 数据行总高度
        }.also { lineView.layoutParams = it }

        // === 6. 数据加载 + 连线绘制 ===
        recyclerView.post {
            // 滚动到最后一期
            recyclerView.scrollToPosition(displayData.size - 1)
            // 双重 post：等 ViewHolder 布局完成后再设置连线数据
            recyclerView.post {
                // The line view gets the same slice as the adapter, so its points line up with the
                // visible rows.
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // === 7. 隐藏加载提示 ===
        hideLoading()

        Log.d("FC3DStyle5Activity", "✅ setupDisplay 完成: 数据${dataRows}行, 行高${rowHeight}px")
    }

    private fun createHeader(textSize: Float, cellWidth: Float, issueWidth: Int, rowHeight: Int, extraHeight: Int) {
        val borderColor = Color.parseColor("#CCCCCC")  // 统一边框颜色
        val darkColor   = Color.parseColor("#333333")  // 首格左边框深色

        // 表头高度 = 两行数据行高度 + 补算的 extraHeight
        val headerLinearLayout = findViewById<LinearLayout>(R.id.headerContainer)
        // Header height is two row heights plus the division leftover from setupDisplay.
        headerLinearLayout.layoutParams.height = rowHeight * 2 + extraHeight
        headerLinearLayout.requestLayout()

        // 顶行：奖期/开奖号/和值/跨度等 TextView
        fun configTopBar(id: Int, weight: Float, bgColor: Int? = null) {
            val v = findViewById<BorderTextView>(id)
            (v.layoutParams as LinearLayout.LayoutParams).apply {
                // The issue column uses the fixed width computed in setupDisplay with weight 0.
                // The other columns use width 0 and share the row by weight.
                this.width  = if (id == R.id.headerIssue) issueWidth else 0
                this.weight = weight
                this.height = LinearLayout.LayoutParams.MATCH_PARENT
            }
            // 奖期固定宽度并去掉内边距；其他列设置背景色
            if (id == R.id.headerIssue) {
                v.includeFontPadding = false
                v.setPadding(0, 0, 0, 0)
            } else {
                if (bgColor != null) v.setBorderAndBackground(bgColor)
                else v.setBorderAndBackground(android.graphics.Color.WHITE)
            }
            v.requestLayout()
        }

        configTopBar(R.id.headerIssue, 0f)
        configTopBar(R.id.headerPrize, PRIZE_NUM_WEIGHT)
        configTopBar(R.id.headerSumLabel, SUM_WEIGHT, Color.parseColor("#FFF3E0"))
        configTopBar(R.id.headerSpanLabel, SPAN_WEIGHT, Color.parseColor("#E0F2F1"))
        configTopBar(R.id.headerBigSmall, BIG_SMALL_WEIGHT, Color.parseColor("#F3E5F5"))
        configTopBar(R.id.headerOddEven, ODD_EVEN_WEIGHT, Color.parseColor("#E8F5E9"))
        configTopBar(R.id.headerSumTailLabel, SUM_TAIL_WEIGHT, Color.parseColor("#FFEBEE"))

        // 中间列：和值走势 + 尾数走势，总 weight=38
        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        (headerMiddle.layoutParams as LinearLayout.LayoutParams).apply {
            this.width = 0
            // 20+10+8 equals 38, the same as SUM_TREND_WEIGHT plus TAIL_TREND_WEIGHT, so the
            // header matches the data columns below.
            this.weight = 20f + TAIL_TREND_WEIGHT + 8f
        }
        headerMiddle.requestLayout()
        // 走势行含补算高度，数字行为一个行高
        val headerTrendRow = findViewById<LinearLayout>(R.id.headerTrendRow)
        // The trend label row takes the leftover height, and the number row below it stays exactly
        // one row high.
        headerTrendRow.layoutParams.height = rowHeight  + extraHeight
        headerTrendRow.requestLayout()
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumberRow.layoutParams.height = rowHeight
        headerNumberRow.requestLayout()

        val tPaint = android.graphics.Paint().apply { this.textSize = textSize }
        // Single digits in the tail header all use the width of "0", so they share one horizontal
        // scale.
        val zeroW  = tPaint.measureText("0")
        val availW = cellWidth * 1.0f

        // 工具：创建走势表头格子用的 BorderTextView（weight=1，按格宽横向缩放文字）
        fun makeCalCell(text: String, color: Int, isLeftEdge: Boolean, textW: Float = tPaint.measureText(text)): BorderTextView {
            // The horizontal scale fits the text to 88% of one cell, kept within 0.2–2.0. For
            // example, cell 35 px and text width 30 px give about 1.03. The color argument sets
            // both the background and the first text color, and callers then replace the text
            // color.
            val sx = (availW * 0.88f / textW).coerceIn(0.2f, 2.0f)
            val bg = makeCellHeaderBg(color, borderColor, darkColor, isLeftEdge)
            return BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                this.text    = text
                setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(color)
                gravity      = Gravity.CENTER
                maxLines = 1
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background   = bg
                textScaleX   = sx
            }
        }

        // ===== 第1排：和值 0-27 =====
        val sumTrendContainer = findViewById<LinearLayout>(R.id.headerSumTrendNums)
        // Old cells are removed first, so repeated setupDisplay calls rebuild the rows instead of
        // adding to them.
        sumTrendContainer.removeAllViews()
        // 28 cells of weight 1, one for each possible sum 0–27. Only cell 0 gets the dark left
        // edge.
        for (i in 0..27) {
            val cell = makeCalCell(i.toString(), COLOR_SUM_TREND_BG, i == 0)
            cell.setTextColor(COLOR_SUM_TREND)
            sumTrendContainer.addView(cell)
        }

        // ===== 第2排：尾数 0-9 =====
        val tailTrendContainer = findViewById<LinearLayout>(R.id.headerTailTrendNums)
        tailTrendContainer.removeAllViews()
        // 10 cells, one per sum tail 0–9, each scaled by the width of "0".
        for (i in 0..9) {
            val cell = makeCalCell(i.toString(), COLOR_TAIL_TREND_BG, i == 0, zeroW)
            cell.setTextColor(COLOR_TAIL_TREND)
            tailTrendContainer.addView(cell)
        }
    }

    /**
     * 生成走势图表头格子的背景：
     * - 整体用 bgColor 填充 + 1px borderColor 边框
     * - isLeftEdge 时左侧叠一条 1px darkColor 竖线
     * - 使用 LayerDrawable 分层实现
     */
    private fun makeCellHeaderBg(bgColor: Int, borderColor: Int, darkColor: Int, isLeftEdge: Boolean): android.graphics.drawable.Drawable {
        val bgDrawable = android.graphics.drawable.GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, borderColor)
        }
        if (!isLeftEdge) return bgDrawable
        // index=0 格子左侧叠一条深色竖线
        val darkLine = android.graphics.drawable.GradientDrawable().apply {
            setColor(darkColor)
        }
        return android.graphics.drawable.LayerDrawable(arrayOf(darkLine, bgDrawable)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            // Layer 1 is inset 1 px from the left, so the dark layer below shows through as a 1 px
            // line.
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    /** 计算和值、跨度、和值尾数、和值走势、尾数走势的冷热统计 */
    private fun calculateHotCold(data: List<FC3DItem>): Style5HotCold {
        val sumFreq     = IntArray(28)
        val spanFreq    = IntArray(10)

        val sumTailFreq = IntArray(10)

        data.forEach { item ->
            val sum  = item.nums.sum()
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            // Sums are clamped to 0–27 and spans to 0–9. The tail is the sum modulo 10.
            sumFreq[sum.coerceIn(0, 27)]++
            spanFreq[span.coerceIn(0, 9)]++
            sumTailFreq[sum % 10]++
        }

        // Ties go to the lowest index, and empty data gives 0 for every field, since all counts
        // are then 0.
        fun IntArray.argMax() = indices.maxByOrNull { this[it] } ?: 0
        fun IntArray.argMin() = indices.minByOrNull { this[it] } ?: 0

        return Style5HotCold(
            hotSum      = sumFreq.argMax(),
            coldSum     = sumFreq.argMin(),
            hotSpan     = spanFreq.argMax(),
            coldSpan    = spanFreq.argMin(),
            hotSumTail  = sumTailFreq.argMax(),
            coldSumTail = sumTailFreq.argMin(),
            hotSumTrend = sumFreq.argMax(),
            coldSumTrend= sumFreq.argMin(),
            hotTailTrend= sumTailFreq.argMax(),
            coldTailTrend=sumTailFreq.argMin(),
        )
    }

    private class FC3DLayoutMeasureListener(
        private val contentLayout: LinearLayout,
        private val activity: FC3DStyle5Activity
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w <= 0 || h <= 0) return
            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            activity.realContentWidth = w
            activity.realContentHeight = h
            activity.isLayoutMeasured = true
            activity.pendingData?.let { data ->
                activity.setupDisplay(data)
                activity.pendingData = null
            }
            activity.applyBannerConfig()
        }
    }

    /**
     * Set once by the layout listener in onCreate. It decides whether incoming data is displayed
     * at once or parked, and whether banner loading may run.
     */
    private var isLayoutMeasured = false

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text        = hint
    }

    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1, so a later
        // showLoading shows it fully opaque. It does nothing when the overlay was never found.
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { overlay.visibility = View.GONE; overlay.alpha = 1f }
            .start()
    }

    /**
     * Indices of the most and least frequent values in the displayed window, handed to
     * FC3DStyle5Adapter.
     */
    data class Style5HotCold(
        val hotSum: Int, val coldSum: Int,
        val hotSpan: Int, val coldSpan: Int,
        val hotSumTail: Int, val coldSumTail: Int,
        val hotSumTrend: Int, val coldSumTrend: Int,
        val hotTailTrend: Int, val coldTailTrend: Int,
    )

    companion object {
        private const val TAG = "FC3DStyle5Activity"
        private const val BANNER_PLACEHOLDER_TAG = "banner_placeholder"

        // 和值走势颜色
        val COLOR_SUM_TREND = Color.parseColor("#FF6D00")       // 和值趋势橙色
        val COLOR_SUM_TREND_BG = Color.parseColor("#FFF3E0")    // 和值趋势背景

        // 尾数走势颜色
        val COLOR_TAIL_TREND = Color.parseColor("#00796B")      // 尾数趋势绿色
        val COLOR_TAIL_TREND_BG = Color.parseColor("#E0F2F1")   // 尾数趋势背景

        /**
         * Sum of all column weights: 4.5 + 5×2 + 28 + 10 = 52.5. cellWidth is the width divided by
         * this total.
         */
        const val TOTAL_WEIGHT = 52.5f

        const val PRIZE_NUM_WEIGHT = 4.5f
        const val SUM_WEIGHT   = 2f
        const val SPAN_WEIGHT  = 2f
        const val BIG_SMALL_WEIGHT = 2f
        const val ODD_EVEN_WEIGHT  = 2f
        const val SUM_TAIL_WEIGHT = 2f
        const val SUM_TREND_WEIGHT = 28f
        const val TAIL_TREND_WEIGHT = 10f

        /**
         * One string per digit 0–9, indexed directly by a recommended digit in displayRecommend.
         */
        val CIRCLED = arrayOf("\u24EA", "\u2460", "\u2461", "\u2462", "\u2463", "\u2464", "\u2465", "\u2466", "\u2467", "\u2468")

        private const val LOTTERY_KEY = "fc3d"
        private const val MAX_DISPLAY_ROWS = 40           // 自适配模式最大期数
        private const val MIN_ROW_HEIGHT_DP = 26           // 最小行高 dp
    }
}
