/*
 * Shows a full-screen trend chart for the "pl" lottery: the latest draws as rows, five digit
 * positions, a sum and span column, and lines connecting the drawn digits. The activity first
 * checks the license, then binds views and waits for the first global layout of contentLayout to
 * learn its real size, because every row height, column width and font size derives from it. Data
 * comes from a local JSON cache first and then from the network. Each result goes through
 * applyData, which is held in pendingData until the layout is measured and then sizes the header,
 * adapter and line view together. A banner is shown only in half-screen mode, and an auto-refresh
 * reruns loadData after each successful render.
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
import com.example.zoushitu.adapter.Pl35Style4Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style4LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl35Style4Activity : BaseLotteryActivity() {

    /**
     * Forms the cache file name in loadData, so the cache lives in "cache_pl.json" in app-private
     * storage.
     */
    override val lotteryKey = "pl"

    companion object {
        private const val TAG = "Pl35Activity4"
        /**
         * The key sent to the network request; it is kept separate from lotteryKey even though
         * both hold "pl".
         */
        private const val LOTTERY_KEY = "pl"
    }

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Main-looper handler; all of its pending callbacks are dropped in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Resolved on first use, which is the first network request inside loadData.
     */
    private val deviceCode by lazy { DeviceUtil.getDeviceCode(this) }

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style4LineView
    private lateinit var tvDate: TextView
    private lateinit var adapter: Pl35Style4Adapter

    /**
     * Banner URLs read by reflection from the network response; null until a request succeeds, and
     * reset to null if the field cannot be read.
     */
    private var bannerImgs: List<String>? = null

    private var bottomBarHelper: Pl35BottomBarHelper? = null

    // 样式4表头
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout

    /**
     * Thin light stroke for ordinary header cells; the dark colour below is drawn as a 1px left
     * edge that separates column groups.
     */
    private val colorGrid     = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    // 真实内容区尺寸（取自 contentLayout）
    private var realContentWidth  = 0
    /**
     * Zero until the first global layout with a non-zero size; applyData divides this space, so it
     * must not run before isLayoutMeasured is true.
     */
    private var realContentHeight = 0
    private var isLayoutMeasured  = false
    private var isAdapterReady = false
    /**
     * Holds the latest list that arrived before measurement; the layout listener replays it once
     * and then clears it, so only the newest list is kept.
     */
    private var pendingData: List<PlData>? = null
    private var lastConfigSnapshot: DisplayConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no license, or one whose status is not "active", the activity closes before any
        // view is inflated.
        if (!checkAuth()) {
            finish()
            return
        }
        
        // 全屏并保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        setContentView(R.layout.activity_pl35_style4)
        setupQrOverlay()
        
        // 初始化配置快照，用于检测配置变化
        lastConfigSnapshot = displayConfig.copy()
        
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until applyData finishes or loadData finds no data or hits an error
        // with no cache.
        showLoading("数据加载中…")
        bindViews()
        initRecyclerView()
        applyTitleConfig()
        applyRecommendConfig()
        loadData()
    }

    /**
     * Returns true only when the stored license exists and its status is exactly "active";
     * otherwise it shows a long toast and returns false.
     */
    private fun checkAuth(): Boolean {
        val licenseInfo = AuthManager.getLocalLicense(this)
        val isValid = licenseInfo?.status == "active"
        if (!isValid) {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        }
        return isValid
    }


    private fun bindViews() {
        recyclerView          = findViewById(R.id.recyclerView)
        lineView              = findViewById(R.id.lineView)
        tvDate                = findViewById(R.id.tvDate)
        h2LotteryNums         = findViewById(R.id.h2_lottery_nums)
        h2DistNums            = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums            = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums            = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums            = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums            = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums            = findViewById(R.id.h2_pos5_nums)
    }

    // ==================== 样式4表头初始化 ====================
    private fun initHeader(fontSizePx: Float, w1: Int, w2: Int, w3: Int) {
        // Header text is 6dp smaller than the cell font but never below 6dp; at density 2 with a
        // 40px font this gives 40 - 12 = 28px.
        val pad = 6f * resources.displayMetrics.density
        val textSize = (fontSizePx - pad).coerceAtLeast(pad)

        findViewById<View>(R.id.headerIssue)?.let { ll ->
            (ll.layoutParams as? LinearLayout.LayoutParams)?.apply { width = w1; weight = 0f }
            (ll as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }
        (findViewById<View>(R.id.headerLotteryContainer)?.layoutParams as? LinearLayout.LayoutParams)
            ?.apply { width = w2; weight = 0f }
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        (findViewById<View>(R.id.headerDistContainer)?.layoutParams as? LinearLayout.LayoutParams)
            ?.apply { width = 0; weight = 1f }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

        
        // 和值/跨度 单元格：固定宽度 + 深色左边框，和其他单元格统一
        listOf(R.id.headerSum, R.id.headerSpan).forEach { id ->
            findViewById<View>(id)?.let { tv ->
                (tv.layoutParams as? LinearLayout.LayoutParams)?.apply { width = w3; weight = 0f }
                // Two layers: a dark base and a white stroked layer inset 1px from the left, so
                // only a 1px dark stripe shows on the left edge.
                val left = GradientDrawable().apply { setColor(colorGridDark) }
                val right = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }
                tv.background = LayerDrawable(arrayOf(left, right)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
                (tv as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            }
        }
        // The five position groups and the distribution group share the leftover width by equal
        // weight, which matches the 60 equal cells the adapter gets as cellWidthPx.
        listOf(R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container,
            R.id.headerPos4Container, R.id.headerPos5Container).forEach { id ->
            (findViewById<View>(id)?.layoutParams as? LinearLayout.LayoutParams)
                ?.apply { width = 0; weight = 1f }
        }
        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label,
            R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // 采号行：1-5，白底，前三个红字、后两个蓝字
        h2LotteryNums.removeAllViews()
        // Removing the old cells first lets applyData call this again on every refresh without
        // piling up duplicates; only the first cell of each row gets the dark left edge.
        for (i in 0 until 5) {
            val textColor = if (i < 3) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
            h2LotteryNums.addView(makeHeaderCell("${i + 1}", textColor, Color.WHITE, textSize, darkLeft = i == 0))
        }

        // 分布行：0-9，紫色文字+浅紫背景
        h2DistNums.removeAllViews()
        for (i in 0 until 10) {
            h2DistNums.addView(makeHeaderCell("$i", Color.parseColor("#7B1FA2"), Color.parseColor("#F3E5F5"), textSize, darkLeft = i == 0))
        }

        // 各位置行：0-9，前三位红色、后两位蓝色
        val colors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#1976D2"),
        )
        val bgColors = intArrayOf(
            Color.parseColor("#FFEBEE"),
            Color.parseColor("#FFEBEE"),
            Color.parseColor("#FFEBEE"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#E3F2FD"),
        )
        // The colour arrays are indexed by position, so the first three positions use the first
        // colour pair and the last two use the second pair.
        listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)
            .forEachIndexed { col, row ->
                row.removeAllViews()
                for (i in 0 until 10) {
                    row.addView(makeHeaderCell("$i", colors[col], bgColors[col], textSize, darkLeft = i == 0))
                }
            }
    }

    private fun applyTitleConfig() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // Any value other than "none" or "fancy" falls back to the default title bar with its own
        // clock text view.
        when (displayConfig.titleStyle) {
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                // 更新当前样式信息
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式4"
                // 使用ClockTextHelper
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            else -> {
                // "default"
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                // The job returned by ClockTextHelper.start is handed to setClockJob.
                setClockJob(ClockTextHelper.start(this,tvDate))
            }
        }
    }

    private fun applyRecommendConfig() {
        val recommendRow = findViewById<View>(R.id.recommendRow)
        recommendRow?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Each cell takes an equal share of its row's width through weight 1 and zero width; darkLeft
     * swaps the plain stroked background for the same two-layer left-stripe drawable used in
     * initHeader.
     */
    private fun makeHeaderCell(text: String, textColor: Int, bgColor: Int, textSize: Float, darkLeft: Boolean = false): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            this.gravity = Gravity.CENTER
            this.setTextColor(textColor)
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            this.setTypeface(null, Typeface.NORMAL)
            setIncludeFontPadding(false)
            val normal = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, colorGrid)
            }
            background = if (darkLeft) {
                val dark = GradientDrawable().apply { setColor(colorGridDark) }
                LayerDrawable(arrayOf(dark, normal)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else normal
        }
    }

    private fun initRecyclerView() {
        // Vertical scrolling is turned off so the list always shows exactly the rows that
        // applyData sized to fit the screen.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)

        val contentView = findViewById<LinearLayout>(R.id.contentLayout)

        // 监听内容区尺寸变化
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentView.width
                val h = contentView.height
                // Early layout passes can report zero size; the listener is removed only after a
                // non-zero measurement, so the stored size is taken once and never updated later.
                if (w > 0 && h > 0) {
                    contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    isLayoutMeasured  = true
                    
                    // 🔥 在内容区测量完成后再应用 banner 配置
                    applyBannerConfig()

                    // The banner is sized before the stashed data is applied because applyData
                    // subtracts the same 35% banner height from the content height.
                    isAdapterReady = true
                    pendingData?.let { data ->
                        applyData(data)
                        pendingData = null
                    }
                }
            }
        })

        // The line view draws over the rows, so it is redrawn on any scroll offset change to keep
        // its lines aligned.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // Created here so that applyData can pass it the full data list on every refresh.
        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    // ==================== Banner配置 ====================
    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        // In half mode the banner takes 35% of the measured content height, e.g. 1080px gives
        // 378px; applyData uses the same factor and both places must stay in sync.
        if (displayConfig.screenMode == "half") {
            // 🔥 直接使用已计算的 realContentHeight
            val bannerHeight = (realContentHeight * 0.35f).toInt()

            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerHeight
                weight = 0f
            }
            bannerFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // Images often arrive only with the network response, after this runs; loadData then
            // retries loading once the URLs are known.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            bannerFlipper.layoutParams = (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }

    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${bannerFlipper.childCount}")

        // With no URLs, a single dark placeholder view is added, but only if the flipper is still
        // empty.
        if (imgs.isNullOrEmpty()) {
            if (bannerFlipper.childCount == 0) {
                val imageView = ImageView(this).apply {
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                bannerFlipper.addView(imageView)
            }
            return
        }

        // 如果已经加载过，不再重复加载
        if (bannerFlipper.childCount > 0) {
            // Once any child exists, later calls return here, so the repeated calls from loadData
            // never add the images twice.
            Log.d(TAG, "Banner已加载，跳过")
            return
        }

        // Each URL gets its own full-size, center-cropped ImageView, loaded asynchronously by
        // Glide with colour placeholders for loading and errors.
        imgs.forEach { url ->
            val imageView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            bannerFlipper.addView(imageView)
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $url")
        }

        // 启动轮播
        if (bannerFlipper.childCount > 1) {
            // Rotation with a fade every 4000ms starts only when there are at least two images; a
            // single image just stays in place.
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    // ==================== applyData（核心） ====================
    private fun applyData(allData: List<PlData>) {
        // Called before measurement, the list is stashed and replayed by the layout listener,
        // which also covers the network result arriving first.
        if (!isLayoutMeasured) {
            Log.w(TAG, "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }

        val dp = resources.displayMetrics.density
        // Banner, title and footer heights are subtracted from the measured content height to get
        // the height left for the table.
        val bannerHeight = if (displayConfig.screenMode == "half")
            (realContentHeight * 0.35f).toInt()
        else 0

        // 实时获取标题栏高度
        val titleHeight = when (displayConfig.titleStyle) {
            "none" -> 0
            "fancy" -> {
                val fancyBar = findViewById<View>(R.id.fancyTitleBar)
                // Before the bar is laid out its height reads 0, so fixed fallbacks are used: 56dp
                // for the fancy bar, 50dp for the default bar and 48dp for the footer.
                if (fancyBar != null && fancyBar.height > 0) fancyBar.height else (56 * dp).toInt()
            }
            else -> {
                val titleBar = findViewById<View>(R.id.titleBar)
                if (titleBar != null && titleBar.height > 0) titleBar.height else (50 * dp).toInt()
            }
        }

        // 底部栏高度
        val footerView = findViewById<View>(R.id.footerBar)
        val footerHeight = if (footerView != null && footerView.height > 0) footerView.height else (48 * dp).toInt()

        // 主内容区可用高度
        val contentH = realContentHeight - bannerHeight - titleHeight - footerHeight

        // A positive configured row count wins; otherwise rows are fitted at 26dp each, less four
        // rows for the two header rows and two extra rows in the data frame, capped at 35.
        val displayRows = if (displayConfig.displayRows > 0) {
            displayConfig.displayRows
        } else {
            // For contentH 1000 at density 2 this is 1000 / 52 = 19, minus 4 = 15 rows.
            val fitRows = (contentH / (26 * dp).toInt()) - 4
            fitRows.coerceAtMost(35)
        }

        // Clamped to the data size and to at least 1, so a tiny screen or a negative fit still
        // shows one row; the newest draws are kept because the list is sorted by issue number.
        val dataCount = allData.size.coerceAtMost(displayRows).coerceAtLeast(1)
        val data = allData.takeLast(dataCount)

        // For contentH 1000 and 30 rows: 34 rows give cellH 29 and a remainder of 14, so the
        // header gets 72px and the data frame 928px, filling exactly 1000px.
        val totalVisibleRows = dataCount + 4
        val cellH = contentH / totalVisibleRows
        val remainder = contentH - cellH * totalVisibleRows

        findViewById<View>(R.id.headerLayout)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // The remainder is added to the header, so the rows below all keep the same height
                // as the cells the adapter draws.
                height = cellH * 2 + remainder
                weight = 0f
            }
            requestLayout()
        }

        // The data frame holds the draw rows plus two more cell heights, which together with the
        // two header rows makes up the four reserved rows.
        val displayedH = cellH * (dataCount + 2)
        findViewById<View>(R.id.dataFrame)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                height = displayedH
                weight = 0f
            }
            requestLayout()
        }

        // The new height is applied only when the list sits in a FrameLayout; other parent types
        // keep their existing size.
        recyclerView.layoutParams?.let { lp ->
            (lp as? FrameLayout.LayoutParams)?.apply { height = displayedH }?.let {
                recyclerView.layoutParams = it
            }
        }

        // 计算列宽
        val w1 = (realContentWidth * 2.5f / 65.5f).toInt()
        val w2 = (realContentWidth * 5.0f / 65.5f).toInt()
        val w3 = (realContentWidth * 2.0f / 65.5f).toInt()
        // The width is split into 65.5 units: 2.5 for the issue, 5 for the drawn numbers and 2
        // each for sum and span, with the rest shared by 60 digit cells. At 1310px: 50 + 100 + 80
        // = 230 used, and (1310 - 230) / 60 = 18.0px per cell.
        val usedW = w1 + w2 + w3 * 2
        val w4 = (realContentWidth - usedW) / 60f
        // The font size is 92% of the row height; initHeader shrinks it again for the header.
        val fontSize = cellH * 0.92f
        val sumCellW = w3

        // A new adapter is built on every call because the cell sizes may change; its callback
        // redraws the line view after the adapter changes.
        adapter = Pl35Style4Adapter(
            context    = this,
            cellTextSizePx = fontSize,
            cellWidthPx = w4,
            rowHeightPx = cellH,
            issueColumnWidthPx = w1,
            numContainerWidthPx = w2,
            sumSpanColumnWidthPx = sumCellW,
            showMissCount = displayConfig.showMissCount,
        ) { lineView.invalidate() }

        recyclerView.adapter = adapter
        // The line view reads row positions from the RecyclerView, so it is attached before the
        // list is submitted.
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true
        initHeader(fontSize, w1, w2, w3)

        // Hot and cold digits are counted over the whole list, not only the rows shown.
        val hotNums  = computeHotCold(allData, true)
        val coldNums = computeHotCold(allData, false)
        adapter.setHotCold(hotNums, coldNums)
        adapter.submitList(data)
        lineView.setData(data)
        // Posted so the lines are redrawn after the RecyclerView has laid out the new rows.
        recyclerView.post { lineView.invalidate() }
        bottomBarHelper?.setup(allData)
        // The overlay fades out on the UI thread once the first render is done.
        runOnUiThread { hideLoading() }
    }



    private fun loadData() {
        // A cached list is shown first for a fast start, and a network fetch follows in the same
        // coroutine.
        val cacheFile = "cache_$lotteryKey.json"

        lifecycleScope.launch {
            val gson = Gson()

            // Step 1: 尝试读取本地缓存
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                // A missing or unreadable cache file, or JSON that fails to parse, turns into null
                // and is treated like having no cache.
                try {
                    openFileInput(cacheFile).bufferedReader().use { it.readText() }.let { json ->
                        val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                        gson.fromJson<List<PlData>>(json, type)
                    }
                } catch (_: Exception) { null }
            }

            // An empty cached list only hides the overlay and schedules no refresh.
            if (cached != null) {
                val data = cached.sortedBy { it.issueNo }
                if (data.isEmpty()) hideLoading()
                else {
                    // If the layout was measured before the banner URLs were known, this is the
                    // chance to fill the banner while the flipper is still empty.
                    if (isLayoutMeasured && displayConfig.screenMode == "half" && !bannerImgs.isNullOrEmpty()) {
                        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                        if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                            loadBannerImages(bannerFlipper)
                        }
                    }
                    if (isLayoutMeasured) {
                        applyData(data)
                    } else {
                        pendingData = data
                    }
                    // Each render schedules the next reload through AutoRefreshHelper, which calls
                    // this same method again.
                    AutoRefreshHelper.schedule(this@Pl35Style4Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            }

            // Step 2: 请求网络数据
            try {
                val response = withContext(Dispatchers.IO) {
                    // Asks for 50 draws for this device; the banner list is read from a field of
                    // the response named "imgs", because only the list property is used directly.
                    LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50).also { res ->
                        try {
                            // Reflection is used to read a field that is not exposed; any failure,
                            // including a missing field, leaves bannerImgs null.
                            res.javaClass.getDeclaredField("imgs").apply {
                                isAccessible = true
                                @Suppress("UNCHECKED_CAST")
                                bannerImgs = get(res) as? List<String>
                            }
                        } catch (_: Exception) { bannerImgs = null }
                    }.list
                }

                try {
                    // The cache is written before the fetched list is shown. If the write fails,
                    // it is logged and the fetched list is still displayed.
                    withContext(Dispatchers.IO) { openFileOutput(cacheFile, MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(response)) } }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "缓存写入失败", e)
                }
                // Fills the banner from the new URLs only if the flipper has no children yet, so a
                // banner already showing is not rebuilt.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }

                try {
                    // Compared with == against the cached list; when they are equal nothing is
                    // redrawn and no second refresh is scheduled, because the cached path already
                    // did both.
                    if (response != cached) {
                        val data = response.sortedBy { it.issueNo }
                        if (data.isEmpty()) hideLoading()
                        else {
                            if (isLayoutMeasured) {
                                applyData(data)
                            } else {
                                pendingData = data
                            }
                            AutoRefreshHelper.schedule(this@Pl35Style4Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                        }
                    }
                } catch (e: Exception) {
                    // An error while rendering shows a toast only when there was no cache;
                    // otherwise the cached view stays on screen without a message.
                    if (cached == null) {
                        hideLoading()
                        Toast.makeText(this@Pl35Style4Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                // Cancellation is rethrown so that ending the lifecycle scope stops the coroutine
                // instead of being reported as a network error.
                if (e is kotlinx.coroutines.CancellationException) throw e
                if (cached == null) {
                    hideLoading()
                    Toast.makeText(this@Pl35Style4Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    /**
     * For each of the five positions it counts how often each digit appears and picks the most or
     * least frequent one. It expects every number to be between 0 and 9, and draws with fewer than
     * five numbers skip the missing positions.
     */
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        return (0..4).map { pos ->
            val counts = IntArray(10)
            data.forEach { item ->
                if (item.numbers.size > pos) counts[item.numbers[pos]]++
            }
            // On a tie the lowest digit wins, so counts of [3, 5, 5, ...] give 1 as hot; an empty
            // list gives 0 for both hot and cold.
            if (isHot) counts.indices.maxByOrNull { counts[it] } ?: 0
            else       counts.indices.minByOrNull { counts[it] } ?: 9
        }
    }

    /**
     * Releases the bottom bar, drops pending handler callbacks and cancels the auto-refresh so
     * that loadData is not called again after destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    /**
     * Makes the overlay visible with the given hint; it assumes hideLoading has already restored
     * full alpha.
     */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Fades out over 300ms, then hides the overlay and restores alpha to 1, so a later showLoading
     * shows it fully opaque.
     */
    private fun hideLoading() {
        loadingOverlay?.run {
            animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    visibility = View.GONE
                    alpha = 1f
                }
                .start()
        }
    }
}
