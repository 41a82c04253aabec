/*
 * Renders a seven-position lottery trend chart that is sized to fit the measured content area,
 * with an optional banner, title bar and footer. onCreate checks the license and wires the views,
 * then registers a one-shot layout listener and starts loadData. loadData shows the cached JSON
 * list first, then fetches a fresh list, writes it back to the cache and shows it when it differs
 * from the cache. showData renders through setupDisplay only once isLayoutMeasured is true; before
 * that it parks the list in pendingData, which the layout listener flushes. setupDisplay derives
 * the row count and row height from realContentWidth and realContentHeight, builds the header,
 * computes the count and miss matrices, binds QxcAdapter and hands the rows to lineView.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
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
import com.example.zoushitu.R
import com.example.zoushitu.adapter.QxcAdapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.QxcBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.QxcLineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QxcActivity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "QxcActivity"
        private const val LOTTERY_KEY = "qxc"
        /**
         * Hard upper bound on data rows, applied even when the screen could fit more.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Divisor used by setupDisplay to estimate how many rows the data area can hold.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        /**
         * One text color per position, indexed 0..6 by posIndex in createHeader, so both arrays
         * must keep exactly seven entries.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2"), Color.parseColor("#E91E63"),
            Color.parseColor("#FF6F00")
        )
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )
        const val COLOR_WHITE_BG = "#FFFFFF"
        const val COLOR_BLUE_BG = "#E3F2FD"
        const val COLOR_PURPLE_BG = "#F3E5F5"
    }

    override val lotteryKey: String = LOTTERY_KEY

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: QxcLineView

    /**
     * Zero until the global layout listener sees a non-zero content size; setupDisplay and
     * applyBannerConfig compute every pixel size from these.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Gates rendering: when false, showData stores its list in pendingData instead of calling
     * setupDisplay.
     */
    private var isLayoutMeasured = false
    /**
     * Holds the latest sorted list that arrived before measurement; the layout listener renders it
     * once and then clears it.
     */
    private var pendingData: List<QxcData>? = null
    /**
     * Filled on the IO dispatcher from the response's imgs field, and set to null when that field
     * cannot be read.
     */
    private var bannerImgs: List<String>? = null

    // ── 加载层 ──
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Replaced by a new helper on every setupDisplay call and released in onDestroy.
     */
    private var bottomBarHelper: QxcBottomBarHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake and hides the status bar for a wall-mounted chart.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // Runs before setContentView, so on failure no view is looked up and the activity closes
        // at once.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_qxc)

        // ✅ 扫码悬浮层（从基类）
        setupQrOverlay()

        // ── 初始化加载层 ──────────
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until hideLoading runs: on an empty list, at the end of
        // setupDisplay, or after a network failure with no cache shown.
        showLoading("数据加载中…")

        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        applyTitleConfig()

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // The user cannot scroll; the visible window is set only by scrollToPosition in
        // setupDisplay.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // With no item animator, rebinding rows does not animate them while lineView draws over
        // their positions.
        recyclerView.itemAnimator = null

        // lineView reads row positions from the RecyclerView, so every scroll, including the
        // programmatic one, must trigger a redraw.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        applyRecommendVisibility()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Layout can report zero sizes at first, so the listener waits for a real size, removes
        // itself so it runs only once, then renders any parked data and sizes the banner from the
        // new height.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    applyBannerConfig()
                }
            }
        })

        // The load starts before measurement; if data arrives first, showData falls back to
        // pendingData.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scheduled refresh stops the loadData callback from firing after the
        // activity is gone.
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    /**
     * In half mode the banner takes 35% of the content height (1000 px gives 350 px); setupDisplay
     * subtracts the same fraction, so the two factors must stay equal.
     */
    fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerHeight
                weight = 0f
            }
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // ✅ 布局测量完成后再叠加图片
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }

    /**
     * Idempotent by child count: with no URLs it adds a single placeholder, and with URLs it loads
     * them only into an empty flipper, so repeated calls from showData and loadData do not
     * duplicate images.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${flipper.childCount}")
        if (bannerImgs.isNullOrEmpty()) {
            // ✅ 默认内容：只有当没有子View时才添加（避免重复）
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }

        // Dropping the lone placeholder lets real images load; otherwise the child-count check
        // below would skip them forever.
        if (flipper.childCount == 1 && flipper.getChildAt(0).tag == "placeholder") flipper.removeAllViews()
        // ✅ 防止重复加载（已加载过直接跳过）
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        // Each URL appends one ImageView, and Glide loads into the child just added, so child
        // order follows URL order.
        bannerImgs!!.forEach { url ->
            flipper.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })

            val idx = flipper.childCount - 1
            val imageView = flipper.getChildAt(idx) as ImageView
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // ✅ 图片添加后再启动自动轮播
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Shows one of two title bars, or neither, and starts the clock on the date view of the bar it
     * shows; the none style starts no clock.
     */
    private fun applyTitleConfig() {
        val titleBar: View? = findViewById(R.id.titleBar)
        val fancyTitleBar: View? = findViewById(R.id.fancyTitleBar)

        when (displayConfig.titleStyle) {
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                val tvStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
                tvStyleInfo?.text = "样式1"
                val tvFancyDate = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = ClockTextHelper.start(this, tvFancyDate)
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /**
     * When recommendations are off, the footer children at index 2 and 3 are hidden, and each
     * index is guarded by the child count.
     */
    private fun applyRecommendVisibility() {
        if (!displayConfig.showRecommend) {
            val footerBar = findViewById<LinearLayout>(R.id.footerBar)
            if (footerBar.childCount > 2) {
                footerBar.getChildAt(2).visibility = View.GONE
                if (footerBar.childCount > 3) footerBar.getChildAt(3).visibility = View.GONE
            }
        }
    }

    /**
     * Only a stored license whose status is active passes; a missing license fails the same way as
     * an expired one.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        return if (license?.status == "active") true
        else {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            false
        }
    }

    // 先显示本地缓存，再拉取最新数据并写回缓存
    fun loadData() {
        // The coroutine runs on lifecycleScope, so it is cancelled when the activity is destroyed.
        val lotteryKey = lotteryKey
        lifecycleScope.launch {
            val gson = Gson()

            // Sorting by issueNo ascending puts the newest issue last, which setupDisplay relies
            // on when it calls takeLast. Every call schedules the next auto refresh, which runs
            // loadData again.
            suspend fun showData(rawList: List<QxcData>) {
                val list = rawList.sortedBy { it.issueNo }
                if (list.isEmpty()) { hideLoading(); Toast.makeText(this@QxcActivity, "暂无数据", Toast.LENGTH_SHORT).show(); return }
                if (isLayoutMeasured) {
                    if (displayConfig.screenMode == "half") {
                        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                    }
                    setupDisplay(list)
                } else pendingData = list
                // ✅ 安排自动刷新
                AutoRefreshHelper.schedule(this@QxcActivity, AutoRefreshHelper.LotteryType.QXC) { loadData() }
            }

            // Decides later whether a failed fetch still needs the error toast.
            var hasShownCache = false
            // Any read or parse failure, including a missing file on first launch, yields null and
            // skips the cache step.
            val cached: List<QxcData>? = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$lotteryKey.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(
                        List::class.java, QxcData::class.java).type
                    gson.fromJson(json, type)
                } catch (e: Exception) { null }
            }
            if (cached != null) { hasShownCache = true; showData(cached) }

            // ok is true only if the fetch and the steps after it complete. CancellationException
            // is rethrown so cancellation propagates instead of counting as a network error.
            val ok = try {
                val freshList: List<QxcData> = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@QxcActivity)
                    // Requests the latest 50 issues for this device.
                    val resp = LotteryApi.getQxcCompat(deviceCode, 50)
                    try {
                        // The imgs field is read reflectively so that a response type without it
                        // just leaves bannerImgs null.
                        val imgsField = resp.javaClass.getDeclaredField("imgs")
                        imgsField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = imgsField.get(resp) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    resp.list
                }
                // A cache write failure is only logged and does not change ok.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$lotteryKey.json", MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(freshList))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Banner URLs become known only after the fetch, so the banner is retried here;
                // loadBannerImages skips if images are already loaded.
                if (isLayoutMeasured && displayConfig.screenMode == "half") findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                // Uses List equality, element by element, so a fresh list equal to the cache is
                // not rendered twice.
                if (freshList != cached) showData(freshList)
                true
            } catch (e: CancellationException) { throw e } catch (e: Exception) { false }

            // The error appears only when both the cache and the network gave nothing.
            if (!ok && !hasShownCache) {
                hideLoading()
                Toast.makeText(this@QxcActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Row budget example: content 1000 px high at density 2, title 100, footer 44, full mode.
     * dataHeight = 856, and the capacity is 856 / 52 - 4 = 12 rows. rowCount = 16, so rowHeight =
     * 53 and the leftover is 856 - 848 = 8 px. The header takes 2 rows plus those 8 px, and
     * dataFrame takes the 12 data rows plus 2 more (742 px).
     */
    fun setupDisplay(allData: List<QxcData>) {
        val width = realContentWidth
        val height = realContentHeight
        val density = resources.displayMetrics.density

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar: View? = findViewById(R.id.fancyTitleBar)
        // Before the bars are laid out their height reads 0, so fixed dp estimates stand in.
        val titleHeight = when {
            titleBar.visibility != View.GONE -> { val h = if (titleBar.height > 0) titleBar.height else (50 * density).toInt(); h }
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> { val h = if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt(); h }
            else -> 0
        }

        val footerBar = findViewById<View>(R.id.footerBar)
        val footerHeight = if (footerBar.height > 0) footerBar.height else (22 * density).toInt()

        val bannerHeight = if (displayConfig.screenMode == "half") (height * 0.35f).toInt() else 0

        val dataHeight = height - titleHeight - footerHeight - bannerHeight
        // The 4 subtracted rows are the two header rows and the two extra rows in dataFrame. On
        // tiny screens this can go negative, which the coerceAtLeast calls below lift to 1.
        val maxRows = dataHeight / (MIN_ROW_HEIGHT_DP * density).toInt() - 4
        val maxDisplayRows = minOf(maxRows, MAX_DISPLAY_ROWS)

        val configRows = displayConfig.displayRows
        val enforcedRows = if (configRows > 0) minOf(configRows, maxDisplayRows).coerceAtLeast(1)
        else maxDisplayRows.coerceAtLeast(1)

        // showData never passes an empty list, so takeLast always yields at least one of the
        // newest issues.
        val actualDataRows = minOf(allData.size, enforcedRows).coerceAtLeast(1)
        val list = allData.takeLast(actualDataRows)

        val totalRows = actualDataRows + 2
        val rowCount = actualDataRows + 4

        val rowHeight = dataHeight / rowCount

        Log.d(TAG, "★ 配置: rows=$configRows(实际=$actualDataRows) screen=${displayConfig.screenMode}")

        // The issue column is 4% of the width, clamped to 20–60 dp; width 1920 at density 2 gives
        // 76 px. The remaining 1844 px split over 75 cells (six positions of 0–9 plus one of 0–14)
        // gives about 24.6 px per cell.
        val fixedIssueWidth = (width * 0.04f).toInt().coerceIn((20*density).toInt(), (60*density).toInt())
        val positionAreaWidth = width - fixedIssueWidth
        val positionCellWidth = positionAreaWidth.toFloat() / 75f
        val dateTextSize = rowHeight * 0.6f

        createHeader(dateTextSize, positionCellWidth, fixedIssueWidth, rowHeight, dataHeight - rowCount * rowHeight)

        // The hot matrix holds appearance counts and the cold matrix holds miss streaks, both for
        // the displayed window only.
        val hotColdResult = calculateHotCold(list)

        val adapter = QxcAdapter(
            data = list,
            hotMatrix = hotColdResult.hotMatrix,
            coldMatrix = hotColdResult.coldMatrix,
            cellTextSizePx = rowHeight * 0.88f,
            cellWidthPx = positionCellWidth,
            rowHeightPx = rowHeight,
            issueColumnWidthPx = fixedIssueWidth,
            showMissCount = displayConfig.showMissCount
        ) { lineView.invalidate() }
        recyclerView.adapter = adapter

        // The footer helper gets the full list, not the truncated window.
        val helper = QxcBottomBarHelper(this, findViewById(R.id.footerBar), this)
        bottomBarHelper = helper
        helper.setup(allData, rowHeight)

        val totalDataHeight = rowHeight * totalRows

        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        // Fixed heights with weight 0 keep the parent LinearLayout from stretching the frame past
        // the row grid.
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            this.height = totalDataHeight; weight = 0f
        }

        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            this.height = totalDataHeight
        }

        // The line overlay covers only the data rows, not the two extra rows below them.
        lineView.layoutParams = (lineView.layoutParams as FrameLayout.LayoutParams).apply {
            this.height = rowHeight * actualDataRows
        }

        // The outer post scrolls once the adapter has been attached; the inner post runs setData
        // in a later message, after the scroll has been processed, so lineView sees the rows at
        // their final positions.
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
     * The leftover pixels from integer row division (extraSpace) go to the issue header and the
     * position row, so header plus data rows fill dataHeight exactly.
     */
    private fun createHeader(
        textSizePx: Float,
        positionCellWidth: Float,
        issueWidth: Int,
        rowHeight: Int,
        extraSpace: Int
    ) {
        val headerIssue = findViewById<TextView>(R.id.headerIssue)

        headerIssue.layoutParams = (headerIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = issueWidth; height = rowHeight * 2 + extraSpace; weight = 0f
        }
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)

        val bg = GradientDrawable()
        bg.setColor(Color.WHITE)
        bg.setStroke(1, Color.parseColor("#AAAAAA"))
        headerIssue.background = bg
        headerIssue.requestLayout()

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        (headerContainer.getChildAt(1) as LinearLayout).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = 0; lp.weight = 1f
            requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerPositionRow).apply {
            layoutParams.height = rowHeight + extraSpace
            requestLayout()
        }

        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = rowHeight
            requestLayout()
        }

        // The widths of one and two digits set a horizontal text scale that fits them into 88% of
        // a cell, clamped to 0.3–2. For example, a cell of 24.6 px gives a target of 21.6 px, and
        // a "14" measuring 30 px gets a scale of 0.72.
        val tempPaint = Paint().apply { textSize = textSizePx; typeface = Typeface.DEFAULT }
        val w09 = tempPaint.measureText("0")
        val w14 = tempPaint.measureText("14")
        val targetWidth = positionCellWidth * 0.88f
        val scaleX09 = (targetWidth / w09).coerceIn(0.3f, 2f)
        val scaleX14 = (targetWidth / w14).coerceIn(0.3f, 2f)

        val headers = arrayOf(
            findViewById<LinearLayout>(R.id.header1),
            findViewById<LinearLayout>(R.id.header2),
            findViewById<LinearLayout>(R.id.header3),
            findViewById<LinearLayout>(R.id.header4),
            findViewById<LinearLayout>(R.id.header5),
            findViewById<LinearLayout>(R.id.header6),
            findViewById<LinearLayout>(R.id.header7)
        )

        // Positions 0–5 get numbers 0–9 and position 6 gets 0–14, giving the 75 cells used in
        // setupDisplay; any change here must also change that divisor.
        for (posIndex in 0..6) {
            headers[posIndex].let { container ->
                container.removeAllViews()
                val maxNum = if (posIndex == 6) 14 else 9
                for (num in 0..maxNum) {
                    val sx = if (num >= 10) scaleX14 else scaleX09
                    container.addView(makeHeaderCell(
                        number = num, sizePx = textSizePx,
                        scaleX = sx, color = POSITION_COLORS[posIndex],
                        bg = POSITION_BG_COLORS[posIndex],
                        darkLeft = (num == 0)
                    ))
                }
            }
        }
    }

    /**
     * Each cell takes an equal weighted share of its position group. The background assigned last
     * decides the final look: for darkLeft, a dark layer sits under the normal layer inset 1 px
     * from the left, leaving a 1 px dark separator at the start of each group.
     */
    private fun makeHeaderCell(
        number: Int,
        sizePx: Float,
        scaleX: Float,
        color: Int,
        bg: Int,
        darkLeft: Boolean = false
    ): BorderTextView {
        val GRID_COLOR = Color.parseColor("#CCCCCC")
        val DARK_LEFT_COLOR = Color.parseColor("#333333")
        return BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            text = number.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
            this.setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            setBorderAndBackground(bg)
            setTextScaleX(scaleX)

            val normalBg = GradientDrawable().apply {
                setColor(bg); setStroke(1, GRID_COLOR)
            }
            background = if (darkLeft) {
                LayerDrawable(arrayOf(
                    GradientDrawable().apply {
                        setColor(DARK_LEFT_COLOR)
                    },
                    normalBg
                )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
            } else normalBg
        }
    }

    /**
     * Tallies, for each position and number, how often it appears and at which index it last
     * appeared. Miss equals the index of the last row minus that index, so in 12 rows a number
     * last seen at index 9 has miss 2. A number never seen gets data.size. Each item needs at
     * least seven numbers, and values outside a position's range are ignored.
     */
    private fun calculateHotCold(data: List<QxcData>): HotColdNumbers {
        val maxNumbers = intArrayOf(9, 9, 9, 9, 9, 9, 14)
        val counts = Array(7) { IntArray(maxNumbers[it] + 1) }
        val lastIndices = Array(7) { IntArray(maxNumbers[it] + 1) { -1 } }

        data.forEachIndexed { index, item ->
            for (pos in 0..6) {
                val num = item.numbers[pos]
                if (num in 0..maxNumbers[pos]) {
                    counts[pos][num]++
                    lastIndices[pos][num] = index
                }
            }
        }

        val lastIdx = data.size - 1
        val misses = Array(7) { pos ->
            IntArray(maxNumbers[pos] + 1) { num ->
                if (lastIndices[pos][num] == -1) data.size else lastIdx - lastIndices[pos][num]
            }
        }

        return HotColdNumbers(counts, misses)
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and resets alpha to 1 so a later
     * showLoading is visible again.
     */
    private fun hideLoading() {
        loadingOverlay?.let { view ->
            view.animate().alpha(0f).setDuration(300).withEndAction {
                view.visibility = View.GONE
                view.alpha = 1f
            }.start()
        }
    }

    /**
     * Both matrices are indexed as [position][number], with 10 entries for positions 0–5 and 15
     * for position 6.
     */
    data class HotColdNumbers(val hotMatrix: Array<IntArray>, val coldMatrix: Array<IntArray>)
}
