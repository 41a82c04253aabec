/*
 * Shows a full-screen trend chart for three-digit draws, and opens only when the locally stored
 * license has status "active". onCreate builds the views and starts loadData, which first shows a
 * JSON cache from app storage, then fetches data through LotteryApi, rewrites the cache, and
 * redraws only when the fetched list differs from the cached one. Drawing needs the measured
 * content area, so setupDisplay runs only after a one-shot global layout listener records its
 * size; data that arrives earlier waits in pendingData. setupDisplay splits the height into
 * banner, title, header, rows and footer, and sizes the header through createHeader. It then
 * computes hot and cold statistics and passes them to the adapter, the line view, the bottom bar
 * and the recommend row, and finally fades the loading overlay out.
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
import android.widget.HorizontalScrollView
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
import com.example.zoushitu.adapter.Pl3Adapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl3BottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.PlLine3View

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列三走势图 — 样式2
 */
class Pl3Activity2 : BaseLotteryActivity() {

    /**
     * LOTTERY_KEY names the cache file, giving cache_pl3.json, and also backs the lotteryKey
     * override below.
     */
    companion object {
        private const val LOTTERY_KEY = "pl3"
        private const val TAG = "Pl3Activity2"
    }

    override val lotteryKey = LOTTERY_KEY

    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Size of contentLayout in pixels, written once by the global layout listener in onCreate and
     * read by every later layout calculation.
     */
    private var realContentWidth: Int = 0
    private var realContentHeight: Int = 0
    /**
     * Banner image URLs read from the network response. Null until a fetch succeeds, and also null
     * when the response carries no readable list.
     */
    private var bannerImgs: List<String>? = null

