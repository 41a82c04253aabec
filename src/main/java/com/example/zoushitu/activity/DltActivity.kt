/*
 * Shows a lottery trend chart: draw records are read first from a local JSON cache and then from
 * the network, and laid out as a non-scrolling grid whose row height is derived from the measured
 * content area. onCreate builds the views and registers a global layout listener; loadData runs in
 * lifecycleScope and either renders at once through setupDisplay when the layout has been
 * measured, or parks the sorted list in pendingData for that listener to render. The display
 * config from getDisplayConfig drives the title style, the banner in "half" screen mode, the
 * recommend row, the row count and the miss counts. Stages are recorded through CrashReporter, and
 * caught failures are reported with a state snapshot and then rethrown.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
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
import androidx.core.graphics.toColorInt
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.CrashReporter
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity for the "dlt" chart; auth is checked in onCreate, and the activity finishes before any
 * layout is set if the local license is not "active".
 */
class DltActivity : BaseLotteryActivity() {

    companion object {
        private const val TAG = "DltActivity"
        /**
         * Back and front counts add up to TOTAL_COLS (12 + 35 = 47), which setupDisplay divides
         * the non-issue width by to get one cell width.
         */
        private const val BACK_COLS = 12
        private const val FRONT_COLS = 35
        private const val TOTAL_COLS = 47
        /**
         * Caps the rows computed from the available height, and is also the limit passed to the
         * network fetch.
         */
        private const val MAX_DISPLAY_ROWS = 50
        /**
         * Smallest row height used to estimate how many rows fit; it also sets the floor of five
         * such rows for the available height.
         */
        private const val MIN_ROW_HEIGHT_DP = 26
        private const val COLOR_BACK = "#1976D2"
        private const val COLOR_BLUE = "#E3F2FD"
        private const val COLOR_FRONT = "#D32F2F"
        private const val COLOR_WHITE = "#FFFFFF"
        private const val LOTTERY_KEY = "dlt"
        /**
         * Marks the dark placeholder child of the banner flipper so that loadBannerImages can tell
         * it apart from real images and replace it.
         */
        private const val BANNER_PLACEHOLDER_TAG = "banner_placeholder"
    }

    override val lotteryKey = LOTTERY_KEY

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView

    /**
     * Main-looper handler; onDestroy removes any callbacks and messages still queued on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var bottomBarHelper: DltBottomBarHelper? = null
    /**
     * Banner image URLs read by reflection from the fetch response; null means the field was
     * missing, unreadable or not yet fetched.
     */
    private var bannerImgs: List<String>? = null
    /**
     * Set once the content layout reports a positive size; until then data cannot be sized and
     * goes to pendingData instead.
     */
    private var isLayoutMeasured = false
    /**
     * Sorted data that arrived before measurement; the layout listener renders it and sets it back
     * to null.
     */
    private var pendingData: List<DltData>? = null
    
    // 内容区域实际测量尺寸
    private var realContentWidth = 0
    private var realContentHeight = 0
    
    /**
     * Nullable because findViewById may return null; showLoading and hideLoading do nothing when
     * it is missing.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Adds a breadcrumb and a stage probe carrying the layout and data state; a size of -1 in the
     * extras means the list is null.
     */
    private fun recordDltStage(stage: String) {
        CrashReporter.recordAction("lottery:$LOTTERY_KEY:$TAG:$stage")
        CrashReporter.markActivityStageProbe(
            activityName = javaClass.simpleName,
            lotteryKey = lotteryKey,
            styleId = "dlt_1",
            stage = stage,
            extras = mapOf(
                "layout_measured" to isLayoutMeasured.toString(),
                "real_content_width" to realContentWidth.toString(),
                "real_content_height" to realContentHeight.toString(),
                "pending_data_size" to (pendingData?.size ?: -1).toString(),
                "banner_count" to (bannerImgs?.size ?: -1).toString()
            )
        )
    }

    /**
     * Builds an ordered snapshot of activity state for failure reports; caller extras are added
     * last, so they replace any built-in key with the same name.
     */
    private fun dltStateExtras(
        stage: String,
        extras: Map<String, String> = emptyMap()
    ): Map<String, String> {
        // runCatching keeps a failing getDisplayConfig from hiding the failure being reported; the
        // config keys are then simply left out.
        val disposition = runCatching { getDisplayConfig() }.getOrNull()
        return LinkedHashMap<String, String>().apply {
            put("dlt_stage", stage)
            put("dlt_activity", this@DltActivity.javaClass.simpleName)
            put("dlt_layout_measured", isLayoutMeasured.toString())
            put("dlt_real_content_width", realContentWidth.toString())
            put("dlt_real_content_height", realContentHeight.toString())
            put("dlt_pending_data_size", (pendingData?.size ?: -1).toString())
            put("dlt_banner_count", (bannerImgs?.size ?: -1).toString())
            put("dlt_loading_overlay_ready", (loadingOverlay != null).toString())
            // Checked with isInitialized because a failure before recyclerView is assigned would
            // otherwise throw again while the report is being built.
            put("dlt_recycler_initialized", this@DltActivity::recyclerView.isInitialized.toString())
            disposition?.let {
                put("dlt_config_title_style", it.titleStyle)
                put("dlt_config_screen_mode", it.screenMode)
                put("dlt_config_display_rows", it.displayRows.toString())
                put("dlt_config_show_miss", it.showMissCount.toString())
                put("dlt_config_show_recommend", it.showRecommend.toString())
                put("dlt_config_rotation_mode", it.rotationMode)
            }
            putAll(extras)
        }
    }

