/*
 * Shows a trend chart for the "pl" lottery. It checks the local license, then builds header rows
 * and a non-scrolling list sized to fill the measured screen, with a line overlay drawn over the
 * rows. Data comes first from a JSON cache file and then from the server. Both paths go through
 * renderData, which splits the measured content height into equal row units, creates a fresh
 * adapter and feeds it hot/cold counts and the visible rows, and also feeds the line view.
 * Rendering needs the content size, so data that arrives before the first layout pass is parked in
 * pendingData and replayed by the global-layout listener. The cached sizes set by
 * doSetupRecyclerView and renderData are reused by rebuildAdapter when onResume sees a changed
 * display config.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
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
import android.view.WindowManager
import android.view.animation.AnimationUtils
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
import com.example.zoushitu.MainActivity
import com.example.zoushitu.R
import com.example.zoushitu.adapter.Pl35Adapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DisplayPrefs
import com.example.zoushitu.util.Pl35BottomBarHelper
import com.example.zoushitu.view.Pl35LineView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Pl35Activity2 : BaseLotteryActivity() {

    companion object {
        private const val TAG = "Pl35Activity2"
        /**
         * Used as the display-prefs key, in the cache file name, and as the API argument, so all
         * three stay tied to the same key.
         */
        private const val LOTTERY_KEY = "pl"
    }

    override val lotteryKey: String get() = LOTTERY_KEY
    private lateinit var recyclerView: RecyclerView
    private lateinit var h2DistNums: LinearLayout
    private lateinit var h2LotteryNums: LinearLayout
    private lateinit var h2Pos1Nums: LinearLayout
    private lateinit var h2Pos2Nums: LinearLayout
    private lateinit var h2Pos3Nums: LinearLayout
    private lateinit var h2Pos4Nums: LinearLayout
    private lateinit var h2Pos5Nums: LinearLayout
    private lateinit var lineView: Pl35LineView
    private lateinit var tvDate: TextView
    private lateinit var adapter: Pl35Adapter2
    /**
     * Nullable because it is only created in initViews; renderData and onDestroy reach it with
     * safe calls.
     */
    private var bottomBarHelper: Pl35BottomBarHelper? = null
    /**
     * Main-looper handler that runs the once-a-second date loop; onDestroy clears every callback
     * on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Lazy, so the device code is first read inside the IO block of loadData, not during onCreate.
     */
    private val deviceCode by lazy { DeviceUtil.getDeviceCode(this) }
    /**
     * Light colour is the 1px stroke of every header cell; the dark one is the left strip of the
     * first cell in each header group.
     */
    private val colorGrid = Color.parseColor("#E8E8E8")
    private val colorGridDark = Color.parseColor("#333333")

    /**
     * Five entries each, indexed by draw position 0..4; the digit header row wraps with d % 5, so
     * digits 0 and 5 share a colour pair.
     */
    private val distPl5TextColors = intArrayOf(Color.parseColor("#D32F2F"),Color.parseColor("#1976D2"),Color.parseColor("#7B1FA2"), Color.parseColor("#E65100"), Color.parseColor("#00796B"))
    private val distPl5BgColors = intArrayOf(Color.parseColor("#FFEBEE"),Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"), Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1"))
    private val posTextColors = intArrayOf(Color.parseColor("#D32F2F"), Color.parseColor("#1976D2"), Color.parseColor("#7B1FA2"),Color.parseColor("#E65100"), Color.parseColor("#00796B"))
    private val posBgColors = intArrayOf(Color.parseColor("#FFEBEE"), Color.parseColor("#E3F2FD"), Color.parseColor("#F3E5F5"),Color.parseColor("#FBE9E7"), Color.parseColor("#E0F2F1"))

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Holds a sorted list that arrived before layout was measured; the layout listener renders it
     * once and clears it.
     */
    private var pendingData: List<PlData>? = null
    private var realContentWidth = 0
    private var realContentHeight = 0

    /**
     * False until contentLayout first reports a non-zero size; loadData checks it to decide
     * between rendering now and parking data in pendingData.
     */
    internal var isLayoutMeasured = false
    /**
     * Column widths come from doSetupRecyclerView, while row height and text size come from
     * renderData; a cachedRowH of 0 tells rebuildAdapter that nothing has been rendered yet.
     */
    private var cachedNumContainerW = 0
    private var cachedIssueW = 0
    private var cachedCellW = 0f
    private var cachedRowH = 0
    private var cachedTextSizePx = 0f
    private var cachedSumSpanW = 0
    /**
     * Filled by reflection from the server response in loadData; null until the first successful
     * fetch, or when reading the field fails.
     */
    private var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkAuth has already started MainActivity; returning here leaves every lateinit view
        // unset, and onDestroy only touches nullable or self-contained state.
        if (!checkAuth()) { finish(); return }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_pl35_2)
        setupQrOverlay()
        // A copy is kept so that onResume can compare it with freshly loaded prefs and detect
        // edits made while this screen was in the background.
        lastConfigSnapshot = getDisplayConfig().copy()  // 记录初始配置
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until hideLoading runs after a render, after an empty list, or
        // after a network error with no cache.
        showLoading("数据加载中…")
        initViews()
        applyTitleConfig()
        applyRecommendConfig()
        setupDateTime()
        setupRecyclerView()
        // Called last, so the views and the layout listener already exist when a cached or fetched
        // list comes back.
        loadData()
    }

    private var lastConfigSnapshot: DisplayConfig? = null  // 记录上次配置

    override fun onResume() {
        super.onResume()
        val latest = DisplayPrefs.load(this, LOTTERY_KEY)
        val snap = lastConfigSnapshot

        // Relies on DisplayConfig equality, so any changed field triggers a reapply of title,
        // recommend row and adapter.
        if (snap != null && latest != snap) {
            Log.d(TAG, "⚡ 配置变更: $latest")
            setDisplayConfig(latest)
            lastConfigSnapshot = latest.copy()   // 更新快照

            applyTitleConfig()
            applyRecommendConfig()

            // The adapter exists only after the first renderData; before that, only the title and
            // recommend row are reapplied.
            if (::adapter.isInitialized) {
                val currentList = adapter.currentList
                // The old adapter's hot/cold arrays and current rows are carried over, so the
                // rebuilt adapter shows the same data without another load.
                val (savedHot, savedCold) = adapter.getHotCold()
                rebuildAdapter()
                adapter.setHotCold(savedHot, savedCold)
                if (currentList.isNotEmpty()) adapter.submitList(currentList)
            }
        }
    }

    /**
     * The "fancy" style and the default style each start a clock on their own text view and hand
     * the job to setClockJob; "none" hides both bars and starts no clock.
     */
    private fun applyTitleConfig() {
        val titleBar      = findViewById<android.view.View>(R.id.titleBar)
        val fancyTitleBar = findViewById<android.view.View>(R.id.fancyTitleBar)
        when (getDisplayConfig().titleStyle) {
            "fancy" -> {
                titleBar?.visibility      = android.view.View.GONE
                fancyTitleBar?.visibility = android.view.View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text = "样式2"
                val job = ClockTextHelper.start(this, findViewById(R.id.tvDate_fan))
                setClockJob(job)
            }
            "none" -> {
                titleBar?.visibility      = android.view.View.GONE
                fancyTitleBar?.visibility = android.view.View.GONE
            }
            else -> {
                titleBar?.visibility      = android.view.View.VISIBLE
                fancyTitleBar?.visibility = android.view.View.GONE
                val job = ClockTextHelper.start(this, tvDate)
                setClockJob(job)
            }
        }
    }

    private fun applyRecommendConfig() {
        findViewById<android.view.View>(R.id.recommendRow)?.visibility =
            if (getDisplayConfig().showRecommend) android.view.View.VISIBLE
            else android.view.View.GONE
    }

    /**
     * Does nothing until renderData has run. Otherwise it keeps the cached geometry and only picks
     * up the current showMissCount; headers and the line view are left as they were.
     */
    private fun rebuildAdapter() {
        if (cachedRowH == 0) return
        adapter = Pl35Adapter2(
            context = this, cellTextSizePx = cachedTextSizePx, cellWidthPx = cachedCellW,
            rowHeightPx = cachedRowH, issueColumnWidthPx = cachedIssueW, numContainerWidthPx = cachedNumContainerW,
            sumSpanColumnWidthPx = cachedSumSpanW, showMissCount = getDisplayConfig().showMissCount
        )
        recyclerView.adapter = adapter
        android.util.Log.d(TAG, "rebuildAdapter → showMissCount=${getDisplayConfig().showMissCount}")
    }

    /**
     * Treats a missing license, or any status other than "active", as expired: it shows a toast,
     * opens MainActivity and returns false so the caller can finish.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，返回主页", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java)); return false
        }
        return true
    }

    private fun initViews() {
        recyclerView     = findViewById(R.id.recyclerView)
        lineView         = findViewById(R.id.lineView)
        tvDate           = findViewById(R.id.tvDate)
        h2LotteryNums    = findViewById(R.id.h2_lottery_nums)
        h2DistNums       = findViewById(R.id.h2_dist_nums)
        h2Pos1Nums       = findViewById(R.id.h2_pos1_nums)
        h2Pos2Nums       = findViewById(R.id.h2_pos2_nums)
        h2Pos3Nums       = findViewById(R.id.h2_pos3_nums)
        h2Pos4Nums       = findViewById(R.id.h2_pos4_nums)
        h2Pos5Nums       = findViewById(R.id.h2_pos5_nums)
        val bottomBar = findViewById<View>(R.id.footerBar)
        bottomBarHelper = Pl35BottomBarHelper(this, bottomBar, this)  // ✅ this 是 Activity
    }

    private fun setupDateTime() {
        // The runnable reposts itself every 1000 ms after its first immediate run, and it stops
        // only when onDestroy clears the handler.
        val updateRunnable = object : Runnable {
            override fun run() { updateDateTime(); handler.postDelayed(this, 1000) }
        }
        handler.post(updateRunnable)
    }

    private fun updateDateTime() {
        val now = Calendar.getInstance()
        // Neither pattern pads the month, day or hour, so 9:07 on 5 March prints as "3月5日
        // <weekday> 9:07".
        val dateFormat = SimpleDateFormat("M月d日 E", Locale.CHINA)
        val timeFormat = SimpleDateFormat("H:mm", Locale.CHINA)
        tvDate.text = "${dateFormat.format(now.time)} ${timeFormat.format(now.time)}"
    }

    private fun setupRecyclerView() {
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        // Waits for a non-zero size, then removes itself so it runs once. The order matters: the
        // banner needs realContentHeight, the column widths need the list's width, and renderData
        // needs both.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val w = contentLayout.width; val h = contentLayout.height
                if (w > 0 && h > 0) {
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = w; realContentHeight = h; isLayoutMeasured = true
                    applyBannerConfig(); doSetupRecyclerView()
                    pendingData?.let { renderData(it); pendingData = null }
                }
            }
        })
        // Vertical scrolling is turned off because renderData sizes the list to fit exactly the
        // rows it shows.
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            override fun canScrollVertically(): Boolean = false
        }
        // RecyclerView also reports a zero scroll after a layout pass, so this redraws the overlay
        // whenever rows are laid out.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })
    }

    private fun applyBannerConfig() {
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        if (getDisplayConfig().screenMode == "half") {
            // ✅ weight=0 + 具体像素高度，两点明确限制，无论数据多少都不超出指定区域
            val bannerH = (realContentHeight * 0.35f).toInt()
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = bannerH
                weight = 0f
            }.let { bannerFlipper.layoutParams = it }
            bannerFlipper.visibility = View.VISIBLE
            android.util.Log.d(TAG, "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            // On first launch bannerImgs is still null here, because layout usually finishes
            // before the network returns; loadData loads the images later.
            if (!bannerImgs.isNullOrEmpty()) loadBannerImages(bannerFlipper)
        } else {
            bannerFlipper.visibility = View.GONE
            (bannerFlipper.layoutParams as LinearLayout.LayoutParams).apply {
                height = 0; weight = 0f
            }.let { bannerFlipper.layoutParams = it }
        }
    }
    /**
     * Once the flipper has any child, later calls return without changes, so the first call fixes
     * its content. With no URLs it adds one dark placeholder view instead.
     */
    private fun loadBannerImages(flipper: ViewFlipper) {
        android.util.Log.d("Pl35Activity2", "loadBannerImages 调用, imgs=$bannerImgs, childCount=${flipper.childCount}")
        val imgs = bannerImgs
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                val iv = ImageView(this)
                iv.setBackgroundColor(android.graphics.Color.parseColor("#1A1A2E"))

                iv.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(iv)
            }
            return
        }
        if (flipper.childCount > 0) {
            android.util.Log.d("Pl35Activity2", "Banner已加载，跳过")
            return
        }

        // One full-size ImageView per URL, added before Glide starts, so the child order follows
        // the URL order; black shows while loading and gray on error.
        imgs.forEach { url ->
            val iv = ImageView(this)

            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            flipper.addView(iv)

            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(iv)

            android.util.Log.d("Pl35Activity2", "Glide加载图片: $url")
        }

        // Flipping starts only with two or more images, fading every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.inAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
            flipper.outAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()

            android.util.Log.d("Pl35Activity2", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun doSetupRecyclerView() {
        // Returns with the caches left at 0 if the list has no width yet.
        val availableW = recyclerView.width.toFloat()
        if (availableW <= 0f) return
        // 总宽按 65.5 份划分
        val scale = availableW / 65.5f
        // Example: a width of 1310 px gives a scale of 20, so issue 50, number container 100, sum
        // span 40, and cell (180)/10 = 18.0 px.
        cachedIssueW = (2.5f * scale).toInt(); cachedNumContainerW = (5f * scale).toInt()
        cachedSumSpanW = (scale * 2f).toInt(); cachedCellW = (9f * scale).toInt() / 10f
    }

    /**
     * Rebuilds every header row from scratch on each render. The lottery row gets labels 1..5, the
     * digit row gets 0..9, and each of the five position rows gets 0..9, at 0.69, 0.5 and 0.55 of
     * the row text size.
     */
    private fun buildHeaders(textSizePx: Float, issueW: Int, numContainerW: Int,
                             distCellW: Int, sumSpanW: Int, posColCellW: Int) {
        val lotteryLabels = arrayOf("1", "2", "3", "4", "5")
        h2LotteryNums.removeAllViews()
        lotteryLabels.forEachIndexed { i, label ->
            h2LotteryNums.addView(makeHeaderCell(label, textSize = 0.69f*textSizePx,
                textColor = posTextColors[i], bgColor = posBgColors[i], darkLeft = i==0))
        }
        h2DistNums.removeAllViews()
        for (d in 0..9) {
            // Example: d = 7 gives index 2, the third colour pair.
            val idx = d % distPl5TextColors.size
            h2DistNums.addView(makeHeaderCell(d.toString(), textSize = 0.5f*textSizePx,
                textColor = distPl5TextColors[idx], bgColor = distPl5BgColors[idx], darkLeft = d==0))
        }
        val posHeaderLayouts = listOf(h2Pos1Nums, h2Pos2Nums, h2Pos3Nums, h2Pos4Nums, h2Pos5Nums)
        posHeaderLayouts.forEachIndexed { posIdx, layout ->
            layout.removeAllViews()
            for (d in 0..9) {
                layout.addView(makeHeaderCell(d.toString(), textSize = 0.55f*textSizePx,
                    textColor = posTextColors[posIdx], bgColor = posBgColors[posIdx], darkLeft = d==0))
            }
        }
    }

    /**
     * Zero width with weight 1 makes every cell in a row split the parent equally; the text size
     * is set in pixels, so it ignores the user's font scale.
     */
    private fun makeHeaderCell(text: String, textSize: Float, textColor: Int, bgColor: Int, darkLeft: Boolean): TextView {
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            gravity = Gravity.CENTER; includeFontPadding = false
            this.text = text; setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            setTextColor(textColor); setTypeface(null, Typeface.NORMAL)
            background = makeCellBg(bgColor, darkLeft)
        }
    }

    /**
     * Plain cells get a 1px light stroke. With darkLeft, the cell is layered over a dark fill and
     * inset 1px from the left, leaving a 1px dark strip on that edge.
     */
    private fun makeCellBg(fill: Int, darkLeft: Boolean = false): Drawable {
        val cell = GradientDrawable().apply { setColor(fill); setStroke(1, colorGrid) }
        if (darkLeft) {
            val border = GradientDrawable().apply { setColor(colorGridDark) }
            return LayerDrawable(arrayOf(border, cell)).apply {
                setLayerInset(0, 0, 0, 0, 0); setLayerInset(1, 1, 0, 0, 0)
            }
        }
        return cell
    }

    /**
     * Works in two phases, cache then server, inside lifecycleScope, so the work is cancelled with
     * the activity. AutoRefreshHelper calls it again to refresh.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // ① 读缓存，立即渲染
            val cached = withContext(Dispatchers.IO) {
                // A missing file (first run) or bad JSON yields null and is treated as no cache.
                try {
                    openFileInput("cache_$LOTTERY_KEY.json").bufferedReader().use { it.readText() }
                        .let { gson.fromJson<List<PlData>>(it,
                            TypeToken.getParameterized(List::class.java, PlData::class.java).type) }
                } catch (e: Exception) { null }
            }
            if (cached != null) {
                // Sorted ascending by issue, so that takeLast in renderData picks the newest rows
                // and computeCold treats the last item as the latest.
                val cachedSnapshot = cached.sortedBy { it.issueNo }
                // An empty cache only hides the overlay and schedules no refresh.
                if (cachedSnapshot.isEmpty()) { hideLoading(); }
                else {
                    // 渲染时只加载一次 Banner，避免重复触发
                    val bannerFlipper = if (isLayoutMeasured && getDisplayConfig().screenMode == "half")
                        findViewById<ViewFlipper>(R.id.bannerFlipper) else null
                    // Only loads images already known from an earlier fetch; on a cold start
                    // bannerImgs is null, so this is skipped.
                    if (bannerFlipper != null && bannerFlipper.childCount == 0 && !bannerImgs.isNullOrEmpty()) {
                        loadBannerImages(bannerFlipper)
                    }
                    if (isLayoutMeasured) renderData(cachedSnapshot) else pendingData = cachedSnapshot
                    // Scheduling here keeps the refresh cycle alive even if the network call below
                    // fails.
                    AutoRefreshHelper.schedule(this@Pl35Activity2,
                        AutoRefreshHelper.LotteryType.PL) { loadData() }
                }
            }

            try {
                // ② 服务器最新数据
                val freshList = withContext(Dispatchers.IO) {
                    // Requests 50 entries. The "imgs" field is read by reflection, and any failure
                    // leaves bannerImgs null instead of failing the fetch.
                    LotteryApi.getPlCompat(deviceCode, LOTTERY_KEY, 50).also { response ->
                        try {
                            val field = response.javaClass.getDeclaredField("imgs")
                            field.isAccessible = true
                            @Suppress("UNCHECKED_CAST")
                            bannerImgs = field.get(response) as? List<String>
                        } catch (e: Exception) { bannerImgs = null }
                    }.list
                }

                // ③ 写入缓存
                withContext(Dispatchers.IO) {
                    // A failed write is only logged; the fresh data is still shown.
                    try {
                        openFileOutput("cache_$LOTTERY_KEY.json", Context.MODE_PRIVATE)
                            .bufferedWriter().use { it.write(gson.toJson(freshList)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "缓存写入失败", e)
                    }
                }

                // Banner 只加载一次
                val bannerFlipper = if (isLayoutMeasured && getDisplayConfig().screenMode == "half")
                    findViewById<ViewFlipper>(R.id.bannerFlipper) else null
                // Also runs when no URLs came back, in which case the dark placeholder is added.
                if (bannerFlipper != null && bannerFlipper.childCount == 0) {
                    loadBannerImages(bannerFlipper)
                }

                // ✅ 数据无变化不更新界面
                if (freshList == cached) return@launch

                // Reached only when the unsorted server list differs from the cached list, or when
                // there was no cache; an equal list returns above and keeps the schedule set in
                // the cache branch.
                val sortedList = freshList.sortedBy { it.issueNo }
                // An empty server list hides the overlay and does not reschedule.
                if (sortedList.isEmpty()) { hideLoading(); return@launch }

                if (isLayoutMeasured) renderData(sortedList) else pendingData = sortedList

                // ④ 重新调度（数据有更新才到这里）
                AutoRefreshHelper.schedule(this@Pl35Activity2,
                    AutoRefreshHelper.LotteryType.PL) { loadData() }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a destroyed activity is not reported as a
                // network error.
                if (e is CancellationException) throw e
                // The error toast appears only when nothing was rendered from cache.
                if (cached == null) { hideLoading(); Toast.makeText(this@Pl35Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Splits the free height into equal units. Example: content 1080, full mode (banner 0), title
     * 100, footer 96 gives h = 884; with 20 rows, unit = 884/24 = 36 and remainder = 20, so the
     * header is 92, the data frame is 792, and 92 + 792 = 884.
     */
    private fun renderData(allData: List<PlData>) {
        val density = resources.displayMetrics.density
        val bannerH = if (getDisplayConfig().screenMode == "half") (realContentHeight * 0.35f).toInt() else 0
        // A bar that reports zero height falls back to a fixed dp estimate (56 fancy, 50 default).
        val actualTitleH = when (getDisplayConfig().titleStyle) {
            "none"  -> 0
            "fancy" -> findViewById<android.view.View>(R.id.fancyTitleBar).height.let { if (it > 0) it else (56 * density).toInt() }
            else    -> findViewById<android.view.View>(R.id.titleBar).height.let { if (it > 0) it else (50 * density).toInt() }
        }
        val actualFooterH = findViewById<android.view.View>(R.id.footerBar).height.let { if (it > 0) it else (48 * density).toInt() }
        val h = realContentHeight - bannerH - actualTitleH - actualFooterH

        val resolvedRows     = resolveMaxDataRows(getDisplayConfig().displayRows, h, (26 * density).toInt(), 4, 25)
        // At least 1, so there is always one row and the unit divisor is at least 5.
        val actualDisplayRows = minOf(allData.size, resolvedRows).coerceAtLeast(1)
        val displayList      = allData.takeLast(actualDisplayRows)
        val unit             = h / (actualDisplayRows + 4)
        val remainder        = h - unit * (actualDisplayRows + 4)

        // headerLayout 占 2 个单位，并吸收余数
        findViewById<android.view.View>(R.id.headerLayout)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                // The header takes two units plus the division remainder, so header and data frame
                // together fill exactly h.
                this.height = unit * 2 + remainder; weight = 0f
            }
            requestLayout()
        }
        val shallowH = unit * (actualDisplayRows + 2)
        findViewById<android.view.View>(R.id.dataFrame)?.apply {
            (layoutParams as LinearLayout.LayoutParams).apply { height = shallowH; weight = 0f }
            requestLayout()
        }
        // The list gets the same height as its frame; the cast needs its parent to be a
        // FrameLayout.
        recyclerView.layoutParams = (recyclerView.layoutParams as android.widget.FrameLayout.LayoutParams).apply { height = shallowH }

        val textSizePx = unit * 0.92f
        // Kept so that rebuildAdapter can recreate the adapter after a config change without
        // re-measuring.
        cachedRowH = unit; cachedTextSizePx = textSizePx

        // A new adapter is made on every render, whether from cache, server or refresh, replacing
        // any state on the previous one.
        adapter = Pl35Adapter2(context = this, cellTextSizePx = textSizePx, cellWidthPx = cachedCellW,
            rowHeightPx = unit,
            issueColumnWidthPx = cachedIssueW, numContainerWidthPx = cachedNumContainerW, sumSpanColumnWidthPx = cachedSumSpanW,
            showMissCount = getDisplayConfig().showMissCount)
        recyclerView.adapter = adapter
        lineView.setRecyclerView(recyclerView)
        lineView.isCombinedMode = true
        // Header cells size themselves by weight, so the width arguments do not change their
        // layout.
        buildHeaders(textSizePx, cachedIssueW, cachedNumContainerW, 0, cachedSumSpanW, 0)

        // Counts use the whole fetched history, not just the displayed rows.
        val hot = computeHot(allData)
        val cold = computeCold(allData)
        adapter.setHotCold(hot, cold)
        adapter.submitList(displayList)
        lineView.setData(displayList)
        // Posted so the overlay redraws after the RecyclerView has laid out the new rows.
        recyclerView.post { lineView.invalidate() }
        bottomBarHelper?.setup(allData)
        hideLoading()
    }

    // 每个位置各数字出现次数
    private fun computeHot(data: List<PlData>): Array<IntArray> {
        // Indexed [position][digit]. Positions past the fifth and digits outside 0..9 are skipped;
        // the same digit at position 0 in two items gives hot[0][d] = 2.
        val hot = Array(5) { IntArray(10) }
        for (item in data) {
            for (i in item.numbers.indices) {
                if (i < 5) {
                    val n = item.numbers[i]
                    if (n >= 0 && n < 10) hot[i][n]++
                }
            }
        }
        return hot
    }

    // 每个位置各数字的遗漏期数，从未出现则为总期数
    private fun computeCold(data: List<PlData>): Array<IntArray> {
        // -1 marks a digit never seen at that position.
        val lastSeen = Array(5) { IntArray(10) { -1 } }
        var idx = 0
        for (item in data) {
            for (i in item.numbers.indices) {
                if (i < 5) {
                    val n = item.numbers[i]
                    if (n >= 0 && n < 10) lastSeen[i][n] = idx
                }
            }
            idx++
        }
        val lastIdx = data.size - 1
        return Array(5) { pos ->
            IntArray(10) { d ->
                val seen = lastSeen[pos][d]
                // Example with 10 items: last seen at index 7 gives 9 - 7 = 2, seen in the newest
                // item gives 0, and never seen gives 10.
                if (seen == -1) data.size else lastIdx - seen
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the date loop; the bottom bar and the auto-refresh are released next, and
        // lifecycleScope cancels any running loadData on its own.
        handler.removeCallbacksAndMessages(null)
        bottomBarHelper?.destroy()
        AutoRefreshHelper.cancel()
    }

    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = android.view.View.VISIBLE; tvLoadingHint?.text = hint
    }
    private fun hideLoading() {
        val overlay = loadingOverlay ?: return
        // Fades out over 300 ms, then hides the overlay and resets alpha to 1, so a later
        // showLoading shows it fully opaque.
        overlay.animate().alpha(0f).setDuration(300).withEndAction {
            overlay.visibility = android.view.View.GONE; overlay.alpha = 1f
        }.start()
    }
}