    /**
     * isLayoutMeasured and pendingData work together: while the layout is unmeasured, loadData
     * parks sorted data in pendingData, and the layout listener replays it once through
     * setupDisplay.
     */
    private var isLayoutMeasured = false
    private var pendingData: List<PlData>? = null
    private var bottomBarHelper: Pl3BottomBarHelper? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Shown in the fancy title bar so the two chart styles can be told apart on screen.
     */
    protected fun getStyleLabel(): String = "样式2"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Without an active license the activity finishes at once, so none of the lateinit views
        // are ever assigned on that path.
        if (checkAuth()) {
            setContentView(R.layout.activity_pl3_2)

            // 二维码弹窗
            setupQrOverlay()

            loadingOverlay  = findViewById(R.id.loadingOverlay)
            tvLoadingHint   = findViewById(R.id.tvLoadingHint)
            // The overlay stays visible until setupDisplay finishes, or until loadData finds an
            // empty list or fails with no cache.
            showLoading()

            tvDate = findViewById(R.id.tvDate)
            tvTime = findViewById(R.id.tvTime)

            applyTitleConfig()

            recyclerView = findViewById(R.id.recyclerView)
            // Vertical scrolling is disabled, so the visible rows are chosen by the row count and
            // by scrollToPosition in setupDisplay rather than by the user.
            recyclerView.layoutManager = object : LinearLayoutManager(this) {
                override fun canScrollVertically() = false
            }
            recyclerView.setHasFixedSize(true)
            recyclerView.itemAnimator = null

            // 底部工具条
            bottomBarHelper = Pl3BottomBarHelper(
                this,
                findViewById(R.id.footerBar),
                this
            )

            // 彩票推荐按钮 visibility 由配置控制
            applyRecommendVisibility()

            // The content size is only known after the first layout pass, and every height and
            // width in setupDisplay is a share of it.
            val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
            contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        // The listener is removed only once both sides are non-zero, so layout
                        // passes that report a zero size are ignored and the next pass is awaited.
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth  = w
                        realContentHeight = h
                        isLayoutMeasured  = true

                        // Data that loaded before measurement is drawn here and then cleared so it
                        // is not drawn twice. The banner setup follows because it also needs
                        // realContentHeight.
                        pendingData?.let { setupDisplay(it); pendingData = null }
                        applyBannerConfig()
                    }
                }
            })

            loadData()
        } else {
            finish()
        }
    }

    /**
     * Stops the bottom bar helper and any pending auto refresh, so loadData is not called again
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    // ══════════════════════════════════════════════════════════════
    // 标题样式
    // ══════════════════════════════════════════════════════════════

    private fun applyTitleConfig() {
        val defaultBar = findViewById<View?>(R.id.titleBar)
        val fancyBar   = findViewById<View?>(R.id.fancyTitleBar)
        // Picks one of three title modes from displayConfig.titleStyle; any value other than
        // "fancy" or "none" falls back to the default bar.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                defaultBar?.visibility = View.GONE
                fancyBar?.visibility   = View.VISIBLE
                findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = getStyleLabel()
                // The clock is started only in the two modes that show a bar, and the job is kept
                // in clockJob.
                clockJob = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
            }
            "none" -> {
                defaultBar?.visibility = View.GONE
                fancyBar?.visibility   = View.GONE
            }
            else -> {
                defaultBar?.visibility = View.VISIBLE
                fancyBar?.visibility   = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Banner 配置
    // ══════════════════════════════════════════════════════════════

    private fun applyBannerConfig() {
        val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        // Half mode gives the banner 35% of the content height, the same share that setupDisplay
        // subtracts as bannerH. In any other mode the banner is hidden and takes no height.
        val isHalf = displayConfig.screenMode == "half"
        if (isHalf) {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerHeight; weight = 0f
            }
            flipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // Images load only when a non-empty URL list is already known; otherwise loadData
            // loads them later, once a fetch supplies bannerImgs.
            bannerImgs?.takeIf { it.isNotEmpty() }?.let { loadBannerImages(flipper) }
        } else {
            flipper.visibility = View.GONE
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }
        }
    }

    /**
     * Fills the flipper at most once. With no URLs it adds a single plain ImageView; with URLs it
     * adds one Glide-loaded ImageView per URL and starts rotating them.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        // Any existing child, the plain placeholder included, makes this method return without
        // adding the URL images.
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                })
            }
            return
        }
        // Guards against duplicate slides when both the cache path and the network path in
        // loadData reach this method.
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        imgs.forEach { url ->
            flipper.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })
            // Each image is loaded into the child that was just added, which is the last child at
            // that moment.
            Glide.with(this).load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(flipper.getChildAt(flipper.childCount - 1) as ImageView)
            Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with two or more slides, fading between them every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 推荐行显示控制
    // ══════════════════════════════════════════════════════════════

    /**
     * 彩票推荐按钮 visibility 控制
     * showRecommend=false → 隐藏 footerBar 第3、4个子元素
     */
    private fun applyRecommendVisibility() {
        // When recommendations are off, footer children at index 2 and 3 are hidden. The
        // childCount checks avoid index errors when the footer has fewer children.
        if (!displayConfig.showRecommend) {
            val footer = findViewById<LinearLayout>(R.id.footerBar)
            if (footer.childCount > 2) {
                footer.getChildAt(2).visibility = View.GONE
                if (footer.childCount > 3) footer.getChildAt(3).visibility = View.GONE
            }
        }
    }

    /**
     * A missing local license counts the same as an inactive one.
     */
    private fun checkAuth(): Boolean {
        val r = AuthManager.getLocalLicense(this)
        return r != null && r.status == "active"
    }

    /**
     * Runs twice per call: the cached data is shown first, then fresh data replaces it. Each call
     * whose data is drawn registers AutoRefreshHelper to run loadData again.
     */
    private fun loadData() {
        lifecycleScope.launch {
            // Any read or parse failure, a missing file included, yields null and is treated as a
            // cache miss.
            val cached = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_$LOTTERY_KEY.json").use { input ->
                        val json = input.bufferedReader().readText()
                        val type = TypeToken.getParameterized(
                            MutableList::class.java, PlData::class.java
                        ).type
                        Gson().fromJson<List<PlData>>(json, type)
                    }
                } catch (e: Exception) { null }
            }
            // Rows are sorted by issueNo ascending, so the newest issue is last; setupDisplay
            // relies on this when it keeps the tail of the list. An empty cache only hides the
            // overlay and still goes on to the network fetch.
            cached?.sortedBy { it.issueNo }?.let { sorted ->
                if (sorted.isEmpty()) { hideLoading(); return@let }
                // 缓存命中时也加载 banner
                if (isLayoutMeasured && displayConfig.screenMode == "half" && !bannerImgs.isNullOrEmpty()) {
                    // Covers the case where bannerImgs was set by an earlier call while the
                    // flipper is still empty.
                    findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { f ->
                        if (f.childCount == 0) loadBannerImages(f)
                    }
                }
                // Before measurement the data is parked and later drawn by the layout listener.
                if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                // The callback calls loadData again, which rereads the cache and refetches.
                AutoRefreshHelper.schedule(this@Pl3Activity2, AutoRefreshHelper.LotteryType.PL) {
                    loadData()
                }
            }

            try {
                val freshData = withContext(Dispatchers.IO) {
                    val deviceCode = DeviceUtil.getDeviceCode(this@Pl3Activity2)
                    // The banner list is read by reflection from a field named imgs on the
                    // response object. A missing field, a null value or a non-list value all leave
                    // bannerImgs null.
                    val compat = LotteryApi.getPlCompat(deviceCode, "pl", 50)

                    // 用反射读取 imgs
                    bannerImgs = try {
                        val field = compat.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        val value = field.get(compat)
                        if (value != null) {
                            @Suppress("UNCHECKED_CAST")
                            value as? List<String>
                        } else null
                    } catch (e: Exception) {
                        null
                    }

                    // The record list is the result of this block; bannerImgs is set as a side
                    // effect.
                    compat.list
                }
                // A failed cache write is only logged, and the fresh data is still displayed.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_$LOTTERY_KEY.json", MODE_PRIVATE).use { out ->
                            out.bufferedWriter().use { it.write(Gson().toJson(freshData)) }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { f ->
                        if (f.childCount == 0) loadBannerImages(f)
                    }
                }
                // On a cache miss, cached is null, so this always holds and the fetched list is
                // drawn. When the fetch returns exactly the cached list, nothing is redrawn and no
                // second refresh is scheduled.
                if (freshData != cached) {
                    val sorted = freshData.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) { hideLoading(); return@launch }
                    if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
                    AutoRefreshHelper.schedule(this@Pl3Activity2, AutoRefreshHelper.LotteryType.PL) {
                        loadData()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that coroutine cancellation, for example when the
                // lifecycle scope ends, is not reported as a network error.
                if (e is CancellationException) throw e
                // The error toast appears only when nothing was loaded from the cache; if cached
                // data is on screen, a failed fetch is silent.
                if (cached == null) { hideLoading(); Toast.makeText(this@Pl3Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Turns the measured content size into row heights and column widths, builds the header and
     * adapter, sizes the data frame, and then lets the line view, bottom bar and recommend row use
     * the same rows.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val contentWidth  = realContentWidth
        val contentHeight = realContentHeight

        val density  = resources.displayMetrics.density
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View?>(R.id.fancyTitleBar)
        // Before the bars have been laid out their height is 0, so fallbacks of 50dp for the
        // default bar and 56dp for the fancy bar are used.
        val titleH = when {
            titleBar.visibility != View.GONE -> if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
            fancyTitleBar?.visibility == View.VISIBLE -> if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
            else -> 0
        }
        val footerH = findViewById<View>(R.id.footerBar)
            .let { if (it.height > 0) it.height else (48 * density).toInt() }

        val bannerH = if (displayConfig.screenMode == "half") (contentHeight * 0.35f).toInt() else 0
        // Example: contentHeight 1000, density 2, not half mode, titleH 100 (the fallback) and
        // footerH 96 (the fallback) give frameH 804.
        val frameH  = contentHeight - bannerH - titleH - footerH

        val r1h = (26 * density).toInt()

        // Rows are budgeted at 26dp each, minus 4 for the header rows and slack, capped at 40.
        // Continuing the example, r1h is 52, and 804/52 - 4 = 11.
        val maxRows = minOf(frameH / r1h - 4, 40)
        val rows = if (displayConfig.displayRows > 0) {
            minOf(displayConfig.displayRows, maxRows).coerceAtLeast(1)
        } else {
            maxRows.coerceAtLeast(1)
        }
        // A positive displayRows can only lower the row count. The floor of 1 keeps at least one
        // row even when frameH is too small or allData is empty.
        val displaySize = minOf(allData.size, rows).coerceAtLeast(1)
        Log.d(TAG, "★ 配置: showMissCount=${displayConfig.showMissCount} rows=${displayConfig.displayRows}(实际=$displaySize) screen=${displayConfig.screenMode}")
        val displayData = allData.takeLast(displaySize)

        // The frame holds displaySize rows plus 2. The header adds 2 more rows plus the division
        // remainder, so the total is exactly frameH. Example: 11 rows make totalRows 15, r2hFinal
        // 804/15 = 53, remainder 9, a frame of 53*13 = 689 and a header of 115, and 689 + 115 =
        // 804.
        val totalRowsInFrame = displaySize + 2
        val totalRows        = displaySize + 4
        val r2hFinal = frameH / totalRows
        val remainder = frameH - r2hFinal * totalRows

        // Issue and fixed columns take 3.5% and 2.8% of the width within dp bounds. The 40
        // flexible columns (a distribution column plus three positions, each with 10 digits) share
        // what remains after the issue column and five fixed widths. Example: width 1920 at
        // density 2 gives issueW 67, fixedW 53 and colW (1920-67-265)/40 = 39.7.
        val issueW = (contentWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        val fixedW = (contentWidth * 0.028f).toInt().coerceIn((16 * density).toInt(), (40 * density).toInt())
        val colW   = (contentWidth - issueW - fixedW * 5) / 40f
        val textSize = r2hFinal * 0.88f

        // Header text is 60% of a row height, while data text in the adapter is 88%.
        createHeader(r2hFinal * 0.6f, colW, issueW, fixedW, r2hFinal, remainder)

        val hotCold = calculateHotCold(displayData)

        // The last argument redraws the line view; its invalidation is left to the adapter.
        recyclerView.adapter = Pl3Adapter2(
            displayData,
            hotCold,
            textSize,
            colW,
            r2hFinal,
            issueW,
            fixedW,
            displayConfig.showMissCount,
            { findViewById<PlLine3View?>(R.id.lineView)?.invalidate() }
        )

        // The frame is set to a fixed height with weight 0 so that it does not stretch to fill the
        // leftover space.
        val recyclerHeight = r2hFinal * totalRowsInFrame
        findViewById<FrameLayout>(R.id.dataFrame).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                height = recyclerHeight; weight = 0f
            }
        }
        recyclerView.layoutParams = (recyclerView.layoutParams as FrameLayout.LayoutParams).apply {
            height = recyclerHeight
        }

        // Posted so that scrolling and the line view run after the adapter change has been laid
        // out. The line view reads row positions from the RecyclerView and is invalidated one more
        // frame later.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            findViewById<PlLine3View?>(R.id.lineView)?.apply {
                setRecyclerView(recyclerView)
                setData(displayData)
                post { invalidate() }
            }
        }

        // The bottom bar receives the same visible rows and row height, so its cells align with
        // the chart.
        bottomBarHelper?.setup(displayData, r2hFinal)
        populateRecommendRow(hotCold.hotDigits)
        hideLoading()
    }

    /**
     * Keeps the first three children of the row's container and rebuilds the rest as one coloured
     * chip per hot digit. There are three colours, one for each entry of hotDigits. Failures are
     * only logged.
     */
    private fun populateRecommendRow(hotDigits: IntArray) {
        val showRecommend = displayConfig.showRecommend
        try {
            if (!showRecommend) return
            val recommendRow = findViewById<HorizontalScrollView?>(R.id.recommendRow) ?: return
            val container    = recommendRow.getChildAt(0) as? LinearLayout ?: return

            // Removing from the end leaves the first three children in place while clearing the
            // chips from any earlier call.
            while (container.childCount > 3) {
                container.removeViewAt(container.childCount - 1)
            }

            val density = resources.displayMetrics.density
            val colors = intArrayOf(
                Color.parseColor("#D32F2F"),
                Color.parseColor("#1976D2"),
                Color.parseColor("#7B1FA2")
            )

            hotDigits.forEachIndexed { i, digit ->
                val drawable = GradientDrawable().apply {
                    setColor(colors[i])
                    cornerRadius = 5 * density
                }
                TextView(this).apply {
                    text = digit.toString()
                    setTextColor(Color.WHITE)
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    textSize = 12f
                    background = drawable
                    gravity = android.view.Gravity.CENTER
                    val px = (9 * density).toInt(); val py = (2 * density).toInt()
                    setPadding(px, py, px, py)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { leftMargin = (5 * density).toInt() }
                }.also { container.addView(it) }
            }
            Log.d(TAG, "✅ 推荐号码已填入: ${hotDigits.toList()}")
        } catch (e: Exception) {
            Log.e(TAG, "推荐号码填入失败: ${e.message}")
        }
    }

    /**
     * h1 spans two data rows plus the remainder from setupDisplay. A column header splits it into
     * a label of r2h + remainder and a digit row of r2h, so h2 + r2h equals h1.
     */
    private fun createHeader(textSize: Float, colW: Float, issueW: Int, fixedW: Int, r2h: Int, remainder: Int) {
        val h1 = r2h * 2 + remainder
        val h2 = r2h + remainder

        findViewById<LinearLayout?>(R.id.headerLayout)?.apply {
            layoutParams.height = h1; requestLayout()
        }

        findViewById<BorderTextView?>(R.id.headerIssue)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = issueW; height = h1; weight = 0f
            }
            text = "期\n号"; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            gravity = Gravity.CENTER; includeFontPadding = false; setPadding(0, 0, 0, 0)
            requestLayout()
        }

        val paint = Paint()
        paint.textSize = textSize
        paint.typeface = Typeface.DEFAULT_BOLD
        // The width of a bold "0" at header size is the reference for textScaleX below.
        val labelWidth = paint.measureText("0")

        // The group of the three lottery digits is three fixed widths wide; with sum and span it
        // makes up the fixedW * 5 subtracted in setupDisplay.
        findViewById<LinearLayout?>(R.id.headerLotteryContainer)?.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.let { p ->
                p.width  = fixedW * 3; p.weight = 0f; p.height = h1
            }
            requestLayout()
        }

        findViewById<View?>(R.id.h1_lottery_label)?.apply {
            layoutParams.height = h2; requestLayout()
        }

        // The digit row is cleared before adding "1", "2" and "3" so that repeated calls do not
        // duplicate cells.
        findViewById<LinearLayout?>(R.id.h2_lottery_nums)?.apply {
            layoutParams.height = r2h; requestLayout(); removeAllViews()
            val colors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"))
            listOf("1", "2", "3").forEachIndexed { idx, num ->
                BorderTextView(context).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text      = num
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    setTextColor(colors[idx]); setTypeface(null, android.graphics.Typeface.BOLD)
                    gravity = Gravity.CENTER; includeFontPadding = false; setPadding(0, 0, 0, 0)
                    background = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, Color.parseColor("#CCCCCC")) }
                }.also { addView(it) }
            }
        }

        findViewById<LinearLayout?>(R.id.headerDistContainer)?.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.let { p ->
                p.width = 0; p.weight = 1f; p.height = h1
            }
            requestLayout()
        }
        findViewById<View?>(R.id.h1_dist_label)?.apply { layoutParams.height = h2; requestLayout() }
        findViewById<View?>(R.id.h2_dist_nums)?.apply  { layoutParams.height = r2h; requestLayout() }

        // The three position groups share the flexible width equally through weight 1, and their
        // label and digit rows use the same h2 and r2h split.
        listOf(
            Triple(R.id.headerPos1Container, R.id.h1_pos1_label, R.id.h2_pos1_nums),
            Triple(R.id.headerPos2Container, R.id.h1_pos2_label, R.id.h2_pos2_nums),
            Triple(R.id.headerPos3Container, R.id.h1_pos3_label, R.id.h2_pos3_nums)
        ).forEach { (cid, lid, nid) ->
            findViewById<LinearLayout?>(cid)?.apply {
                (layoutParams as? LinearLayout.LayoutParams)?.let { p ->
                    p.width = 0; p.weight = 1f; p.height = h1
                }
                requestLayout()
            }
            findViewById<View?>(lid)?.apply { layoutParams.height = h2; requestLayout() }
            findViewById<View?>(nid)?.apply { layoutParams.height = r2h; requestLayout() }
        }

        // The position labels are the hundreds, tens and units digits.
        listOf(
            Triple(R.id.h1_pos1_label, "百", Color.parseColor("#D32F2F")),
            Triple(R.id.h1_pos2_label, "十", Color.parseColor("#1976D2")),
            Triple(R.id.h1_pos3_label, "个", Color.parseColor("#7B1FA2"))
        ).forEach { (lid, t, color) ->
            (findViewById<View?>(lid) as? TextView)?.apply {
                text = t; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(color); gravity = Gravity.CENTER; requestLayout()
            }
        }

        listOf(
            Triple(R.id.headerSum,  "和\n值", Color.parseColor("#FF6D00")),
            Triple(R.id.headerSpan, "跨\n度", Color.parseColor("#388E3C"))
        ).forEach { (hid, t, color) ->
            findViewById<BorderTextView?>(hid)?.apply {
                (layoutParams as? LinearLayout.LayoutParams)?.let { p ->
                    p.width = fixedW; p.height = h1; p.weight = 0f
                }
                text = t; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                setTextColor(color); gravity = Gravity.CENTER; requestLayout()
            }
        }

        // Digits are stretched or squeezed horizontally to fill 88% of a column. Example: colW
        // 39.7 gives a target of 34.9, and if "0" measures 18 px the scale is 1.94. The result is
        // clamped to 0.3–2.0.
        val targetWidth = colW * 0.88f
        val currentWidth = labelWidth
        val scale = (targetWidth / currentWidth).coerceIn(0.3f, 2.0f)

        val distIds   = intArrayOf(R.id.h2_dist_nums,   R.id.h2_pos1_nums,   R.id.h2_pos2_nums,   R.id.h2_pos3_nums)
        val textColors = intArrayOf(
            Color.parseColor("#333333"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val bgColors = intArrayOf(
            Color.parseColor("#FFF8E1"),
            Color.WHITE,
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )
        val borderColor = Color.parseColor("#CCCCCC")
        val zeroStrip   = Color.parseColor("#333333")  // 0 号格左侧深色边线

        // Each of the four digit strips is rebuilt with ten cells, 0 to 9, of equal weight. Index
        // i picks the strip's text colour and background.
        distIds.forEachIndexed { colorIdx, id ->
            findViewById<LinearLayout?>(id)?.apply {
                removeAllViews()
                val tc = textColors[colorIdx]; val bg = bgColors[colorIdx]
                repeat(10) { i ->
                    val isZero = (i == 0)
                    // For cell 0 the bordered cell is inset 1px from the left over a solid dark
                    // layer, so a dark line shows at the start of each strip.
                    val drawable = GradientDrawable().apply {
                        setColor(bg); setStroke(1, borderColor)
                    }.let { cell ->
                        if (isZero) {
                            // 深色底层露出左侧 1px 作为分隔线
                            LayerDrawable(arrayOf(
                                GradientDrawable().apply { setColor(zeroStrip) },
                                cell
                            )).also { it.setLayerInset(0, 0, 0, 0, 0); it.setLayerInset(1, 1, 0, 0, 0) }
                        } else cell
                    }
                    BorderTextView(this@Pl3Activity2).apply {
                        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                        text = i.toString(); setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                        setTextColor(tc); gravity = Gravity.CENTER; maxLines = 1
                        includeFontPadding = false; setPadding(0, 0, 0, 0)
                        background = drawable; textScaleX = scale
                    }.also { addView(it) }
                }
            }
        }
    }

    /**
     * Tallies counts per position and overall, plus counts of sums, sum tails and spans, over the
     * visible rows only. For each position it also records the index of a digit's last appearance;
     * -1 means never seen.
     */
    private fun calculateHotCold(data: List<PlData>): Pl3Adapter.HotColdPl3 {
        val posCount  = Array(3) { IntArray(10) }
        val posLatest = Array(3) { IntArray(10) { -1 } }
        val digitCount= IntArray(10)
        val SUM_MAX = 27
        val sumCount  = IntArray(SUM_MAX + 1)
        val tailCount = IntArray(10)
        val spanCount = IntArray(10)

        // Digits outside 0..9 are skipped in the position and overall counts. Sums are clamped to
        // 0..27 and spans to 0..9 before counting.
        data.forEachIndexed { idx, item ->
            for (pos in 0 until 3) {
                val digit = item.pl3Numbers[pos]
                if (digit in 0..9) {
                    posCount[pos][digit]++
                    posLatest[pos][digit] = idx
                }
            }
            item.pl3Numbers.forEach { d -> if (d in 0..9) digitCount[d]++ }
            sumCount[item.pl3Sum.coerceIn(0, SUM_MAX)]++
            tailCount[item.pl3SumTail]++
            spanCount[item.pl3Span.coerceIn(0, 9)]++
        }

        // The hot digit per position has the highest count, and a tie goes to the digit seen most
        // recently. Example: digits 3 and 7 each appear 4 times, with 7 last at index 9 and 3 at
        // index 5, so 7 is hot.
        val hotDigits  = IntArray(3) { pos -> (0..9).sortedWith(compareByDescending<Int> { posCount[pos][it] }.thenByDescending { posLatest[pos][it] }).first() }
        // The cold digit has the lowest count, and a tie goes to the digit whose last appearance
        // is earliest, so a digit never seen (-1) comes before one seen at index 0.
        val coldDigits = IntArray(3) { pos -> (0..9).sortedWith(compareBy<Int> { posCount[pos][it] }.thenBy { posLatest[pos][it] }).first() }
        // The overall top and bottom three use stable sorts, so equal counts keep ascending digit
        // order and favour smaller digits.
        val hotTop3    = (0..9).sortedByDescending { digitCount[it] }.take(3).toSet()
        val coldLow3   = (0..9).sortedBy { digitCount[it] }.take(3).toSet()
        // Each pair is the most frequent and the least frequent value; maxByOrNull and minByOrNull
        // return the first, and therefore smallest, value on a tie.
        val hotSums    = Pair((0..SUM_MAX).maxByOrNull { sumCount[it] } ?: 0, (0..SUM_MAX).minByOrNull { sumCount[it] } ?: 0)
        val hotTails   = Pair((0..9).maxByOrNull { tailCount[it] } ?: 0, (0..9).minByOrNull { tailCount[it] } ?: 0)
        val hotSpans   = Pair((0..9).maxByOrNull { spanCount[it] } ?: 0, (0..9).minByOrNull { spanCount[it] } ?: 0)

        return Pl3Adapter.HotColdPl3(hotDigits, coldDigits, hotTop3, coldLow3, hotSums.first, hotSums.second, hotTails.first, hotTails.second, hotSpans.first, hotSpans.second)
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades the overlay out over 300 ms, then hides it and resets alpha to 1 so that a later
     * showLoading shows it fully opaque.
     */
    private fun hideLoading() {
        loadingOverlay?.animate()?.alpha(0f)?.setDuration(300)
            ?.withEndAction { loadingOverlay?.visibility = View.GONE; loadingOverlay?.alpha = 1f }
            ?.start()
    }
}
