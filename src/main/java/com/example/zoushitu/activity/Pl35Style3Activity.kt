/*
 * Shows a trend chart for the "pl" lottery key. After a license check it sets up the title, the
 * recommendation row and a non-scrolling RecyclerView with a line overlay, then loads draws first
 * from a local JSON cache and then from the network. Data can arrive before the content area is
 * measured, so applyData parks it in pendingData, and a one-shot global-layout listener replays it
 * once width and height are known. applyData splits the measured height into equal rows and the
 * width into fixed fractions, then builds the adapter, the two-row header and the per-position
 * hot/cold digits from those sizes. Each successful load schedules an auto refresh that calls
 * loadData again, and onDestroy cancels it.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Style3Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35Style3LineView

import com.google.gson.Gson

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 走势图页面（样式3）
 */
class Pl35Style3Activity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl35Activity3"
        /**
         * Used as lotteryKey, as the cache file suffix (cache_pl.json) and as the key passed to
         * the network call.
         */
        private const val LOTTERY_KEY = "pl"
    }

    override val lotteryKey: String get() = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35Style3LineView
    private lateinit var adapter: Pl35Style3Adapter
    private lateinit var tvDate: TextView
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout
    private var bottomBarHelper: Pl35BottomBarHelper? = null

    // 颜色常量
    private val colorGrid = Color.parseColor("#E8E8E8")
    /**
     * Dark line color; a 1px strip of it marks the left edge of each header group.
     */
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * Main-thread handler; onDestroy clears any callbacks queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Resolved on first use, which happens inside the IO block of loadData.
     */
    private val deviceCode by lazy { DeviceUtil.getDeviceCode(this) }

    // Banner图片列表
    private var bannerImgs: List<String>? = null

    // 实际内容区宽高（在 onGlobalLayout 中测量）
    private var realContentWidth = 0
    /**
     * Stay 0 until the content layout reports a non-zero size; every size in applyData and
     * applyBannerConfig is derived from them.
     */
    private var realContentHeight = 0
    /**
     * Gate read by applyData and loadData: while false, data goes to pendingData instead of being
     * laid out.
     */
    private var isLayoutMeasured = false

    // 布局测量完成后置位
    private var isAdapterReady = false
    // 暂存待应用的数据（布局未测量完成时使用）
    private var pendingData: List<com.example.zoushitu.data.PlData>? = null

    // 加载遮罩层
    private var loadingOverlay: android.widget.FrameLayout? = null
    /**
     * Both are nullable because findViewById may return null; showLoading and hideLoading then do
     * nothing.
     */
    private var tvLoadingHint: android.widget.TextView? = null

    // ── 授权校验 ──────────────────────────────────────────────────────
    private fun checkAuth(): Boolean {
        // Only a local license whose status is exactly "active" passes; a missing license or any
        // other status shows a toast and returns false.
        val license = com.example.zoushitu.util.AuthManager.getLocalLicense(this)
        return if (license != null && license.status == "active") {
            true
        } else {
            android.widget.Toast.makeText(this, "授权已过期，请返回主页", android.widget.Toast.LENGTH_LONG).show()
            false
        }
    }

    // ── 显示配置快照 ──────────────────────────────────────────────────
    private var lastConfigSnapshot: DisplayConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() plus return stops setup, so no views are bound and no data is loaded for an
        // unlicensed device.
        if (!checkAuth()) { finish(); return }
        // 全屏并保持屏幕常亮
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Must come before any findViewById below, including the one in setupQrOverlay.
        setContentView(R.layout.activity_pl35_style3)
        // 初始化二维码悬浮窗（在 setContentView 之后）
        setupQrOverlay()
        // 保存初始配置快照
        lastConfigSnapshot = displayConfig.copy()
        // 初始化加载遮罩层
        loadingOverlay = findViewById<android.widget.FrameLayout>(R.id.loadingOverlay)
        tvLoadingHint  = findViewById<android.widget.TextView>(R.id.tvLoadingHint)
        // The overlay stays up until applyData finishes, or until loadData finds empty data or
        // fails with no cache.
        showLoading("数据加载中…")
        // bindViews must run before applyTitleConfig, which starts the clock on tvDate.
        bindViews()
        applyTitleConfig()
        applyRecommendConfig()
        // Registers the layout listener before loadData starts, so data that arrives before
        // measurement is caught by pendingData and replayed.
        initRecyclerView()
        loadData()
    }

    /** 应用标题样式配置 */
    private fun applyTitleConfig() {
        val defaultBar = findViewById<View>(R.id.titleBar)
        val fancyBar   = findViewById<View>(R.id.fancyTitleBar)
        // "fancy" shows the fancy bar and runs the clock there, "none" hides both bars and starts
        // no clock, and any other value shows the default bar. applyData later uses the same three
        // cases to decide how much height the title takes.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                defaultBar?.visibility = View.GONE
                fancyBar?.visibility   = View.VISIBLE
                // 设置样式名并启动时钟
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                val tvFancyDate = findViewById<TextView>(R.id.tvDate_fan)
                clockJob = com.example.zoushitu.util.ClockTextHelper.start(this, tvFancyDate)
            }
            "none" -> {
                defaultBar?.visibility = View.GONE
                fancyBar?.visibility   = View.GONE
            }
            else -> {
                defaultBar?.visibility = View.VISIBLE
                fancyBar?.visibility   = View.GONE
                // 默认样式启动时钟
                clockJob = com.example.zoushitu.util.ClockTextHelper.start(this, tvDate)
            }
        }
    }

    /** 应用下期推荐显示/隐藏 */
    private fun applyRecommendConfig() {
        val row = findViewById<View>(R.id.recommendRow) ?: return
        // Does not affect the row-height math in applyData, which subtracts only the banner, title
        // and footer.
        row.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }


    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)
        tvDate       = findViewById(R.id.tvDate)
        // 双行表头动态容器
        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums    = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums    = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums    = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums    = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums    = findViewById(R.id.h2_pos5_nums)
    }

    /** 动态设置双行表头尺寸与字号，使其与数据区对齐 */
    private fun initHeader(colW: Float, issueW: Int, numContainerW: Int, sumSpanW: Int) {
        // The sizes passed in are pixels from applyData; density only converts the 6dp floor.
        val dp = resources.displayMetrics.density
        // 字号 = 格子尺寸减去 6dp，至少 6dp
        val minSize = 6f * dp
        // Example: with colW = 35.88px at density 1.5 the floor is 9px, giving a font size of
        // 26.88px. Any colW below 18px ends up at the 9px floor.
        val fontSize = (colW - minSize).coerceAtLeast(minSize)

        // ① 期号列：固定宽度
        listOf(R.id.headerIssue).forEach { id ->
            findViewById<View>(id)?.let { v ->
                val lp = v.layoutParams as? LinearLayout.LayoutParams
                lp?.width  = issueW
                lp?.weight = 0f
                // weight is cleared so the fixed pixel width is not stretched by the parent
                // LinearLayout.
                if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            }
        }

        // ② 开奖区容器：固定宽度
        findViewById<View>(R.id.headerLotteryContainer)?.let { v ->
            val lp = v.layoutParams as? LinearLayout.LayoutParams
            lp?.width  = numContainerW
            lp?.weight = 0f
        }
        findViewById<TextView>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)

        // ③ 开奖间距容器：填充剩余空间
        findViewById<View>(R.id.headerDistContainer)?.let { v ->
            val lp = v.layoutParams as? LinearLayout.LayoutParams
            lp?.width  = 0
            // Width 0 with weight 1 makes this container share leftover space equally with the
            // five position containers, so all six get the same width.
            lp?.weight = 1f
        }
        findViewById<TextView>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)

        // ④ 和值 / 跨度：固定宽度 + 左侧深色边框
        for (id in listOf(R.id.headerSum, R.id.headerSpan)) {
            findViewById<View>(id)?.also { v ->
                val lp = v.layoutParams as? LinearLayout.LayoutParams
                lp?.width  = sumSpanW
                lp?.weight = 0f
                // 左侧1px深色 + 白色底描边
                val darkBg = android.graphics.drawable.GradientDrawable()
                darkBg.setColor(colorGridDark)
                val whiteBg = android.graphics.drawable.GradientDrawable()
                whiteBg.setColor(Color.WHITE)
                whiteBg.setStroke(1, colorGrid)
                val spanBg = android.graphics.drawable.LayerDrawable(arrayOf(darkBg, whiteBg))
                spanBg.setLayerInset(0, 0, 0, 0, 0)
                // The top white layer is inset 1px from the left, so only a 1px column of the dark
                // layer shows through as a left border.
                spanBg.setLayerInset(1, 1, 0, 0, 0)
                v.background = spanBg
                if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            }
        }

        // ⑤ 五位容器：均分剩余空间
        for (id in listOf(R.id.headerPos1Container, R.id.headerPos2Container,
            R.id.headerPos3Container, R.id.headerPos4Container, R.id.headerPos5Container)) {
            findViewById<View>(id)?.let { v ->
                val lp = v.layoutParams as? LinearLayout.LayoutParams
                lp?.width  = 0
                lp?.weight = 1f
            }
        }
        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label,
               R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<TextView>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
        }

        // ⑥ 动态填充第二行数字（字号与上一行一致）
        h2LotteryNums.removeAllViews()
        // Five draw-number headers: indices 0–2 share one background and 3–4 another, matching the
        // posTxt/posBg split used for the position groups below.
        for (i in 0 until 5) {
            val bg  = if (i < 3) Color.parseColor("#D32F2F") else Color.parseColor("#1976D2")
            h2LotteryNums.addView(makeHeaderCell("${i + 1}", bg, Color.WHITE, fontSize, i == 0))
        }
        h2DistNums.removeAllViews()
        // Ten cells labeled 0–9 for the distance group, matching the 10 cells per group assumed by
        // spaceW in applyData.
        for (i in 0 until 10) {
            h2DistNums.addView(
                makeHeaderCell(i.toString(), Color.parseColor("#E65100"), Color.parseColor("#FFF3E0"), fontSize, i == 0)
            )
        }
        val posTxt  = intArrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"), Color.parseColor("#1976D2")
        )
        val posBg   = intArrayOf(
            Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"),
            Color.parseColor("#E3F2FD"), Color.parseColor("#E3F2FD")
        )
        // Each position list gets ten digits 0–9, colored by its index into posTxt/posBg. Only the
        // first cell of each group gets the dark left strip.
        listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)
            .forEachIndexed { idx, view ->
            view.removeAllViews()
            for (i in 0 until 10) {
                view.addView(makeHeaderCell(i.toString(), posTxt[idx], posBg[idx], fontSize, i == 0))
            }
        }
    }

    /** 第二行数字格子 */
    private fun makeHeaderCell(text: String, textColor: Int, bgColor: Int, sizePx: Float, isFirstInGroup: Boolean = false): TextView {
        val tv = TextView(this)
        // Width 0 with weight 1 splits the parent container evenly among its cells.
        tv.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        tv.text    = text
        tv.gravity = Gravity.CENTER
        tv.setTextColor(textColor)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
        tv.setTypeface(null, Typeface.NORMAL)
        // Without font padding the digit can be centered in short rows whose height is close to
        // the font size.
        tv.includeFontPadding = false
        val bg = android.graphics.drawable.GradientDrawable()
        bg.setColor(bgColor)
        bg.setStroke(1, colorGrid)
        // 每组第一个格子加左侧深色分割边框
        tv.background = if (isFirstInGroup) {
            val darkStrip = android.graphics.drawable.GradientDrawable()
            darkStrip.setColor(colorGridDark)
            val ld = android.graphics.drawable.LayerDrawable(arrayOf(darkStrip, bg))
            ld.setLayerInset(0, 0, 0, 0, 0)
            // Same layering as the sum/span header: a 1px left inset on the top layer exposes a
            // dark strip.
            ld.setLayerInset(1, 1, 0, 0, 0)
            ld
        } else {
            bg
        }
        return tv
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // Rows are sized to fill the available height, so user vertical scrolling is turned
            // off.
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(false)

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val clwW = contentLayout.width
                val clwH = contentLayout.height
                // Global layout can fire before the view has a size; the listener stays registered
                // until both dimensions are positive, then removes itself so it runs once.
                if (clwW > 0 && clwH > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = clwW
                    realContentHeight = clwH
                    isLayoutMeasured  = true
                    // The banner must get its height before applyData runs, because applyData
                    // subtracts the same 35% share.
                    applyBannerConfig()
                    isAdapterReady    = true
                    pendingData?.let { data ->
                        applyData(data)
                        // Cleared after replay so the same list is not applied twice.
                        pendingData = null
                    }
                }
            }
        })

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Redraws the overlay whenever the list moves, so the lines track the rows.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })

        // 底部工具栏 Helper
        bottomBarHelper = Pl35BottomBarHelper(this, findViewById(R.id.footerBar), this)
    }

    private fun applyBannerConfig() {
        val vf = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper) ?: return
        if (displayConfig.screenMode == "half") {
            // Example: a content height of 1080px gives a 378px banner. applyData computes the
            // same (realContentHeight * 0.35).toInt(), and the two must stay equal.
            val h = (realContentHeight * 0.35f).toInt()
            // The cast assumes the flipper sits in a LinearLayout; a different parent would throw
            // ClassCastException.
            vf.layoutParams = (vf.layoutParams as LinearLayout.LayoutParams).apply {
                height = h
                weight = 0f
            }
            vf.visibility = android.view.View.VISIBLE
            android.util.Log.d(TAG, "Banner高度设置: ${h}, bannerImgs=${bannerImgs?.size}")
            // bannerImgs is only filled by the network call, so on the first layout pass it is
            // usually still null and images are loaded later from loadData.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(vf)
            }
        } else {
            vf.visibility = android.view.View.GONE
            vf.layoutParams = (vf.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0
                weight = 0f
            }
        }
    }

    private fun loadBannerImages(vf: android.widget.ViewFlipper) {
        android.util.Log.d(TAG, "loadBannerImages 调用, imgs=${bannerImgs}, childCount=${vf.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            // With no URLs, a single solid placeholder is added, and only into an empty flipper.
            if (vf.childCount == 0) {
                // 使用默认深色占位图片（纯色背景）
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT)
                vf.addView(iv)
            }
            return
        }
        // Once the flipper has children, any later URL list is ignored, so only the first set
        // loaded is ever shown.
        if (vf.childCount > 0) {
            android.util.Log.d(TAG, "Banner已加载，跳过")
            return
        }
        imgs.forEach { url ->
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT)
            vf.addView(iv)
            // Each ImageView is added to the flipper before its image finishes loading; the
            // placeholder and error colors cover the gap.
            com.bumptech.glide.Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black).error(android.R.color.darker_gray)
                .into(iv)
            android.util.Log.d(TAG, "Glide加载图片: $url")
        }
        // Rotation starts only with two or more images, switching every 4000 ms with fades.
        if (vf.childCount > 1) {
            vf.inAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            vf.outAnimation = android.view.animation.AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            vf.flipInterval = 4000
            vf.startFlipping()
            android.util.Log.d(TAG, "✅ Banner轮播启动，共 ${vf.childCount} 张")
        }
    }

    /** 应用数据（布局未测量完成时先暂存） */
    private fun applyData(allData: List<com.example.zoushitu.data.PlData>) {
        // Guards against calls from loadData before the layout listener has fired; the listener
        // replays the parked list.
        if (!isLayoutMeasured) {
            android.util.Log.w(TAG, "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }
        val dp = resources.displayMetrics.density
        val bannerH = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        val titleDefaultH = (50 * dp).toInt()
        val titleFancyH   = (56 * dp).toInt()
        // A measured bar height is preferred; 0 (not laid out yet) falls back to 50dp or 56dp, and
        // "none" takes no height.
        val titleH = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar)?.height
                ?.takeIf { it > 0 } ?: titleFancyH
            else    -> findViewById<View>(R.id.titleBar)?.height
                ?.takeIf { it > 0 } ?: titleDefaultH
        }
        val footerH = findViewById<View>(R.id.footerBar)?.height?.takeIf { it > 0 }
            ?: (48 * dp).toInt()
        // Example at density 1.5: 1080 − 378 (half-screen banner) − 75 (title) − 72 (footer) =
        // 555px available.
        val availH = realContentHeight - bannerH - titleH - footerH

        val rowH_est = (26 * dp).toInt()
        val rows = if (displayConfig.displayRows > 0) displayConfig.displayRows
                   else ((availH / rowH_est) - 4).coerceAtMost(35)
        // Never more rows than draws, and at least 1 even when the estimate is zero or negative;
        // takeLast keeps the newest because the input is sorted by issue number.
        val safeRows = minOf(allData.size, rows).coerceAtLeast(1)
        val data = allData.takeLast(safeRows)

        // 按可用高度均分行高（共 safeRows + 4 行）
        val totalRows = safeRows + 4
        // Integer division; example: 555 / 14 = 39, so 14 × 39 = 546 and a remainder of 9px goes
        // to the header.
        val rowH = availH / totalRows
        val fixedTotal = rowH * totalRows
        val remainder  = availH - fixedTotal  // 余量分给表头

        // 双行表头：头部行组合两行高度，余量加给头部行
        val headerLayout = findViewById<View>(R.id.headerLayout)
        headerLayout?.let { hdr ->
            val lp = hdr.layoutParams as LinearLayout.LayoutParams
            // Example: 39 × 2 + 9 = 87px; together with 39 × 12 = 468px for the data frame this
            // fills exactly 555px.
            lp.height = rowH * 2 + remainder
            lp.weight = 0f
            hdr.requestLayout()
        }
        // 数据区高度 = (safeRows+2) 行
        val prevH = rowH * (safeRows + 2)
        val dataFrameEl = findViewById<View>(R.id.dataFrame)
        dataFrameEl?.let { frame ->
            val lp = frame.layoutParams as LinearLayout.LayoutParams
            lp.height = prevH
            lp.weight = 0f
            frame.requestLayout()
        }
        (recyclerView.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            lp.height = prevH
            recyclerView.layoutParams = lp
        }

        // 期号列固定像素（占总宽 2.5/65.5）
        val fullW = realContentWidth
        // Widths are fractions of a 65.5-unit row. Example with fullW = 1920: issue 73px, draw
        // numbers 146px, sum and span 58px each.
        val issueW    = (fullW * 2.5f / 65.5f).toInt()
        // 开奖区固定宽度（占总宽 5/65.5）
        val numContainerW = (fullW * 5.0f / 65.5f).toInt()
        // 和值/跨度各固定2单位（总 65.5 单位）
        val sumSpanW  = (fullW * 2.0f / 65.5f).toInt()
        // 字号基准 = 行高 × 0.92
        val colW = rowH * 0.92f
        // The remaining width is split among 60 cells: ten for the distance group and ten for each
        // of the five positions, matching the header. Example: (1920 − 73 − 146 − 116) / 60 ≈
        // 26.4px.
        val spaceW = (fullW - issueW - numContainerW - sumSpanW * 2) / 60f
        // 间距列宽度
        val spaceColW = maxOf(sumSpanW, sumSpanW)
        // A new adapter is built on every applyData call, so each refresh rebuilds sizes from the
        // current layout. Whenever the adapter invokes its callback, the overlay is redrawn.
        adapter = Pl35Style3Adapter(this, colW, spaceW, rowH, issueW, numContainerW, spaceColW, displayConfig.showMissCount) {
            lineView.invalidate()
        }

        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        lineView.setCombinedMode(true)

        // Called with the same sizes as the adapter so the header columns line up with the data
        // cells.
        initHeader(colW, issueW, numContainerW, sumSpanW)

        // Hot and cold digits come from the full downloaded list, not only the rows shown.
        val hotAll  = computeHotCold(allData, isHot = true)
        val coldAll = computeHotCold(allData, isHot = false)

        adapter.setHotCold(hotAll, coldAll)
        adapter.submitList(data)
        // Adapter and overlay get the same trimmed list, so the lines and the rows refer to the
        // same draws.
        lineView.setData(data)

        // Posted so the redraw runs after the RecyclerView has laid out the new rows.
        recyclerView.post { lineView.invalidate() }

        bottomBarHelper?.setup(allData)

        // 数据加载完成，隐藏遮罩
        runOnUiThread { hideLoading() }
    }

    /**
     * 加载数据：先读本地缓存立即显示，再请求网络并更新缓存
     */
    private fun loadData() {
        lifecycleScope.launch {
            val key = lotteryKey
            val gson = Gson()

            // 1. 尝试读取本地缓存（立即显示）
            val cached = withContext(Dispatchers.IO) {
                try {
                    // A missing file, an unreadable file or bad JSON all end as null, which is
                    // treated as "no cache".
                    val json = openFileInput("cache_$key.json")
                        .bufferedReader().use { it.readText() }
                    val type = com.google.gson.reflect.TypeToken.getParameterized(
                        List::class.java, com.example.zoushitu.data.PlData::class.java
                    ).type
                    gson.fromJson<List<com.example.zoushitu.data.PlData>>(json, type)
                } catch (e: Exception) { null }
            }

            if (cached != null) {
                // Both cached and fresh lists are sorted ascending by issue number, which
                // applyData's takeLast depends on.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isEmpty()) {
                    hideLoading()  // 缓存为空，提前关闭遮罩
                } else {
                    // The layout listener may already have run while bannerImgs was still null;
                    // this retries banner loading with whatever URLs an earlier load left.
                    if (isLayoutMeasured && displayConfig.screenMode == "half") {
                        val vf = findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)
                        if (vf != null && vf.childCount == 0 && !bannerImgs.isNullOrEmpty()) loadBannerImages(vf)
                    }
                    if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                    // 数据加载完后调度自动刷新
                    com.example.zoushitu.util.AutoRefreshHelper.schedule(
                        this@Pl35Style3Activity,
                        com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL
                    ) {
                        loadData()
                    }
                }
            }

            // 2. 网络请求（非阻塞，用新数据覆盖）
            try {
                val fresh = withContext(Dispatchers.IO) {
                    val r = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50)
                    // 尝试提取 banner 图片
                    try {
                        // Banner URLs are read by reflection from a field named "imgs" on the
                        // response; if the field is missing or has another type, bannerImgs
                        // becomes null.
                        val field = r.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(r) as? List<String>
                    } catch (_: Exception) { bannerImgs = null }
                    r.list
                }

                // 写本地缓存
                withContext(Dispatchers.IO) {
                    try {
                        // The unsorted network list is written as-is; a write failure is only
                        // logged and does not stop the display.
                        openFileOutput("cache_$key.json", MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        android.util.Log.w(TAG, "缓存写入失败", e)
                    }
                }
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<android.widget.ViewFlipper>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }

                // Structural list equality: if the network returns the same elements as the cache,
                // nothing is re-applied and no new refresh is scheduled here.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()  // API返回空数据，关闭遮罩
                    } else {
                        if (isLayoutMeasured) applyData(sorted) else pendingData = sorted
                        // 数据加载完后调度自动刷新
                        com.example.zoushitu.util.AutoRefreshHelper.schedule(
                            this@Pl35Style3Activity,
                            com.example.zoushitu.util.AutoRefreshHelper.LotteryType.PL
                        ) {
                            loadData()
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops normally when the lifecycle
                // scope ends, instead of being handled as a network error.
                if (e is CancellationException) throw e
                // With a cache already shown, a network failure stays silent; only a first load
                // with no cache shows the error toast.
                if (cached == null) {
                    hideLoading()  // 无缓存且网络失败时也要隐藏遮罩，不永久阻塞
                    Toast.makeText(this@Pl35Style3Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * 计算每位热门号码（出现次数最多的号码）或冷门号码（出现次数最少的号码）
     * @return List<Int> 长度5，对应各位（0-indexed），值为热/冷号码
     */
    private fun computeHotCold(data: List<com.example.zoushitu.data.PlData>, isHot: Boolean): List<Int> {
        val result = mutableListOf<Int>()
        // Looks at five positions; draws with fewer numbers simply do not count toward the missing
        // positions.
        for (pos in 0 until 5) {
            val counts = IntArray(10)
            for (entry in data) {
                val numbers = entry.numbers
                // Each digit is used directly as an index, so every number must lie in 0..9 or
                // this throws.
                if (numbers.size > pos) counts[numbers[pos]]++
            }
            val target = if (isHot) {
                // maxByOrNull keeps the first maximum, so ties resolve to the lowest digit.
                // Example: counts of 3 for both 2 and 7 give 2. Digits that never appear count as
                // 0, so they are the first candidates for cold.
                counts.indices.maxByOrNull { counts[it] } ?: 0
            } else {
                counts.indices.minByOrNull { counts[it] } ?: 9
            }
            result.add(target)
        }
        return result
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the bottom bar helper, queued handler callbacks and the pending auto refresh, so
        // loadData is not called again after destroy.
        bottomBarHelper?.destroy()
        handler.removeCallbacksAndMessages(null)
        com.example.zoushitu.util.AutoRefreshHelper.cancel()
    }

    /** 显示数据加载中遮罩 */
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    /** 数据加载完成，隐藏遮罩 */
    private fun hideLoading() {
        // Missing overlay means nothing to hide; otherwise it fades over 300 ms.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction {
                // Set to GONE only at the end of the fade so touches are still blocked while it
                // fades.
                overlay.visibility = android.view.View.GONE
                overlay.alpha = 1f  // 重置，下次再显示时不会半透明
            }
            .start()
    }

}
