/*
 * Shows a full-screen trend chart of recent three-digit draws, and only opens when a local license
 * with active status exists. Data comes from a cached JSON file and then the network through
 * loadData. It reaches setupDisplay, which works out row height, column widths and the visible row
 * count from the measured content area. Those sizes go to the header builder, the Pl3Adapter, the
 * line overlay and the bottom bar helper. Sizing needs real pixel dimensions, so data that arrives
 * before the first non-zero layout pass waits in pendingData until the global layout listener
 * draws it.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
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
import com.example.zoushitu.adapter.Pl3Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.Pl3BottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.PlLine3View

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl3Activity : BaseLotteryActivity() {

    /**
     * Also forms the cache file name, here cache_pl3.json, which the read and the write in
     * loadData share.
     */
    override val lotteryKey = "pl3"
    /**
     * MAX_DISPLAY_ROWS caps the data rows whatever the screen size. MIN_ROW_HEIGHT_DP is only used
     * to estimate how many rows fit before the real row height is computed. LOTTERY_KEY selects
     * the stored display preferences.
     */
    companion object { private const val TAG = "Pl3Activity" ;private const val LOTTERY_KEY = "pl3"; private const val MAX_DISPLAY_ROWS = 40; private const val MIN_ROW_HEIGHT_DP = 26  }
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var recyclerView: RecyclerView
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Sorted data waiting for the first measured layout; it is set only while isLayoutMeasured is
     * false and cleared once drawn.
     */
    private var pendingData: List<PlData>? = null
    /**
     * Banner URLs read from the network response; written on the IO dispatcher inside loadData and
     * read on the main thread, and null when the response has no usable imgs field.
     */
    private var bannerImgs: List<String>? = null
    /**
     * Guards every setupDisplay call, because sizing divides pixel heights that stay zero until
     * the layout listener fills realContentWidth and realContentHeight.
     */
    private var isLayoutMeasured = false
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var bottomBarHelper: Pl3BottomBarHelper? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // The auth check runs before setContentView, so a refused start finishes without inflating
        // any view or loading any data.
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_pl3)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays visible until hideLoading runs: after drawing, on an empty list, or on
        // a network error with no cache.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleConfig()
        recyclerView = findViewById(R.id.recyclerView)
        // Vertical scrolling is turned off so the list shows exactly the rows sized for it;
        // setupDisplay brings the newest row into view itself.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // With no item animator, rebinding after a refresh redraws rows in place without change
        // animations.
        recyclerView.itemAnimator = null

        // 底部栏
        bottomBarHelper = Pl3BottomBarHelper(this, findViewById(R.id.footerBar), this)
        // Runs after the helper is created around the same footer bar, whose children the fallback
        // branch of applyRecommendVisibility toggles.
        applyRecommendVisibility()

        // 等待布局
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                // Layout passes can report a zero size; only the first pass with both dimensions
                // positive is used, and the listener then removes itself so later passes never
                // repeat the setup.
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true

                    // Draws data that loadData parked while the size was still unknown.
                    pendingData?.let {
                        setupDisplay(it)
                        pendingData = null
                    }
                    // Called here rather than earlier because the half-screen banner height is a
                    // share of the measured content height.
                    applyBannerConfig()
                }
            }
        })

        // Starts before the layout is measured; loadData copes by parking its results in
        // pendingData.
        loadData()
    }


    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Stops the auto refresh scheduled in loadData; the bottom bar helper is released first.
        AutoRefreshHelper.cancel()  // ← 关闭时停止

    }


    override fun onResume() {
        super.onResume()
        // Re-reading preferences on each resume lets changed settings apply on return. Only the
        // title and recommend visibility are reapplied here; row count, screen mode and miss-count
        // changes take effect when setupDisplay next runs.
        val newConfig = DisplayPrefs.load(this, LOTTERY_KEY)
        if (newConfig != displayConfig) {
            displayConfig = newConfig
            applyTitleConfig()
            applyRecommendVisibility()
            Log.d(TAG, "onResume → 配置已变更，重新应用")
        }
    }
    /**
     * 根据屏幕模式应用 Banner 配置
     */
    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        // The 0.35 factor must match bannerHeight in setupDisplay, which subtracts the same amount
        // from the usable height; changing one alone misaligns the table. Example: 1000 px of
        // content gives a 350 px banner.
        if (displayConfig.screenMode == "half") {
            val targetHeight = (realContentHeight * 0.35f).toInt()
            (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                // Zero weight keeps the parent LinearLayout from stretching the fixed height.
                height = targetHeight; weight = 0f
            }.also { flipper.layoutParams = it }
            flipper.visibility = View.VISIBLE

            // Images load here only if the network call has already filled bannerImgs; otherwise
            // loadData loads them when the response arrives.
            bannerImgs?.let { if (it.isNotEmpty()) loadBannerImages(flipper) }
        } else {
            flipper.visibility = View.GONE
            (flipper.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                // Height zero together with GONE takes the banner out of the layout in full mode.
                height = 0; weight = 0f
            }.also { flipper.layoutParams = it }
        }
    }

    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        // 没有图片数据时使用深色背景占位
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val imgView = ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                }
                flipper.addView(imgView)
            }
            return
        }

        // 占位视图在真实图片到达后移除
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
        // 如果已经加载过图片，直接返回（已轮播中）
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        // One full-size ImageView per URL, in list order. Glide fills each one asynchronously,
        // showing black while loading and dark gray on failure.
        imgs.forEach { url ->
            val imgView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            }
            flipper.addView(imgView)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imgView)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // A single image stays still; the fade animations and the 4000 ms flip interval start only
        // with two or more children.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // Any value other than fancy or none falls through to the plain title bar. The none branch
        // starts no clock, and each of the other branches passes its newly started clock to
        // setClockJob.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = getStyleLabel()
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
        Log.d(TAG, "applyTitleConfig → titleStyle=${displayConfig.titleStyle}")
    }

    /**
     * Text shown as the style label inside the fancy title bar.
     */
    protected open fun getStyleLabel(): String = "样式1"

    /**
     * If a dedicated recommend view exists, only it is toggled. Otherwise the third and fourth
     * footer children, when present, are treated as the recommend area; a footer with three
     * children has only index 2 toggled.
     */
    private fun applyRecommendVisibility() {
        val recommendBox = findViewById<View>(R.id.recommendScrollView)
        if (recommendBox != null) {
            recommendBox.visibility =
                if (displayConfig.showRecommend) View.VISIBLE else View.GONE
        } else {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility =
                    if (displayConfig.showRecommend) View.VISIBLE else View.GONE
                if (footerBar.childCount > 3) {
                    footerBar.getChildAt(3).visibility =
                        if (displayConfig.showRecommend) View.VISIBLE else View.GONE
                }
            }
        }
    }

    // ==================== 权限校验 ====================

    private fun checkAuth(): Boolean {
        // A missing license, or one with any status other than active, refuses entry.
        val license = AuthManager.getLocalLicense(this)
        return license != null && license.status == "active"
    }

    // ==================== 数据加载 ====================

    private fun loadData() {
        val cacheKey = lotteryKey

        // Runs in the activity's lifecycle scope, so it is cancelled with the activity. The cache
        // read, the network call and the cache write move to the IO dispatcher, while all view
        // work stays on the main thread.
        lifecycleScope.launch {
            val gson = Gson()

            val cachedData = withContext(Dispatchers.IO) {
                try {
                    // A missing, unreadable or malformed cache file is swallowed and yields null,
                    // which sends the flow straight to the network step.
                    val content = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(content, type)
                } catch (e: Exception) {
                    null
                }
            }

            if (cachedData != null) {
                // Rows are sorted ascending by issue number so that takeLast in setupDisplay picks
                // the most recent issues.
                val sorted = cachedData.sortedBy { it.issueNo }
                // An empty cached list only hides the overlay and schedules no refresh.
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half") {
                            // A banner load is tried here only while the flipper is still empty,
                            // which adds just the placeholder if no URLs have arrived yet.
                            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let {
                                if (it.childCount == 0) loadBannerImages(it)
                            }
                        }
                        setupDisplay(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // The refresh callback re-enters loadData, which reads the cache and the
                    // network again.
                    AutoRefreshHelper.schedule(
                        this@Pl3Activity,
                        AutoRefreshHelper.LotteryType.PL,
                        { loadData() }
                    )
                }
            }

            try {
                val fresh = withContext(Dispatchers.IO) {
                    val code = DeviceUtil.getDeviceCode(this@Pl3Activity)
                    // Requests 50 records, which bounds totalRecords in setupDisplay; a tall
                    // screen can therefore show fewer rows than fit.
                    val res = LotteryApi.getPlCompat(code, "pl", 50)

                    // 反射读取 banner 图片列表
                    val resClass = res.javaClass
                    // The banner list is read by field name through reflection. A response without
                    // an imgs field, or with a value that is not a list, leaves bannerImgs null
                    // instead of failing the load.
                    try {
                        val imgsField = resClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(res) as? List<String>
                    } catch (_: Exception) {
                        bannerImgs = null
                    }

                    res.list
                }
                withContext(Dispatchers.IO) {
                    try {
                        // The unsorted response is cached, which is the same raw form compared
                        // against cachedData below.
                        openFileOutput("cache_$cacheKey.json", android.content.Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Runs on every successful response; loadBannerImages returns early itself once
                // images are in place.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }

                // Compares the raw response with the raw cached list, so an unchanged result skips
                // redrawing and rescheduling. With no cache, cachedData is null and the fresh data
                // is always drawn.
                if (fresh != cachedData) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) hideLoading()
                    else {
                        if (isLayoutMeasured) {
                            setupDisplay(sorted)
                        } else {
                            pendingData = sorted
                        }
                        // 刷新成功后，启动自动刷新定时器
                        AutoRefreshHelper.schedule(this@Pl3Activity, AutoRefreshHelper.LotteryType.PL, { loadData() })
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that coroutine teardown is not handled as a network
                // error.
                if (e is CancellationException) throw e
                // A failure while cached data is shown is silent and leaves the cached chart and
                // its refresh in place; only a start with no cache shows the toast.
                if (cachedData == null) { hideLoading(); Toast.makeText(this@Pl3Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    // ==================== 布局计算 ====================
    private fun setupDisplay(allData: List<PlData>) {
        // Worked example used below: a 1920 x 1000 px area at density 2 in half mode with
        // unmeasured bars gives a 350 px banner, a 100 px title and a 96 px footer, so the usable
        // height is 454 px.
        val contentWidth = realContentWidth
        val contentHeight = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // Heights fall back to 50 dp, 56 dp and 48 dp while the bars have not been laid out yet; a
        // hidden title bar counts as 0.
        val titleHeight = when {
            titleBar.visibility != View.GONE ->
                if (titleBar.height > 0) titleBar.height else (50 * density).toInt()

            fancyTitleBar?.visibility == View.VISIBLE ->
                if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()

            else ->
                0
        }
        val footerBar = findViewById<LinearLayout>(R.id.footerBar)
        val footerHeight = if (footerBar.height > 0) footerBar.height else (48 * density).toInt()
        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0

        val usableHeight = contentHeight - bannerHeight - titleHeight - footerHeight
        val fixedRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        val fixedRows = 4
        // Four rows are reserved outside the data rows. Example: 454 / 52 = 8 rows fit, minus 4
        // gives 4 data rows, below the cap of 40. On short screens the result can be zero or
        // negative, and coerceAtLeast lifts it to 1.
        val maxDataRows = minOf((usableHeight / fixedRowHeight) - fixedRows, MAX_DISPLAY_ROWS)
        val configRows = displayConfig.displayRows
        // A positive configured row count is honoured only up to what fits; zero or less means use
        // every row that fits.
        val dataRows = if (configRows > 0) minOf(configRows, maxDataRows).coerceAtLeast(1) else maxDataRows.coerceAtLeast(1)

        val totalRecords = allData.size
        val actualDataRows = minOf(totalRecords, dataRows).coerceAtLeast(1)
        // With 50 records and 4 rows, the last four, which are the newest issues, are shown.
        val data = allData.takeLast(actualDataRows)

        // The header takes two rows plus the remainder and the data frame takes the data rows plus
        // two, so together they fill exactly the usable height. Example: 8 rows of 454 / 8 = 56 px
        // use 448 px, leaving a 6 px remainder for the header.
        val recyclerVisibleRows = actualDataRows + 2
        val totalVisibleRows = actualDataRows + 4

        val rowHeight = usableHeight / totalVisibleRows
        val actualUsedHeight = rowHeight * totalVisibleRows
        val remainderPx = usableHeight - actualUsedHeight
        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=$configRows(实际=$actualDataRows) screen=${displayConfig.screenMode}")
        // The issue column is 3.5% of the width and each of the six fixed columns 2.8%, clamped to
        // 18-50 dp and 16-40 dp. Example: 1920 px gives 67 px and 53 px.
        val colPeriod = (contentWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val colSum = (contentWidth * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())

        val fixedWidth = colPeriod + colSum * 6
        val remainWidth = contentWidth - fixedWidth
        // The remaining width is split into 40 equal cells, ten digits for each of the four digit
        // groups built in createHeader. Example: 1920 - (67 + 6 × 53) = 1535, so each cell is
        // about 38.4 px.
        val cellWidth = remainWidth / 40f
        // Digit balls use 88% of the row height and header text 60%, which is 49.3 px and 33.6 px
        // for a 56 px row.
        val ballSize = rowHeight * 0.88f
        val textSizePx = rowHeight * 0.60f

        createHeader(textSizePx, cellWidth, colPeriod, colSum, rowHeight, remainderPx)

        val period = calculateHotCold(data)

        // The adapter gets the ball size as its cell text size, and its onDataChanged callback
        // redraws the line overlay.
        val adapter = Pl3Adapter(
            data = data, hotCold = period,
            cellTextSizePx = ballSize, cellWidthPx = cellWidth, rowHeightPx = rowHeight,
            issueColumnWidthPx = colPeriod, fixedColWidthPx = colSum, showMissCount = displayConfig.showMissCount,
            onDataChanged = {
                findViewById<PlLine3View>(R.id.lineView)?.invalidate()
            }
        )
        recyclerView.adapter = adapter

        val dataFrameHeight = rowHeight * recyclerVisibleRows

        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        // The frame and the RecyclerView get the same explicit height, so the non-scrolling list
        // shows exactly recyclerVisibleRows rows.
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = dataFrameHeight; weight = 0f
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = dataFrameHeight
        }

        // Posted so it runs after the new adapter and heights are laid out. The line view is then
        // linked to the RecyclerView and data, and redrawn in a further post.
        recyclerView.post {
            recyclerView.scrollToPosition(data.size - 1)
            findViewById<PlLine3View>(R.id.lineView)?.apply {
                setRecyclerView(recyclerView)
                setData(data)
                post { invalidate() }
            }
        }

        // 底部栏更新（委托给 Helper）
        bottomBarHelper?.setup(data, rowHeight)

        hideLoading()
    }

    // ==================== 表头 ====================

    private fun createHeader(textSize: Float, cellWidth: Float, colPeriod: Int, colSum: Int, rowHeight: Int, remainderPx: Int) {
        // The two-row header absorbs the integer-division remainder, so the header and the data
        // frame add up to the usable height.
        val headerHeight = rowHeight * 2 + remainderPx
        val periodHeader = findViewById<BorderTextView>(R.id.headerIssue)
        (periodHeader.layoutParams as LinearLayout.LayoutParams).apply {
            width = colPeriod; height = headerHeight; weight = 0f
        }
        // The text size is set in pixels because it comes from the pixel row height, not from a
        // scaled sp value.
        periodHeader.text = "期\n号"; periodHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        periodHeader.gravity = Gravity.CENTER; periodHeader.includeFontPadding = false
        periodHeader.setPadding(0, 0, 0, 0); periodHeader.requestLayout()

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = headerHeight; headerContainer.requestLayout()

        val headerPosRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        // The remainder goes to the upper header row, and the digit row below keeps exactly
        // rowHeight so it lines up with the data cells.
        headerPosRow.layoutParams.height = rowHeight + remainderPx; headerPosRow.requestLayout()

        val headerNumRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        headerNumRow.layoutParams.height = rowHeight; headerNumRow.requestLayout()

        // The position labels here and the three stat labels below each take one fixed column
        // width and the full header height.
        listOf(
            Triple(R.id.headerNum1Label, "百", Color.parseColor("#D32F2F")),
            Triple(R.id.headerNum2Label, "十", Color.parseColor("#1976D2")),
            Triple(R.id.headerNum3Label, "个", Color.parseColor("#7B1FA2"))
        ).forEach { (id, label, color) ->
            findViewById<BorderTextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = colSum; height = headerHeight; weight = 0f
                }
                text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(color); gravity = Gravity.CENTER; requestLayout()
            }
        }

        listOf(
            Triple(R.id.headerSumLabel, "和\n值", Color.parseColor("#FF6D00")),
            Triple(R.id.headerSumTailLabel, "和\n尾", Color.parseColor("#00796B")),
            Triple(R.id.headerSpanLabel, "跨\n度", Color.parseColor("#388E3C"))
        ).forEach { (id, label, color) ->
            findViewById<BorderTextView>(id).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    width = colSum; height = headerHeight; weight = 0f
                }
                text = label; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(color); gravity = Gravity.CENTER; requestLayout()
            }
        }

        val numPaint = Paint().apply {
            this.textSize = textSize
            typeface = Typeface.DEFAULT_BOLD
        }
        // A horizontal text scale that fits a bold "0" into 88% of a cell, clamped to 0.3-2.0.
        // Example: a 38.4 px cell and a 20 px glyph give about 1.69.
        val scaleX = ((cellWidth * 0.88f) / numPaint.measureText("0")).coerceIn(0.3f, 2.0f)

        // Pairs each digit-group container with its text color and then with its background color,
        // giving nested pairs that the loop unpacks; only the headerShi group gets the light blue
        // background.
        arrayOf(R.id.headerDist, R.id.headerBai, R.id.headerShi, R.id.headerGe)
            .zip(arrayOf(
                Color.parseColor("#333333"),
                Color.parseColor("#D32F2F"),
                Color.parseColor("#1976D2"),
                Color.parseColor("#7B1FA2")
            ))
            .zip(arrayOf(
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#FFFFFF"),
                Color.parseColor("#E3F2FD"),
                Color.parseColor("#FFFFFF")
            ))
            .forEach { (ids, colors) ->
                val (id, textColor) = ids
                val bgColor = colors
                val borderColor = Color.parseColor("#CCCCCC")
                val cellHighlight = Color.parseColor("#333333")

                val container = findViewById<LinearLayout>(id)
                // Cleared first because setupDisplay runs on each data change, and ten new cells
                // are appended every time.
                container.removeAllViews()

                for (i in 0..9) {
                    val cellBg = GradientDrawable().apply {
                        setColor(bgColor); setStroke(1, borderColor)
                    }
                    // 首格左侧加深色边线
                    val itemBg: Drawable = if (i == 0) {
                        GradientDrawable().apply {
                            setColor(cellHighlight)
                        }.let { box ->
                            LayerDrawable(arrayOf<Drawable>(box, cellBg)).apply {
                                setLayerInset(0, 0, 0, 0, 0)
                                setLayerInset(1, 1, 0, 0, 0)
                            }
                        }
                    } else {
                        cellBg
                    }

                    BorderTextView(this).apply {
                        // Equal weights split the container into ten cells, matching the width /
                        // 40 estimate used for the text scale.
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                        text = i.toString()
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                        setTextColor(textColor)
                        gravity = Gravity.CENTER
                        maxLines = 1; includeFontPadding = false; setPadding(0, 0, 0, 0)
                        background = itemBg
                        setTextScaleX(scaleX)
                    }.let { container.addView(it) }
                }
            }
    }

    // ==================== 统计 ====================

    private fun calculateHotCold(data: List<PlData>): Pl3Adapter.HotColdPl3 {
        // Counts each digit per position, each digit across all positions, sums (0-27 for three
        // digits), sum tails and spans. posLast keeps the index of each digit's latest appearance
        // per position, or -1 if it never appeared.
        val posFreq = Array(3) { IntArray(10) }; val posLast = Array(3) { IntArray(10) { -1 } }
        val distFreq = IntArray(10); val sumFreq = IntArray(28)
        val sumTailFreq = IntArray(10); val spanFreq = IntArray(10)

        data.forEachIndexed { idx, item ->
            val nums = item.pl3Numbers
            // Digits outside 0-9 are skipped, while sums and spans are clamped to fit their
            // arrays.
            for (pos in 0..2) { val n = nums[pos]; if (n in 0..9) { posFreq[pos][n]++; posLast[pos][n] = idx } }
            nums.forEach { if (it in 0..9) distFreq[it]++ }
            sumFreq[item.pl3Sum.coerceIn(0, 27)]++
            sumTailFreq[item.pl3SumTail]++; spanFreq[item.pl3Span.coerceIn(0, 9)]++
        }

        val hotPos = IntArray(3); val coldPos = IntArray(3)
        for (pos in 0..2) {
            // Hot means the highest count, with ties going to the most recent appearance. Cold
            // means the lowest count, with ties going to the oldest last appearance, so an unseen
            // digit (count 0, last -1) wins. Example: 3 and 7 each appear twice, 7 last at index 9
            // and 3 at index 5, so 7 is hot. Full ties keep the lower digit because the sort is
            // stable.
            hotPos[pos] = (0..9).sortedWith(compareByDescending<Int> { posFreq[pos][it] }.thenByDescending { posLast[pos][it] }).first()
            coldPos[pos] = (0..9).sortedWith(compareBy<Int> { posFreq[pos][it] }.thenBy { posLast[pos][it] }).first()
        }
        // The all-position hot and cold sets are the three most and three least frequent digits,
        // with ties favouring lower digits. For sum, tail and span, maxByOrNull and minByOrNull
        // return the first extreme found, so the smallest value wins a tie.
        return Pl3Adapter.HotColdPl3(hotPos, coldPos, (0..9).sortedByDescending { distFreq[it] }.take(3).toSet(), (0..9).sortedBy { distFreq[it] }.take(3).toSet(), (0..27).maxByOrNull { sumFreq[it] } ?: 0, (0..27).minByOrNull { sumFreq[it] } ?: 0, (0..9).maxByOrNull { sumTailFreq[it] } ?: 0, (0..9).minByOrNull { sumTailFreq[it] } ?: 0, (0..9).maxByOrNull { spanFreq[it] } ?: 0, (0..9).minByOrNull { spanFreq[it] } ?: 0)
    }

    // ==================== Loading ====================

    private fun showLoading(hint: String = "数据加载中…") { loadingOverlay?.visibility = View.VISIBLE; tvLoadingHint?.text = hint }
    /**
     * Fades out over 300 ms, then hides the overlay and restores alpha to 1 so a later showLoading
     * appears fully opaque.
     */
    private fun hideLoading() { loadingOverlay?.let { it.animate().alpha(0f).setDuration(300L).withEndAction { it.visibility = View.GONE; it.alpha = 1f }.start() } }

}
