/*
 * Shows a five-position lottery trend chart. It first reads cached draw data from a private file,
 * then fetches fresh data in a coroutine, rewrites the cache and redraws only when the list
 * changed. Row heights come from the real pixel size of contentLayout, so data that arrives before
 * the first non-zero layout is parked in pendingData and drawn once the size is known.
 * setupDisplay splits the height into equal rows, sizes the header, and feeds the adapter, the
 * line overlay and the bottom bar. Half-screen mode reserves 35% of the height for a rotating
 * image banner.
 */
package com.example.zoushitu.activity

import android.content.Context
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
import com.example.zoushitu.Pl5Adapter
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl5Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl5Activity"
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val LOTTERY_KEY = "pl5"
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * One colour per digit position, indexed 0 to 4 in the same order as the five header
         * groups built in createHeader.
         */
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"),
            Color.parseColor("#388E3C"), Color.parseColor("#F57C00"),
            Color.parseColor("#7B1FA2")
        )
        /**
         * Five backgrounds that alternate white and light blue by position index.
         */
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#E3F2FD"),
            Color.parseColor("#FFFFFF")
        )
    }

    /**
     * Also names the cache file, so data for this screen is stored as cache_pl5.json.
     */
    override val lotteryKey: String = LOTTERY_KEY

    private val handler = Handler(Looper.getMainLooper())

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var titleBar: View? = null          // 老样式
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl5LineView

    private var bottomBarHelper: Pl5BottomBarHelper? = null

    /**
     * Stays false until contentLayout reports a non-zero width and height. setupDisplay and banner
     * loading must not run before then, because every size is derived from realContentWidth and
     * realContentHeight.
     */
    private var isLayoutMeasured = false
    /**
     * Holds the latest sorted list that arrived before measurement. The layout listener draws it
     * once and clears it, and only the most recent list is kept.
     */
    private var pendingData: List<PlData>? = null
    private var realContentWidth = 0
    private var realContentHeight = 0

    /**
     * Overwritten on every setupDisplay run with the column widths, cell text size and row height
     * that were last handed to the adapter.
     */
    private var cachedIssueColW = 0
    private var cachedSumSpanColW = 0
    private var cachedCellW = 0f
    private var cachedCellTextPx = 0f
    private var cachedRowH = 0

    /**
     * Filled from the network response during loadData. A null or empty value makes the banner
     * fall back to a single dark placeholder.
     */
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Without an active local licence the activity closes before any layout is inflated, so
        // none of the lateinit views below are ever touched.
        if (!checkAuth()) { finish(); return }
        setContentView(R.layout.activity_pl5)

        // 叠加二维码
        setupQrOverlay()

        // ====== loading覆盖层 ======
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)

        recyclerView = findViewById(R.id.recyclerView)
        lineView = findViewById(R.id.lineView)

        // User scrolling is turned off so the chart stays fixed. scrollToPosition in setupDisplay
        // still moves the list from code, and that is what brings the newest rows into view.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        // 禁用条目动画
        recyclerView.itemAnimator = null
        // The overlay is given the list it draws over. The scroll listener below repaints it so
        // the lines follow any programmatic scroll.
        lineView.setRecyclerView(recyclerView)

        // RecyclerView滚动时立即重绘连线
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // 初始化底部统计栏
        val footerBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = Pl5BottomBarHelper(this, footerBar, this)

        // Runs before measurement because it only toggles visibility, window flags and clocks. The
        // visible title bar then decides titleH in setupDisplay.
        applyDisplayConfig()

        // 监听 contentLayout 布局完成，获取稳定的真实尺寸
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener removes itself on the first callback with a positive size, so later layout
        // passes never recompute realContentWidth or realContentHeight.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width; val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w; realContentHeight = h
                    isLayoutMeasured = true
                    // Data that finished loading before measurement is drawn here exactly once.
                    // Data that arrives later goes straight to setupDisplay from showList.
                    pendingData?.let { setupDisplay(it); pendingData = null }
                    // Called after the size is stored because the banner height is 35% of
                    // realContentHeight, which is still zero before this point.
                    applyBannerConfig()
                }
            }
        })

        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Stops the periodic reload that showList schedules. Without this the refresh callback
        // could keep calling loadData on a destroyed activity.
        AutoRefreshHelper.cancel()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // Only a stored licence whose status is exactly "active" passes. A missing licence counts
        // as a failure.
        return license != null && license.status == "active"
    }

    /** 应用Banner配置 */
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val screenHeight = realContentHeight
        val isHalfMode = displayConfig.screenMode == "half"
        if (isHalfMode) {
            // This 35% factor must match the one setupDisplay subtracts as bannerH. If the two
            // differ, the chart rows overflow or leave a gap. Example: 1080 px of content gives a
            // 378 px banner.
            val photoHeight = (screenHeight * 0.35f).toInt()
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = photoHeight; weight = 0f
            }
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $photoHeight, bannerImgs=${bannerImgs?.size}")
            // With no URLs yet the flipper stays as it is. Once URLs are known, showList or
            // loadData calls loadBannerImages again.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            // Height 0 with weight 0 makes the hidden banner take no space in the LinearLayout,
            // even if its layout params are read later.
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }
        }
    }

    /** 加载Banner图片 */
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${bannerFlipper.childCount}")
        if (!bannerImgs.isNullOrEmpty()) {
            // A first child that is not tagged "placeholder" means real images were already added,
            // so repeated calls from loadData and showList do not stack duplicate images. A
            // placeholder is removed before the real images go in.
            if (bannerFlipper.childCount > 0) {
                if (bannerFlipper.getChildAt(0).tag != "placeholder") {
                    Log.d(TAG, "Banner已加载，跳过")
                    return
                }
                bannerFlipper.removeAllViews()
            }
            bannerImgs!!.forEach { url ->
                val imgView = ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                bannerFlipper.addView(imgView)
                Glide.with(this).load(url)
                    .placeholder(android.R.color.black)
                    .error(android.R.color.darker_gray)
                    .into(imgView)
                Log.d(TAG, "Glide加载图片: $url")
            }
            // Rotation only starts with two or more images. A single image just stays shown. Each
            // image holds for 4000 ms and cross-fades with the platform fade animations.
            if (bannerFlipper.childCount > 1) {
                bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
                bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
                bannerFlipper.flipInterval = 4000
                bannerFlipper.startFlipping()
                Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
            }
        } else if (bannerFlipper.childCount == 0) {
            val imgView = ImageView(this).apply {
                setBackgroundColor(Color.parseColor("#1A1A2E"))
                tag = "placeholder"
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            bannerFlipper.addView(imgView)
        }
    }

    /** 隐藏loading覆盖层 */
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Alpha is set back to 1 after the view is hidden, so a later showLoading makes the
        // overlay visible at full opacity and not stuck at 0.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    /** 应用显示配置 */
    private fun applyDisplayConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the decorated bar with its own clock, and "none" hides both bars. Any
        // other value, including an unexpected one, falls back to the old bar with the clock in
        // tvDate.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                // 显示样式信息
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"
                // 启动时钟
                val tvDateFancy = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this@Pl5Activity, tvDateFancy))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                // 启动老样式时钟
                setClockJob(ClockTextHelper.start(this@Pl5Activity, tvDate))
            }
        }
        // 应用屏幕模式（半屏/全屏）
        if (displayConfig.screenMode == "half") {
            // onCreate always sets FLAG_FULLSCREEN first, so half mode has to clear it here
            // explicitly.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 半屏")
        } else {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 全屏")
        }
        // 应用推荐奖号显示
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        if (tvRecommend != null) {
            if (displayConfig.showRecommend) {
                tvRecommend.visibility = View.VISIBLE
                Log.d(TAG, "  推荐奖号: 显示")
            } else {
                tvRecommend.visibility = View.GONE
                Log.d(TAG, "  推荐奖号: 隐藏")
            }
        }
        Log.d(TAG, "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
    }

    /**
     * Called once from onCreate and then again by the auto-refresh callback that showList
     * schedules, so each pass re-reads the cache before going to the network.
     */
    private fun loadData() {
        val key = lotteryKey
        // lifecycleScope：Activity销毁自动取消
        lifecycleScope.launch {
            val gson = Gson()
            // ── 第一步：读取本地缓存，有就先显示 ──
            val cached = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput("cache_$key.json")
                        .bufferedReader().use { it.readText() }
                    val type = TypeToken
                        .getParameterized(List::class.java, PlData::class.java).type
                    // Any read or parse failure, including a missing file on first launch, yields
                    // null. null is what later decides whether a network error shows a toast.
                    gson.fromJson<List<PlData>>(json, type)
                } catch (e: Exception) { null }
            }
            cached?.let { showList(it) }

            // ── 第二步：访问网络拿最新数据 ──
            // 网络失败不阻断，仅当此前没有任何缓存可显示时才提示用户
            try {
                val fresh = withContext(Dispatchers.IO) {
                    // The device code is sent with the request. The response supplies the list of
                    // draws and, when present, a banner image list.
                    val response = LotteryApi.getPlCompat(DeviceUtil.getDeviceCode(this@Pl5Activity), "pl", 50)
                    // 反射获取扩展字段imgs
                    bannerImgs = try {
                        val f = response.javaClass.getDeclaredField("imgs")
                        f.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        f.get(response) as? List<String>
                    } catch (e: Exception) { null }
                    response.list
                }
                // 写缓存
                withContext(Dispatchers.IO) {
                    // A failed cache write is only logged. The fresh data is still shown below.
                    try {
                        openFileOutput("cache_$key.json", Context.MODE_PRIVATE).bufferedWriter()
                            .use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // After measurement in half mode the banner is refreshed with the URLs that just
                // arrived. loadBannerImages skips this when real images are already present.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // 只有拿到的数据和缓存不同才刷新，免重复渲染
                if (fresh != cached) showList(fresh)
            } catch (e: Exception) {
                // Coroutine cancellation, for example when the activity is destroyed, is rethrown
                // so it is not mistaken for a network error.
                if (e is CancellationException) throw e
                // 没有缓存时失败也要关loading并提示
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl5Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /** 按期号排序后显示数据；数据为空时只关闭loading */
    private fun showList(list: List<PlData>) {
        // Sorted ascending by issue number, so takeLast in setupDisplay keeps the highest numbers
        // and the newest draw ends up in the last row.
        val sorted = list.sortedBy { it.issueNo }
        if (sorted.isEmpty()) {
            hideLoading()
            return
        }
        // 半屏Banner首次初始化
        if (isLayoutMeasured && displayConfig.screenMode == "half") {
            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                if (flipper.childCount == 0 || flipper.getChildAt(0).tag == "placeholder") loadBannerImages(flipper)
            }
        }
        // Before measurement the list is only stored. A second early call replaces the earlier
        // stored list.
        if (isLayoutMeasured) setupDisplay(sorted) else pendingData = sorted
        // 安排自动刷新
        AutoRefreshHelper.schedule(this, AutoRefreshHelper.LotteryType.PL) { loadData() }
    }

    // 显示loading覆盖层
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Derives every size from the measured content area. Title and bottom bars that have not been
     * laid out yet use fallback heights of 50, 56 and 66 dp.
     */
    private fun setupDisplay(allData: List<PlData>) {
        val density = resources.displayMetrics.density

        // 1. 标题
        val titleBarView = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val titleH = when {
            titleBarView.visibility != View.GONE -> {
                val h = titleBarView.height.takeIf { it > 0 } ?: (50 * density).toInt()
                h
            }
            fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE -> {
                val fh = fancyTitleBar.height.takeIf { it > 0 } ?: (56 * density).toInt()
                fh
            }
            else -> 0
        }

        // 2. 底栏高度
        val bottomBar = findViewById<View>(R.id.footerBar)
        val bottomH = (bottomBar.height.takeIf { it > 0 } ?: (66 * density).toInt())

        // 3. 图表可用高度（半屏模式需扣除Banner高度）
        val isHalfMode = displayConfig.screenMode == "half"
        val bannerH = if (isHalfMode) (realContentHeight * 0.35f).toInt() else 0
        // Example at density 1 with 1080 px of content in full mode: 1080 − 50 title − 66 footer
        // leaves 964 px for the chart.
        val chartAvailableH = realContentHeight - bannerH - titleH - bottomH

        // 4. 最小行高
        val minRowH = (MIN_ROW_HEIGHT_DP * density).toInt()

        // 5. 根据display_rows计算最大安全显示期数
        val maxSafeRows = resolveMaxDataRows(
            displayConfig.displayRows,
            chartAvailableH,
            minRowH,
            4,
            MAX_DISPLAY_ROWS
        )
        Log.d(TAG, "  安全期数: $maxSafeRows")

        // 6. 计算实际数据行（不超过安全期数）
        val dataRows = minOf(allData.size, maxSafeRows).coerceAtLeast(1)
        val displayData = allData.takeLast(dataRows)

        // 7. 均分行高：数据行 + Header两行 + 空行两行
        val headerRows = 2
        val maxBlankRows = 2
        // Example: 40 data rows plus 2 header rows plus 2 blank rows gives 44. 964 / 44 = 21 px
        // per row with 40 px left over.
        val totalRows = dataRows + headerRows + maxBlankRows
        val rowH = chartAvailableH / totalRows
        // 均分后剩余的像素加到Header上
        val remainder = chartAvailableH - totalRows * rowH

        // ===== 仅在真实尺寸测量后设置 =====
        val issueTextPx = rowH * 0.88f
        val headerTextPx = rowH * 0.7f

        // 8. 期号列：Header和列表统一
        val issueColW = (realContentWidth * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())

        // 9. 和尾跨列宽度
        val sumSpanColW = (realContentWidth * 0.03f).toInt()

        // 10. 计算数字格宽度
        val numberCellW = (realContentWidth - issueColW - sumSpanColW * 2) / 50f

        // 11. 记录尺寸
        cachedIssueColW = issueColW
        cachedSumSpanColW = sumSpanColW
        cachedCellW = numberCellW
        cachedCellTextPx = issueTextPx
        cachedRowH = rowH

        // The header gets the same column widths as the adapter's rows, so the digit columns line
        // up vertically with the data below.
        createHeader(headerTextPx, numberCellW, issueColW, sumSpanColW, rowH, remainder)

        // 12. RecyclerView
        val hotCold = calculateHotCold(displayData)
        // The callback repaints the line overlay whenever the adapter triggers it.
        recyclerView.adapter = Pl5Adapter(
            displayData,
            hotCold.hotDigits,
            hotCold.coldDigits,
            issueTextPx,
            numberCellW,
            rowH,
            cachedIssueColW,
            cachedSumSpanColW,
            displayConfig.showMissCount  // 传递遗漏显示配置
        ) { lineView.invalidate() }

        // 13. 数据框高度 = 行高 * (期数行数 + 空行数)
        val dataFrameH = rowH * (dataRows + maxBlankRows)
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        dataFrame.layoutParams = (dataFrame.layoutParams as LinearLayout.LayoutParams).apply {
            height = dataFrameH
            weight = 0f
        }
        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = dataFrameH
        (lineView.layoutParams as FrameLayout.LayoutParams).height = rowH * dataRows

        // 14. 定位+刷新
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // 15. 刷新底栏统计
        bottomBarHelper?.setup(displayData, rowH)

        // ✅ 全部完成，关闭loading提示
        hideLoading()

        Log.d(TAG, "✅ setupDisplay 完成: 数据${dataRows}行, 行高${rowH}px, 遗漏=${displayConfig.showMissCount}")
    }

    /**
     * blankH receives the leftover pixels from setupDisplay. Example: with rowH 21 and 40 px left
     * over, the header is 2 × 21 + 40 = 82 px tall, and the issue, sum and span cells span that
     * whole height.
     */
    private fun createHeader(issueTextPx: Float, numberCellW: Float, issueColW: Int, sumSpanColW: Int, rowH: Int, blankH: Int) {
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        val posRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        val numRow = findViewById<LinearLayout>(R.id.headerNumberRow)

        val headerH = rowH * 2 + blankH
        val lineColor = Color.parseColor("#CCCCCC")
        val headerBgColor = Color.parseColor("#333333")

        // 期号格：设置动态宽度和高度（与RecyclerView对齐）
        findViewById<TextView>(R.id.headerIssue).apply {
            val lp = layoutParams as LinearLayout.LayoutParams
            lp.width = issueColW
            lp.weight = 0f
            lp.height = headerH
            layoutParams = lp
            setTextSize(TypedValue.COMPLEX_UNIT_PX, issueTextPx)
        }

        // 和尾跨格：设置动态宽度和高度（与RecyclerView对齐）
        val headerSum = findViewById<View>(R.id.headerSum)
        val headerSpan = findViewById<View>(R.id.headerSpan)

        headerSum.layoutParams = (headerSum.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColW
            weight = 0f
            height = headerH
        }
        // Two stacked layers with the top one inset by 1 px on the left, so a 1 px strip of the
        // dark bottom layer shows as a left divider next to the white, grey-stroked cell.
        headerSum.background = LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(headerBgColor) },
            GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, lineColor) }
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }

        headerSpan.layoutParams = (headerSpan.layoutParams as LinearLayout.LayoutParams).apply {
            width = sumSpanColW
            weight = 0f
            height = headerH
        }
        headerSpan.background = LayerDrawable(arrayOf(
            GradientDrawable().apply { setColor(headerBgColor) },
            GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, lineColor) }
        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }

        // 位置行含剩余高度，号码行为一个行高
        posRow.layoutParams = (posRow.layoutParams as LinearLayout.LayoutParams).apply { height = rowH + blankH }
        numRow.layoutParams = (numRow.layoutParams as LinearLayout.LayoutParams).apply { height = rowH }

        // 数字格：5列 × 10格
        listOf(R.id.headerWan, R.id.headerQian, R.id.headerBai, R.id.headerShi, R.id.headerGe).forEachIndexed { i, id ->
            val lay = findViewById<LinearLayout>(id)
            // Old cells are removed first because setupDisplay runs again on every data refresh.
            // Without this each refresh would append another ten cells per group.
            lay.removeAllViews()
            val posColor = POSITION_COLORS[i]
            val bgColor = Pl5Adapter.POSITION_BG_COLORS[i]
            for (digit in 0..9) {
                val tv = TextView(this@Pl5Activity)
                // Width 0 with weight 1 splits each group evenly into ten cells, whatever pixel
                // width the group receives.
                tv.layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                tv.gravity = Gravity.CENTER
                tv.text = digit.toString()
                tv.setTextColor(posColor)
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, issueTextPx)
                tv.setTypeface(null, Typeface.NORMAL)
                // 禁用字体内边距和padding，精确控制高度
                tv.maxLines = 1
                tv.includeFontPadding = false
                tv.setPadding(0, 0, 0, 0)
                tv.background = GradientDrawable().apply {
                    setColor(bgColor)
                    setStroke(1, lineColor)
                }.let { bg ->
                    // 0格（digit==0）左侧叠加深色分隔线
                    if (digit == 0) {
                        LayerDrawable(arrayOf(
                            GradientDrawable().apply { setColor(headerBgColor) },
                            bg
                        )).apply { setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0) }
                    } else {
                        bg
                    }
                }
                lay.addView(tv)
            }
        }

        // headerContainer禁用weight，使用计算好的固定高度
        headerContainer.layoutParams = (headerContainer.layoutParams as LinearLayout.LayoutParams).apply {
            height = headerH
            weight = 0f
        }
    }

    /**
     * Counts how often each digit appears at each of the five positions and where it last
     * appeared. Each item must have at least five numbers, each 0 to 9, or the array indexing
     * fails.
     */
    private fun calculateHotCold(data: List<PlData>): HotColdNumbers {
        val numberMissCount = Array(5) { IntArray(10) }
        // The last index starts at −1, so a digit that never appears sorts as the oldest in the
        // tie-breaks below.
        val numberLastIndex = Array(5) { IntArray(10) { -1 } }
        data.forEachIndexed { index, item ->
            for (i in 0 until 5) {
                val num = item.numbers[i]
                numberMissCount[i][num]++
                numberLastIndex[i][num] = index
            }
        }
        // 热号：出现次数最多，次数相同取最后出现位置最新的
        val hotDigits = IntArray(5) { i ->
            (0..9).sortedWith(compareByDescending<Int> { numberMissCount[i][it] }
                .thenByDescending { numberLastIndex[i][it] })[0]
        }
        // 冷号：出现次数最少，次数相同取最后出现位置最早的
        val coldDigits = IntArray(5) { i ->
            (0..9).sortedWith(compareBy<Int> { numberMissCount[i][it] }
                .thenBy { numberLastIndex[i][it] })[0]
        }
        return HotColdNumbers(hotDigits, coldDigits)
    }

    /**
     * The arrays are indexed by position 0 to 4 and hold one digit each. Equality between two
     * instances compares the arrays by reference.
     */
    data class HotColdNumbers(val hotDigits: IntArray, val coldDigits: IntArray)
}
