/*
 * Shows a trend chart of recent 排列三 draws. It first checks a local license, then sizes every row
 * and column from the measured content area, and fills a header, a row list and a line overlay
 * from the same slice of data. Data flows from loadData, which shows the file cache first and then
 * a network result, into setupDisplay. setupDisplay needs realContentWidth and realContentHeight
 * from the one-shot layout listener in onCreate; data that arrives before that measurement waits
 * in pendingData and is drawn by the listener. In half-screen mode a banner flipper takes 35% of
 * the content height and shows image URLs read off the network response.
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
import android.util.TypedValue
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
import com.example.zoushitu.adapter.Pl3Style4Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl3BottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.PlLine3Style4View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sizes below are recomputed in setupDisplay each time data is shown, so a second call with
 * new data rebuilds the header cells, the adapter and all heights from scratch.
 */
class Pl3Style4Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl3Style4Activity"
        /**
         * Smallest row height in dp, used only to bound how many rows fit; the actual row height
         * comes from dividing the available height, so it can end up larger.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        /**
         * Upper limit on shown data rows, applied even when more would fit or
         * displayConfig.displayRows asks for more.
         */
        private const val MAX_DISPLAY_ROWS = 40

        // 排列三数据Key
        private const val LOTTERY_KEY = "pl3"
    }

    /**
     * Also names the cache file, so this screen reads and writes cache_pl3.json in app-private
     * storage.
     */
    override val lotteryKey: String get() = LOTTERY_KEY

    /**
     * Content area size in pixels, 0 until the global layout listener in onCreate sees a non-zero
     * width and height; setupDisplay and applyBannerConfig size everything from these.
     */
    var realContentWidth = 0
    var realContentHeight = 0
    /**
     * Set once and never cleared; loadData uses it to choose between drawing now and parking rows
     * in pendingData.
     */
    var isLayoutMeasured = false
    /**
     * Sorted rows that arrived before measurement; the layout listener draws them and sets this
     * back to null.
     */
    var pendingData: List<PlData>? = null
    /**
     * Banner image URLs taken from the network response in loadData; null when the response has no
     * readable imgs field.
     */
    var bannerImgs: List<String>? = null

    private lateinit var recyclerView: RecyclerView
    private var bottomBarHelper: Pl3BottomBarHelper? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake and hides the status bar while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Runs before setContentView, so an unlicensed start closes without inflating any views.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_pl3_style4)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay, an empty list or a failed first load calls
        // hideLoading.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        // Must follow the tvDate lookup because the default title style starts the clock on
        // tvDate.
        applyTitleStyle()

        recyclerView = findViewById(R.id.recyclerView)
        // Rows are sized to fill the measured height exactly, so user scrolling is turned off;
        // setupDisplay positions the list with scrollToPosition instead.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // No item animations run when rows are bound or changed.
        recyclerView.itemAnimator = null

        val footerBar = findViewById<View>(R.id.footerBar)
        // Kept so setupDisplay can feed it the same data slice and row height, and onDestroy can
        // release it.
        bottomBarHelper = Pl3BottomBarHelper(this, footerBar, this)

        // 用 showRecommend 控制推荐按钮区域显示
        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener may fire several times before the layout has a size; it acts on the first
        // pass with both dimensions positive and then removes itself, so measurement, any pending
        // draw and the banner setup happen exactly once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    // Draws data that loadData delivered before the size was known; data arriving
                    // later is drawn by loadData directly.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    applyBannerConfig()
                }
            }
        })

        // The cache read runs on the IO dispatcher, so its result may land before or after the
        // first layout pass; pendingData covers both orders.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Cancels the refresh scheduled through AutoRefreshHelper.schedule in loadData.
        AutoRefreshHelper.cancel()
    }

    /**
     * Called from the layout listener after measurement, so realContentHeight is already set; the
     * banner height here matches the bannerH that setupDisplay subtracts.
     */
    fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
        if (bannerFlipper == null) return

        // banner 只用半屏模式
        if (displayConfig.screenMode == "half") {
            // Fixed 35% of the content height, e.g. 1080 px gives 378 px; weight 0 stops the
            // LinearLayout from stretching it.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE
            android.util.Log.d("Pl3Style4Activity", "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // With no URLs yet the flipper is left as it is; loadData calls loadBannerImages again
            // after the network response sets bannerImgs.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // 全屏或其他模式：隐藏 banner
            bannerFlipper.visibility = View.GONE
            // Height 0 with weight 0 gives the space back to the chart, matching the bannerH of 0
            // that setupDisplay uses outside half mode.
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    /**
     * Either fills the flipper with one image per URL or, with no URLs, leaves at most one tagged
     * placeholder; the tag is what lets a later call with URLs tell the placeholder apart from
     * loaded images and replace it.
     */
    fun loadBannerImages(bannerFlipper: ViewFlipper) {
        val imgs = bannerImgs
        android.util.Log.d("Pl3Style4Activity", "loadBannerImages 调用, imgs=$imgs, childCount=${bannerFlipper.childCount}")
        if (!imgs.isNullOrEmpty()) {
            // Existing children other than the placeholder mean the images are already in place.
            // Skipping avoids adding duplicates on every reload.
            if (bannerFlipper.childCount > 0 && bannerFlipper.getChildAt(0).tag != "placeholder") {
                android.util.Log.d("Pl3Style4Activity", "Banner已加载，跳过")
                return
            }
            // Clears the placeholder, if present, before adding images.
            bannerFlipper.removeAllViews()
            imgs.forEach { url ->
                val imageView = android.widget.ImageView(this).apply {
                    scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                bannerFlipper.addView(imageView)
                // Glide fills each view asynchronously; black shows while loading and dark grey if
                // the load fails.
                Glide.with(this)
                    .load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(imageView)
                android.util.Log.d("Pl3Style4Activity", "Glide加载图片: $url")
            }
            // A single image stays still; two or more fade in turn every 4000 ms.
            if (bannerFlipper.childCount > 1) {
                bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
                bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
                bannerFlipper.flipInterval = 4000
                bannerFlipper.startFlipping()
                android.util.Log.d("Pl3Style4Activity", "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
            }
        } else {
            // Adds the placeholder only to an empty flipper, so repeated calls without URLs never
            // stack placeholders.
            if (bannerFlipper.childCount == 0) {
                val placeholder = android.widget.ImageView(this).apply {
                    setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                    tag = "placeholder"
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                bannerFlipper.addView(placeholder)
            }
        }
    }

    /**
     * Any titleStyle other than fancy or none falls back to the plain bar; a clock is started only
     * when one of the two bars is shown.
     */
    private fun applyTitleStyle() {
        val titleBar = findViewById<View?>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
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

    /**
     * Returns the first direct TextView child, other than the date and time views, whose text
     * contains 排列三 or 开奖; children are checked in order, and null comes back for a non-group view
     * or no match.
     */
    private fun findTitleTextView(titleBar: View): TextView? {
        // titleBar 是 LinearLayout，遍历子元素
        if (titleBar is android.view.ViewGroup) {
            for (i in 0 until titleBar.childCount) {
                val child = titleBar.getChildAt(i)
                if (child is TextView && child.id != R.id.tvDate && child.id != R.id.tvTime) {
                    // 排除日期和时间 TextView，按文字找标题
                    if (child.text?.toString()?.contains("排列三") == true) {
                        return child
                    }
                    if (child.text?.toString()?.contains("开奖") == true) {
                        return child
                    }
                }
            }
        }
        return null
    }

    /**
     * Only hides, never re-shows; the childCount checks keep layouts with fewer children from
     * failing on a missing index.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            // 隐藏 footerBar 中索引为 2 和 3 的子元素
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility = View.GONE
                }
            }
        }
    }

    private fun checkAuth(): Boolean {
        val localLicense = AuthManager.getLocalLicense(this)
        // A missing license and any status other than active both count as unlicensed.
        return localLicense != null && localLicense.status == "active"
    }

    /**
     * Shows cached rows first, then fetches fresh rows, rewrites the cache and redraws only when
     * the fresh list differs. Both branches sort by issueNo ascending, so the newest draws end up
     * last, which the takeLast in setupDisplay relies on.
     */
    fun loadData() {
        val key = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()
            // Any read or parse failure, including a missing file on first run, yields null and
            // means nothing is drawn from cache.
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    val f = openFileInput("cache_${key}.json")
                    val j = f.bufferedReader().use { it.readText() }
                    // A parameterized List<PlData> type is needed because with a raw List Gson
                    // would build generic maps instead of PlData objects.
                    val t = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson(j, t)
                } catch (e: Exception) { null }
            }
            if (cached != null) {
                val sorted = cached.sortedBy { it.issueNo }
                // An empty cache only removes the loading overlay and leaves the chart blank until
                // fresh data arrives.
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half") {
                            val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                            // Loads banner images only when the flipper holds nothing or just the
                            // placeholder.
                            if (bannerFlipper != null && (bannerFlipper.childCount == 0 || bannerFlipper.getChildAt(0).tag == "placeholder")) {
                                loadBannerImages(bannerFlipper)
                            }
                        }
                        setupDisplay(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // The callback reruns this whole method, cache step included.
                    AutoRefreshHelper.schedule(this@Pl3Style4Activity, AutoRefreshHelper.LotteryType.PL) {
                        loadData()
                    }
                }
            }
            try {
                val fresh: List<PlData> = withContext(Dispatchers.IO) {
                    val did = DeviceUtil.getDeviceCode(this@Pl3Style4Activity)
                    // 50 is passed as the row count; setupDisplay later keeps only the last rows
                    // that fit.
                    val r = LotteryApi.getPlCompat(did, "pl", 50)
                    try {
                        // The banner list is read by reflection from a field named imgs on the
                        // response object; any failure, including the field not existing, sets
                        // bannerImgs to null, and a non-list value also gives null through the
                        // safe cast.
                        val imgsField = r.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        bannerImgs = imgsField.get(r) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }
                    r.list
                }
                // A failed cache write is only logged; the fresh data is still shown.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_${key}.json", Context.MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(fresh))
                        }
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Retried here because bannerImgs may only now hold URLs; loadBannerImages skips
                // if real images are already present.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // List equality compares element by element with PlData.equals, so an unchanged
                // response skips redrawing; when cached is null any fresh list counts as
                // different.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                    } else {
                        if (isLayoutMeasured) {
                            setupDisplay(sorted)
                        } else {
                            pendingData = sorted
                        }
                        AutoRefreshHelper.schedule(this@Pl3Style4Activity, AutoRefreshHelper.LotteryType.PL) {
                            loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation must propagate so lifecycleScope can stop the coroutine with the
                // activity.
                if (e is CancellationException) throw e
                // When the cache already drew something the error stays silent; only a load with
                // no cache shows the toast.
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl3Style4Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Picks one row height so that the two-row header plus count + 2 list rows exactly fill the
     * available height, with the integer remainder added to the header.
     */
    fun setupDisplay(allData: List<PlData>) {
        val screenW = realContentWidth
        val screenH = realContentHeight
        val density = resources.displayMetrics.density

        val titleBarDirect = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)

        val titleBarH = when {
            // A bar not yet laid out reports height 0, so fixed dp estimates stand in: 50 dp for
            // the plain bar, 56 dp for the fancy one, 48 dp for the footer.
            titleBarDirect.visibility != View.GONE -> {
                val h = titleBarDirect.height
                if (h > 0) h else (50f * density).toInt()
            }
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> {
                val h = fancyTitleBar.height
                if (h > 0) h else (56f * density).toInt()
            }
            else -> 0
        }

        val bottomBarDirect = findViewById<View>(R.id.footerBar)
        val bottomBarH = bottomBarDirect.height.let { h -> if (h > 0) h else (48 * density).toInt() }

        // Same 35% rule as applyBannerConfig, so the chart rows share exactly what the banner
        // leaves.
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        val availableH = screenH - bannerH - titleBarH - bottomBarH

        // Counts how many minimum-height rows fit and subtracts 4 for the two header rows and two
        // extra list rows; at density 2 with 1000 px available, 1000 / 52 - 4 = 15. Never below 1.
        val maxFitRows = (availableH / (MIN_ROW_HEIGHT_DP * density).toInt() - 4).coerceAtLeast(1)
        val cap = maxFitRows.coerceAtMost(MAX_DISPLAY_ROWS)
        val displayRows = displayConfig.displayRows
        val total = allData.size
        // A positive displayConfig.displayRows is honoured only up to the fitted cap; 0 or less
        // means show as many as fit.
        val dataRows = if (displayRows > 0) displayRows.coerceAtMost(cap).coerceAtLeast(1)
                       else cap.coerceAtLeast(1)
        // Also limited by the data present, so 8 rows of data with a cap of 15 show 8; takeLast
        // keeps the newest because the list is sorted ascending.
        val count = dataRows.coerceAtMost(total).coerceAtLeast(1)
        val dataSlice = allData.takeLast(count)
        // 数据行 + 版头两行
        val totalRecyclerRows = count + 2
        // 可用高度按 数据行 + 4 行 等分
        val groupRowCount = count + 4
        // Integer division; continuing the example, 1000 / 19 = 52 px per row with 12 px left,
        // which createHeader adds to the header, so header 116 px plus list 52 × 17 = 884 px fill
        // exactly 1000.
        val baseRowH = availableH / groupRowCount
        android.util.Log.d("Pl3Style4Activity", "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$displayRows(实际=$count) screen=${displayConfig.screenMode}")

        // Column widths are fractions of the width clamped to dp ranges; at 1920 px and density 2
        // they are 67 and 53 px, leaving (1920 - 67 - 6 × 53) / 38 ≈ 40.4 px per trend cell, where
        // 38 is the 28 sum cells plus 10 tail cells built in createHeader.
        val periodColWidth = (screenW * 0.035f).toInt().coerceIn((18*density).toInt(), (50*density).toInt())
        val otherColWidth = (screenW * 0.028f).toInt().coerceIn((16*density).toInt(), (40*density).toInt())

        // 剩余宽度按 38 个走势格等分
        val numberColWidth = (screenW - periodColWidth - otherColWidth * 6) / 38.0f

        // Text sizes follow the row height in pixels, e.g. 52 px rows give 31.2 px header text and
        // 45.76 px row text.
        val headerTextSize = baseRowH * 0.6f
        val rowTextSize = baseRowH * 0.88f

        // The last argument is the integer remainder, 12 px in the example above.
        createHeader(headerTextSize, numberColWidth, periodColWidth, otherColWidth, baseRowH,
            availableH - groupRowCount * baseRowH)

        val hotColdData = calculateHotCold(dataSlice)

        // Replaced on every call; the trailing callback lets the adapter trigger a redraw of the
        // line overlay.
        recyclerView.adapter = Pl3Style4Adapter(
            dataSlice, hotColdData, rowTextSize, numberColWidth, baseRowH,
            periodColWidth, otherColWidth, displayConfig.showMissCount
        ) {
            findViewById<PlLine3Style4View>(R.id.lineView)?.invalidate()
        }

        // The data frame and RecyclerView get exactly count + 2 row heights with weight 0, so
        // LinearLayout does not redistribute the space.
        val dataH = baseRowH * totalRecyclerRows

        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        (dataFrame.layoutParams as LinearLayout.LayoutParams).apply { height = dataH; weight = 0f }.also { dataFrame.layoutParams = it }

        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply { height = dataH }
        // Posted so it runs after this method returns; it scrolls to the last row, binds the line
        // view to the list and the same slice, then redraws it one message later.
        recyclerView.post {
            recyclerView.scrollToPosition(dataSlice.size - 1)
            findViewById<PlLine3Style4View>(R.id.lineView)?.apply {
                setRecyclerView(this@Pl3Style4Activity.recyclerView)
                setData(dataSlice)
                post { invalidate() }
            }
        }

        bottomBarHelper?.setup(dataSlice, baseRowH)
        // Reached only with non-empty data, since loadData handles empty lists itself.
        hideLoading()
    }

    /**
     * Sizes the fixed header cells to headerH and rebuilds the sum and tail trend rows on every
     * call; removeAllViews keeps repeated calls from appending duplicates. Trend cells share their
     * row equally by weight, and cellW only sets how far each label's text is stretched or
     * squeezed.
     */
    private fun createHeader(textPx: Float, cellW: Float, issueW: Int, fixedW: Int, rowH: Int, remainder: Int) {
        // 版头总高 = 两行行高 + 等分余数
        val headerH = rowH * 2 + remainder

        findViewById<BorderTextView>(R.id.headerIssue).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW; height = headerH; weight = 0f
            }
            text = "期\n号"
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
            gravity = android.view.Gravity.CENTER
            setIncludeFontPadding(false)
            setPadding(0, 0, 0, 0)
            requestLayout()
        }
        listOf(Triple(R.id.headerNum1Label, "百", "#D32F2F"),
               Triple(R.id.headerNum2Label, "十", "#1976D2"),
               Triple(R.id.headerNum3Label, "个", "#7B1FA2")).forEach { (id, label, color) ->
            findViewById<BorderTextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = fixedW; height = headerH; weight = 0f
                }
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(Color.parseColor(color))
                gravity = android.view.Gravity.CENTER
                setIncludeFontPadding(false)
                setPadding(0, 0, 0, 0)
                requestLayout()
            }
        }
        listOf(Triple(R.id.headerSumLabel, "和\n值", "#FF6D00"),
               Triple(R.id.headerSumTailLabel, "和\n尾", "#00796B"),
               Triple(R.id.headerSpanLabel, "跨\n度", "#388E3C")).forEach { (id, label, color) ->
            findViewById<BorderTextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = fixedW; height = headerH; weight = 0f
                }
                text = label
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(Color.parseColor(color))
                gravity = android.view.Gravity.CENTER
                requestLayout()
            }
        }

        findViewById<LinearLayout>(R.id.headerContainer).apply {
            layoutParams.height = headerH
            requestLayout()
        }

        // 标签行吸收余数，数字行为一个行高
        val sumTrendLabelH = rowH + remainder
        val sumTrendNumberH = rowH
        val headerSumTrendLabel = findViewById<LinearLayout>(R.id.headerSumTrendLabelRow)
        // Label row plus number row gives rowH * 2 + remainder, the same total as headerH.
        headerSumTrendLabel.layoutParams.height = sumTrendLabelH
        headerSumTrendLabel.requestLayout()
        val headerSumTrendNumber = findViewById<LinearLayout>(R.id.headerSumTrendNumberRow)
        headerSumTrendNumber.layoutParams.height = sumTrendNumberH
        headerSumTrendNumber.requestLayout()
        val sumTailTrendLabel = findViewById<LinearLayout>(R.id.headerSumTailTrendLabelRow)
        sumTailTrendLabel.layoutParams.height = sumTrendLabelH
        sumTailTrendLabel.requestLayout()
        val headerSumTailTrendNumber = findViewById<LinearLayout>(R.id.headerSumTailTrendNumberRow)
        headerSumTailTrendNumber.layoutParams.height = sumTrendNumberH
        headerSumTailTrendNumber.requestLayout()

        // 走势格子边框颜色
        val txtColor = Color.parseColor("#CCCCCC")
        // 首列左侧分隔线颜色
        val polyTxt = Color.parseColor("#333333")

        // ---- 和值走势（0-27，共28列）----
        val trendBgColor = Color.parseColor("#FFF3E0")
        val trendTxtColor = Color.parseColor("#FF6D00")
        val headerSumTrend = findViewById<LinearLayout>(R.id.headerSumTrend)
        headerSumTrend.removeAllViews()
        val testPaintSV = Paint().apply {
            textSize = textPx
            typeface = Typeface.DEFAULT_BOLD
        }
        val testLabelW = testPaintSV.measureText("0")
        val maxCellW = cellW * 0.88f
        // One uniform scale makes a single 0 fill 88% of a cell, clamped to 0.2 to 2.0; e.g. if 0
        // measures 20 px in a 40 px cell, 35.2 / 20 = 1.76.
        val dynamicScaleSV = (maxCellW / testLabelW).coerceIn(0.2f, 2.0f)
        for (label in 0..27) {
            val bgNorm = GradientDrawable().apply { setColor(trendBgColor); setStroke(1, txtColor) }
            // 首列在左侧叠加 1px 分隔线
            val cellBg: Drawable = if (label != 0) bgNorm else {
                val polyInner = GradientDrawable().apply { setColor(polyTxt) }
                // The bottom layer is a solid fill and the bordered cell sits on top inset 1 px
                // from the left, so a 1 px strip of the bottom colour shows as a left divider.
                LayerDrawable(arrayOf<Drawable>(polyInner, bgNorm)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            }
            val labelStr = label.toString()
            val labelW = testPaintSV.measureText(labelStr)
            // 超宽的标签单独压缩，其余用统一缩放
            val scale = if (labelW > maxCellW && labelW > 0f) maxCellW / labelW else dynamicScaleSV
            val tv = BorderTextView(this).apply {
                // Width 0 with weight 1 splits the row into 28 equal cells.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = labelStr
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(trendTxtColor)
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                setIncludeFontPadding(false)
                setPadding(0, 0, 0, 0)
                background = cellBg
                textScaleX = scale
            }
            headerSumTrend.addView(tv)
        }

        // ---- 和尾走势（0-9，共10列）----
        val trendBgColor2 = Color.parseColor("#E0F2F1")
        val trendTxtColor2 = Color.parseColor("#00796B")
        val headerSumTailTrend = findViewById<LinearLayout>(R.id.headerSumTailTrend)
        headerSumTailTrend.removeAllViews()
        val testPaintTail = Paint().apply {
            textSize = textPx
            typeface = Typeface.DEFAULT_BOLD
        }
        val testLabelWTail = testPaintTail.measureText("0")
        // Tail labels are single digits, so only the uniform scale is used, with a lower clamp of
        // 0.3.
        val dynamicScaleTail = (maxCellW / testLabelWTail).coerceIn(0.3f, 2.0f)
        for (label in 0..9) {
            val bgNorm2 = GradientDrawable().apply { setColor(trendBgColor2); setStroke(1, txtColor) }
            val cellBg2: Drawable = if (label != 0) bgNorm2 else {
                val polyInner2 = GradientDrawable().apply { setColor(polyTxt) }
                LayerDrawable(arrayOf<Drawable>(polyInner2, bgNorm2)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            }
            val scale2 = dynamicScaleTail
            val tv = BorderTextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = label.toString()
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                setTextColor(trendTxtColor2)
                gravity = android.view.Gravity.CENTER
                maxLines = 1
                setIncludeFontPadding(false)
                setPadding(0, 0, 0, 0)
                background = cellBg2
                textScaleX = scale2
            }
            headerSumTailTrend.addView(tv)
        }
    }

    /**
     * Counts, over the shown slice only, how often each digit appears per position and how often
     * each sum, sum tail and span value occurs, then picks hot and cold values from those counts
     * for the adapter.
     */
    private fun calculateHotCold(data: List<PlData>): Pl3Style4Adapter.HotColdPl3S4 {
        // 每位（百/十/个）独立统计冷热
        val posFreq = Array(3) { Array(10) { 0 } }
        // Last slice index where each digit appeared, -1 for never, so never-seen digits lose hot
        // ties and win cold ties.
        val posLast = Array(3) { Array(10) { -1 } }
        val sumFreq = IntArray(28)
        val sumTailFreq = IntArray(10)
        val spanFreq = IntArray(10)

        data.forEachIndexed { idx, d ->
            // 百/十/个
            val nums = d.pl3Numbers  // [百, 十, 个]
            for (i in 0..2) {
                val n = nums[i]
                // Values outside 0..9 are skipped rather than counted.
                if (n in 0..9) {
                    posFreq[i][n]++
                    posLast[i][n] = idx
                }
            }
            // Sum and span are clamped into their array ranges, so an out-of-range value lands in
            // the nearest end bucket.
            sumFreq[d.pl3Sum.coerceIn(0, 27)]++
            sumTailFreq[d.pl3SumTail]++
            spanFreq[d.pl3Span.coerceIn(0, 9)]++
        }

        // 热号取频率最高、同频取最近开出的
        // 冷号取频率最低、同频取最久未开出的（= lastIdx 最小）
        val hotDigits = IntArray(3)
        val coldDigits = IntArray(3)
        for (i in 0..2) {
            // Example: if 3 and 7 each appear 4 times at a position, last at indexes 10 and 12,
            // hot is 7; if 0 and 5 never appear, both have count 0 and index -1, and the stable
            // sort leaves 0 as cold.
            hotDigits[i] = (0..9).sortedWith(
                compareByDescending<Int> { posFreq[i][it] }
                    .thenByDescending { posLast[i][it] }
            ).first()
            coldDigits[i] = (0..9).sortedWith(
                compareBy<Int> { posFreq[i][it] }
                    .thenBy { posLast[i][it] }
            ).first()
        }

        // sortedBy is stable, so values with equal counts keep ascending order; with every count 0
        // the top and bottom three are both 0, 1, 2.
        val top3Sum = (0..27).sortedByDescending { sumFreq[it] }.take(3).toSet()
        val bot3Sum = (0..27).sortedBy { sumFreq[it] }.take(3).toSet()
        val top3Tail = (0..9).sortedByDescending { sumTailFreq[it] }.take(3).toSet()
        val bot3Tail = (0..9).sortedBy { sumTailFreq[it] }.take(3).toSet()

        // maxByOrNull and minByOrNull return the first value with the extreme count, so the
        // smallest such number wins ties; the ranges are non-empty, so the elvis fallback is never
        // taken.
        val maxSumNum = (0..27).maxByOrNull { sumFreq[it] } ?: 0
        val minSumNum = (0..27).minByOrNull { sumFreq[it] } ?: 0
        val maxTailNum = (0..9).maxByOrNull { sumTailFreq[it] } ?: 0
        val minTailNum = (0..9).minByOrNull { sumTailFreq[it] } ?: 0
        val maxSpanNum = (0..9).maxByOrNull { spanFreq[it] } ?: 0
        val minSpanNum = (0..9).minByOrNull { spanFreq[it] } ?: 0

        return Pl3Style4Adapter.HotColdPl3S4(
            hotDigits, coldDigits, top3Sum, bot3Sum,
            top3Tail, bot3Tail, maxSumNum, minSumNum, maxTailNum, minTailNum,
            maxSpanNum, minSpanNum
        )
    }

    /**
     * Also resets the hint text, so callers can show a different message.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and restores full alpha so a later
        // showLoading shows it opaque; with no overlay this does nothing.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }
}