    private fun reportDltFailure(
        stage: String,
        throwable: Throwable,
        extras: Map<String, String> = emptyMap()
    ) {
        // Reports the throwable as handled, with the source prefixed by the activity name; callers
        // rethrow afterwards, so reporting does not swallow the error.
        CrashReporter.reportHandledThrowable(
            throwable = throwable,
            source = "DltActivity.$stage",
            extras = dltStateExtras(stage, extras)
        )
    }

    override fun onStart() {
        super.onStart()
        recordDltStage("onStart")
    }

    override fun onResume() {
        super.onResume()
        recordDltStage("onResume")
    }

    /**
     * Recording starts before super.onCreate so that a crash inside the base class still leaves a
     * stage trail; any throwable is reported and rethrown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        recordDltStage("onCreate:enter")
        try {
            super.onCreate(savedInstanceState)
            recordDltStage("onCreate:afterSuper")
            // On a failed check, the stage probe is cleared and the activity finishes before any
            // layout is set, so none of the view fields are initialized.
            if (!checkAuth()) {
                recordDltStage("onCreate:authFailed")
                CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                finish(); return
            }
            
            // Full screen and keep-screen-on suit an unattended chart display.
            window.addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            recordDltStage("onCreate:windowFlags")

            setContentView(R.layout.activity_dlt)
            recordDltStage("onCreate:setContentView")
            
            setupQrOverlay()
            
            loadingOverlay = findViewById(R.id.loadingOverlay)
            tvLoadingHint = findViewById(R.id.tvLoadingHint)
            // The overlay stays visible until setupDisplay finishes or loadData reaches an empty
            // or error result.
            showLoading("数据加载中…")
            recordDltStage("onCreate:loadingShown")

            tvDate = findViewById(R.id.tvDate)
            tvTime = findViewById(R.id.tvTime)
            recyclerView = findViewById(R.id.recyclerView)

            // Vertical scrolling is disabled because setupDisplay sizes the rows so that the whole
            // table fits the measured height.
            recyclerView.layoutManager = object : LinearLayoutManager(this) {
                override fun canScrollVertically() = false
            }
            recyclerView.setHasFixedSize(true)
            // No item animator, so a new adapter set on a later refresh replaces the rows without
            // animation.
            recyclerView.itemAnimator = null
            // The 5 and 4 match the group sizes that createHeader uses for its alternating header
            // backgrounds.
            recyclerView.addItemDecoration(DltGridItemDecoration(this, FRONT_COLS, BACK_COLS, 5, 4))
            recordDltStage("onCreate:recyclerReady")

            applyTitleConfig()
            recordDltStage("onCreate:titleReady")

            applyRecommendConfig()
            recordDltStage("onCreate:recommendReady")

            val footerBar = findViewById<View>(R.id.footerBar)
            bottomBarHelper = DltBottomBarHelper(this, footerBar, this)
            recordDltStage("onCreate:bottomBarReady")

            val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
            
            // The listener runs on each layout pass until width and height are both positive, then
            // removes itself, so measuring, banner sizing and the pending render happen once.
            contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    try {
                        val w = contentLayout.width
                        val h = contentLayout.height
                        if (w > 0 && h > 0) {
                            contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            realContentWidth = w
                            realContentHeight = h
                            isLayoutMeasured = true
                            Log.d(TAG, "✅ 实际尺寸: ${w}x${h}")
                            recordDltStage("layout:measured:${w}x$h")

                            // The banner is configured here rather than earlier because "half"
                            // mode sizes it from realContentHeight, which is zero before this
                            // point.
                            if (shouldBypassBannerForLegacy()) {
                                recordDltStage("layout:bannerBypass:legacy")
                                forceHideBannerForLegacy()
                            } else {
                                applyBannerConfig()
                            }
                            // Data that loadData delivered before measurement is rendered now and
                            // cleared, so it is not drawn twice.
                            pendingData?.let { data ->
                                setupDisplay(data)
                                pendingData = null
                            }
                        }
                    } catch (t: Throwable) {
                        reportDltFailure(
                            stage = "onGlobalLayout",
                            throwable = t,
                            extras = mapOf(
                                "content_layout_width" to contentLayout.width.toString(),
                                "content_layout_height" to contentLayout.height.toString()
                            )
                        )
                        // Rethrown after reporting so the layout pass still fails as it would
                        // without the catch.
                        throw t
                    }
                }
            })

            recordDltStage("onCreate:beforeLoadData")
            // Called after the listener is registered, so a result arriving before measurement is
            // sure to be picked up from pendingData.
            loadData()
        } catch (t: Throwable) {
            reportDltFailure(
                stage = "onCreate",
                throwable = t
            )
            throw t
        }
    }

    /**
     * Releases the bottom bar helper, drops queued handler work and cancels AutoRefreshHelper,
     * which loadData schedules to call loadData again.
     */
    override fun onDestroy() {
        super.onDestroy()
        bottomBarHelper?.destroy()
        bottomBarHelper = null
        handler.removeCallbacksAndMessages(null)
        AutoRefreshHelper.cancel()
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then sets the overlay to GONE and restores alpha to 1, so a later
        // showLoading shows it fully opaque again.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = View.GONE
            overlay.alpha = 1f
        }.start()
    }

    // ==================== 标题样式配置 ====================

    private fun applyTitleConfig() {
        // Picks the title bar for the configured style; only "fancy" and the default style start a
        // clock job, each on its own date view, and "none" hides both bars.
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)
        val frontZoneRow = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val backZoneRow = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue = findViewById<View>(R.id.headerIssue)
        
        val config = getDisplayConfig()
        
        when (config.titleStyle) {
            "fancy" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.VISIBLE
                
                // Fixed label for the fancy bar, set without checking for the view's presence.
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式1"
                applyFancyZoneRows(frontZoneRow, backZoneRow, headerIssue)
                
                val fancyDate = findViewById<TextView>(R.id.tvDate_fan)
                setClockJob(ClockTextHelper.start(this, fancyDate))
            }
            "none" -> {
                titleBar.visibility = View.GONE
                fancyTitleBar.visibility = View.GONE
                resetDefaultZoneRows(frontZoneRow, backZoneRow, headerIssue)
            }
            else -> {
                titleBar.visibility = View.VISIBLE
                fancyTitleBar.visibility = View.GONE
                resetDefaultZoneRows(frontZoneRow, backZoneRow, headerIssue)
                setClockJob(ClockTextHelper.start(this, tvDate))
            }
        }
    }

    /**
     * Replaces the zone header rows with one bold white label each, on the fancy bar's background
     * colour, which is also applied to the issue header.
     */
    private fun applyFancyZoneRows(frontZoneRow: LinearLayout?, backZoneRow: LinearLayout?, headerIssue: View?) {
        val fontColor = 0xFFFFFFFF.toInt()
        val bgColor = 0xFFDC9510.toInt()
        
        headerIssue?.setBackgroundColor(bgColor)
        
        frontZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(bgColor)
            val tv = TextView(context).apply {
                text = "前  区      35  选  5"
                textSize = 13f
                setTextColor(fontColor)
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            }
            addView(tv)
        }
        
        backZoneRow?.apply {
            removeAllViews()
            setBackgroundColor(bgColor)
            val tv = TextView(context).apply {
                text = "后  区      12  选  2"
                textSize = 13f
                setTextColor(fontColor)
                paint.isFakeBoldText = true
                gravity = Gravity.CENTER
                setShadowLayer(2f, 1f, 1f, 0)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            }
            addView(tv)
        }
    }

    /**
     * Restores the default red and blue zone labels on white; the rows are rebuilt unless the
     * front row already holds exactly one child, and a null front row also leads to a rebuild.
     */
    private fun resetDefaultZoneRows(frontZoneRow: LinearLayout?, backZoneRow: LinearLayout?, headerIssue: View?) {
        headerIssue?.setBackgroundColor(COLOR_WHITE.toColorInt())
        
        if (frontZoneRow?.childCount != 1) {
            val density = resources.displayMetrics
            // The dimension is in pixels but TextView.textSize takes sp, so it is divided by
            // scaledDensity; for example 42 px at a scaledDensity of 3 gives 14 sp.
            val sp = resources.getDimension(R.dimen.text_head) / density.scaledDensity
            
            frontZoneRow?.apply {
                removeAllViews()
                setBackgroundColor(COLOR_WHITE.toColorInt())
                val tv = BorderTextView(context).apply {
                    text = "前区(35选5)"
                    textSize = sp
                    setTextColor(COLOR_FRONT.toColorInt())
                    paint.isFakeBoldText = true
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                }
                addView(tv)
            }
            
            backZoneRow?.apply {
                removeAllViews()
                setBackgroundColor(COLOR_WHITE.toColorInt())
                val tv = BorderTextView(context).apply {
                    text = "后区(12选2)"
                    textSize = sp
                    setTextColor(COLOR_BACK.toColorInt())
                    paint.isFakeBoldText = true
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                }
                addView(tv)
            }
        }
    }

    // ==================== 推荐功能配置 ====================

    private fun applyRecommendConfig() {
        // Shows or hides the recommend row from the config; the bottom bar is later set up to
        // match in setupDisplay.
        val recommendRow = findViewById<View>(R.id.recommendRow)
        val config = getDisplayConfig()
        
        if (!config.showRecommend) {
            recommendRow?.visibility = View.GONE
            Log.d(TAG, "推荐功能已关闭")
        } else {
            recommendRow?.visibility = View.VISIBLE
        }
    }

    // ==================== 头部 Banner 配置 ====================

    /**
     * Android 4.4 及更低版本绕过 Banner：
     * 不让 Banner 参与高度推算，直接固定为 0 高度。
     */
    private fun shouldBypassBannerForLegacy(): Boolean {
        // Also checked in loadData and setupDisplay, so on these versions bannerHeight stays 0 and
        // no images are ever loaded into the flipper.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
    }

    /**
     * Stops and empties the flipper and gives it zero height and weight; the cast assumes the
     * flipper's parent is a LinearLayout.
     */
    private fun forceHideBannerForLegacy() {
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        flipper.stopFlipping()
        flipper.removeAllViews()
        flipper.visibility = View.GONE

        val lp = flipper.layoutParams as LinearLayout.LayoutParams
        lp.height = 0
        lp.weight = 0f
        flipper.layoutParams = lp
    }

    private fun applyBannerConfig() {
        // In "half" mode the banner gets a fixed 35% of the measured content height, for example
        // 350 px of 1000; weight 0 keeps the parent from stretching it.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val config = getDisplayConfig()
        
        if (config.screenMode == "half") {
            val bannerHeight = (realContentHeight * 0.35f).toInt()
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = bannerHeight
            lp.weight = 0f
            flipper.layoutParams = lp
            flipper.visibility = View.VISIBLE
            
            Log.d(TAG, "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")
            
            // Images are loaded here only if the URLs are already known; otherwise loadData fills
            // the flipper after the fetch sets bannerImgs.
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            val lp = flipper.layoutParams as LinearLayout.LayoutParams
            lp.height = 0
            lp.weight = 0f
            flipper.layoutParams = lp
        }
    }
    
    /**
     * Handles three cases: with no URLs it adds a single placeholder if the flipper is empty; a
     * placeholder is removed once URLs exist; a flipper already holding images is left alone.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        Log.d(TAG, "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val defaultImg = ImageView(this).apply {
                    setBackgroundColor("#1A1A2E".toColorInt())
                    tag = BANNER_PLACEHOLDER_TAG
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
                flipper.addView(defaultImg)
            }
            return
        }
        
        // Only a placeholder in the first slot is cleared; real images already present make the
        // next check return early, so later refreshes do not reload them.
        if (flipper.childCount > 0 && flipper.getChildAt(0).tag == BANNER_PLACEHOLDER_TAG) {
            flipper.removeAllViews()
        }
        if (flipper.childCount > 0) {
            Log.d(TAG, "Banner已加载，跳过")
            return
        }
        
        for (url in imgs) {
            val imageView = ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            flipper.addView(imageView)
            // Glide loads each URL into its own view, with black while loading and dark gray on
            // failure.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(imageView)
            Log.d(TAG, "Glide加载图片: $url")
        }
        
        // Flipping starts only with two or more images, fading every 4000 ms; a single image just
        // stays shown.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            Log.d(TAG, "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    /**
     * Renders the cached list first, then fetches fresh data and renders it again only if it
     * differs from the cache; both paths schedule AutoRefreshHelper to call loadData again.
     */
    private fun loadData() {
        recordDltStage("loadData:start")
        lifecycleScope.launch {
            val gson = Gson()
            val cacheFile = "cache_${lotteryKey}.json"

            // Any exception while reading or parsing the cache, including a missing file, gives
            // null, which sends control straight to the network fetch.
            val cached = withContext(Dispatchers.IO) {
                try {
                    val json = openFileInput(cacheFile).bufferedReader().use { it.readText() }
                    val type = TypeToken.getParameterized(List::class.java, DltData::class.java).type
                    gson.fromJson<List<DltData>>(json, type)
                } catch (e: Exception) {
                    null
                }
            }
            if (cached != null) {
                try {
                    recordDltStage("loadData:onData:raw=${cached.size}:cache=true")
                    // Sorted ascending by issueNo; setupDisplay then keeps the last rows of this
                    // order.
                    val allData = cached.sortedBy { it.issueNo }
                    if (allData.isEmpty()) {
                        hideLoading()
                        Toast.makeText(this@DltActivity, "暂无数据", Toast.LENGTH_SHORT).show()
                        recordDltStage("loadData:onData:empty")
                        CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                    } else {
                        // On the cache path, banner images are loaded only into an empty flipper,
                        // and only in "half" mode once the layout is measured.
                        if (!shouldBypassBannerForLegacy() && isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                            findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { flipper ->
                                if (flipper.childCount == 0) {
                                    loadBannerImages(flipper)
                                }
                            }
                        }
                        if (isLayoutMeasured) {
                            setupDisplay(allData)
                        } else {
                            pendingData = allData
                        }
                        // Scheduled with loadData itself as the callback, so each refresh runs
                        // this whole cache-then-fetch cycle again.
                        AutoRefreshHelper.schedule(this@DltActivity, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                        recordDltStage("loadData:onData:done:cache=true:pending=${pendingData?.size ?: 0}")
                    }
                } catch (t: Throwable) {
                    reportDltFailure(
                        stage = "loadData.onData",
                        throwable = t,
                        extras = mapOf(
                            "on_data_size" to cached.size.toString(),
                            "on_data_cache" to true.toString()
                        )
                    )
                    throw t
                }
            }

            try {
                // The fetch runs on the IO dispatcher; failures other than cancellation are
                // reported there and rethrown to the outer catch.
                val freshList = withContext(Dispatchers.IO) {
                    recordDltStage("loadData:fetch:enter")
                    try {
                        val deviceCode = DeviceUtil.getDeviceCode(this@DltActivity)
                        val response = LotteryApi.getDltCompat(deviceCode, MAX_DISPLAY_ROWS.toInt())
                        try {
                            // imgs is read by reflection; if it cannot be read or is not a List,
                            // bannerImgs becomes null.
                            val imgsField = response.javaClass.getDeclaredField("imgs")
                            imgsField.isAccessible = true
                            bannerImgs = imgsField.get(response) as? List<String>
                        } catch (e: Exception) {
                            bannerImgs = null
                        }
                        recordDltStage("loadData:fetch:success:list=${response.list.size}:banner=${bannerImgs?.size ?: -1}")
                        response.list
                    } catch (t: Throwable) {
                        // Cancellation is rethrown without reporting, so leaving the screen
                        // mid-fetch is not logged as a failure.
                        if (t is CancellationException) throw t
                        reportDltFailure(
                            stage = "loadData.fetch",
                            throwable = t,
                            extras = mapOf("load_limit" to MAX_DISPLAY_ROWS.toInt().toString())
                        )
                        throw t
                    }
                }
                // The fresh list overwrites the cache; a write failure is only logged and does not
                // stop the render.
                withContext(Dispatchers.IO) {
                    try {
                        openFileOutput(cacheFile, Context.MODE_PRIVATE).bufferedWriter().use {
                            it.write(gson.toJson(freshList))
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }
                // Runs after the fetch because bannerImgs may only now be set; loadBannerImages
                // then replaces a placeholder with the real images.
                if (!shouldBypassBannerForLegacy() && isLayoutMeasured && getDisplayConfig().screenMode == "half") {
                    findViewById<ViewFlipper>(R.id.bannerFlipper)?.let { loadBannerImages(it) }
                }
                // Compared with List equality, so a fresh result that equals the cached one causes
                // no second render and no second schedule call.
                if (freshList != cached) {
                    try {
                        recordDltStage("loadData:onData:raw=${freshList.size}:cache=false")
                        val allData = freshList.sortedBy { it.issueNo }
                        if (allData.isEmpty()) {
                            hideLoading()
                            Toast.makeText(this@DltActivity, "暂无数据", Toast.LENGTH_SHORT).show()
                            recordDltStage("loadData:onData:empty")
                            CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                        } else {
                            if (isLayoutMeasured) {
                                setupDisplay(allData)
                            } else {
                                pendingData = allData
                            }
                            AutoRefreshHelper.schedule(this@DltActivity, AutoRefreshHelper.LotteryType.DLT) { loadData() }
                            recordDltStage("loadData:onData:done:cache=false:pending=${pendingData?.size ?: 0}")
                        }
                    } catch (t: Throwable) {
                        reportDltFailure(
                            stage = "loadData.onData",
                            throwable = t,
                            extras = mapOf(
                                "on_data_size" to freshList.size.toString(),
                                "on_data_cache" to false.toString()
                            )
                        )
                        throw t
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (cached == null) {
                    recordDltStage("loadData:onError:网络错误，请检查连接")
                    hideLoading()
                    CrashReporter.clearActivityStageProbe(javaClass.simpleName)
                    Toast.makeText(this@DltActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun checkAuth(): Boolean {
        // Passes only when the locally stored license has status "active"; a missing license fails
        // the check too.
        val local = AuthManager.getLocalLicense(this)
        if (local?.status == "active") return true
        Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
        return false
    }

    /**
     * Arrays are indexed by ball number with index 0 unused; the cold arrays hold miss counts from
     * calculateHotCold, not ball numbers.
     */
    data class HotColdNumbers(
        val hotFront: IntArray,
        val hotBack: IntArray,
        val coldFront: IntArray,
        val coldBack: IntArray
    )

    /**
     * 计算漏出期数：遇到一个开奖号码就重置为0，没有开出的+1
     */
    private fun calculateMissMatrix(data: List<DltData>): Pair<List<IntArray>, List<IntArray>> {
        val frontMiss = ArrayList<IntArray>()
        val backMiss = ArrayList<IntArray>()
        /**
         * Sized 36 and 13 so that a ball number is its own index; these counters carry streaks
         * from one row to the next.
         */
        val currentFrontMiss = IntArray(36)
        val currentBackMiss = IntArray(13)
        
        /**
         * For example, ball 7 missing in rows 0 and 1 and drawn in row 2 gives 1, 2, 0 in those
         * rows.
         */
        for (item in data) {
            val frontRow = IntArray(36)
            for (num in 1..35) {
                if (item.frontNumbers.contains(num)) {
                    currentFrontMiss[num] = 0
                    frontRow[num] = 0
                } else {
                    currentFrontMiss[num]++
                    frontRow[num] = currentFrontMiss[num]
                }
            }
            frontMiss.add(frontRow)
            
            val backRow = IntArray(13)
            for (num in 1..12) {
                if (item.backNumbers.contains(num)) {
                    currentBackMiss[num] = 0
                    backRow[num] = 0
                } else {
                    currentBackMiss[num]++
                    backRow[num] = currentBackMiss[num]
                }
            }
            backMiss.add(backRow)
        }
        return Pair(frontMiss, backMiss)
    }

    /**
     * Derives one base row height from the measured height so that headers, data rows and hot/cold
     * rows exactly fill it, then builds the header, adapter and bottom bar.
     */
    private fun setupDisplay(allData: List<DltData>) {
        recordDltStage("setupDisplay:start:data=${allData.size}")
        try {
            Log.e("DISPLAY", "setupDisplay called")
            
            val screenWidth = realContentWidth
            val screenHeight = realContentHeight
            
            // ========== 1. Banner 高度 ==========
            val bannerHeight = if (!shouldBypassBannerForLegacy() && getDisplayConfig().screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
            
            // ========== 2. 标题高度 ==========
            var titleHeight = 0
            if (getDisplayConfig().titleStyle != "none") {
                val titleBar = if (getDisplayConfig().titleStyle == "fancy") {
                    findViewById<View>(R.id.fancyTitleBar)
                } else {
                    findViewById<View>(R.id.titleBar)
                }
                // Uses the measured bar height, or 50 dp if the bar has not been laid out yet; the
                // footer below falls back to 48 dp the same way.
                titleHeight = titleBar.height
                if (titleHeight <= 0) {
                    titleHeight = (50 * resources.displayMetrics.density).toInt()
                }
            }
            
            // ========== 3. 底栏高度 ==========
            val footerBar = findViewById<View>(R.id.footerBar)
            val footerHeight = footerBar.height
            val finalFooterHeight = if (footerHeight <= 0) {
                (48 * resources.displayMetrics.density).toInt()
            } else {
                footerHeight
            }
            
            // ========== 4. 可用高度计算 ==========
            val density = resources.displayMetrics.density
            val minRowHeightPx = (MIN_ROW_HEIGHT_DP * density).toInt()
            val tableHeight = realContentHeight
            
            // Example at density 2, 1000 px content in "half" mode, a 100 px title and a 96 px
            // footer: 1000 − 350 − 100 − 96 = 454, above the floor of 5 × 52 = 260.
            val availableHeight = (tableHeight - bannerHeight - titleHeight - finalFooterHeight)
                .coerceAtLeast(minRowHeightPx * 5)
            
            // The 4 subtracted stands for the two header rows and the hot and cold rows; in the
            // example 454 / 52 = 8, minus 4 gives 4 data rows.
            val maxRowsByHeight = (availableHeight / minRowHeightPx - 4).coerceAtMost(MAX_DISPLAY_ROWS)
            val displayRows = if (getDisplayConfig().displayRows > 0) {
                minOf(getDisplayConfig().displayRows, maxRowsByHeight).coerceAtLeast(1)
            } else {
                maxRowsByHeight.coerceAtLeast(1)
            }
            
            // At least one row is requested; the newest rows of the sorted list are kept.
            val displayCount = minOf(allData.size, displayRows).coerceAtLeast(1)
            val dataList = allData.takeLast(displayCount)
            
            val totalDisplayRows = displayCount + 2   // 数据行 + 热/冷行（2行）
            val totalAllRows = displayCount + 4       // 2行表头 + 数据行 + 热/冷行（2行）
            
            val availableHeightForRows = availableHeight
            // In the example the total is 4 + 4 = 8 rows, so the base row height is 454 / 8 = 56
            // with a remainder of 6 px, which the header rows take up.
            val baseRowHeight = availableHeightForRows / totalAllRows
            val remainder = availableHeightForRows - totalAllRows * baseRowHeight
            
            val columnWidthRatio = 2f                      // 期数列占据 2 个大格的宽度（约 2 个正常宽度）
            val cellWidthRatio = columnWidthRatio
            
            // The issue column gets two of 49 equal shares (47 cells plus two), clamped to 20–80
            // dp; at 1920 px and density 2 that is 78 px, and each cell is (1920 − 78) / 47 ≈ 39.2
            // px.
            var issueWidth = (screenWidth / 49f * cellWidthRatio).toInt()
            issueWidth = issueWidth.coerceIn((20 * density).toInt(), (80 * density).toInt())
            
            val cellWidth = (screenWidth - issueWidth).toFloat() / TOTAL_COLS
            val rowHeight = baseRowHeight.toFloat()
            // Cells fill 92% of a row and text is 62% of it, e.g. 51.5 px and 34.7 px for 56 px
            // rows.
            val cellHeight = rowHeight * 0.92f
            val textSize = rowHeight * 0.62f
            
            Log.d(TAG, "screenW=$screenWidth screenH=$screenHeight bannerH=$bannerHeight availH=$availableHeight dataRows=$displayCount rowH=$baseRowHeight issueW=$issueWidth cellW=$cellWidth")
            recordDltStage("setupDisplay:metrics:rows=${displayCount}:rowH=${baseRowHeight}:avail=${availableHeightForRows}")
            
            // ========== 5. 应用期数列宽度和高度 ==========
            val headerIssue = findViewById<View>(R.id.headerIssue)
            headerIssue.layoutParams.width = issueWidth
            // 期数列跨两行表头，高度为两行之和（含余数）
            headerIssue.layoutParams.height = baseRowHeight * 2 + remainder
            // Assigning the same params object back makes the view apply the new width and height.
            headerIssue.layoutParams = headerIssue.layoutParams
            (headerIssue as? TextView)?.apply {
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                // Autosizes the issue text between 8 px and 80% of the row height, with that upper
                // bound kept at 10 px or more.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, (rowHeight * 0.8f).toInt().coerceAtLeast(10), 1, TypedValue.COMPLEX_UNIT_PX
                )
            }

            // ========== 6. 应用分区标题行高度 ==========
            val headerFrontZoneRow = findViewById<View>(R.id.headerFrontZoneRow)
            // 前区分区行高度 = baseRowHeight + remainder
            headerFrontZoneRow.layoutParams.height = baseRowHeight + remainder
            headerFrontZoneRow.requestLayout()
            
            val headerBackZoneRow = findViewById<View>(R.id.headerBackZoneRow)
            // 后区分区行高度与前区一致
            headerBackZoneRow.layoutParams.height = baseRowHeight + remainder
            headerBackZoneRow.requestLayout()
            
            // ========== 7. 应用号码表头行高度 ==========
            val headerFront = findViewById<View>(R.id.headerFront)
            headerFront.layoutParams.height = baseRowHeight
            headerFront.requestLayout()
            
            val headerBack = findViewById<View>(R.id.headerBack)
            headerBack.layoutParams.height = baseRowHeight
            headerBack.requestLayout()
            
            // ========== 8. 表格高度 ==========
            val listLp = recyclerView.layoutParams as LinearLayout.LayoutParams
            // Fixed height for the data rows plus the hot and cold rows; weight 0 stops the parent
            // from stretching the list past it.
            listLp.height = totalDisplayRows * baseRowHeight
            listLp.weight = 0f
            recyclerView.layoutParams = listLp
            
            createHeader(textSize, cellWidth)
            
            val hotCold = calculateHotCold(dataList)
            
            // Miss counts are computed over the displayed rows only, and only when the config asks
            // for them; otherwise the adapter gets nulls.
            val missMatrix: Pair<List<IntArray>, List<IntArray>>? = 
                if (getDisplayConfig().showMissCount) calculateMissMatrix(dataList) else null

            val adapter = DltAdapter(
                dataList, hotCold.hotFront, hotCold.hotBack,
                hotCold.coldFront, hotCold.coldBack,
                cellHeight, cellWidth, baseRowHeight, issueWidth, getDisplayConfig().showMissCount, missMatrix?.first, missMatrix?.second
            )
            recyclerView.adapter = adapter

            // The bottom bar gets the same rows and base row height, so its rows line up with the
            // table.
            if (getDisplayConfig().showRecommend) {
                bottomBarHelper?.setup(this, dataList, baseRowHeight)
            } else {
                bottomBarHelper?.setupWithoutRecommend(this, dataList, baseRowHeight)
            }
            // The loading overlay hides and the stage probe clears only after a full render; a
            // thrown error is reported and rethrown instead.
            hideLoading()
            recordDltStage("setupDisplay:done:data=${dataList.size}:rowH=$baseRowHeight")
            CrashReporter.clearActivityStageProbe(javaClass.simpleName)
        } catch (t: Throwable) {
            reportDltFailure(
                stage = "setupDisplay",
                throwable = t,
                extras = mapOf(
                    "all_data_size" to allData.size.toString(),
                    "first_issue" to (allData.firstOrNull()?.issueNo ?: ""),
                    "last_issue" to (allData.lastOrNull()?.issueNo ?: "")
                )
            )
            throw t
        }
    }

    /**
     * Counts how often each ball is drawn and how many rows have passed since its last draw;
     * numbers outside 1–35 or 1–12 are skipped.
     */
    private fun calculateHotCold(data: List<DltData>): HotColdNumbers {
        val frontFreq = IntArray(36)
        val backFreq = IntArray(13)
        val frontLastAppear = IntArray(36) { -1 }
        val backLastAppear = IntArray(13) { -1 }

        for ((index, item) in data.withIndex()) {
            for (num in item.frontNumbers) if (num in 1..35) {
                frontFreq[num]++
                frontLastAppear[num] = index
            }
            for (num in item.backNumbers) if (num in 1..12) {
                backFreq[num]++
                backLastAppear[num] = index
            }
        }

        // With 10 rows, a ball last drawn at index 7 has missed 9 − 7 = 2 rows; a ball never drawn
        // gets the row count, 10.
        val lastIndex = data.size - 1
        val frontMissing = IntArray(36)
        for (i in 1..35) {
            frontMissing[i] = if (frontLastAppear[i] == -1) data.size else (lastIndex - frontLastAppear[i])
        }
        val backMissing = IntArray(13)
        for (i in 1..12) {
            backMissing[i] = if (backLastAppear[i] == -1) data.size else (lastIndex - backLastAppear[i])
        }

        return HotColdNumbers(frontFreq, backFreq, frontMissing, backMissing)
    }

    /**
     * Rebuilds both number header rows; the text is squeezed horizontally so that the two-digit
     * width fits 95% of a cell.
     */
    private fun createHeader(textSizePx: Float, cellWidthPx: Float) {
        val headerFront = findViewById<LinearLayout>(R.id.headerFront)
        val headerBack = findViewById<LinearLayout>(R.id.headerBack)
        headerFront.removeAllViews()
        headerBack.removeAllViews()

        val measurePaint = Paint().apply { textSize = textSizePx }
        val maxWidth = measurePaint.measureText("00")
        val targetWidth = cellWidthPx * 0.95f
        // If "00" measured 40 px against a 37.2 px target, scaleX would be 0.93; the clamp keeps
        // it between 0.25 and 1.5.
        val scaleX = (targetWidth / maxWidth).coerceIn(0.25f, 1.5f)

        for (i in 1..FRONT_COLS) {
            // Backgrounds alternate in groups of five, so front numbers 1–5 are white, 6–10 blue,
            // 11–15 white, and so on.
            headerFront.addView(makeHeaderCell(i, textSizePx, scaleX, COLOR_FRONT.toColorInt(),
                if ((i - 1) / 5 % 2 == 0) COLOR_WHITE.toColorInt() else COLOR_BLUE.toColorInt()))
        }
        for (i in 1..BACK_COLS) {
            // Back numbers alternate in groups of four: 1–4 white, 5–8 blue, 9–12 white.
            headerBack.addView(makeHeaderCell(i, textSizePx, scaleX, COLOR_BACK.toColorInt(),
                if ((i - 1) / 4 % 2 == 0) COLOR_WHITE.toColorInt() else COLOR_BLUE.toColorInt()))
        }
    }

    private fun makeHeaderCell(num: Int, textSizePx: Float, scaleX: Float, textColor: Int, bgColor: Int): BorderTextView =
        BorderTextView(this).apply {
            // Zero width with weight 1 makes the cells share the row width equally, so the 35 and
            // 12 cells line up with the grid cells below.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            this.text = num.toString()
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            this.setTextColor(textColor)
            this.setTypeface(null, Typeface.NORMAL)
            this.gravity = Gravity.CENTER
            this.maxLines = 1
            this.includeFontPadding = false
            this.setPadding(0, 0, 0, 0)
            setBorderAndBackground(bgColor)
            // Applied last so that it uses the scale computed in createHeader, which all cells
            // share.
            this.textScaleX = scaleX
        }
}
