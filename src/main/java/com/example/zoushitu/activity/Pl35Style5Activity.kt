/*
 * Shows a trend table for the "pl" lottery key: a RecyclerView grid with a curve overlay, a
 * two-row header, an optional banner carousel and a footer bar. onCreate checks the local license,
 * shows the loading overlay, binds views and calls loadData, which reads a JSON cache on the IO
 * dispatcher and then fetches fresh data from LotteryApi. Nothing renders until a global-layout
 * pass has measured contentLayout; before that, applyData only parks the list in pendingData, and
 * the layout listener replays it. applyData derives row height and column widths from the measured
 * size, rebuilds the adapter and header with them, and gives the same trimmed list to the adapter
 * and the line view. Fetched data rewrites the cache and re-renders only when it differs from the
 * cached list.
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
import com.example.zoushitu.adapter.Pl35Style5Adapter
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排列3/5 · 样式5
 * 表格 RecyclerView + 蓝红曲线画布叠加，底部合并栏
 */
class Pl35Style5Activity : BaseLotteryActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl35LineView
    private lateinit var tvDate: TextView
    private lateinit var adapter: Pl35Style5Adapter
    /**
     * Computed on first access and then reused for every API request this activity makes.
     */
    private val deviceCode by lazy { DeviceUtil.getDeviceCode(this) }
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Also names the cache file, so this screen reads and writes "cache_pl.json".
     */
    override val lotteryKey = "pl"

    /**
     * The light colour is the 1px stroke around header cells; the dark colour shows through as a
     * left separator where a cell uses a LayerDrawable.
     */
    private val colorGrid     = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    // 当前显示配置快照
    private var lastConfigSnapshot: DisplayConfig? = null

    // ── 声明Header控件 ────────────────────────────────────────────
    private lateinit var h2LotteryNums: LinearLayout
    /**
     * Each second-row container is cleared and refilled by initHeader, one TextView per digit,
     * whenever the header is rebuilt.
     */
    private lateinit var h2DistNums:    LinearLayout
    private lateinit var h2Pos1Nums:    LinearLayout
    private lateinit var h2Pos2Nums:    LinearLayout
    private lateinit var h2Pos3Nums:    LinearLayout
    private lateinit var h2Pos4Nums:    LinearLayout
    private lateinit var h2Pos5Nums:    LinearLayout

    // ── 加载指示器 ────────────────────────────────────────────────
    private var loadingOverlay: android.widget.FrameLayout? = null
    /**
     * Both overlay views are nullable and used through safe calls, so showLoading and hideLoading
     * do nothing if the layout lacks them.
     */
    private var tvLoadingHint: TextView? = null

    // ── ③ 底部合并 ────────────────────────────────────────────────
    private var bottomBarHelper: Pl35BottomBarHelper? = null

    // ── ① 实测布局后才能渲染 ─────────────────────────────────────
    var isLayoutMeasured = false
    /**
     * Holds the latest list that arrived before measurement; whichever of the layout listener or
     * setupAdapter runs next consumes it and sets it back to null.
     */
    var pendingData: List<PlData>? = null
    /**
     * Filled by reflection in loadData from the network response; it becomes null when the
     * response has no readable imgs field.
     */
    var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a failed check the activity finishes before setContentView, so no views are bound and
        // loadData never starts.
        if (!checkAuth()) { finish(); return }

        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        setContentView(R.layout.activity_pl35_style5)

        setupQrOverlay()

        // 记录当前显示配置的快照
        lastConfigSnapshot = displayConfig.copy()

        // 进页面立刻显示loading，覆盖全屏
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay is shown before any data work starts, so it covers the screen until the
        // first hideLoading call.
        showLoading("数据加载中…")

        bindViews()
        initRecyclerView()
        // Runs before loadData because applyData reads the height of whichever title bar this
        // leaves visible.
        applyTitleConfig()      // 标题栏设置（none=隐藏，fancy=花式标题，其他=默认标题栏）
        applyRecommendConfig()  // 推荐行显示开关
        loadData()
    }

    // ══════════════════════════════════════════════════════════════
    // ① 标题栏设置（none=隐藏 / fancy=花式标题 / 其他=默认标题栏）
    // ══════════════════════════════════════════════════════════════
    private fun applyTitleConfig() {
        val titleBar      = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // Only the fancy and default branches start a clock; with "none" clockJob is left as it
        // was.
        when (displayConfig.titleStyle) {
            "none" -> {
                titleBar?.visibility      = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            "fancy" -> {
                titleBar?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                // 花式标题：显示样式信息
                val tvStyleInfo = findViewById<TextView?>(R.id.tvFancyStyleInfo)
                tvStyleInfo?.text = "样式5"
                // 花式标题中的实时时钟
                val fancyTvDate = findViewById<TextView>(R.id.tvDate_fan)
                // In fancy mode the clock drives tvDate_fan instead of the default bar's tvDate.
                clockJob = ClockTextHelper.start(this, fancyTvDate)
            }
            else -> {  // 默认标题栏
                titleBar?.visibility      = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                clockJob = ClockTextHelper.start(this, tvDate)
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // ② 推荐行显示（关/开）
    //    开 → 显示推荐栏
    //    关 → 该栏 GONE
    // ══════════════════════════════════════════════════════════════
    private fun applyRecommendConfig() {
        findViewById<View>(R.id.recommendRow)?.visibility =
            if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    // ══════════════════════════════════════════════════════════════
    // 鉴权检查
    // ══════════════════════════════════════════════════════════════
    private fun checkAuth(): Boolean {
        val auth = AuthManager.getLocalLicense(this)
        // A missing license and any status other than exactly "active" are both rejected.
        if (auth == null || auth.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    // ══════════════════════════════════════════════════════════════
    // ── 绑定View ─────────────────────────────────────────────────
    // ══════════════════════════════════════════════════════════════
    private fun bindViews() {
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)
        tvDate       = findViewById(R.id.tvDate)

        // ── Header第2行数字容器 ────────────────────────────────────
        h2LotteryNums = findViewById(R.id.h2_lottery_nums)
        h2DistNums    = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums    = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums    = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums    = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums    = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums    = findViewById(R.id.h2_pos5_nums)
    }

    // ══════════════════════════════════════════════════════════════
    // 初始化表格 Header（两行）
    //
    //  第1行：期号 | 开奖号码 | 分布 | 和值 | 跨度 | 位置1~5
    //  第2行：开奖号码 1~5 | 分布 0~9 | 位置1~5 各 0~9
    //
    // ══════════════════════════════════════════════════════════════
    private fun initHeader(textSizePx: Float, issueW: Int, numContainerW: Int, sumSpanW: Int) {
        // gap is 6dp in pixels. Example at density 2: gap is 12, so textSizePx 30 gives hdrSize
        // 18, while textSizePx 20 gives 8, which is raised to 12.
        val gap = (6 * resources.displayMetrics.density)
        val hdrSize = (textSizePx - gap).coerceAtLeast(gap)  // Header数字文字大小 = 格子 - 6dp，最小 6dp

        // ── 期号 ───────────────────────────────────────────────────
        findViewById<View?>(R.id.headerIssue)?.let { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.let { it.width = issueW; it.weight = 0f }
            // Weight is cleared so the fixed pixel width is used instead of a share of leftover
            // space.
            if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, hdrSize)
        }

        // ── 开奖号码容器 ───────────────────────────────────────────
        findViewById<View?>(R.id.headerLotteryContainer)?.let { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.let { it.width = numContainerW; it.weight = 0f }
        }
        findViewById<TextView?>(R.id.h1_lottery_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hdrSize)

        // ── 分布容器 + 和值/跨度 标签 ─────────────────────────────
        findViewById<View?>(R.id.headerDistContainer)?.let { v ->
            (v.layoutParams as? LinearLayout.LayoutParams)?.let { it.width = 0; it.weight = 1f }
        }
        findViewById<TextView?>(R.id.h1_dist_label)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hdrSize)
        // The distribution container and the five position containers all get width 0 and weight
        // 1, so each takes a sixth of the space left after the fixed columns; with ten cells each,
        // a digit cell matches the adapter's posCellW, which divides the same remainder by 60.
        listOf(R.id.headerSum, R.id.headerSpan).forEach { id ->
            findViewById<View?>(id)?.let { v ->
                (v.layoutParams as? LinearLayout.LayoutParams)?.let { it.width = sumSpanW; it.weight = 0f }
                // 底层暗色(#333)，上层白底灰边，左侧露出1px暗色分隔线
                val darkPart = GradientDrawable().apply { setColor(colorGridDark) }
                val lightPart = GradientDrawable().apply { setColor(Color.WHITE); setStroke(1, colorGrid) }
                // The light layer is inset 1px from the left only, so the dark layer behind it
                // shows as a 1px vertical line on the left edge.
                val combo = LayerDrawable(arrayOf(darkPart, lightPart)).apply {
                    setLayerInset(0, 0, 0, 0, 0)   // 暗色层占满不偏移
                    setLayerInset(1, 1, 0, 0, 0)   // 亮色层左偏移1px
                }
                v.background = combo
                if (v is TextView) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, hdrSize)
            }
        }

        // ── Pos1~Pos5 列 ──────────────────────────────────────────
        listOf(
            R.id.headerPos1Container, R.id.headerPos2Container, R.id.headerPos3Container,
            R.id.headerPos4Container, R.id.headerPos5Container
        ).forEach { id ->
            findViewById<View?>(id)?.let { v ->
                (v.layoutParams as? LinearLayout.LayoutParams)?.let { it.width = 0; it.weight = 1f }
            }
        }
        listOf(R.id.h1_pos1_label, R.id.h1_pos2_label, R.id.h1_pos3_label,
            R.id.h1_pos4_label, R.id.h1_pos5_label).forEach { id ->
            findViewById<TextView?>(id)?.setTextSize(TypedValue.COMPLEX_UNIT_PX, hdrSize)
        }

        // ── 第2行：开奖号码 1~5（深灰字+白底） ───────────────────
        h2LotteryNums.removeAllViews()
        // Lottery digits are labelled 1 to 5; only the first cell of each group gets the dark left
        // line, marking the boundary between column groups.
        for (n in 0..4) {
            h2LotteryNums.addView(makeHeaderCell((n + 1).toString(), Color.parseColor("#333333"), Color.parseColor("#FFFFFF"), hdrSize, n == 0))
        }

        // ── 第2行：分布 0~9（蓝字+浅蓝底） ───────────────────────
        h2DistNums.removeAllViews()
        for (n in 0..9) {
            h2DistNums.addView(makeHeaderCell(n.toString(), Color.parseColor("#1565C0"), Color.parseColor("#E3F2FD"), hdrSize, n == 0))
        }

        // ── 第2行：Pos1~5 0~9（彩色字+淡色底） ───────────────────
        val posColors     = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#1976D2"))
        // Indexed by column: positions 1 to 3 use the red text/background pair, positions 4 and 5
        // the blue pair.
        val posBgColors   = intArrayOf(Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#E3F2FD"))
        listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums).forEachIndexed { col, container ->
            container.removeAllViews()
            for (n in 0..9) {
                container.addView(makeHeaderCell(n.toString(), posColors[col], posBgColors[col], hdrSize, n == 0))
            }
        }
    }

    /**
     * 创建Header单元格 TextView，平分宽度
     * @param darkLeft 若为 true，左侧露出1px深色(#333)分隔线
     */
    private fun makeHeaderCell(text: String, color: Int, bgColor: Int, textSize: Float, darkLeft: Boolean = false): TextView =
        TextView(this).apply {
            // Width 0 with weight 1 makes every cell take an equal share of its container, 1/10
            // for digit groups and 1/5 for the lottery group.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            setText(text)
            gravity = Gravity.CENTER
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTypeface(null, Typeface.NORMAL)  // Header与数据行粗细一致
            includeFontPadding = false  // 关闭字体额外间距，文字紧贴格子中心
            // 背景：亮底+灰边
            val lightPart = GradientDrawable().apply {
                setColor(bgColor)
                setStroke(1, colorGrid)
            }
            background = if (darkLeft) {
                // 底层深色，亮色层左缩进1px → 左侧露出深色分隔线
                val darkPart = GradientDrawable().apply { setColor(colorGridDark) }
                val ll = LayerDrawable(arrayOf(darkPart, lightPart)).also { ld ->
                    ld.setLayerInset(0, 0, 0, 0, 0)   // 深色层占满不偏移
                    ld.setLayerInset(1, 1, 0, 0, 0)   // 亮色层左偏移1px
                }
                ll
            } else lightPart
        }

    // ══════════════════════════════════════════════════════════════
    // 初始化 RecyclerView（保留表格，禁止自身滚动）
    // ══════════════════════════════════════════════════════════════
    private fun initRecyclerView() {
        // Vertical scrolling is disabled because the table's height is set to fit exactly the
        // displayed rows.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false  // 禁止RV自身垂直滚动
        }
        recyclerView.setHasFixedSize(false)  // 高度随数据调整，不锁定固定值

        // ════════════════════════════════════════════════════════
        // ① 等待 contentArea 实测完成后再计算 Banner / RV 高度
        // ════════════════════════════════════════════════════════
        val contentArea = findViewById<LinearLayout>(R.id.contentLayout)
        // The listener fires on every layout pass until both dimensions are positive, then removes
        // itself, so this setup runs once per activity.
        contentArea.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // contentArea 的实测宽高
                val w = contentArea.width
                val h = contentArea.height
                if (w > 0 && h > 0) {
                    contentArea.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth  = w
                    realContentHeight = h
                    // Setting this before applyData is called below means the replayed data
                    // renders instead of being parked again.
                    isLayoutMeasured  = true

                    // 测量完成后立即应用 Banner 高度
                    applyBannerConfig()

                    // 标记就绪，补推暂存的数据
                    isAdapterReady = true
                    // Replays data that loadData delivered before measurement finished.
                    pendingData?.let { data ->
                        applyData(data)
                        pendingData = null
                    }
                }
            }
        })

        // 滚动时只重绘曲线，无需重绑数据
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // The curve is drawn from the RecyclerView's row positions, so any scroll offset
                // needs a redraw, though rows themselves are unchanged.
                lineView.invalidate()
            }
        })

        // 初始化底部合并 Bar
        bottomBarHelper = Pl35BottomBarHelper(
            this,
            findViewById<View>(R.id.footerBar),
            this
        )
    }

    // 布局实测后的精确宽高（提到类级别供 applyData 首次调用时使用）
    var realContentWidth  = 0
    /**
     * Set only by the layout listener and zero until then; applyData depends on them and is
     * guarded by isLayoutMeasured.
     */
    var realContentHeight = 0
    /**
     * Set to true by the layout listener and by setupAdapter.
     */
    var isAdapterReady    = false   // adapter 是否已在精确尺寸下初始化

    // ══════════════════════════════════════════════════════════════
    // ③ Banner轮播：displayConfig.screenMode == "half" 时显示，占 35% 高度
    //    图片来源：bannerImgs（List<String> URL），用 Glide 加载
    // ══════════════════════════════════════════════════════════════
    fun applyBannerConfig() {
        // Returns silently when the current layout has no banner view.
        val flipper  = findViewById<ViewFlipper?>(R.id.bannerFlipper) ?: return
        val isHalf   = displayConfig.screenMode == "half"

        if (isHalf) {
            // realContentHeight 是 contentLayout 的实测高度
            val bannerH = (realContentHeight * 0.35f).toInt()
            // 同步更新已有的 LayoutParams（LinearLayout.LayoutParams）
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            // Banner height is 35% of the measured content height, truncated; for example 1000px
            // gives 350px.
            lp.height = bannerH
            lp.weight = 0f   // 不使用 weight，强制使用绝对高度
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            Log.d("Pl35Activity5", "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // 有图片时加载（已加载过会在 loadBannerImages 中跳过）
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            // 高度归零，把空间留给内容区
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            // Zero height with zero weight takes the hidden banner out of the layout's space
            // entirely.
            lp.height = 0; lp.weight = 0f; flipper.layoutParams = lp
        }
    }

    /** 用 Glide 异步加载 Banner 图片列表，避免阻塞主线程 */
    fun loadBannerImages(flipper: ViewFlipper) {
        Log.d("Pl35Activity5", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        // A null list is treated the same as an empty one.
        val imgs = bannerImgs ?: emptyList()
        if (imgs.isEmpty()) {
            // With no URLs, a single dark ImageView fills the banner, added only if the flipper is
            // still empty.
            if (flipper.childCount == 0) {
                val iv = android.widget.ImageView(this)
                iv.setBackgroundColor(Color.parseColor("#1A1A2E"))
                iv.layoutParams = ViewGroup.LayoutParams(-1, -1)
                flipper.addView(iv)
            }
            return
        }
        // 已加载过（childCount>0）则跳过，避免重复添加导致轮播倍增
        if (flipper.childCount > 0) {
            Log.d("Pl35Activity5", "Banner已加载，跳过")
            return
        }
        for (url in imgs) {
            val iv = android.widget.ImageView(this)
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(-1, -1)
            flipper.addView(iv)
            // Glide ties the request to this activity's lifecycle, shows black while loading and
            // dark gray if the URL fails.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d("Pl35Activity5", "Glide加载图片: $url")
        }
        // 多图时启动轮播，播放效果：淡入淡出，间隔4秒
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            // Interval is in milliseconds, so each slide shows for 4 seconds.
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d("Pl35Activity5", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 初始化并绑定adapter（避免在layout未完成时调用）
    // ══════════════════════════════════════════════════════════════
    private fun setupAdapter() {
        val w = recyclerView.width
        val h = recyclerView.height
        // Returns early while the RecyclerView has no size yet.
        if (w == 0 || h == 0) return  // 安全保护：防止layout未完成时崩溃

        // ── 格子宽度根据屏幕宽度动态计算 ─────────────────────────────
        val spH = h / 35
        val dens = resources.displayMetrics.density
        // Row height is a 35th of the RecyclerView height, but at least 16dp. Example: height
        // 700px at density 2 gives 20, which is raised to 32.
        val rowPx = spH.coerceAtLeast((16 * dens).toInt())   // 行高，最小 16dp
        val cellSz = rowPx * 0.92f
        // Width is split into 65.5 units: issue 2.5, lottery digits 5, sum and span 2 each.
        // Example w 1310: issueW 50, numContW 100, sumSpanW 40, totalFixed 230, so each of the 60
        // digit columns gets (1310-230)/60 = 18px.
        val issueW     = (w * 2.5f / 65.5f).toInt()           // 期号 = 2.5格
        val numContW   = (w * 5f   / 65.5f).toInt()           // 开奖号码容器 = 5格
        val sumSpanW   = (w * 2f / 65.5f).toInt()    // 和值/跨度 = 2格(各)
        val totalFixed = issueW + numContW + sumSpanW * 2
        val posCellW   = (w - totalFixed) / 60f                // 60个数字列均分

        adapter = Pl35Style5Adapter(
            this,
            cellSz,
            posCellW,
            rowPx,
            issueW, numContW, sumSpanW
        ) { lineView.invalidate() }
        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true
        initHeader(cellSz, issueW, numContW, sumSpanW)
        // Any pending data is replayed only after the adapter and header exist with real sizes.
        isAdapterReady = true

        // setup期间若数据已到，补推
        pendingData?.let { data ->
            pendingData = null
            applyData(data)
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 应用数据到RecyclerView + 轮播图
    // ══════════════════════════════════════════════════════════════
    fun applyData(allData: List<PlData>) {
        // ① 若布局尚未测量完成，先缓存数据，等测量完成后再渲染
        if (!isLayoutMeasured) {
            // Data stays parked until the layout listener sets isLayoutMeasured and calls back
            // into this method.
            Log.w("Pl35Activity5", "布局未测量完成，数据暂存")
            pendingData = allData
            return
        }

        val dens = resources.displayMetrics.density

        // ── ① 计算可用内容高度 ──────────────────────────────────────
        // 从 contentLayout 实测高度中扣除轮播、标题栏、底栏
        val isHalf     = displayConfig.screenMode == "half"
        val bannerH    = if (isHalf) (realContentHeight * 0.35f).toInt() else 0
        // Uses the measured title bar height when positive, otherwise 56dp for fancy and 50dp for
        // the default bar; "none" takes no space.
        val titleH     = when (displayConfig.titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<View?>(R.id.fancyTitleBar)?.height?.takeIf { it > 0 } ?: (56 * dens).toInt()
            else    -> findViewById<View?>(R.id.titleBar)?.height?.takeIf { it > 0 } ?: (50 * dens).toInt()
        }
        // Footer falls back to 48dp while its measured height is still zero.
        val footerH    = findViewById<View?>(R.id.footerBar)?.height?.takeIf { it > 0 } ?: (48 * dens).toInt()
        // Example: measured height 1100px, no banner, 50dp title and 48dp footer at density 2 (100
        // and 96) leave 904px for header and table.
        val contentH   = realContentHeight - bannerH - titleH - footerH

        // 数据行数计算（用 contentH 替代 realContentHeight），自动时最多 35 行
        val dispRows = if (displayConfig.displayRows > 0) displayConfig.displayRows
                       else (contentH / (26 * dens).toInt() - 4).coerceAtMost(35)
        // An explicit displayRows wins; otherwise rows = contentH / 26dp minus 4, capped at 35.
        // Example: 904 / 52 = 17, minus 4 gives 13. The result is then capped by the data size and
        // floored at 1, so an empty list still yields 1 here.
        val displayRows = dispRows.coerceAtMost(allData.size).coerceAtLeast(1)
        // The list arrives sorted by issueNo ascending, so takeLast keeps the most recent draws.
        val filtered = allData.takeLast(displayRows)

        // ── ② 用 contentH 重新计算各区域高度 ────────────────────────
        val rowH  = contentH / (displayRows + 4)   // 4 = Header 2行 + 表格额外 2行
        // 各区域占整数行，剩余余数像素补给 Header
        val extra = contentH - rowH * (displayRows + 4)

        // Header 布局高度：2行 + 额外余数
        findViewById<View?>(R.id.headerLayout)?.let { v ->
            val lp = v.layoutParams as LinearLayout.LayoutParams
            // Example: contentH 904 and 13 rows give 17 slots, rowH 53 and remainder 3, so the
            // header is 109px and the table below is 53*15 = 795px, totalling 904.
            lp.height = rowH * 2 + extra; lp.weight = 0f
            v.requestLayout()
        }

        // 表格区域（RV）高度 = 数据行 + 2行
        val tableH = rowH * (displayRows + 2)
        // The frame around the RecyclerView and the curve gets the same absolute height as the
        // table.
        val dataFrame = findViewById<View?>(R.id.dataFrame)
        dataFrame?.let { v ->
            val lp = v.layoutParams as LinearLayout.LayoutParams
            lp.height = tableH; lp.weight = 0f   // 绝对高度
            v.requestLayout()
        }

        // RV 高度固定 = 表格区高度
        val rvLp = recyclerView.layoutParams as? FrameLayout.LayoutParams
        // Only applied when the RecyclerView sits directly in a FrameLayout; other parents keep
        // their own height.
        if (rvLp != null) {
            rvLp.height = tableH; recyclerView.layoutParams = rvLp
        }

        // adapter 以 rowH 为基准计算格子尺寸，与 Header 字号同步
        // ── 格子宽度根据屏幕宽度动态计算 ──────────────────────────────
        val issueW   = (realContentWidth * 2.5f / 65.5f).toInt()
        val numContW = (realContentWidth * 5f / 65.5f).toInt()
        val sumSpanW = (realContentWidth * 2f / 65.5f).toInt()
        val posCellW = (realContentWidth - issueW - numContW - sumSpanW * 2) / 60f
        val cs = rowH * 0.92f
        // A new adapter is built on every call, so each refresh replaces the previous adapter and
        // rebinds the line view to it.
        adapter = Pl35Style5Adapter(
            this, cs, posCellW, rowH,
            issueW, numContW, sumSpanW
        ) { lineView.invalidate() }
        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true
        // Header 重绘
        initHeader(cs, issueW, numContW, sumSpanW)

        // ── 热/冷预测（基于全部数据）─────
        val hotList  = computeHotCold(allData, isHot = true)
        val coldList = computeHotCold(allData, isHot = false)
        adapter.setHotCold(hotList, coldList)

        // ── 数据提交 ──────────────────────────────────────────────
        adapter.submitList(filtered)

        // ── 红蓝曲线：把 filtered 传给 lineView（与 adapter 同一份数据）──
        lineView.setData(filtered)
        // 在 recyclerView 布局更新后重绘曲线，确保坐标正确
        recyclerView.post { lineView.invalidate() }

        // ── 底部 Bar 更新 ─────────────────────────────────────────
        bottomBarHelper?.setup(allData)

        // ── 数据就绪，隐藏loading ──────────────────────────────────
        runOnUiThread { hideLoading() }
    }

    // ══════════════════════════════════════════════════════════════
    // 拉取数据（缓存优先 + 后台网络刷新）
    // ══════════════════════════════════════════════════════════════
    fun loadData() {
        // Runs in lifecycleScope, so it is cancelled with the activity; each call, including
        // auto-refresh callbacks, starts a new coroutine.
        lifecycleScope.launch {
            val gson = Gson()

            // ── 读缓存 ──────────────────────────────────────────
            val cached: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    // A missing file, read error or unparseable JSON all yield null, which the
                    // code treats as no cache.
                    val json = openFileInput("cache_${lotteryKey}.json").bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
                    gson.fromJson(json, type)
                } catch (e: Exception) { null }
            }
            if (cached != null) {
                // Sorted ascending by issueNo so applyData's takeLast picks the newest draws.
                val sorted = cached.sortedBy { it.issueNo }
                if (sorted.isNotEmpty()) {
                    // ① 只有布局已测量完成才加载 Banner + 应用数据；否则先缓存，等测量完成再处理
                    if (isLayoutMeasured) {
                        if (displayConfig.screenMode == "half" && !bannerImgs.isNullOrEmpty()) {
                            val flipper = findViewById<ViewFlipper?>(R.id.bannerFlipper)
                            if (flipper != null && flipper.childCount == 0) loadBannerImages(flipper)
                        }
                        applyData(sorted)
                    } else {
                        pendingData = sorted
                    }
                    // Schedules the next automatic refresh, which calls loadData again.
                    AutoRefreshHelper.schedule(this@Pl35Style5Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                } else {
                    // An empty cache clears the overlay straight away; an absent cache leaves it
                    // up for the network result.
                    hideLoading()
                }
            }

            // ── 网络拉取 ─────────────────────────────────────────
            try {
                val fresh = withContext(Dispatchers.IO) {
                    // Requests 50 draws for this device.
                    val resp = LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50)
                    // 反射读取响应中的 imgs 字段作为 bannerImgs
                    try {
                        // Reads an imgs field from the response by reflection; any failure,
                        // including a wrong type, leaves bannerImgs null.
                        val f = resp::class.java.getDeclaredField("imgs")
                        f.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = f.get(resp) as? List<String>
                    } catch (ignored: Exception) { bannerImgs = null }
                    resp.list
                }
                // The fresh list is written as received, unsorted, so the next cache read compares
                // equal to an identical response.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput("cache_${lotteryKey}.json", MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Banner images arrive only with the network response, so the banner is filled
                // here if it is still empty.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let { if (it.childCount == 0) loadBannerImages(it) }
                }
                // List equality compares element by element; with no cache, any fresh list differs
                // and is rendered.
                if (fresh != cached) {
                    val sorted = fresh.sortedBy { it.issueNo }
                    if (sorted.isNotEmpty()) {
                        if (isLayoutMeasured) {
                            applyData(sorted)
                        } else {
                            pendingData = sorted
                        }
                        AutoRefreshHelper.schedule(this@Pl35Style5Activity, AutoRefreshHelper.LotteryType.PL) { loadData() }
                    } else {
                        hideLoading()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopping the coroutine is not handled as a
                // network error.
                if (e is CancellationException) throw e
                // 网络失败且无缓存时显示提示
                if (cached == null) {
                    // With a cache already shown, a failed fetch is silent and the cached table
                    // stays.
                    hideLoading()
                    Toast.makeText(this@Pl35Style5Activity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // 计算每个位置出现次数最多（热）/最少（冷）的号码
    // ══════════════════════════════════════════════════════════════
    private fun computeHotCold(data: List<PlData>, isHot: Boolean): List<Int> {
        return (0..4).map { pos ->
            val counts = IntArray(10)
            // Counts how often each digit appears at this position, skipping draws with too few
            // numbers.
            data.forEach { d -> if (d.numbers.size > pos) counts[d.numbers[pos]]++ }
            // maxByOrNull and minByOrNull return the first matching index, so ties go to the
            // lowest digit; for example, if 3 and 7 both appear five times as the top count, hot
            // is 3. With no data, all counts are zero and both hot and cold are 0.
            if (isHot) counts.indices.maxByOrNull { counts[it] } ?: 0
            else       counts.indices.minByOrNull { counts[it] } ?: 9
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        // Clears every pending callback and message on the main-thread handler owned by this
        // activity.
        handler.removeCallbacksAndMessages(null)
        // Stops the refresh loop scheduled in loadData.
        AutoRefreshHelper.cancel()
    }

    // ══════════════════════════════════════════════════════════════
    // 加载指示器：进页面立刻显示，数据渲染完毕后透明度渐变隐藏
    // ══════════════════════════════════════════════════════════════
    fun showLoading(hint: String = "数据加载中…") {
        // The hint text can be changed on each call without recreating the overlay.
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    // Alpha is reset to 1 after hiding so a later showLoading makes the overlay
                    // fully opaque again.
                    overlay.visibility = View.GONE
                    overlay.alpha = 1f
                }
                .start()
        }
    }

    companion object {
        private const val TAG = "Pl35Activity5"
        private const val LOTTERY_KEY = "pl"
    }
}
