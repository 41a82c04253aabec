/*
 * Shows a trend chart for a three-digit draw: it checks a locally stored license, lays out title,
 * banner, header and data table from a display config, and fills them from cached data and then
 * network data. onCreate wires the views and registers a one-shot layout listener that records the
 * content area size. Data that arrives before that size is known waits in pendingData, and the
 * listener draws it through setupDisplay. loadFc3dWithCache feeds both setupDisplay and
 * updateFooterInfo and schedules a timed reload through AutoRefreshHelper. setupDisplay derives
 * row height and column widths from the measured size, rebuilds the header, computes per-digit
 * statistics for the adapter and sizes the list and the line overlay drawn over it.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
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
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.FC3DAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DLineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The loading overlay is shown first and is hidden by setupDisplay or by the empty-data and error
 * branches of the loader, so any new path that ends loading must also call hideLoading.
 */
class FC3DActivity : BaseLotteryActivity() {

    /**
     * Also names the cache file, since loadData passes it as the cache key, giving
     * cache_fc3d.json.
     */
    override val lotteryKey = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var tvSales: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DLineView

    private var titleBar: View? = null

    // 缓存实际内容区域尺寸
    private var realContentWidth = 0
    /**
     * Pixel size of contentLayout, recorded once by the layout listener in onCreate; both stay 0
     * until then, and setupDisplay and applyBannerConfig base every height and width on them.
     */
    private var realContentHeight = 0
    /**
     * Banner image URLs taken from the network response; null when the field is absent or not a
     * list, which makes loadBannerImages fall back to a placeholder.
     */
    private var bannerImgs: List<String>? = null
    /**
     * Set together with the size fields; the loader checks it to choose between drawing at once
     * and parking the list in pendingData.
     */
    private var isLayoutMeasured = false

    // ⭐ 加载状态管理
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Sorted list waiting for the first measurement; the layout listener draws it and clears it,
     * and a later load overwrites it, so only the newest list waiting is drawn.
     */
    private var pendingData: List<FC3DItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen on for a display left running; applyDisplayConfig clears the fullscreen
        // flag again in half-screen mode.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Checked before setContentView, so a failed check finishes without inflating the layout
        // or starting the loader, countdown and clock.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_fc3d)
        setupQrOverlay()

        // ⭐ 初始化加载状态
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // Shown before any data work so the overlay covers the empty table until setupDisplay or a
        // failure branch hides it.
        showLoading("数据加载中…")   // ⭐ 页面打开时立即显示提示


        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvSales = findViewById(R.id.fc_sales)

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        val layoutManager = object : LinearLayoutManager(this) {}
        recyclerView.layoutManager = layoutManager
        // Without an item animator, rows move straight to their new places on a data change
        // instead of animating.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        lineView.setRecyclerView(recyclerView)

        // The overlay is tied to the list and redrawn on each scroll so its lines follow the rows.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // Runs before measurement so the title bars are shown or hidden and the window flags set
        // before layout; setupDisplay later reads which bar is visible.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)

        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Ignores further callbacks once the size is known, in case one arrives before the
                // listener is removed.
                if (realContentWidth > 0 && realContentHeight > 0) return

                val w = contentLayout.width
                val h = contentLayout.height

                // Layout passes can report 0 before the view is laid out; only the first positive
                // size is taken, so a 0x0 pass is ignored and a following 1920x1000 pass is
                // stored.
                if (w > 0 && h > 0 && !isLayoutMeasured) {
                    isLayoutMeasured = true
                    realContentWidth = w
                    realContentHeight = h
                    Log.d(TAG, "内容区域尺寸: ${w}x${h}")

                    // ⭐ 尺寸到手立即应用 Banner
                    applyBannerConfig()

                    // ⭐ 如果数据已经到了，立即渲染
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }

