/*
 * Shows a trend chart for five-position draws. It checks for an active local license, shows cached
 * draw data from a private file, then fetches fresh data from the API and lays out a header, a
 * non-scrolling RecyclerView, a line overlay and a bottom bar sized to the measured content area.
 * Loading and layout measurement race each other: whichever finishes second calls setupDisplay,
 * and pendingData holds the sorted list until the layout listener records realContentWidth and
 * realContentHeight. In half-screen mode a ViewFlipper banner takes 35% of the content height and
 * rotates images whose URLs are read by reflection from the API response.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import com.example.zoushitu.Pl5Adapter3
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * displayConfig and setClockJob come from BaseLotteryActivity; this class reads displayConfig's
 * screenMode, titleStyle, showRecommend, displayRows and showMissCount.
 */
class Pl5Activity3 : BaseLotteryActivity() {
    /**
     * Same value as LOTTERY_KEY, which names the private cache file cache_pl5.json.
     */
    override val lotteryKey = "pl5"
    /**
     * POSITION_COLORS and POSITION_BG_COLORS are indexed by position 0..4, and the header loops
     * read indices 0 to 4, so both arrays need exactly five entries in position order.
     */
    companion object {
        private const val TAG = "Pl5Activity3"
        private const val LOTTERY_KEY = "pl5"
        /**
         * Upper bound passed to resolveMaxDataRows, so no more than this many draws are shown
         * however tall the screen is.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * Converted to pixels with the screen density before use; at density 2 the minimum row
         * height is 52 px.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        
        // 位置配色
        val POSITION_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), // 万位-红色
            Color.parseColor("#1976D2"), // 千位-蓝色
            Color.parseColor("#388E3C"), // 百位-绿色
            Color.parseColor("#F57C00"), // 十位-橙色
            Color.parseColor("#7B1FA2")  // 个位-紫色
        )
        
        // 位置背景色（0~9数字表头格）
        val POSITION_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), // 万位-白色
            Color.parseColor("#FFFFFF"), // 千位-白色
            Color.parseColor("#FFFFFF"), // 百位-白色
            Color.parseColor("#FFF8E1"), // 十位-浅黄
            Color.parseColor("#FFF8E1")  // 个位-浅黄
        )
    }

    /**
     * Nullable because onDestroy also runs when checkAuth fails and onCreate finishes before the
     * helper is created.
     */
    private var bottomBarHelper: Pl5BottomBarHelper? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: Pl5LineView
    private lateinit var tvDate: TextView
    private var tvTime: TextView? = null
    private var titleBar: View? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Stays zero until the layout listener sees a non-zero size; setupDisplay sizes every column
     * and row from these two fields.
     */
    private var realContentWidth = 0
    private var realContentHeight = 0
    /**
     * Gates setupDisplay: while it is false, loadData parks its sorted list in pendingData instead
     * of laying it out.
     */
    private var isLayoutMeasured = false
    /**
     * Holds at most one sorted list and is cleared once the layout listener has displayed it. A
     * later load overwrites it, so only the newest data is shown.
     */
    private var pendingData: List<PlData>? = null
    // Banner图片（从API获取）
    private var bannerImgs: List<String>? = null

    // 缓存数字区尺寸
    private var cachedIssueColW   = 0
    private var cachedSumSpanColW = 0
    private var cachedLotteryNumTotalW = 0
    private var cachedCellW        = 0f
    private var cachedCellTextPx   = 0f
    private var cachedRowH         = 0

    data class HotColdNumbers(
        val hotDigits: IntArray,   // 每个位置的热码 [万,千,百,十,个]
        val coldDigits: IntArray   // 每个位置的冷码 [万,千,百,十,个]
    )

    /**
     * The order matters: the auth check runs before any layout is inflated, the views are bound
     * before the display config is applied, and the layout listener is registered before loadData
     * so that either one can finish first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置全屏并保持屏幕常亮
        window.apply {
            // In half mode applyDisplayConfig clears the fullscreen flag set here; in other modes
            // it sets it again.
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        /**
         * An unlicensed device finishes here, so it never inflates the layout, loads data or
         * schedules a refresh.
         */
        if (!checkAuth()) {
            finish()
            return
        }

        setContentView(R.layout.activity_pl5_trend3)
        setupQrOverlay()

        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        titleBar       = findViewById(R.id.titleBar)
        tvDate         = findViewById(R.id.tvDate)
        tvTime         = findViewById(R.id.tvTime)
        recyclerView   = findViewById(R.id.recyclerView)
        lineView       = findViewById(R.id.lineView)

        /**
         * Vertical scrolling is disabled, so the user cannot drag the list; only scrollToPosition
         * in setupDisplay moves it.
         */
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically() = false
        }
        recyclerView.setHasFixedSize(true)
        /**
         * With no item animator, a new adapter shows its rows without animated transitions.
         */
        recyclerView.itemAnimator = null
        /**
         * The line overlay reads row positions from this RecyclerView, and the scroll listener
         * redraws it whenever the rows move.
         */
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                lineView.invalidate()
            }
        })

        bottomBarHelper = Pl5BottomBarHelper(this, findViewById(R.id.footerBar), this)
        /**
         * This runs before measurement, so the visibility of both title bars is already final when
         * contentLayout is measured and when setupDisplay reads it.
         */
        applyDisplayConfig()

        // 测量真实布局尺寸（等待contentLayout完成布局）
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        /**
         * Early layout passes can report a width or height of zero; these are ignored until both
         * sizes are positive.
         */
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    if (w > 0 && h > 0) {
                        // The listener removes itself on the first valid pass. Without this, every
                        // later layout, including the ones setupDisplay causes by resizing views,
                        // would run setupDisplay and the banner setup again.
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth  = w
                        realContentHeight = h
                        isLayoutMeasured  = true
                        // 如果数据已返回，现在执行setupDisplay
                        pendingData?.let { data ->
                            setupDisplay(data)
                            // This is cleared after use so a later layout cannot show stale data a
                            // second time.
                            pendingData = null
                        }
                        // 应用Banner配置（轮播方式）
                        applyBannerConfig()
                    }
                }
            }
        )

        /**
         * This is called after the listener is registered, so data that arrives first is parked in
         * pendingData and shown when measurement completes.
         */
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null-safe because the helper does not exist when the auth check failed. Cancelling
        // AutoRefreshHelper stops the scheduled loadData callbacks.
        bottomBarHelper?.destroy()
        // 停止自动刷新
        AutoRefreshHelper.cancel()
    }

    // ========== 权限验证 ==========
    private fun checkAuth(): Boolean {
        // Returns true only when a local license exists and its status is exactly "active"; a
        // missing license counts as a failure.
        val license = AuthManager.getLocalLicense(this)
        return license != null && license.status == "active"
    }

    // ========== 应用Banner配置（轮播方式，根据屏幕模式显示/隐藏） ==========
    private fun applyBannerConfig() {
        // Returns quietly when the layout has no bannerFlipper.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        // In half mode the banner height is 35% of the measured content height, for example 350 px
        // out of 1000. setupDisplay subtracts the same fraction, so both calculations must stay in
        // step.
        if (displayConfig.screenMode == "half") {
            // 半屏模式：设置35%高度
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            // Weight 0 keeps the fixed height from being stretched by the parent LinearLayout.
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
            bannerFlipper.visibility = View.VISIBLE

            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // 加载Banner图片（轮播）
            val imgs = bannerImgs
            // Images are loaded only when the response supplied a non-empty list; otherwise the
            // flipper stays as it is.
            if (imgs != null && imgs.isNotEmpty()) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            // Outside half mode the banner is hidden and given zero height, so it takes no space
            // from the data area.
            bannerFlipper.visibility = View.GONE
            val lp = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            bannerFlipper.layoutParams = lp
        }
    }

    // ========== 加载Banner图片（ViewFlipper轮播） ==========
    private fun loadBannerImages(bannerFlipper: ViewFlipper) {
        // There are three cases. No URLs adds one dark placeholder if the flipper is empty. Real
        // images already present are kept. A placeholder is replaced by one ImageView per URL. The
        // "placeholder" tag is the only way to tell the last two cases apart.
        val imgs = bannerImgs
        Log.d(TAG, "loadBannerImages 调用, imgs=$imgs, childCount=${bannerFlipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            // 无Banner时确保有默认占位图
            if (bannerFlipper.childCount == 0) {
                val iv = ImageView(this)
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))
                iv.tag = "placeholder"
                iv.layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                bannerFlipper.addView(iv)
            }
            return
        }

        // 如果Flipper已有子View（Banner已经加载过），不重复添加
        if (bannerFlipper.childCount > 0) {
            // A first child without the placeholder tag means real images were already added, so
            // repeated fetches do not add duplicates.
            if (bannerFlipper.getChildAt(0).tag != "placeholder") {
                Log.d(TAG, "Banner已加载，跳过")
                return
            }
            // Only the placeholder is removed before the real images are added.
            bannerFlipper.removeAllViews()
        }

        // 添加Banner图片到ViewFlipper
        for (imgUrl in imgs) {
            val iv = ImageView(this)
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT
            )
            bannerFlipper.addView(iv)

            // Glide requests are bound to this activity. The image shows black while loading and
            // dark gray if the load fails.
            Glide.with(this)
                .load(imgUrl)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)
            Log.d(TAG, "Glide加载图片: $imgUrl")
        }

        // 只有多张才启动轮播动画
        if (bannerFlipper.childCount > 1) {
            bannerFlipper.setInAnimation(this, android.R.anim.fade_in)
            bannerFlipper.setOutAnimation(this, android.R.anim.fade_out)
            bannerFlipper.flipInterval = 4000
            bannerFlipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${bannerFlipper.childCount} 张")
        }
    }

    // 关闭loading overlay（平滑淡出）
    private fun hideLoading() {
        // Fades out over 300 ms, then sets the overlay to GONE and restores alpha to 1 so that a
        // later VISIBLE shows it fully opaque.
        val overlay = loadingOverlay ?: return
        overlay.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { overlay.visibility = android.view.View.GONE; overlay.alpha = 1f }
            .start()
    }

    // ========== 应用显示配置 ==========
    private fun applyDisplayConfig() {
        val titleBarDefault = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        // "fancy" and any unrecognised style start a clock, in the fancy date view or in tvDate;
        // "none" hides both title bars and starts no clock.
        when (displayConfig.titleStyle) {
            "fancy" -> {
                // 华丽标题栏（样式3）
                titleBarDefault?.visibility = View.GONE
                fancyTitleBar?.visibility = View.VISIBLE
                
                // 样式标识文本（如果存在）
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式3"
                
                // 启动动态时钟
                setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
            }
            "none" -> {
                titleBarDefault?.visibility = View.GONE
                fancyTitleBar?.visibility = View.GONE
            }
            else -> { // "default"
                titleBarDefault?.visibility = View.VISIBLE
                fancyTitleBar?.visibility = View.GONE
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }

        // 版心适配模式：通过全屏/非全屏标志
        if (displayConfig.screenMode == "half") {
            // 非全屏：显示系统状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 半屏")
        } else {
            // 全屏沉浸
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            Log.d(TAG, "  屏幕模式: 全屏")
        }

        // 推荐号码显隐
        val tvRec = findViewById<TextView>(R.id.tvRecommendLabel)
        // The recommendation label is optional in the layout; when present it is shown or hidden
        // from showRecommend.
        if (tvRec != null) {
            if (displayConfig.showRecommend) {
                tvRec.visibility = View.VISIBLE
                Log.d(TAG, "  推荐奖号: 显示")
            } else {
                tvRec.visibility = View.GONE
                Log.d(TAG, "  推荐奖号: 隐藏")
            }
        }

        // displayRows 0 means the row count adapts to the available height; any other value is a
        // fixed number of draws.
        Log.d(TAG, "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        Log.d(TAG, "  显示遗漏: ${displayConfig.showMissCount}")
    }

    // ========== 数据加载 ==========
    private fun loadData() {
        // Runs as a coroutine in lifecycleScope, so it is cancelled when the activity is
        // destroyed. The cache is read first and shown at once, then the network result replaces
        // it if it differs.
        lifecycleScope.launch {
            val gson = Gson()

            // Any failure yields null rather than an error, for example a missing file on first
            // run or malformed JSON.
            val cachedData: List<PlData>? = withContext(Dispatchers.IO) {
                try {
                    openFileInput("cache_$LOTTERY_KEY.json")
                        .bufferedReader().use { it.readText() }
                        .let { text ->
                            val type = com.google.gson.reflect.TypeToken
                                .getParameterized(
                                    List::class.java,
                                    PlData::class.java
                                ).type
                            gson.fromJson(text, type)
                        }
                } catch (e: Exception) { null }
            }

            if (cachedData != null) {
                // Sorting by issueNo ascending puts the newest draws last, which setupDisplay
                // relies on when it takes the tail.
                val sorted = cachedData.sortedBy { it.issueNo }
                // An empty cache only hides the loader. A non-empty one is shown or parked, then
                // AutoRefreshHelper is scheduled with loadData as its callback, so each refresh
                // repeats the whole cache-then-network cycle.
                if (sorted.isEmpty()) {
                    hideLoading()
                } else {
                    // 若布局已测量则立即setupDisplay，否则暂存等待
                    if (isLayoutMeasured) {
                        // 半屏模式下先加载banner，再setupDisplay
                        if (displayConfig.screenMode == "half") {
                            val bf = findViewById<ViewFlipper>(R.id.bannerFlipper)
                            if (bf != null) {
                                loadBannerImages(bf)
                            }
                        }
                        setupDisplay(sorted)
                    } else {
                        // The layout listener will show this list when measurement completes.
                        pendingData = sorted
                        // 数据已暂存，等布局测量完成后由布局回调触发 setupDisplay
                    }
                    // 启动自动刷新
                    AutoRefreshHelper.schedule(
                        this@Pl5Activity3,
                        AutoRefreshHelper.LotteryType.PL,
                        { loadData() }
                    )
                }
            }

            try {
                val freshData = withContext(Dispatchers.IO) {
                    // Requests 50 draws of type "pl" for this device's code on the IO dispatcher.
                    val response = LotteryApi.getPlCompat(
                        DeviceUtil.getDeviceCode(this@Pl5Activity3),
                        "pl",
                        50
                    )

                    // 更新banner图片（响应中可能没有imgs字段）
                    try {
                        // The response type may not declare an imgs field. A missing field throws
                        // and a non-list value fails the safe cast; both end with bannerImgs set
                        // to null.
                        val field = response.javaClass.getDeclaredField("imgs")
                        field.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        bannerImgs = field.get(response) as? List<String>
                    } catch (e: Exception) {
                        bannerImgs = null
                    }

                    // The list becomes freshData and is written to the cache before any display
                    // update.
                    response.list
                }

                // 保存到本地缓存
                withContext(Dispatchers.IO) {
                    // A failed cache write is only logged; the fresh data is still shown.
                    try {
                        openFileOutput("cache_$LOTTERY_KEY.json", MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(freshData))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Refreshes the banner with any new URLs. Before measurement, the layout
                // listener's applyBannerConfig does this instead.
                if (isLayoutMeasured && displayConfig.screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }

                // 有最新数据则更新
                if (freshData != cachedData) {
                    val sorted = freshData.sortedBy { it.issueNo }
                    if (sorted.isEmpty()) {
                        hideLoading()
                    } else {
                        // This mirrors the cache path: show now if measured, otherwise park. The
                        // refresh is then rescheduled.
                        if (isLayoutMeasured) setupDisplay(sorted)
                        else pendingData = sorted
                        // 重启/启动自动刷新
                        AutoRefreshHelper.schedule(
                            this@Pl5Activity3,
                            AutoRefreshHelper.LotteryType.PL,
                            { loadData() }
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a destroyed activity stops the coroutine
                // instead of falling into the generic handler below.
                throw e
            } catch (e: Exception) {
                // 只有在没有缓存数据时才显示错误
                if (cachedData == null) {
                    hideLoading()
                    Toast.makeText(this@Pl5Activity3, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // ========== 显示loading overlay ==========
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE
        tvLoadingHint?.text = hint
    }

    // ========== 布局设置 ==========
    private fun setupDisplay(allData: List<PlData>) {
        // Every row height, column width and text size comes from the measured content size. The
        // data area height is the content height minus the banner, title bar and footer. It is
        // split into the data rows plus four extra rows: two for the header and two more in the
        // list.
        val density = resources.displayMetrics.density

        // 标题栏高度：默认标题栏或华丽标题栏，未测量时使用估算值
        val titleBarView = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        // Uses the measured title bar height when it is laid out, with 50 dp for the default bar
        // or 56 dp for the fancy bar before measurement, and 0 when both are hidden.
        val titleBarH = if (titleBarView.visibility != View.GONE) {
            if (titleBarView.height > 0) titleBarView.height else (50 * density).toInt()
        } else if (fancyTitleBar != null && fancyTitleBar.visibility == View.VISIBLE) {
            if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
        } else {
            0
        }
        // The footer falls back to 66 dp until it has been measured.
        val footerH = findViewById<View>(R.id.footerBar).let { if (it.height > 0) it.height else (66 * density).toInt() }
        val bannerHeight = if (displayConfig.screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // 数据区可用高度 = 总高度 - Banner - 标题栏 - 底栏（所有模式统一公式）
        val dataAreaHeight = realContentHeight - bannerHeight - titleBarH - footerH
        
        // 显示期数：根据 displayRows 设置决定（额外占用4行：表头2行 + 数据区附加2行）
        val maxDataRows = resolveMaxDataRows(
            displayConfig.displayRows,
            dataAreaHeight,
            (MIN_ROW_HEIGHT_DP * density).toInt(),
            4,
            MAX_DISPLAY_ROWS
        )
        // At least one row is always shown. For example, 50 draws with room for 30 gives 30 rows,
        // and 20 draws with room for 30 gives 20.
        val displayCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        // Because the list is sorted by ascending issue, taking the last entries keeps the newest
        // draws.
        val displayData = allData.takeLast(displayCount)

        val allRows      = displayCount + 4
        // Integer division leaves spare pixels, which go to the header's first row. For example,
        // 1000 px over 34 rows gives 29 px per row and a remainder of 14.
        val rowHeight    = dataAreaHeight / allRows
        val rowRemainder = dataAreaHeight - allRows * rowHeight

        // 列宽：基于版心总宽度
        val contentWidth = realContentWidth.toFloat()

        // The issue column is 4% of the width, clamped to 20–60 dp. At 1920 px and density 1, 76
        // px is clamped to 60.
        val issueColW      = (contentWidth * 0.04f).toInt().coerceIn((20 * density).toInt(), (60 * density).toInt())
        val sumSpanColW    = (contentWidth * 0.03f).toInt()
        // At 1920 px the sum and span columns are each 57 px and the number block is 159 px. That
        // leaves (1920 − 60 − 159 − 114) / 50 = 31.74 px for each of the fifty digit cells.
        val lotteryNumTotalW = (sumSpanColW * 2.8f).toInt()

        // 号码区均匀分配：5位×10个数字=50格
        val cellW = (realContentWidth - issueColW - lotteryNumTotalW - sumSpanColW * 2) / 50f

        // 号码字号：基于行高
        val cellTextPx     = rowHeight * 0.88f

        // 缓存尺寸
        cachedIssueColW      = issueColW
        // These cached sizes are overwritten on every layout pass.
        cachedSumSpanColW    = sumSpanColW
        cachedLotteryNumTotalW = lotteryNumTotalW
        cachedCellW          = cellW
        cachedCellTextPx     = cellTextPx
        cachedRowH           = rowHeight

        // 创建表头
        createHeader(
            cellTextPx = rowHeight * 0.7f,
            cellW = cellW,
            issueColW = issueColW,
            lotteryNumTotalW = lotteryNumTotalW,
            sumSpanColW = sumSpanColW,
            rowHeight = rowHeight,
            rowRemainder = rowRemainder
        )

        // 计算冷热码
        val hotColdNumbers = calculateHotCold(displayData)

        // 检查是否显示遗漏
        val showMiss = displayConfig.showMissCount

        // RecyclerView：开奖数据 + 推荐号码
        val adapter = Pl5Adapter3(
            data = displayData,
            hotDigits  = hotColdNumbers.hotDigits,
            coldDigits = hotColdNumbers.coldDigits,
            cellTextSizePx = cellTextPx,
            cellWidthPx    = cellW,
            rowHeightPx    = rowHeight,
            issueColumnWidthPx = issueColW,
            lotteryNumTotalWidthPx = lotteryNumTotalW,
            sumSpanColumnWidthPx = sumSpanColW,
            showMissCount = showMiss,
            onDataChanged = { lineView.invalidate() }
        )
        // Each call installs a new adapter, replacing the rows from any earlier call.
        recyclerView.adapter = adapter

        // 数据区高度 = 开奖数据行 + 2行
        val dataH = rowHeight * (displayCount + 2)

        // The data frame is set to rowHeight × (displayCount + 2), for example 29 × 32 = 928 px.
        // The list gets the same height, and the line overlay covers only the draw rows.
        val contentLayout = findViewById<FrameLayout>(R.id.dataFrame)

        val cLp = contentLayout.layoutParams as LinearLayout.LayoutParams
        cLp.height = dataH
        cLp.weight = 0f
        contentLayout.layoutParams = cLp

        (recyclerView.layoutParams as FrameLayout.LayoutParams).height = dataH

        // 连线只覆盖开奖数据区
        (lineView.layoutParams as FrameLayout.LayoutParams).height = rowHeight * displayCount

        // The first post scrolls to the newest row after layout. The nested post waits one more
        // message so the rows are in place before the overlay reads their positions.
        recyclerView.post {
            recyclerView.scrollToPosition(displayData.size - 1)
            recyclerView.post {
                lineView.setData(displayData)
                lineView.invalidate()
            }
        }

        // The bottom bar gets the same draws and row height, so its cells line up with the chart.
        bottomBarHelper?.setup(displayData, rowHeight)

        // The loader is hidden only after a full layout has been built.
        hideLoading()
        Log.d(TAG, "✅ setupDisplay 完成: 数据${displayCount}行, 行高${rowHeight}px, 遗漏=${displayConfig.showMissCount}")
    }

    // ========== 创建表头 ==========
    private fun createHeader(
        cellTextPx: Float,
        cellW: Float,
        issueColW: Int,
        lotteryNumTotalW: Int,
        sumSpanColW: Int,
        rowHeight: Int,
        rowRemainder: Int
    ) {
        // The header is sized so its height plus the data frame matches the data area: it is two
        // rows tall plus the remainder pixels.
        val container      = findViewById<LinearLayout>(R.id.headerContainer)
        val positionRow    = findViewById<LinearLayout>(R.id.headerPositionRow)
        val numberRow      = findViewById<LinearLayout>(R.id.headerNumberRow)

        // 表头高度 = 2行 + 行高余数
        val headerTotalH = rowHeight * 2 + rowRemainder
        // Border and dark colours are shared by all header cells.
        val colorBorder   = Color.parseColor("#CCCCCC")  // 格子边框色
        val colorDarkBg   = Color.parseColor("#333333")  // 深灰色背景

        // 固定列：期号
        val issueCell = findViewById<TextView>(R.id.headerIssue)
        // The issue cell spans both header rows.
        val issueLp = issueCell.layoutParams as LinearLayout.LayoutParams
        issueLp.width = issueColW
        issueLp.weight = 0f
        issueLp.height = headerTotalH
        issueCell.layoutParams = issueLp
        issueCell.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextPx)  // 已经是0.7倍了

        // 固定列：奖号（双行）
        val lotteryNumRow = findViewById<LinearLayout>(R.id.headerLotteryNums)
        // The number block spans both rows. Its label child takes the first row plus the
        // remainder, and headerNumRow takes the second row, so the two add up to the header
        // height.
        val lnLp = lotteryNumRow.layoutParams as LinearLayout.LayoutParams
        lnLp.width = lotteryNumTotalW
        lnLp.weight = 0f
        lnLp.height = headerTotalH  // 包含两行的总高度
        lotteryNumRow.layoutParams = lnLp

        // 第一行：奖号标签
        val lotteryNumLabel = lotteryNumRow.getChildAt(0)
        lotteryNumLabel?.let { label ->
            val labelLp = label.layoutParams as LinearLayout.LayoutParams
            labelLp.height = rowHeight + rowRemainder
            label.layoutParams = labelLp
        }

        // 第二行：位置序号
        val headerNumRow = findViewById<LinearLayout>(R.id.headerNumRow)
        val numRowLp = headerNumRow.layoutParams as LinearLayout.LayoutParams
        numRowLp.height = rowHeight
        headerNumRow.layoutParams = numRowLp

        // 填充位置序号行（1~5）
        fillHeaderNumRow(headerNumRow, cellTextPx, colorBorder)

        // The sum and span cells also span the full two-row height.
        val sumCell = findViewById<View>(R.id.headerSum)
        val spanCell = findViewById<View>(R.id.headerSpan)
        val sumLp = sumCell.layoutParams as LinearLayout.LayoutParams
        sumLp.width = sumSpanColW
        sumLp.weight = 0f
        sumLp.height = headerTotalH
        sumCell.layoutParams = sumLp
        
        // 合并单元格边框：使用LayerDrawable
        val sumBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(colorDarkBg)
        }
        val sumBorder = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, colorBorder)
        }
        // The dark layer fills the cell, and the white bordered layer is inset 1 px from the left,
        // so a 1 px dark strip shows as a divider on the left edge.
        sumCell.background = android.graphics.drawable.LayerDrawable(arrayOf(sumBg, sumBorder)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
        
        // 跨度列
        val spanLp = spanCell.layoutParams as LinearLayout.LayoutParams
        spanLp.width = sumSpanColW
        spanLp.weight = 0f
        spanLp.height = headerTotalH
        spanCell.layoutParams = spanLp
        
        val spanBg = android.graphics.drawable.GradientDrawable().apply {
            setColor(colorDarkBg)
        }
        val spanBorder = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.WHITE)
            setStroke(1, colorBorder)
        }
        spanCell.background = android.graphics.drawable.LayerDrawable(arrayOf(spanBg, spanBorder)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }

        // 数字区高度
        // 位置行：rowHeight + 余数
        // 号码行：rowHeight
        val positionRowH = rowHeight + rowRemainder
        val numberRowH   = rowHeight

        // 更新positionRow高度
        val positionLp = positionRow.layoutParams as LinearLayout.LayoutParams
        positionLp.height = positionRowH
        positionRow.layoutParams = positionLp

        val numberLp = numberRow.layoutParams as LinearLayout.LayoutParams
        numberLp.height = numberRowH
        numberRow.layoutParams = numberLp

        // 创建各位置（万千百十个）0~9 数字表头
        val groupIds = listOf(
            R.id.headerWan,
            R.id.headerQian,
            R.id.headerBai,
            R.id.headerShi,
            R.id.headerGe
        )

        // Each group is cleared before its ten cells are added, so repeated setupDisplay calls do
        // not stack duplicates. The container declared in this loop shadows the header container,
        // which is resized after the loop.
        groupIds.forEachIndexed { groupIdx, groupId ->
            val container = findViewById<LinearLayout>(groupId)
            container.removeAllViews()
            // 每位 0~9 共10格
            for (i in 0..9) {
                val isFirstInGroup = i == 0  // 首格不加左侧深色边
                TextView(this).apply {
                    // Zero width with weight 1 makes the ten digit cells share the group's width
                    // equally.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    gravity = Gravity.CENTER
                    text = i.toString()
                    setTextColor(POSITION_COLORS[groupIdx])
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextPx)
                    setTypeface(null, android.graphics.Typeface.NORMAL)
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    val cellBg = GradientDrawable().apply {
                        setColor(POSITION_BG_COLORS[groupIdx])
                        setStroke(1, colorBorder)
                    }
                    // Digits 1 to 9 get the 1 px dark left strip from the same layer arrangement;
                    // digit 0 only has the plain bordered background.
                    background = if (!isFirstInGroup) {
                        GradientDrawable().apply {
                            setColor(colorDarkBg)
                        }.let { darkBg ->
                            android.graphics.drawable.LayerDrawable(arrayOf(darkBg, cellBg)).apply {
                                setLayerInset(0, 0, 0, 0, 0)
                                setLayerInset(1, 1, 0, 0, 0)
                            }
                        }
                    } else {
                        cellBg
                    }

                    container.addView(this)
                }
            }
        }

        // The outer header container is fixed at the total header height with no weight.
        val headerLp = container.layoutParams as LinearLayout.LayoutParams
        headerLp.height = headerTotalH
        headerLp.weight = 0f
        container.layoutParams = headerLp
    }

    // ========== 填充位置序号行（1~5）==========
    private fun fillHeaderNumRow(
        headerNumRow: LinearLayout,
        cellTextPx: Float,
        colorBorder: Int
    ) {
        // Clears the row and adds five cells of equal weight labelled 1 to 5, coloured with
        // POSITION_COLORS.
        headerNumRow.removeAllViews()
        
        val positionLabels = arrayOf("1", "2", "3", "4", "5")  // 万千百十个
        for (i in 0..4) {
            // 白底描边，文字使用位置配色
            val cell = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                text = positionLabels[i]
                gravity = Gravity.CENTER
                setTextColor(POSITION_COLORS[i])
                setTextSize(TypedValue.COMPLEX_UNIT_PX, cellTextPx)
                setTypeface(null, android.graphics.Typeface.NORMAL)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                val cellBg = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setStroke(1, colorBorder)
                }
                background = cellBg
            }
            headerNumRow.addView(cell)
        }
        
    }

    /**
     * Each draw must have at least five numbers, each from 0 to 9, because they are used directly
     * as array indices. For each position it counts how often each digit appears and the index of
     * its last appearance.
     */
    private fun calculateHotCold(data: List<PlData>): HotColdNumbers {
        // 每位分别统计频率和最后出现位置
        val posFrequency = Array(5) { IntArray(10) }  // [位置][数字]
        // A value of −1 marks a digit never seen, so unseen digits sort as the oldest.
        val posLastAppear = Array(5) { IntArray(10) { -1 } }  // [位置][数字]
        
        data.forEachIndexed { index, item ->
            for (pos in 0..4) {
                val num = item.numbers[pos]
                posFrequency[pos][num]++
                posLastAppear[pos][num] = index
            }
        }

        // 每个位置分别找热码（频率最高，相同频率取最后出现）
        val hotDigits = IntArray(5) { pos ->
            (0..9).sortedWith(
                compareByDescending<Int> { posFrequency[pos][it] }
                    .thenByDescending { posLastAppear[pos][it] }
            ).first()
        }

        // 每个位置分别找冷码（频率最低，相同频率取最久未出现）
        val coldDigits = IntArray(5) { pos ->
            (0..9).sortedWith(
                compareBy<Int> { posFrequency[pos][it] }
                    .thenBy { posLastAppear[pos][it] }
            ).first()
        }

        // Hot digits are the highest count, with ties going to the later last index; for example,
        // digits 3 and 7 both seen 5 times, last at 10 and 12, give 7. Cold digits are the lowest
        // count, with ties going to the earliest index, so an unseen digit wins, and among unseen
        // digits the stable sort keeps the smallest.
        return HotColdNumbers(hotDigits, coldDigits)
    }
}
