/*
 * Builds a full-screen or half-screen trend chart for a five-digit lottery: a two-row column
 * header, a table of recent draws in a RecyclerView, a line overlay drawn over it, a bottom bar,
 * and an optional rotating image banner. Startup first checks the local license, applies display
 * settings, and waits for a global-layout pass to learn the real content size. Data loading shows
 * cached JSON from app storage first, then fetches from the network, rewrites the cache and
 * redraws only if the result differs. Data that arrives before the layout is measured is parked in
 * pendingData and drawn once the size is known, because setupDisplay derives every row height and
 * column width from that size.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import com.example.zoushitu.Pl5Adapter2
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl5BottomBarHelper
import com.example.zoushitu.view.Pl5LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列五走势图样式2
 */
class Pl5Activity2 : BaseLotteryActivity() {

    /**
     * lotteryKey value, the row cap passed to resolveMaxDataRows, and the minimum row height in
     * dp, converted to pixels with the screen density before use.
     */
    companion object {
        private const val TAG = "Pl5Activity2"
        private const val LOTTERY_KEY = "pl5"
        private const val MAX_DISPLAY_ROWS = 40
        private const val MIN_ROW_HEIGHT_DP = 26

        /**
         * One text color per digit position, indexed 0..4 in the order of the five header position
         * rows; fillHeaderNumRow uses the same index for its 1..5 labels.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"),
            Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )

        /**
         * Background per position, alternating so neighbouring position blocks in the header can
         * be told apart.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF")
        )
    }

    /**
     * Per position (index 0..4), the single digit judged hottest or coldest by calculateHotCold.
     */
    data class HotColdNumbers(
        val hotDigits: IntArray,
        val coldDigits: IntArray
    )

    override val lotteryKey: String = LOTTERY_KEY

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var lineView: Pl5LineView

    /**
     * Created in onCreate, filled by setupDisplay with the displayed rows and row height, and
     * released in onDestroy.
     */
    private var bottomBarHelper: Pl5BottomBarHelper? = null

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var titleBar: View? = null
    private var tvTime: TextView? = null

    /**
     * Geometry from the most recent setupDisplay pass, kept alongside the values handed to the
     * header and adapter.
     */
    private var cachedCellW: Float = 0f
    private var cachedCellTextPx: Float = 0f
    private var cachedRowH: Int = 0
    private var cachedIssueColW: Int = 0
    private var cachedSumSpanColW: Int = 0
    private var cachedLotteryNumTotalW: Int = 0

    /**
     * Zero until the content layout reports a non-zero size; setupDisplay must not run before
     * then, since every height and width it computes comes from these.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var isLayoutMeasured = false
    /**
     * Sorted data that arrived before measurement; drawn and cleared by the global-layout
     * listener.
     */
    private var pendingData: List<PlData>? = null
    /**
     * Banner image URLs read from the network response; written from the IO dispatcher inside
     * loadData and read on the main thread by the banner methods.
     */
    var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the screen awake; fullscreen may be cleared again by applyDisplayConfig when the
        // half-screen mode is configured.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Without an active license the activity finishes before setContentView, so none of the
        // view fields are bound.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_pl5_trend2)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // Touch scrolling is turned off; rows are positioned only in code, via scrollToPosition in
        // setupDisplay.
        val lm = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.layoutManager = lm
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null

        // The overlay is given the RecyclerView and is redrawn on every scroll event so it stays
        // in step with the rows under it.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        bottomBarHelper = Pl5BottomBarHelper(this, findViewById(R.id.footerBar), this)

        // Must run before the layout pass, because setupDisplay later reads the visibility of the
        // title bars that this chooses.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits for the first layout pass with a non-zero size, then removes itself so the
        // measurements are taken once.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true

                    // Draws any data that loaded before measurement.
                    pendingData?.let { data ->
                        setupDisplay(data)
                        pendingData = null
                    }

                    // Runs after measurement because the banner height is a fraction of
                    // realContentHeight.
                    applyBannerConfig()
                }
            }
        })

        // Started right away; the result is either drawn at once or held in pendingData depending
        // on isLayoutMeasured.
        loadData()
    }

    /**
     * Stops the bottom bar helper and any reload scheduled through AutoRefreshHelper so loadData
     * is not called after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    /**
     * Passes only when a local license exists and its status is exactly "active"; a null license
     * fails.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return license != null && license.status == "active"
    }

    /**
     * Shows the banner only in "half" mode and otherwise collapses it to zero height with no
     * weight so it takes no space.
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            // The 0.35 fraction must match the one in setupDisplay, which subtracts the same
            // banner height from the table height; for example, 1000 px content gives a 350 px
            // banner.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            var lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE

            android.util.Log.d("Pl5Activity2", "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // Images load here only if URLs are already known; loadData tries again once the
            // network response has filled bannerImgs.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            var lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }

    /**
     * Adds one CENTER_CROP ImageView per URL to the flipper and loads each with Glide, using
     * colored placeholder and error drawables.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs

        android.util.Log.d("Pl5Activity2", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        // With no URLs, a single dark filler view is added once so the banner area is not blank.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val imageView = ImageView(this)
                imageView.setBackgroundColor(Color.parseColor("#1A1A2E"))
                imageView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(imageView)
            }
            return
        }

        // Any existing child makes this return, which stops repeated calls from loadData stacking
        // duplicate images.
        if (flipper.childCount > 0) {
            android.util.Log.d("Pl5Activity2", "Banner已加载，跳过")
            return
        }

        imgs.forEachIndexed { index, url ->
            val imageView = ImageView(this)
            imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            flipper.addView(imageView)

            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)

            android.util.Log.d("Pl5Activity2", "Glide加载图片: $url")
        }

        // Flipping starts only with two or more images, with a fade every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d("Pl5Activity2", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Fades the overlay over 300 ms, then hides it.
     */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                // Alpha is restored so the overlay is fully opaque if it is made visible again.
                overlay.alpha = 1f
            }
            .start()
    }

    /**
     * Applies the title style, screen mode and recommend-label visibility from displayConfig; the
     * remaining settings are only logged here and are read later by setupDisplay and the adapter.
     */
    private fun applyDisplayConfig() {
        val titleBarDefault = findViewById<View>(R.id.titleBar)
        val titleBarFancy = findViewById<View>(R.id.fancyTitleBar)

        // "fancy" and any unrecognized value each start a clock on their own date view; "none"
        // hides both title bars and starts no clock.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBarDefault?.visibility = View.GONE
                titleBarFancy?.visibility = View.VISIBLE

                val tvStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
                tvStyleInfo?.text = "样式2"

                val tvDateFan = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, tvDateFan))
            }
            "none" -> {
                titleBarDefault?.visibility = View.GONE
                titleBarFancy?.visibility = View.GONE
            }
            else -> {
                titleBarDefault?.visibility = View.VISIBLE
                titleBarFancy?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }

        // Half mode shows the status bar again, which onCreate had hidden.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            android.util.Log.d("Pl5Activity2", "  屏幕模式: 半屏")
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            android.util.Log.d("Pl5Activity2", "  屏幕模式: 全屏")
        }

        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        if (tvRecommendLabel != null) {
            if (displayConfig.showRecommend) {
                tvRecommendLabel.visibility = View.VISIBLE
                android.util.Log.d("Pl5Activity2", "  推荐奖号: 显示")
            } else {
                tvRecommendLabel.visibility = View.GONE
                android.util.Log.d("Pl5Activity2", "  推荐奖号: 隐藏")
            }
        }

        // A displayRows value of 0 is logged with a separate label instead of as a count.
        val displayRowsText = if (displayConfig.displayRows == 0) "自适配"
            else "${displayConfig.displayRows}期"
        android.util.Log.d("Pl5Activity2", "  显示期数: $displayRowsText")
        android.util.Log.d("Pl5Activity2", "  显示遗漏: ${displayConfig.showMissCount}")
    }

    // 先显示本地缓存，再拉取网络数据并更新缓存
    private fun loadData() {
        // Each pass reads the cache, then the network, and each successful non-empty display
        // schedules the next call to itself through AutoRefreshHelper.
        val cacheKey = lotteryKey

        lifecycleScope.launch {
            val gson = Gson()
            var cachedData: List<PlData>? = null

            // A missing or unreadable cache file is ignored and leaves cachedData null, which
            // later decides how a network failure is handled.
            withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    cachedData = gson.fromJson(json, type)
                } catch (e: Exception) {
                    // ignore
                }
            }

            // Draws are sorted ascending by issueNo so the newest is last; setupDisplay keeps the
            // tail of this list and calculateHotCold treats a later index as more recent.
            cachedData?.let { raw ->
                val sorted = raw.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    // A banner is loaded here only if the layout is already measured; otherwise
                    // the global-layout listener handles it through applyBannerConfig.
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half" && !bannerImgs.isNullOrEmpty()) {
                            val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                            if (flipper != null && flipper.childCount == 0) {
                                loadBannerImages(flipper)
                            }
                        }
                        setupDisplay(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // The reload is scheduled only once there are rows to show; an empty cache
                    // just hides the loading overlay.
                    AutoRefreshHelper.schedule(this@Pl5Activity2, AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            }

            try {
                var freshData: List<PlData>? = null
                // Device code, lottery type "pl" and 50 are passed to the API; the banner list is
                // read by reflection from a field named imgs and falls back to null if that read
                // fails.
                withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@Pl5Activity2)
                    val compat = LotteryApi.getPlCompat(deviceCode, "pl", 50)

                    try {
                        val imgsField = compat.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(compat) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }

                    freshData = compat.list
                }

                // A failed cache write is logged and does not stop the fresh data from being
                // shown.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$cacheKey.json", MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(freshData)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Gives the banner a second chance now that bannerImgs may have been filled by the
                // response.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }

                // Compares with List equality against the unsorted cached list, so an identical
                // response skips the rebuild and leaves the cached display in place.
                if (freshData != cachedData) {
                    freshData?.let { raw ->
                        val sorted = raw.sortedBy { it.issueNo }
                        if (sorted.isEmpty()) {
                            hideLoading()
                        } else {
                            if (isLayoutMeasured) {
                                setupDisplay(sorted)
                            } else {
                                pendingData = sorted
                            }
                            AutoRefreshHelper.schedule(this@Pl5Activity2, AutoRefreshHelper.LotteryType.PL) { loadData() }
                        }
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is rethrown so leaving the lifecycle scope still stops the
                // coroutine instead of being treated as a network error.
                throw e
            } catch (e: Exception) {
                // If cached rows were already loaded, a network failure stays silent; only with no
                // cache is the user told, and a retry is scheduled.
                if (cachedData != null) {
                    // ignore
                } else {
                    hideLoading()
                    Toast.makeText(this@Pl5Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                    AutoRefreshHelper.schedule(this@Pl5Activity2, AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            }
        }
    }

    /**
     * Shows the loading overlay with a hint text, defaulting to a loading message.
     */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Splits the measured content height into equal rows and sizes the header, data frame, overlay
     * and adapter cells from them. Example: 1000 px high in full mode, title bar 100 px, footer
     * 132 px gives a table height of 768; with 30 data rows there are 34 rows of 22 px each,
     * leaving 20 px, which goes into the header.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val MIN_ROW_HEIGHT_PX = (MIN_ROW_HEIGHT_DP * resources.displayMetrics.density).toInt()
        val extraRows = 4
        val MAX_DATA_ROWS = MAX_DISPLAY_ROWS

        val screenWidth = realContentWidth
        val screenHeight = realContentHeight

        // A real measured height is used when there is one; before the bars have been laid out, a
        // fallback of 50 dp (default bar) or 56 dp (fancy bar) is used.
        var titleHeight = 0
        if (titleBar?.visibility != View.GONE) {
            titleHeight = titleBar?.height ?: 0
            if (titleHeight <= 0) titleHeight = (50 * resources.displayMetrics.density).toInt()
        } else {
            val titleBarFancy = findViewById<View>(R.id.fancyTitleBar)
            if (titleBarFancy?.visibility == View.VISIBLE) {
                titleHeight = titleBarFancy.height
                if (titleHeight <= 0) titleHeight = (56 * resources.displayMetrics.density).toInt()
            }
        }

        // The footer falls back to 66 dp in the same way when it has not been measured yet.
        val footerBar = findViewById<View>(R.id.footerBar)
        var footerHeight = footerBar?.height ?: 0
        if (footerHeight <= 0) footerHeight = (66 * resources.displayMetrics.density).toInt()

        // Must match the banner height set in applyBannerConfig.
        val bannerHeight = if (displayConfig.screenMode == "half") {
            (screenHeight * 0.35f).toInt()
        } else {
            0
        }

        val totalTableHeight = screenHeight - bannerHeight - titleHeight - footerHeight

        val configRows = displayConfig.displayRows
        // The row limit comes from the configured row count, the available height, the minimum row
        // height, the four extra rows and the cap.
        val maxDataRowsAvailable = resolveMaxDataRows(
            configRows, totalTableHeight, MIN_ROW_HEIGHT_PX, extraRows, MAX_DATA_ROWS
        )

        // Never fewer than one row, so the division below always has a divisor of at least 5.
        val displayRowCount = minOf(allData.size, maxDataRowsAvailable).coerceAtLeast(1)
        val displayData = allData.takeLast(displayRowCount)

        // The four extra rows are the two header rows plus the two rows below the data that the
        // data frame leaves room for.
        val totalRows = displayRowCount + extraRows
        val rowH = totalTableHeight / totalRows
        // Integer division leftover; adding it to the header makes header plus data frame equal
        // the table height exactly, e.g. (22*2+20) + 32*22 = 768.
        val remainder = totalTableHeight - rowH * totalRows

        val density = resources.displayMetrics.density
        // Example at 1920 px wide and density 2: issue column 76 (kept within 40..120), sum and
        // span 57 each, lottery numbers 159, grid 1571, so each of the 50 cells is about 31.4 px.
        val issueColW = (screenWidth * 0.04f).toInt().coerceIn(
            (20 * density).toInt(), (60 * density).toInt()
        )
        val sumSpanColW = (screenWidth * 0.03f).toInt()
        val lotteryNumTotalW = (sumSpanColW * 2.8f).toInt()
        val gridWidth = screenWidth - issueColW - lotteryNumTotalW - sumSpanColW * 2
        // Fifty cells are five positions of ten digits each, matching the five position rows built
        // in createHeader.
        val cellW = gridWidth / 50f
        // Cell text fills 88% of a row; header text uses 70%.
        val cellTextPx = rowH * 0.88f

        cachedIssueColW = issueColW
        cachedSumSpanColW = sumSpanColW
        cachedLotteryNumTotalW = lotteryNumTotalW
        cachedCellW = cellW
        cachedCellTextPx = cellTextPx
        cachedRowH = rowH

        createHeader(rowH * 0.7f, cellW, issueColW, lotteryNumTotalW, sumSpanColW, rowH, remainder)
        // Hot and cold digits are worked out only from the rows shown, not the full history.
        val hotCold = calculateHotCold(displayData)

        val pl5Adapter = Pl5Adapter2(
            data = displayData,
            hotDigits = hotCold.hotDigits,
            coldDigits = hotCold.coldDigits,
            cellTextSizePx = cellTextPx,
            cellWidthPx = cellW,
            rowHeightPx = rowH,
            issueColumnWidthPx = issueColW,
            lotteryNumTotalWidthPx = lotteryNumTotalW,
            sumSpanColumnWidthPx = sumSpanColW,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = {
                lineView.invalidate()
            }
        )
        recyclerView.adapter = pl5Adapter

        // The data frame and RecyclerView hold the data rows plus two more rows.
        val dataAndRecommendHeight = (displayRowCount + 2) * rowH

        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        var dfLp = dataFrame.layoutParams as LinearLayout.LayoutParams
        dfLp.height = dataAndRecommendHeight
        dfLp.weight = 0f
        dataFrame.layoutParams = dfLp

        val rvLp = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLp.height = dataAndRecommendHeight

        val lvLp = lineView.layoutParams as FrameLayout.LayoutParams
        // The overlay covers only the data rows, so its lines do not reach the two extra rows.
        lvLp.height = displayRowCount * rowH

        // The overlay is given its data in a second post, queued behind the scroll to the newest
        // row, so it runs after the scroll request has been handled.
        recyclerView.post {
            val lastIndex = displayData.size - 1
            recyclerView.scrollToPosition(lastIndex)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // The bottom bar gets the same rows and row height so its cells line up with the table.
        bottomBarHelper?.setup(displayData, rowH)
        hideLoading()
        android.util.Log.d("Pl5Activity2", "✅ setupDisplay 完成: 数据${displayRowCount}行, 行高${rowH}px, 遗漏=${displayConfig.showMissCount}")
    }

    /**
     * Sizes the header to two rows plus the leftover pixels and rebuilds its digit cells; every
     * call clears the rows first, so running it again on each refresh does not add duplicates.
     */
    private fun createHeader(
        colTextPx: Float, cellW: Float, issueColW: Int,
        lotteryNumTotalW: Int, sumSpanColW: Int, rowH: Int, remainder: Int
    ) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        val headerPositionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        val headerNumberRow = findViewById<LinearLayout>(R.id.headerNumberRow)

        // The top row gets rowH + remainder and the number row gets rowH, which together give this
        // total.
        val headerTotalH = rowH * 2 + remainder
        val gridColor = Color.parseColor("#CCCCCC")
        val inkColor = Color.parseColor("#333333")

        val headerIssue = findViewById<TextView>(R.id.headerIssue)
        val issueLp = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColW
        issueLp.weight = 0f
        issueLp.height = headerTotalH
        headerIssue.layoutParams = issueLp
        headerIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, colTextPx)

        val headerLotteryNums = findViewById<LinearLayout>(R.id.headerLotteryNums)
        var hlLp = headerLotteryNums.layoutParams as LinearLayout.LayoutParams
        hlLp.width = lotteryNumTotalW
        hlLp.weight = 0f
        hlLp.height = headerTotalH
        headerLotteryNums.layoutParams = hlLp

        // The first child of the lottery-number header gets the taller top-row height, like
        // headerPositionRow below.
        val positionRow = headerLotteryNums.getChildAt(0)
        if (positionRow != null) {
            var prLp = positionRow.layoutParams as LinearLayout.LayoutParams
            prLp.height = rowH + remainder
            positionRow.layoutParams = prLp
        }

        val headerNumRow = findViewById<LinearLayout>(R.id.headerNumRow)
        var nrLp = headerNumRow.layoutParams as LinearLayout.LayoutParams
        nrLp.height = rowH
        headerNumRow.layoutParams = nrLp
        fillHeaderNumRow(headerNumRow, colTextPx, gridColor)

        val headerSum = findViewById<View>(R.id.headerSum)
        val headerSpan = findViewById<View>(R.id.headerSpan)
        var sumLp = headerSum.layoutParams as LinearLayout.LayoutParams
        sumLp.width = sumSpanColW
        sumLp.weight = 0f
        sumLp.height = headerTotalH
        headerSum.layoutParams = sumLp
        // A dark base layer under a white layer inset one pixel from the left leaves a one-pixel
        // dark line on the left edge.
        val sumBg = GradientDrawable().apply { setColor(inkColor) }
        val sumFg = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, gridColor) }
        headerSum.background = LayerDrawable(arrayOf(sumBg, sumFg)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }

        var spanLp = headerSpan.layoutParams as LinearLayout.LayoutParams
        spanLp.width = sumSpanColW
        spanLp.weight = 0f
        spanLp.height = headerTotalH
        headerSpan.layoutParams = spanLp
        val spanBg = GradientDrawable().apply { setColor(inkColor) }
        val spanFg = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, gridColor) }
        headerSpan.background = LayerDrawable(arrayOf(spanBg, spanFg)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }

        var prLp = headerPositionRow.layoutParams as LinearLayout.LayoutParams
        prLp.height = rowH + remainder
        headerPositionRow.layoutParams = prLp
        var nrLp2 = headerNumberRow.layoutParams as LinearLayout.LayoutParams
        nrLp2.height = rowH
        headerNumberRow.layoutParams = nrLp2

        val positionIds = listOf(
            R.id.headerWan, R.id.headerQian, R.id.headerBai,
            R.id.headerShi, R.id.headerGe
        )
        // Builds ten digit cells, 0 to 9, for each of the five positions, each cell taking an
        // equal share of the row by weight.
        positionIds.forEachIndexed { position, id ->
            val row = findViewById<LinearLayout>(id)
            row.removeAllViews()
            val posColor = POSITION_COLORS[position]
            val posBgColor = POSITION_BG_COLORS[position]

            for (i in 0..9) {
                val isFirst = (i == 0)
                val cell = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(posColor)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, colTextPx)
                    setTypeface(null, Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    val bg = GradientDrawable().apply {
                        setColor(posBgColor)
                        setStroke(1, gridColor)
                    }
                    // Only digit 0 gets the dark left edge, marking where each position block
                    // starts.
                    background = if (isFirst) {
                        val bg2 = LayerDrawable(arrayOf(
                            GradientDrawable().apply { setColor(inkColor) },
                            bg
                        )).apply {
                            setLayerInset(0, 0, 0, 0, 0)
                            setLayerInset(1, 1, 0, 0, 0)
                        }
                        bg2
                    } else bg
                }
                row.addView(cell)
            }
        }

        // Weight is set to zero so the fixed pixel height decides the header size instead of the
        // parent's spare space.
        val hcLp = headerContainer.layoutParams as LinearLayout.LayoutParams
        hcLp.height = headerTotalH
        hcLp.weight = 0f
        headerContainer.layoutParams = hcLp
    }

    /**
     * Fills the number row with five equal bold labels, 1 to 5, each in its position's color.
     */
    private fun fillHeaderNumRow(headerNumRow: LinearLayout, colTextPx: Float, gridColor: Int) {
        headerNumRow.removeAllViews()
        val labels = listOf("1", "2", "3", "4", "5")
        repeat(5) { i ->
            val cell = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                text = labels[i]
                gravity = Gravity.CENTER
                setTextColor(POSITION_COLORS[i])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, colTextPx)
                setTypeface(null, Typeface.BOLD)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, gridColor)
                }
            }
            headerNumRow.addView(cell)
        }
    }

    /**
     * For each position, counts how often each digit appears and where it last appeared;
     * item.numbers must hold at least five values, each in 0..9, or the array indexing throws.
     */
    private fun calculateHotCold(data: List<PlData>): HotColdNumbers {
        val positionFreq = Array(5) { IntArray(10) }
        val positionLast = Array(5) { IntArray(10) { -1 } }

        // Later indices are newer draws because the input is sorted ascending by issueNo.
        data.forEachIndexed { idx, item ->
            for (pos in 0..4) {
                val num = item.numbers[pos]
                positionFreq[pos][num]++
                positionLast[pos][num] = idx
            }
        }

        val hotDigits = IntArray(5)
        for (pos in 0..4) {
            // Hot digit: highest count, and on a tie the one seen most recently. Example: if 3 and
            // 7 both appear 6 times and 7 last appeared at index 28 and 3 at index 15, then 7
            // wins.
            hotDigits[pos] = (0..9).sortedWith(
                compareByDescending<Int> { positionFreq[pos][it] }
                    .thenByDescending { positionLast[pos][it] }
            ).first()
        }

        val coldDigits = IntArray(5)
        for (pos in 0..4) {
            // Cold digit: lowest count, and on a tie the one seen least recently; a digit never
            // seen has count 0 and last index -1, so it sorts first.
            coldDigits[pos] = (0..9).sortedWith(
                compareBy<Int> { positionFreq[pos][it] }
                    .thenBy { positionLast[pos][it] }
            ).first()
        }

        // With every count equal, as for empty data, both sorts are stable and return digit 0.
        return HotColdNumbers(hotDigits, coldDigits)
    }
}