                    // Removing the listener fixes the size for the activity's life; later size
                    // changes do not run setupDisplay again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        @Suppress("DEPRECATION")
                        contentLayout.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                }
            }
        })
        // ⭐ 启动开奖倒计时
        val tvCountdown = findViewById<TextView>(R.id.tvCountdown)
        // loadData runs in lifecycleScope; if it finishes before measurement, its list goes to
        // pendingData and the listener draws it.
        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.FC3D)
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the auto-refresh schedule is cancelled here; coroutines in lifecycleScope end with
        // the activity's lifecycle.
        AutoRefreshHelper.cancel()
    }

    /**
     * Passes only when a local license exists and its status is exactly "active"; no license or
     * any other status shows a toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license != null && license.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * 应用Banner配置
     */
    private fun applyBannerConfig() {
        // Returns quietly if the layout has no banner view.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
        if (bannerFlipper == null) return
        // In half mode the banner takes 35% of the measured content height, e.g. 1000 px gives 350
        // px, the same amount setupDisplay subtracts; weight 0 makes the fixed height take effect.
        // It relies on realContentHeight, which is why only the layout listener calls it.
        if (displayConfig.screenMode == "half") {
            val bannerMaxHeight = (realContentHeight * 0.35f).toInt()

            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = bannerMaxHeight
            params.weight = 0f
            bannerFlipper.layoutParams = params
            bannerFlipper.visibility = View.VISIBLE
            Log.d("FC3DTrendActivity", "Banner高度设置: $bannerMaxHeight, bannerImgs=${bannerImgs?.size}")

            val imgs = bannerImgs
            // Images load here only if the fetch already set bannerImgs; otherwise the loader
            // calls loadBannerImages after its fetch.
            if (imgs != null && imgs.isNotEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // Outside half mode the banner leaves the layout with zero height, matching the zero
            // banner reservation in setupDisplay.
            bannerFlipper.visibility = View.GONE
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    /**
     * Fills the flipper once: with one colored placeholder when there are no URLs, or with one
     * Glide-loaded ImageView per URL, replacing the placeholder. Once real images are present,
     * repeat calls from the listener and the loader return early.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d("FC3DTrendActivity", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // The placeholder goes only into an empty flipper, so repeated calls do not stack
            // placeholders.
            if (flipper.childCount == 0) {
                // ⭐ 无图片时用纯色占位，撑满Flipper
                flipper.addView(ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,   // ⭐ 必须撑满
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }

        // Images are added once, replacing a placeholder. Later calls from layout or config changes are skipped.
        if (flipper.childCount > 0 && flipper.getChildAt(0).tag != "placeholder") {
            Log.d("FC3DTrendActivity", "Banner已加载，跳过")
            return
        }
        // Removes the placeholder, if any, before adding the images.
        flipper.removeAllViews()

        imgs.forEach { url ->
            val imgView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,   // ⭐ 必须 MATCH_PARENT
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(imgView)
            // Glide with the activity ties each request to its lifecycle; black shows while
            // loading and dark gray on failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imgView)
            Log.d("FC3DTrendActivity", "Glide加载图片: $url")
        }
        // A single image stays static; fading flips every 4 s start only with two or more
        // children.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000  // ⭐ 4秒
            flipper.startFlipping()
            Log.d("FC3DTrendActivity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }
    /**
     * Title style "fancy" shows the fancy bar with its clock, "none" hides both bars and starts no
     * clock, and any other value shows the standard bar with the clock in tvDate; each clock job
     * is handed to setClockJob. Row count and miss settings are only logged here and take effect
     * in setupDisplay and the adapter.
     */
    private fun applyDisplayConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"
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

        // Half mode clears the fullscreen flag set in onCreate so the status bar shows; any other
        // mode keeps it.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d("FC3DTrendActivity", "  屏幕模式: 半屏")
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d("FC3DTrendActivity", "  屏幕模式: 全屏")
        }

        // Only visibility depends on the setting; displayRecommend still writes the label text
        // when it is hidden.
        findViewById<TextView>(R.id.tvRecommendLabel)?.let {
            it.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
            Log.d("FC3DTrendActivity", "  推荐奖号: ${displayConfig.showRecommend}")
        }

        Log.d("FC3DTrendActivity", "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        Log.d("FC3DTrendActivity", "  显示遗漏: ${displayConfig.showMissCount}")
    }
    /**
     * Each call launches a new load in lifecycleScope; the refresh action handed to
     * AutoRefreshHelper calls it again.
     */
    private fun loadData() {
        lifecycleScope.launch { loadFc3dWithCache(this@FC3DActivity, lotteryKey, this@FC3DActivity) }
    }

    /**
     * Wrapped in a lambda so the helper can trigger a reload without a reference to this method.
     */
    private fun fc3dRefreshAction(): () -> Unit = { loadData() }

    // Shows cached data first, then fetches fresh data, stores it in the cache and shows it if it changed.
    private suspend fun loadFc3dWithCache(baseActivity: BaseLotteryActivity, cacheKey: String, activity: FC3DActivity) {
        // The cache file holds the server list exactly as last fetched and is read off the main
        // thread; any read or parse failure, including a missing file on first run, gives null.
        val gson = Gson()

        val cachedNewestFirst = withContext(Dispatchers.IO) {
            try {
                val json = baseActivity.openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                val type = TypeToken.getParameterized(List::class.java, FC3DData::class.java).type
                gson.fromJson<List<FC3DData>>(json, type)
            } catch (e: Exception) { null }
        }
        // With a cache present the screen fills without waiting for the network, and the loading
        // overlay goes away at that point.
        if (cachedNewestFirst != null) {
            // The adapter and chart need oldest first, so items are sorted by issue ascending; the
            // unsorted list goes to updateFooterInfo, which sorts on its own.
            val data = cachedNewestFirst.map { it.toFC3DItem() }.sortedBy { it.issue }
            if (data.isEmpty()) { activity.hideLoading(); Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show() }
            else {
                // Only an empty flipper is filled here; before the first fetch bannerImgs is null,
                // so this gives the placeholder that fetched images later replace.
                if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                    val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (flipper != null && flipper.childCount == 0) activity.loadBannerImages(flipper)
                }
                // Before measurement the sorted list waits in pendingData for the layout listener.
                if (activity.isLayoutMeasured) { activity.setupDisplay(data) } else { activity.pendingData = data }
                activity.updateFooterInfo(cachedNewestFirst)
                AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, activity.fc3dRefreshAction())
            }
        }

        // If anything here fails, a screen already drawn from cache stays as it is.
        try {

            val newList = withContext(Dispatchers.IO) {
                val deviceCode = DeviceUtil.getDeviceCode(activity)
                // Asks for up to 100 issues; how many come back depends on the server.
                val response = LotteryApi.getFC3DCompat(deviceCode, limit = 100)

                // The banner images field is read reflectively since the response type may not expose it
                try {
                    val imgsField = response::class.java.getDeclaredField("imgs")
                    imgsField.isAccessible = true
                    activity.bannerImgs = imgsField.get(response) as? List<String>
                } catch (_: Exception) { activity.bannerImgs = null }

                response.list
            }
            // The new list is saved before drawing; a write failure is only logged and the display
            // still updates.
            withContext(Dispatchers.IO) {
                try {
                    baseActivity.openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).use {
                        it.write(gson.toJson(newList).toByteArray())
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "缓存写入失败", e)
                }
            }
            // Called after every fetch; once real images are in place loadBannerImages returns
            // early, so only a placeholder gets replaced.
            if (activity.isLayoutMeasured && activity.displayConfig.screenMode == "half") {
                val flipper = activity.findViewById<ViewFlipper>(R.id.bannerFlipper)
                if (flipper != null) activity.loadBannerImages(flipper)
            }
            // Skips the redraw when the fetched list equals the cached one under List equality, so
            // an unchanged refresh does not rebuild the header and adapter; on first run the cache
            // is null and the list is always drawn.
            if (newList != cachedNewestFirst) {
                val data = newList.map { it.toFC3DItem() }.sortedBy { it.issue }
                if (data.isEmpty()) { activity.hideLoading(); Toast.makeText(activity, "暂无数据", Toast.LENGTH_SHORT).show() }
                else {
                    if (activity.isLayoutMeasured) { activity.setupDisplay(data) } else { activity.pendingData = data }
                    activity.updateFooterInfo(newList)
                    AutoRefreshHelper.schedule(activity, AutoRefreshHelper.LotteryType.FC3D, activity.fc3dRefreshAction())
                }
            }
        } catch (e: Exception) {
            // Cancellation from lifecycleScope must propagate instead of being handled as a
            // network error.
            if (e is CancellationException) throw e
            // The error toast shows only when nothing was drawn from cache; otherwise the cached
            // view stays without a message.
            if (cachedNewestFirst == null) { activity.hideLoading(); Toast.makeText(activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Writes the footer line for the newest issue and the sales text, then computes and shows
     * recommendations for the next issue. rawList may come in any order, as each part sorts or
     * scans it itself. An empty list returns at once and leaves the previous texts.
     */
    private fun updateFooterInfo(rawList: List<FC3DData>) {
        val sortedList = rawList.sortedByDescending { it.issueNo }
        val latest = sortedList.firstOrNull() ?: return
        val latestItem = latest.toFC3DItem()

        // Shows the last three digits of the issue number without leading zeros, e.g. 1234007
        // gives "007" then "7"; "000" becomes empty and is shown as "0".
        val issueStr = latest.issueNo.toString()
            .takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }

        // For drawn numbers 3 3 8: sum 14, span 8 - 3 = 5, largest group size 2, so the label is
        // 对子; 3 3 3 gives 豹子, and all-different numbers give no label.
        val sum = latestItem.nums.sum()
        val span = (latestItem.nums.maxOrNull() ?: 0) - (latestItem.nums.minOrNull() ?: 0)
        val groupCount = latestItem.nums
            .groupBy { it }
            .values
            .maxOfOrNull { it.size } ?: 0
        val groupTypeStr = when (groupCount) {
            2 -> "对子"
            3 -> "豹子"
            else -> ""
        }

        findViewById<TextView>(R.id.tvPrizeInfo).let { tv ->
            // ⭐ 用SpannableStringBuilder标红
            val spannable = SpannableStringBuilder()

            spannable.append("第${issueStr}期 开奖号码: ")

            // 开奖号码：有重复时标红，无重复黑色
            val numStart = spannable.length
            spannable.append(latestItem.nums.joinToString(" "))

            // ⭐ 判断是否有重复号
            val hasRepeat = groupCount >= 2

            if (hasRepeat) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#D32F2F")),
                    numStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    numStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // 组选类型标签（如"对子"）：有就标红
            if (groupTypeStr.isNotEmpty()) {
                val typeStart = spannable.length
                spannable.append(" ($groupTypeStr)")
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#D32F2F")),
                    typeStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    typeStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            spannable.append("  和值:${sum} 跨度:${span}")
            tv.text = spannable
        }

        findViewById<TextView>(R.id.fc_sales).let {
            // Sales come from the newest issue with a positive figure, which may be older than the
            // issue shown beside it.
            val latestWithSales = sortedList.firstOrNull { it.sales > 0 }
            if (latestWithSales != null) {
                val sales = latestWithSales.sales
                // Example: 250000000 shows as 2.50亿元, 123456 as 12万元 rounded to whole units, and
                // 5000 as 5000元.
                it.text = when {
                    sales >= 100_000_000 -> String.format("本期销售额：%.2f亿元", sales / 100_000_000)
                    sales >= 10_000 -> String.format("本期销售额：%.0f万元", sales / 10_000)
                    else -> String.format("本期销售额：%.0f元", sales)
                }
            } else {
                it.text = ""
            }
        }

        // Recommendations use the whole fetched list, not only the rows on screen, sorted oldest
        // first as calculateRecommend expects.
        val allDataLatestFirst = rawList.map { it.toFC3DItem() }
        val recommend = calculateRecommend(allDataLatestFirst.sortedBy { it.issue })

        // 取最大issueNo的last3
        val maxIssueNo = rawList.maxOfOrNull { it.issueNo } ?: 0
        // The next issue number is built from the last three digits only, e.g. a maximum of
        // 1234087 gives 87 + 1 = 88, and a suffix of 999 gives 1000.
        val maxIssueStr = maxIssueNo.toString()
            .takeLast(3).trimStart('0').let { if (it.isEmpty()) "0" else it }
        val nextIssueNo = maxIssueStr.toInt() + 1

        // ⭐ 用 nextIssueNo 而不是 maxIssueNo+1
        displayRecommend(recommend, nextIssueNo)
    }

    /**
     * Picks three digits per position from data sorted oldest first, scoring each digit as
     * omission plus twice its frequency, where omission counts issues since it last appeared and
     * is data.size if never seen. With 10 issues, a digit seen twice and last at index 7 scores
     * (10 - 1 - 7) + 2×2 = 6, while an unseen digit scores 10. The sort is stable, so ties keep
     * ascending digit order.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        // With no data every position falls back to 0, 1, 2.
        if (data.isEmpty()) return Array(3) { intArrayOf(0, 1, 2) }

        val frequency = Array(3) { IntArray(10) }
        val lastAppearance = Array(3) { IntArray(10) { data.size } }

        data.forEachIndexed { index, item ->
            for (pos in 0..2) {
                // Items with fewer than three numbers, or values outside 0..9, are skipped for
                // that position.
                val num = item.nums.getOrNull(pos) ?: continue
                if (num in 0..9) {
                    frequency[pos][num]++
                    lastAppearance[pos][num] = data.size - 1 - index
                }
            }
        }

        return Array(3) { pos ->
            (0..9).map { num ->
                // ⭐ 权重: 遗漏值 + 出现次数×2
                val weight = lastAppearance[pos][num] + (frequency[pos][num] * 2)
                num to weight
            }
                .sortedByDescending { it.second }
                .take(3)
                .map { it.first }
                .toIntArray()
        }
    }

    /**
     * Builds one styled line: a bold grey prefix with the next issue number, then for each
     * position a colored bold label and its three digits as circled characters, sorted ascending
     * and enlarged by 15%.
     */
    private fun displayRecommend(recommend: Array<IntArray>, nextIssueNo: Int) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)

        val colors = intArrayOf(
            Color.parseColor("#D32F2F"),  // 百位：红
            Color.parseColor("#1976D2"),  // 十位：蓝
            Color.parseColor("#7B1FA2")   // 个位：紫
        )
        val posNames = arrayOf("百位", "十位", "个位")

        val spannable = SpannableStringBuilder()

        val prefix = "第${nextIssueNo}期推荐  "
        spannable.append(prefix)
        spannable.setSpan(
            StyleSpan(android.graphics.Typeface.BOLD),
            0, prefix.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#333333")),
            0, prefix.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        for (pos in 0..2) {
            if (pos > 0) spannable.append("  ")

            val posStart = spannable.length
            spannable.append("${posNames[pos]} ")
            spannable.setSpan(
                ForegroundColorSpan(colors[pos]),
                posStart, spannable.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(android.graphics.Typeface.BOLD),
                posStart, spannable.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Digits index CIRCLED directly; calculateRecommend only yields 0..9, so the index
            // stays in range.
            for (num in recommend[pos].sorted()) {
                val numStart = spannable.length
                spannable.append(CIRCLED[num])
                spannable.setSpan(
                    ForegroundColorSpan(colors[pos]),
                    numStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    StyleSpan(android.graphics.Typeface.BOLD),
                    numStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    RelativeSizeSpan(1.15f),
                    numStart, spannable.length,
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        tvRecommend.text = spannable
    }

    /**
     * Turns the measured content size into a table sized to fit the available height. It relies on
     * realContentWidth and realContentHeight, which is why callers wait for the layout listener.
     */
    private fun setupDisplay(allData: List<FC3DItem>) {
        val actualWidth = realContentWidth
        val actualHeight = realContentHeight
        val density = resources.displayMetrics.density

        // 1. 预留 Banner
        val bannerHeight = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt() else 0

        // 2. 标题栏
        val titleBarView = findViewById<View>(R.id.titleBar)
        val fancyTitleBarView = findViewById<View>(R.id.fancyTitleBar)
        // Measured heights are used once a bar has been laid out; otherwise 50 dp or 56 dp are
        // assumed, e.g. 100 px or 112 px at density 2.
        val titleH = when {
            titleBarView.visibility != View.GONE -> {
                if (titleBarView.height > 0) titleBarView.height else (50 * density).toInt()
            }
            fancyTitleBarView != null && fancyTitleBarView.visibility == View.VISIBLE -> {
                if (fancyTitleBarView.height > 0) fancyTitleBarView.height else (56 * density).toInt()
            }
            else -> 0
        }

        // 3. 底部信息栏
        val footerBar = findViewById<View>(R.id.footerBar)
        // The footer falls back to 44 dp while not yet laid out.
        val footerH = if (footerBar.height > 0) footerBar.height else (44 * density).toInt()

        // 4. 可用高度
        val availableHeight = actualHeight - bannerHeight - titleH - footerH

        // 5. 算可用行数
        val minRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        // Four rows of height go to the non-data parts, so the available height is split over the
        // data rows plus these four.
        val HEADER_ROWS = 4   // 连线 + 2行表头 + 遗漏行
        val maxDataRows = resolveMaxDataRows(
            configRows = displayConfig.displayRows,
            availableH = availableHeight,
            minRowHPx = minRowHeight,
            chromeRows = HEADER_ROWS,
            maxDisplayRows = MAX_DISPLAY_ROWS
        )

        // At least one row is kept even for an empty list or when no row fits, and takeLast keeps
        // the newest rows since allData is oldest first.
        val dataRows = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataRows)
        val totalRows = dataRows + HEADER_ROWS

        // 6. 计算每行高度和各列宽度
        val rowHeight = availableHeight / totalRows
        // The issue column is 3.5% of the width, clamped to 18–50 dp; 1920 px at density 2 gives
        // 67 px, inside 36–100 px.
        val issueW = (actualWidth * 0.035f).toInt()
            .coerceIn((18 * density).toInt(), (50 * density).toInt())
        // The rest splits into TOTAL_WEIGHT units, matching the header weights: 40 for four zones
        // of ten digits plus 2 for sum and 2 for span, e.g. (1920 - 67) / 44 ≈ 42.1 px.
        val unitWidth = (actualWidth - issueW) / TOTAL_WEIGHT.toFloat()
        // Cell text is 70% of the row height, while the header is given 65%.
        val textSizePx = rowHeight * 0.70f

        Log.d(TAG, "screen=${actualWidth}x${actualHeight} availH=$availableHeight rows=$totalRows rowH=$rowHeight issueW=$issueW cellW=$unitWidth")

        // 7. 创建表头
        createHeader(rowHeight * 0.65f, unitWidth, issueW, rowHeight, availableHeight - rowHeight * totalRows)

        // 8. 计算冷热号
        val hotCold = calculateHotCold(displayData)

        // 9. 设置 Adapter
        recyclerView.adapter = FC3DAdapter(
            data = displayData,
            hotCold = hotCold,
            cellTextSizePx = textSizePx,
            cellWidthPx = unitWidth,
            rowHeightPx = rowHeight,
            issueColumnWidthPx = issueW,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { lineView.invalidate() }
        )

        // 10. 数据区高度
        val dataFrameHeightPx = rowHeight * (dataRows + 2)
        // The data frame holds the data rows plus two more row heights, the rest of the four
        // non-data rows beyond the two-row header, so header and frame together fill the available
        // height exactly; weight 0 lets the fixed height apply.
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).let { params ->
            params.height = dataFrameHeightPx
            params.weight = 0f
            dataFrame.layoutParams = params
        }

        (recyclerView.layoutParams as FrameLayout.LayoutParams).let { params ->
            params.height = dataFrameHeightPx
            recyclerView.layoutParams = params
        }

        // 适配 FrameLayout 的 lineView
        (lineView.layoutParams as FrameLayout.LayoutParams).let { params ->
            params.height = rowHeight * dataRows
            // The line overlay covers only the data rows, rowHeight × dataRows.
            lineView.layoutParams = params
        }

        // 11. 滚到底部 + 更新連线
        recyclerView.post {
            // Scrolling waits for the adapter's first layout, and the overlay data is set in a
            // later post so it sees rows at their scrolled positions.
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }
        // Loading ends here on every successful draw.
        hideLoading() //隐藏加载标语
        Log.d(TAG, "✅ setupDisplay 完成: 数据${dataRows}行, 行高${rowHeight}px, 遗漏=${displayConfig.showMissCount}")
    }
    /**
     * Sizes the two header rows and rebuilds the 40 digit cells; remainingSpace goes into the
     * first row so that header and data frame add up to the available height.
     */
    private fun createHeader(textSizePx: Float, unitWidth: Float, issueW: Int, rowHeight: Int, remainingSpace: Int) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)

        (headerContainer.layoutParams).height = rowHeight * 2 + remainingSpace
        headerContainer.requestLayout()

        // 期号列
        (findViewById<BorderTextView>(R.id.headerIssue).layoutParams as LinearLayout.LayoutParams).apply {
            width = issueW; height = LinearLayout.LayoutParams.MATCH_PARENT; weight = 0f
        }
        findViewById<BorderTextView>(R.id.headerIssue).apply {
            includeFontPadding = false; setPadding(0, 0, 0, 0); requestLayout()
        }

        // 中间区域
        (findViewById<LinearLayout>(R.id.headerMiddle).layoutParams as LinearLayout.LayoutParams).apply {
            // Weight 40 gives ten units to each of the four zones, in step with the TOTAL_WEIGHT
            // of 44 used for cell widths.
            width = 0; weight = 40f
        }
        findViewById<LinearLayout>(R.id.headerMiddle).requestLayout()

        // 和值/跨度
        (findViewById<BorderTextView>(R.id.headerSumLabel).layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = SUM_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        findViewById<BorderTextView>(R.id.headerSumLabel).apply {
            // Sum and span labels take the fifth and sixth background colors, after the four zone
            // colors.
            setBorderAndBackground(ZONE_BG_COLORS[4]); requestLayout()
        }

        (findViewById<BorderTextView>(R.id.headerSpanLabel).layoutParams as LinearLayout.LayoutParams).apply {
            width = 0; weight = SPAN_WEIGHT; height = LinearLayout.LayoutParams.MATCH_PARENT
        }
        findViewById<BorderTextView>(R.id.headerSpanLabel).apply {
            setBorderAndBackground(ZONE_BG_COLORS[5]); requestLayout()
        }

        // ⭐ 第一行：百十个
        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            layoutParams.height = rowHeight + remainingSpace; requestLayout()
        }

        // ⭐ 第二行：0~9
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowHeight; requestLayout()
        }

        // ⭐ 用正常字号测量"0"的宽度
        val normalPaint = Paint().apply { this.textSize = textSizePx }
        // Digits are stretched horizontally to fill 88% of a cell: with a 20 px cell and "0"
        // measuring 15 px, the scale is 17.6 / 15 ≈ 1.17, kept within 0.3 to 2.0.
        val normalNumWidth = normalPaint.measureText("0")
        val textScaleX = (unitWidth * 0.88f / normalNumWidth).coerceIn(0.3f, 2.0f)

        // ⭐ 填充 0~9
        val zoneIds = intArrayOf(R.id.header1, R.id.header2, R.id.header3, R.id.headerZuXuan)
        var colorIdx = 0

        for (zoneIdx in 0..3) {
            // Cells are rebuilt on each call, so a redraw does not append duplicates.
            val zoneLayout = findViewById<LinearLayout>(zoneIds[zoneIdx]).apply { removeAllViews() }
            val textColor = ZONE_COLORS[colorIdx]
            val bgColor = ZONE_BG_COLORS[colorIdx]
            colorIdx++

            for (num in 0..9) {
                val isFirst = (num == 0)
                val cellBackground = GradientDrawable().apply {
                    setColor(bgColor); setStroke(1, Color.parseColor("#CCCCCC"))
                }
                // The 0 cell of each zone gets a 1 px dark left edge by insetting its background
                // over a dark layer, marking the zone boundary.
                val background = if (isFirst) {
                    val divider = GradientDrawable().apply { setColor(Color.parseColor("#333333")) }
                    LayerDrawable(arrayOf(divider, cellBackground)).apply {
                        setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
                    }
                } else cellBackground

                val cell = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = num.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    setTextColor(textColor)
                    gravity = Gravity.CENTER; maxLines = 1
                    includeFontPadding = false; setPadding(0, 0, 0, 0)
                    setBackground(background)
                    this.textScaleX = textScaleX
                }
                zoneLayout.addView(cell)
            }
        }

    }

    /**
     * Per-digit statistics for the adapter: by calculateHotCold, hotPos and hotZuXuan hold
     * appearance counts, coldPos and coldZuXuan hold issues since last appearance, and the four
     * ints are the most and least frequent sum and span.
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

    /**
     * Counts over the rows on screen only, and zuCount counts a digit once per issue even when it
     * appears twice. Omission is measured from the newest row: last seen at index 7 of 10 gives 2,
     * never seen gives data.size. Sums fall in 0..27 and spans in 0..9, and ties pick the smallest
     * value; for empty data every omission and all four ints are 0.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val posCount = Array(3) { IntArray(10) }
        val posLast = Array(3) { IntArray(10) { -1 } }
        val zuCount = IntArray(10)
        val zuLast = IntArray(10) { -1 }
        val sumCount = IntArray(28)
        val spanCount = IntArray(10)
        data.forEachIndexed { idx, item ->
            for (p in 0..2) item.nums.getOrNull(p)?.let {
                if (it in 0..9) { posCount[p][it]++; posLast[p][it] = idx }
            }
            item.nums.toSet().forEach {
                if (it in 0..9) { zuCount[it]++; zuLast[it] = idx }
            }
            sumCount[item.nums.sum().coerceIn(0, 27)]++
            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            spanCount[span.coerceIn(0, 9)]++
        }
        val lastIdx = data.size - 1
        return HotColdNumbers(
            posCount,
            Array(3) { pos -> IntArray(10) { num -> posLast[pos][num].let { if (it == -1) data.size else lastIdx - it } } },
            zuCount,
            IntArray(10) { zuLast[it].let { last -> if (last == -1) data.size else lastIdx - last } },
            (0..27).maxByOrNull { sumCount[it] } ?: 0,
            (0..27).minByOrNull { sumCount[it] } ?: 0,
            (0..9).maxByOrNull { spanCount[it] } ?: 0,
            (0..9).minByOrNull { spanCount[it] } ?: 0
        )
    }

    private fun showLicenseDialog(expireTime: String?) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("授权已过期")
                .setMessage("设备码: ${DeviceUtil.getDeviceCode(this)}\n到期: ${expireTime ?: "未知"}\n\n请联系管理员")
                .setCancelable(false)
                .setPositiveButton("退出") { _, _ -> finish() }
                .show()
        }
    }

    /**
     * ⭐ 显示加载提示
     */
    private fun showLoading(hint: String = "数据加载中…") {
        // Only visibility and text change; hideLoading restores alpha to 1 after each fade, so a
        // later call shows the overlay fully opaque.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * ⭐ 隐藏加载提示，带淡出动画
     */
    private fun hideLoading() {
        // Does nothing while the overlay has not been found.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                overlay.alpha = 1f   // 重置，方便下次直接用
            }
            .start()
    }
    private class FC3DGlobalLayoutListener(
        private val contentLayout: android.widget.LinearLayout,
        private val activity: FC3DActivity
    ) : android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val w = contentLayout.width
            val h = contentLayout.height
            if (w > 0 && h > 0) {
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
    }

    /**
     * TOTAL_WEIGHT, SUM_WEIGHT and SPAN_WEIGHT must stay in step with the weight of 40 in
     * createHeader: 40 + 2 + 2 = 44.
     */
    companion object {
        private const val TAG = "FC3DTrendActivity"
        private const val LOTTERY_KEY = "fc3d"
        /**
         * Row height floor handed to resolveMaxDataRows; 26 dp is 52 px at density 2.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val MAX_DISPLAY_ROWS = 40

        const val TOTAL_WEIGHT = 44
        const val SPAN_WEIGHT = 2f
        const val SUM_WEIGHT = 2f

        /**
         * Indices 0 to 3 color the four digit zones in createHeader; indices 4 and 5 of the
         * backgrounds go to the sum and span labels.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#FF6D00"),
            Color.parseColor("#00796B")
        )

        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5"),
            Color.parseColor("#E8F5E9"),
            Color.parseColor("#FFF3E0"),
            Color.parseColor("#E0F2F1")
        )
        /**
         * Indexed by digit 0 to 9.
         */
        val CIRCLED = arrayOf("⓪","①","②","③","④","⑤","⑥","⑦","⑧","⑨")
    }
}
