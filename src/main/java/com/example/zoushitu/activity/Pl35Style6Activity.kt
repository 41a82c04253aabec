/*
 * Shows a full-screen lottery trend chart that first paints cached draw data and then replaces it
 * with a fresh download. onCreate checks the license and binds views, then starts loadData, while
 * a one-shot global-layout listener records the content size. Data that arrives before that size
 * is known waits in pendingData, and the listener hands it to applyData. applyData turns the
 * measured height into a row count and row height, trims the data to fit and rebuilds the adapter,
 * header cells, line overlay and bottom bar. The auto-refresh callback calls loadData again, so
 * the same path repeats on each refresh.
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
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Style6Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style6LineView

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The chart never scrolls, so every layout size comes from the measured content area and the
 * configured title, banner and row settings.
 */
class Pl35Style6Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl35Activity6"
        /**
         * The same key gives lotteryKey, the cache file name and the lottery argument of the
         * network request.
         */
        private const val LOTTERY_KEY = "pl"
    }

    override val lotteryKey: String get() = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style6LineView
    private lateinit var tvDate: TextView

    // 表头区域
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pl3PatternNums: LinearLayout
    private lateinit var h2Pl3SpanNums: LinearLayout
    private lateinit var h2Pl5DistNums: LinearLayout
    private lateinit var h2Pl5SpanNums: LinearLayout
    private lateinit var h2SumTailNums: LinearLayout

    private lateinit var adapter: Pl35Style6Adapter
    /**
     * This is computed on first use, which happens inside the network call on the IO dispatcher.
     */
    private val deviceCode: String by lazy { DeviceUtil.getDeviceCode(this) }

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var bottomBarHelper: Pl35BottomBarHelper? = null

    /**
     * Both stay 0 until the global-layout listener sees a non-zero content size, and applyData
     * reads them for all its height and width math.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var bannerImgs: List<String>? = null
    /**
     * This is set to true once the layout is measured, but applyData does not check it; it only
     * checks isLayoutMeasured.
     */
    var isAdapterReady = false
    var isLayoutMeasured = false
    /**
     * This holds the newest sorted list that arrived before measurement. Only the last arrival is
     * kept, and it is cleared once it has been applied.
     */
    var pendingData: List<PlData>? = null

    /**
     * These are the light cell border and the dark strip drawn as a group's left edge in the
     * header backgrounds.
     */
    private val colorGrid        = Color.parseColor("#E8E8E8")
    private val colorGridDark    = Color.parseColor("#333333")

    // 初始配置快照
    private var lastConfigSnapshot: DisplayConfig? = null

    /**
     * This handler is bound to the main looper, and onDestroy clears all of its callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())



    /**
     * The order matters here: bindViews must run before initRecyclerView and applyTitleConfig,
     * because both use the lateinit views. loadData runs last, so any result finds the views and
     * the layout listener already in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ✅ 鉴权检查
        if (!checkAuth()) {
            // With no valid license the activity ends before any layout is set, so none of the
            // views or helpers exist.
            finish()
            return
        }

        // 全屏并保持屏幕常亮
        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // setupQrOverlay runs right after the layout is set, and it comes from the base class.
        setContentView(R.layout.activity_pl35_style6)
        setupQrOverlay()

        // 记录初始配置快照
        lastConfigSnapshot = getDisplayConfig().copy()

        // These two views are found before showLoading, which uses safe calls and would do nothing
        // without them.
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")
        // These are lateinit, so any code that touches them before this call would throw.
        bindViews()
        initRecyclerView()
        applyTitleConfig()
        applyRecommendConfig()
        // This starts the coroutine that reads the cache and the network; its results go through
        // pendingData if the layout has not been measured yet.
        loadData()

    }

    // ─── 标题栏配置 ───────────────────────────────────────────────

    private fun applyTitleConfig() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val titleStyle    = getDisplayConfig().titleStyle

        // "fancy" shows the fancy bar with its own clock text, and "none" hides both bars and
        // starts no clock. Any other value, including an unknown one, falls back to the standard
        // bar.
        when (titleStyle) {
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式6"
                // The job returned by the clock helper goes to the base class through setClockJob.
                setClockJob(ClockTextHelper.start(this, findViewById<TextView>(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> {
                titleBar?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                // The standard bar's clock writes into tvDate, so this branch relies on bindViews
                // having run.
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    // ─── 推荐栏配置 ───────────────────────────────────────────────

    private fun applyRecommendConfig() {
        // This only switches visibility; none of the height math in applyData accounts for this
        // row.
        findViewById<View>(R.id.recommendRow)?.visibility =
            if (getDisplayConfig().showRecommend) View.VISIBLE else View.GONE
    }

    // ✅ 鉴权检查
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing license and any status other than "active" are treated the same: a long toast,
        // then false.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ─── 绑定视图 ────────────────────────────────────────────────

    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)
        tvDate       = findViewById(R.id.tvDate)


        // These are the second-row containers whose child cells initHeader rebuilds on every call.
        h2LotteryNums     = findViewById(R.id.h2_lottery_nums)
        h2DistNums        = findViewById(R.id.h2_dist_nums)
        h2Pl3PatternNums  = findViewById(R.id.h2_pl3pattern_nums)
        h2Pl3SpanNums     = findViewById(R.id.h2_pl3span_nums)
        h2Pl5DistNums     = findViewById(R.id.h2_pl5dist_nums)
        h2Pl5SpanNums     = findViewById(R.id.h2_pl5span_nums)
        h2SumTailNums     = findViewById(R.id.h2_sumtail_nums)
    }

    // ─── 初始化 header ───────────────────────────────────────────

    private fun initHeader(textSizePx: Float, issueW: Int, numContainerW: Int, sumSpanW: Int) {
        // The header text is 6dp smaller than the row text but never below 6dp. For example, at
        // density 2 the floor is 12px, so a 23px row text gives 12px and a 40px row text gives
        // 28px.
        val minPx   = 6f * resources.displayMetrics.density
        val headerSizePx = (textSizePx - minPx).coerceAtLeast(minPx)

        // 期号
        findViewById<View>(R.id.headerIssue)?.let {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = issueW; weight = 0f }
            if (it is TextView) it.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)
        }

        // 开奖号码标签
        findViewById<View>(R.id.headerLotteryContainer)?.let {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = numContainerW; weight = 0f }
        }
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)


        // 中间走势图标签
        findViewById<View>(R.id.headerDistContainer)?.let {
            (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
        }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)

        // 右侧固定列：PL3 与 PL5 的和值/跨度/大小/奇偶
        val rightStaticIds = listOf(
            R.id.headerSum, R.id.headerSpan,
            R.id.headerPl3SmallBig, R.id.headerPl3OddEven,
            R.id.headerPl5Sum, R.id.headerPl5Span,
            R.id.headerPl5SmallBig, R.id.headerPl5OddEven
        )
        // IDs missing from the layout are skipped. Each present column gets the fixed sum width
        // and a fresh layered background, so repeated calls replace the drawables rather than
        // stacking them.
        for (id in rightStaticIds) {
            val v = findViewById<View>(id) ?: continue
            (v.layoutParams as? LinearLayout.LayoutParams)?.apply { width = sumSpanW; weight = 0f }

            // 深灰底 + 带浅灰边框的白色前景
            val dark = GradientDrawable().apply {
                setColor(colorGridDark)
            }
            val light = GradientDrawable().apply {
                setColor(Color.WHITE)
                setStroke(1, colorGrid)
            }
            v.background = LayerDrawable(arrayOf(dark, light)).apply {
                setLayerInset(0, 0, 0, 0, 0)   // 深灰满格
                setLayerInset(1, 1, 0, 0, 0)   // 白色左偏移1px（深灰露出当左边线）
            }

            if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)
        }

        // 分类子标签（weight=1）
        val classIds = listOf(
            R.id.headerPl3PatternContainer, R.id.headerPl3SpanContainer,
            R.id.headerPl5DistContainer, R.id.headerPl5SpanContainer,
            R.id.headerSumTailContainer
        )
        for (id in classIds) {
            findViewById<View>(id)?.let {
                (it.layoutParams as? LinearLayout.LayoutParams)?.apply { width = 0; weight = 1f }
            }
        }

        // 分类标签文字大小
        val labelIds = listOf(
            R.id.h1_pl3pattern_label, R.id.h1_pl3span_label,
            R.id.h1_pl5dist_label, R.id.h1_pl5span_label,
            R.id.h1_sumtail_label
        )
        for (id in labelIds) {
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerSizePx)
        }

        // 号码子 header
        h2LotteryNums.removeAllViews()
        // Each group is cleared before it is refilled, because applyData calls this again on every
        // data update and the cells would otherwise pile up.
        for (i in 0 until 5) {
            val tv = makeHeaderCell((i+1).toString(), Color.parseColor("#333333"), Color.WHITE, headerSizePx, darkLeft = (i==0))
            h2LotteryNums.addView(tv)
        }

        h2DistNums.removeAllViews()
        for (k in 0..9) {
            val bgColor = Color.parseColor("#E3F2FD")
            val tv = makeHeaderCell("$k", Color.parseColor("#1565C0"), bgColor, headerSizePx, darkLeft = (k==0))
            h2DistNums.addView(tv)
        }

        h2Pl3PatternNums.removeAllViews()
        // The three labels line up by index with the three colors, and they use 85% of the header
        // size, because two-character text must fit the same cell width.
        val patterns = listOf("组6", "组3", "豹子")
        val patternColors = listOf(Color.parseColor("#388E3C"), Color.parseColor("#E65100"), Color.parseColor("#D32F2F"))
        for (i in patterns.indices) {
            val tv = makeHeaderCell(patterns[i], patternColors[i], Color.WHITE, headerSizePx * 0.85f, darkLeft = (i==0))
            h2Pl3PatternNums.addView(tv)
        }

        h2Pl3SpanNums.removeAllViews()
        for (k in 0..9) {
            val tv = makeHeaderCell("$k", Color.parseColor("#1565C0"), Color.parseColor("#E3F2FD"), headerSizePx, darkLeft = (k==0))
            h2Pl3SpanNums.addView(tv)
        }

        h2Pl5DistNums.removeAllViews()
        for (k in 0..9) {
            val tv = makeHeaderCell("$k", Color.parseColor("#D32F2F"), Color.parseColor("#FFEBEE"), headerSizePx, darkLeft = (k==0))
            h2Pl5DistNums.addView(tv)
        }

        h2Pl5SpanNums.removeAllViews()
        for (k in 0..9) {
            val tv = makeHeaderCell("$k", Color.parseColor("#7B1FA2"), Color.parseColor("#F3E5F5"), headerSizePx, darkLeft = (k==0))
            h2Pl5SpanNums.addView(tv)
        }

        h2SumTailNums.removeAllViews()
        for (k in 0..9) {
            val tv = makeHeaderCell("$k", Color.parseColor("#E65100"), Color.parseColor("#FBE9E7"), headerSizePx, darkLeft = (k==0))
            h2SumTailNums.addView(tv)
        }
    }

    /**
     * Every cell takes an equal weight share of its container's width. darkLeft gives the first
     * cell of a group a dark 1px left line that marks the group boundary.
     */
    private fun makeHeaderCell(text: String, color: Int, bgColor: Int, textSize: Float, darkLeft: Boolean = false): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = text
            gravity = Gravity.CENTER
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface(null, Typeface.NORMAL)
            includeFontPadding = false
            maxLines = 1
            isSingleLine = true
            // This is the same two-layer trick used for the right-hand columns: the inset light
            // layer leaves a 1px dark strip on the left.
            background = if (darkLeft) {
                val dark = GradientDrawable().apply { setColor(colorGridDark) }
                val light = GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
                LayerDrawable(arrayOf(dark, light)).apply {
                    setLayerInset(0, 0, 0, 0, 0)
                    setLayerInset(1, 1, 0, 0, 0)
                }
            } else {
                GradientDrawable().apply { setColor(bgColor); setStroke(1, colorGrid) }
            }
        }
    }

    // ─── 初始化 RecyclerView ──────────────────────────────────────

    private fun initRecyclerView() {
        // Vertical scrolling is turned off because applyData trims the data to exactly the rows
        // that fit.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)

        // 拿到布局尺寸后设置 adapter + 恢复后台数据
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // The real size is only known after the first layout pass. Until then applyData parks its
        // data in pendingData, and this listener applies it.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width
                val h = contentLayout.height
                if (w > 0 && h > 0) {
                    // The listener removes itself on the first pass with a positive size, so the
                    // banner setup and the flush of pending data run once.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w
                    realContentHeight = h
                    isLayoutMeasured = true

                    // ★ 先应用 Banner 高度
                    applyBannerConfig()

                    // isLayoutMeasured is already true at this point, so the applyData call below
                    // goes straight through instead of parking the data again.
                    isAdapterReady = true
                    pendingData?.let { data ->
                        applyData(data)
                        pendingData = null
                    }
                }
            }
        })

        // The line overlay is drawn from the RecyclerView's child positions, so it is redrawn
        // whenever the list moves.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        // ✅ 初始化底部栏管理器
        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }


    // ─── 应用 Banner 配置 ─────────────────────────────────────────

    fun applyBannerConfig() {
        // realContentHeight must already be measured, which is why this is called from the layout
        // listener.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val screenMode = getDisplayConfig().screenMode

        if (screenMode == "half") {
            // In half mode the banner takes 35% of the measured content height, so a height of
            // 1000 gives a banner of 350.
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            // This cast requires the flipper's parent to be a LinearLayout; any other parent type
            // would throw here.
            val tempParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            tempParams.height = bannerHeight
            tempParams.weight = 0f
            bannerFlipper.layoutParams = tempParams
            bannerFlipper.visibility = View.VISIBLE
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            // On the first layout the download may not have arrived yet. In that case no images
            // are added here, and onDataReady or the refresh path load them later.
            if (bannerImgs != null && bannerImgs!!.isNotEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val params = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            params.height = 0
            params.weight = 0f
            bannerFlipper.layoutParams = params
        }
    }

    fun loadBannerImages(bannerFlipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${bannerFlipper.childCount}")
        // The field is copied once because bannerImgs is reassigned by the network code, and the
        // copy keeps the checks and the loop on one list.
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            if (bannerFlipper.childCount == 0) {
                val placeholder = ImageView(this).apply {
                    tag = "placeholder"
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // The tag marks this view, so later calls can tell it apart from real images and
                // replace it.
                bannerFlipper.addView(placeholder)
            }
            return
        }
        // Any existing image child makes later calls return here without adding images. A lone
        // placeholder is removed first.
        if (bannerFlipper.childCount > 0 && bannerFlipper.getChildAt(0).tag != "placeholder") {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        // This removes the lone placeholder before the image views are added.
        bannerFlipper.removeAllViews()
        for (imgUrl in imgs) {
            val imageView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            bannerFlipper.addView(imageView)
            Glide.with(this).load(imgUrl).placeholder(android.R.color.black).error(android.R.color.darker_gray).into(imageView)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }

        // A single image is shown without flipping. Two or more fade in turn every 4 seconds.
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    // ─── 初始化 Adapter ───────────────────────────────────────────

    private fun setupAdapter() {
        // Until the RecyclerView has been measured this returns at once, without making an adapter
        // or changing the ready flag.
        val rvW = recyclerView.width
        val rvH = recyclerView.height
        if (rvW == 0 || rvH == 0) return

        val density = resources.displayMetrics.density
        val minRowH = (16 * density).toInt()

        val maxRowsForScreen = 35
        // The list is split into 35 rows, but a row is never shorter than 16dp. For example, a
        // height of 700 gives 20px rows, but at density 2 the floor raises them to 32px.
        val rowH = (rvH / maxRowsForScreen).coerceAtLeast(minRowH)

        val totalParts  = 71.5f
        val issueW = (rvW * 2.5f / totalParts).toInt()
        val numW   = (rvW * 5f   / totalParts).toInt()
        val sumW   = (rvW * 2f   / totalParts).toInt()
        val textSizePx = rowH * 0.92f
        val cellW  = (rvW - issueW - numW - 8*sumW) / 53f

        // The callback passed to the adapter redraws the line overlay.
        adapter = Pl35Style6Adapter(this, textSizePx, cellW, rowH, issueW, numW, sumW) { lineView.invalidate() }

        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)

        // 初始化 header 宽度
        initHeader(textSizePx, issueW, numW, sumW)

        isAdapterReady = true
        pendingData?.let {
            pendingData = null
            applyData(it)
        }
    }

    // ─── 应用数据 ─────────────────────────────────────────────────

    fun applyData(allData: List<PlData>) {
        // Data that arrives before measurement is only stored; the layout listener applies it
        // later.
        if (!isLayoutMeasured) {
            Log.w(TAG, "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }

        val density = resources.displayMetrics.density

        // 1. 计算 Banner 高度
        val screenMode = getDisplayConfig().screenMode
        // This uses the same 35% rule as applyBannerConfig, so the remaining height matches the
        // banner that is actually shown.
        val bannerHeight = if (screenMode == "half") {
            (realContentHeight * 0.35f).toInt()
        } else 0

        // 2. 计算标题栏高度（未测量时用默认值）
        val titleStyle = getDisplayConfig().titleStyle
        val titleBarHeight = when (titleStyle) {
            "none" -> 0
            else -> {
                val tb = if (titleStyle == "fancy") findViewById<View>(R.id.fancyTitleBar) else findViewById<View>(R.id.titleBar)
                val expectedH = if (titleStyle == "fancy") (56 * density).toInt() else (50 * density).toInt()
                // A bar that has not been laid out yet reports a height of 0, so a fixed default
                // is used instead: 56dp for the fancy bar and 50dp for the standard one.
                tb?.let { if (it.height > 0) it.height else expectedH } ?: expectedH
            }
        }

        // 3. footer 底部栏高度
        val footerH = findViewById<View>(R.id.footerBar)?.let {
            // The footer also falls back to 48dp while it reports a height of 0.
            if (it.height > 0) it.height else (48 * density).toInt()
        } ?: (48 * density).toInt()

        // 4. 剩余可用高度 = 总高度 - Banner - 标题 - footer
        val remaining = realContentHeight - bannerHeight - titleBarHeight - footerH

        // 5. displayRows<=0(自动): (剩余/每行高度)-4, 上限35; displayRows>0: 用配置
        val rowHeightPx = (26 * density).toInt()
        // At density 2 a row is 52px, so 1000px of remaining height gives 1000 / 52 = 19, minus 4,
        // for 15 rows. A small remaining height can make this zero or negative.
        val autoRows = (remaining / rowHeightPx - 4).coerceAtMost(35)
        val dataRows = if (getDisplayConfig().displayRows > 0) getDisplayConfig().displayRows else autoRows

        // The row count is capped by the data size and raised to at least 1. With 50 draws and 15
        // rows allowed, 15 rows are shown.
        val actualRows = minOf(allData.size, dataRows).coerceAtLeast(1)

        // The list is sorted by issue number in ascending order, so takeLast keeps the newest
        // draws.
        val data = allData.takeLast(actualRows)

        // 6. 重新分配高度：总行数 = 表头2行 + 数据区(actualRows+2)行

        // 7. header高度=2个数据行，数据区高度=(actualRows+2)个数据行
        val dataH = actualRows + 2  // 数据区行数
        // The header gets two row heights plus any leftover. For example, 610px with 20 rows gives
        // 22 data rows, rh 610 / 24 = 25, rem 10, headerH 60 and dataAreaH 550, which adds back up
        // to 610.
        val rh = remaining / (dataH + 2)  // 每个数据行高度(header占2行)
        val rem = remaining - rh * (dataH + 2)
        val headerH = rh * 2 + rem  // header占2行 + 余量

        val dataAreaH = rh * dataH

        // Both heights are fixed with weight 0, so the header and the data frame keep exactly the
        // split computed above.
        findViewById<View>(R.id.headerLayout)?.let {
            val p = it.layoutParams as LinearLayout.LayoutParams
            p.height = headerH
            p.weight = 0f
            it.requestLayout()
        }
        findViewById<View>(R.id.dataFrame)?.let {
            val p = it.layoutParams as LinearLayout.LayoutParams
            p.height = dataAreaH
            p.weight = 0f
            it.requestLayout()
        }
        (recyclerView.layoutParams as? FrameLayout.LayoutParams)?.let {
            // This only applies when the RecyclerView sits in a FrameLayout; other parents keep
            // their own height.
            it.height = dataAreaH
            recyclerView.layoutParams = it
        }

        val totalParts  = 65.5f
        // Widths are in parts of 65.5: issue 2.5, numbers 5, each of the 8 sum columns 2, and the
        // rest is split into the row's 53 cells. Example: width 1310 gives issueW 50, numW 100,
        // sumW 40 and cellW (1310 - 50 - 100 - 320) / 53, about 15.8.
        val issueW = (realContentWidth * 2.5f / totalParts).toInt()
        val numW   = (realContentWidth * 5f   / totalParts).toInt()
        val sumW   = (realContentWidth * 2f   / totalParts).toInt()
        val textSizePx = rh * 0.92f
        val cellW  = (realContentWidth - issueW - numW - 8*sumW) / 53f

        // A new adapter is built on each call, so the sizes in it always match the current
        // measurement.
        adapter = Pl35Style6Adapter(this, textSizePx, cellW, rh, issueW, numW, maxOf(sumW, sumW)) { lineView.invalidate() }

        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)

        // 更新 header 宽度与文字大小
        initHeader(textSizePx, issueW, numW, sumW)

        // 计算冷热标签（基于全部数据）
        val warmData = allData
        // The hot and cold digits come from every downloaded draw, not only from the rows that are
        // shown.
        val warm = computeHotCold(warmData, true)
        val cold = computeHotCold(warmData, false)
        adapter.setHotCold(warm, cold)

        // The adapter and the line overlay get the same trimmed list, so the overlay lines up with
        // the rows.
        adapter.submitList(data)
        lineView.setData(data)
        // The redraw is posted so the overlay paints after the RecyclerView has laid out the new
        // rows.
        recyclerView.post { lineView.invalidate() }

        // ✅ 更新底部栏
        bottomBarHelper?.setup(allData)

        runOnUiThread {
            hideLoading()
        }
    }

    // ─── 加载数据 ─────────────────────────────────────────────────

    fun loadData() {
        // The coroutine is tied to the activity lifecycle, so it ends when the activity is
        // destroyed.
        lifecycleScope.launch {
            val gson = com.google.gson.Gson()
            val cacheFile = "cache_${LOTTERY_KEY}.json"

            // 1️⃣ 立即读缓存，直接显示
            val cached = withContext(Dispatchers.IO) {
                try {
                    // A missing file or any read or parse error makes the cache count as absent,
                    // and the network request still follows.
                    val text = openFileInput(cacheFile).bufferedReader().use { it.readText() }
                    val type = com.google.gson.reflect.TypeToken.getParameterized(java.util.List::class.java, PlData::class.java).type
                    gson.fromJson<List<PlData>>(text, type)
                } catch (e: Exception) { null }
            }

            fun onDataReady(allData: List<PlData>) {
                // Sorting by issueNo in ascending order puts the newest draws at the end, where
                // applyData's takeLast expects them.
                val sorted = allData.sortedBy { it.issueNo }
                if (sorted.isEmpty()) { hideLoading(); return }

                // ★ 布局已测量且为半屏模式时，Banner 尚未加载则先加载
                if (isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    // The banner is loaded here if it is still empty or shows only the
                    // placeholder, because the layout listener may have run before the images were
                    // known.
                    val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper)
                    if (bannerFlipper != null && (bannerFlipper.childCount == 0 || bannerFlipper.getChildAt(0).tag == "placeholder")) {
                        loadBannerImages(bannerFlipper)
                    }
                }

                // Before measurement only the newest list is stored. After measurement it is drawn
                // at once.
                if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                // This schedules the next refresh on each delivery, and the callback runs loadData
                // again.
                AutoRefreshHelper.schedule(this@Pl35Style6Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
            }

            // Cached data is drawn right away, so the screen fills before the network answers.
            if (cached != null) onDataReady(cached)   // ← 有缓存立即显示

            // 2️⃣ 后台静默拉最新（必然执行，不论有无缓存）
            try {
                // A fresh list from the network replaces the cache. It is redrawn only when it
                // differs from the cache under list equality; when it is equal, only the banner is
                // retried in half mode.
                val response = withContext(Dispatchers.IO) {
                    // This asks for 50 draws with the device code and the lottery key.
                    val resp = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50)
                    // The optional imgs field is read by reflection. When it is missing or has
                    // another type, bannerImgs becomes null and no images are added.
                    try { val f = resp.javaClass.getDeclaredField("imgs"); f.isAccessible = true; bannerImgs = f.get(resp) as? List<String> } catch (_: Exception) { bannerImgs = null }
                    resp.list
                }

                // 更新缓存
                withContext(Dispatchers.IO) {
                    try {
                        // The fresh list is written to private storage under the same name that
                        // the cache read uses. A write failure is only logged.
                        openFileOutput(cacheFile, android.content.Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(response)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }

                // 内容有变化才刷新页面
                if (response != cached) onDataReady(response)
                else if (isLayoutMeasured && getDisplayConfig().screenMode == "half") findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }

            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops normally instead of being
                // treated as a network error.
                if (e is CancellationException) throw e
                // When cached data is already on screen, a network failure is silent and the
                // loading overlay stays as it was.
                if (cached == null) {  // ← 无缓存且网络失败才报错
                    hideLoading()
                    Toast.makeText(this@Pl35Style6Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    /**
     * For each of the 5 positions this counts how often each digit 0–9 appears. Every number at a
     * position must be in 0–9, or the count array index fails.
     */
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        return (0..4).map { pos ->
            val counts = IntArray(10)
            data.forEach { row ->
                val n = row.numbers
                // Draws with fewer numbers than this position are skipped, so short rows do not
                // throw.
                if (n.size > pos) counts[n[pos]]++
            }
            // On ties the first digit wins. For example, if position 0 holds only 3, 3 and 7, the
            // hot digit is 3 and the cold digit is 0, the first one with a count of zero.
            if (isHot) counts.indices.maxByOrNull { counts[it] } ?: 0
            else       counts.indices.minByOrNull { counts[it] } ?: 9
        }
    }

    /**
     * This stops the bottom bar, all main-thread callbacks and the scheduled auto-refresh, so
     * nothing calls back into the destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    /**
     * This sets the overlay's visibility and hint but not its alpha, so it depends on hideLoading
     * having reset the alpha.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /**
     * Calls before the overlay is found do nothing.
     */
    fun hideLoading() {
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                overlay.visibility = View.GONE
                // The alpha is restored after the fade, so the next showLoading shows the overlay
                // fully opaque.
                overlay.alpha = 1f
            }
            .start()
    }
}
