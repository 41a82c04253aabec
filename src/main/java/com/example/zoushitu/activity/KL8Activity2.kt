/*
 * Shows a landscape trend chart of recent KL8 draws. Each row has an issue cell and 80 number
 * cells, split into eight zones of ten. onCreate checks the local license, binds views and applies
 * the display config, then calls loadData, which shows cached JSON first and then the network
 * result. setupDisplay needs the measured content size, so items loaded before the global layout
 * listener runs wait in pendingData. setupDisplay derives row height and cell width, rebuilds the
 * header through createHeader and gives rows, hit counts and miss counts to KL8Adapter2, while
 * updateFooterInfo fills sales, prize pool and recommended numbers.
 */
package com.example.zoushitu.activity

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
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
import com.example.zoushitu.adapter.KL8Adapter2
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.KL8Item
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KL8Activity2 : BaseLotteryActivity() {

    override val lotteryKey: String = LOTTERY_KEY

    private lateinit var titleBar: View
    private lateinit var tvDate: TextView
    private lateinit var tvTime: TextView
    private lateinit var tvCountdown: TextView
    private lateinit var tvSales: TextView
    private lateinit var tvPrizePool: TextView
    private lateinit var layoutRecommend: LinearLayout
    private lateinit var recyclerView: RecyclerView

    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null

    /**
     * Latest sorted item list, written together with rawDataList whenever loadData accepts cached
     * or fresh data.
     */
    private var currentItems: List<KL8Item> = emptyList()
    // 内容区实际像素尺寸（布局完成后测量，供 setupDisplay 使用）
    private var realContentWidth = 0
    private var realContentHeight = 0
    private var rawDataList: List<KL8Data> = emptyList()
    /**
     * Set once by the layout listener; loadData reads it to choose between rendering at once and
     * parking items in pendingData.
     */
    private var isLayoutMeasured = false
    /**
     * Items that arrived before the content size was known. A later load overwrites them, so only
     * the newest list is rendered when measurement completes.
     */
    private var pendingData: List<KL8Item>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        window.addFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        setContentView(R.layout.activity_kl8_2)

        setupQrOverlay()

        // The license is checked before any view is bound; on failure the activity finishes and
        // returns, so loadData and the countdown never start.
        if (!checkAuth()) {
            finish()
            return
        }

        // loading 覆盖层
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint = findViewById(R.id.tvLoadingHint)
        // The overlay stays up until setupDisplay or one of the empty or error branches in
        // loadData calls hideLoading.
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate = findViewById(R.id.tvDate)
        tvTime = findViewById(R.id.tvTime)
        tvCountdown = findViewById(R.id.tvCountdown)
        tvSales = findViewById(R.id.tvSales)
        tvPrizePool = findViewById(R.id.tvPrizePool)
        layoutRecommend = findViewById(R.id.layoutRecommend)
        recyclerView = findViewById(R.id.recyclerView)

        // 禁止纵向滚动的 LinearLayoutManager
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // The data frame is sized to hold exactly the displayed rows plus two, so the list is
            // only positioned by scrollToPosition in setupDisplay, never by the user.
            override fun canScrollVertically(): Boolean = false
        }

        recyclerView.setHasFixedSize(true)
        // Each render replaces the whole adapter, so item animations would only add flicker.
        recyclerView.itemAnimator = null
        // Runs before the layout listener fires, so title bar visibility is settled before
        // setupDisplay reads it to compute the title height.
        applyDisplayConfig()

        // 布局完成后一次性测量内容区尺寸，存为字段
        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val w = contentLayout.width
                    val h = contentLayout.height
                    // Early layout passes can report zero size; the listener keeps waiting until
                    // both sides are positive, then removes itself so later relayouts caused by
                    // header resizing do not trigger it again.
                    if (w > 0 && h > 0) {
                        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        realContentWidth = w
                        realContentHeight = h
                        isLayoutMeasured = true
                        // loadData 早于布局完成时,数据暂存于此,
                        // 等测量好后再一次性渲染。
                        pendingData?.let {
                            setupDisplay(it)
                            pendingData = null
                        }
                    }
                }
            }
        )

        loadData()

        LotteryCountdownHelper.start(this, tvCountdown, LotteryCountdownHelper.LotteryType.KL8)
    }

    /**
     * Passes only when a license exists and its status is exactly "active"; a null license or any
     * other status shows the expiry toast.
     */
    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期，请返回主页", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun applyDisplayConfig() {
        // 标题样式：切换标题栏显示 + 启动时钟
        val mainTitle = findViewById<View?>(R.id.titleBar)
        val fancyTitle = findViewById<View?>(R.id.fancyTitleBar)
        // titleStyle "fancy" shows the fancy bar with its own clock, "none" hides both bars, and
        // any other value shows the standard bar with the clock in tvDate.
        val useFancy = displayConfig.titleStyle == "fancy"
        if (useFancy) {
            mainTitle?.visibility = View.GONE
            fancyTitle?.visibility = View.VISIBLE
            // 显示样式信息（单独 TextView，避免和日期挤占）
            findViewById<TextView?>(R.id.tvFancyStyleInfo)?.text = "样式2"
            val clockTv = findViewById<TextView>(R.id.tvDate_fan)
            clockJob = ClockTextHelper.start(this, clockTv)
        } else if (displayConfig.titleStyle == "none") {
            mainTitle?.visibility = View.GONE
            fancyTitle?.visibility = View.GONE
        } else {
            mainTitle?.visibility = View.VISIBLE
            fancyTitle?.visibility = View.GONE
            clockJob = ClockTextHelper.start(this, tvDate)
        }

        // 屏幕模式：半屏显示状态栏，其余全屏
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // 推荐显示
        val tvRecommendLabel = findViewById<TextView?>(R.id.tvRecommendLabel)
        tvRecommendLabel?.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
    }

    /**
     * Runs in lifecycleScope in two phases: the cache is read and shown first, then the network
     * list (limit 50) replaces it. Both phases sort items by issue, reject an empty list with a
     * toast, render or defer depending on isLayoutMeasured, and schedule an auto refresh that
     * calls loadData again.
     */
    private fun loadData() {
        lifecycleScope.launch {
            val gson = Gson()

            // ① 快速显示缓存
            val cached: List<KL8Data>? = withContext(Dispatchers.IO) {
                try {
                    // A missing file or unparsable JSON makes the catch yield null, which sends
                    // control straight to the network phase.
                    val json = openFileInput("cache_$lotteryKey.json").bufferedReader().use { it.readText() }
                    gson.fromJson(json, object : TypeToken<List<KL8Data>>() {}.type)
                } catch (_: Exception) { null }
            }

            if (cached != null) {
                val items = cached.map { it.toKL8Item() }.sortedBy { it.issue }
                if (items.isEmpty()) {
                    hideLoading(); Toast.makeText(this@KL8Activity2, "暂无数据", Toast.LENGTH_SHORT).show()
                } else {
                    rawDataList = cached; currentItems = items
                    if (isLayoutMeasured) setupDisplay(items) else pendingData = items
                    updateFooterInfo(cached, items)
                    AutoRefreshHelper.schedule(this@KL8Activity2, AutoRefreshHelper.LotteryType.KL8) { loadData() }
                }
            }

            // ② 再请求网络
            val fresh: List<KL8Data> = try {
                withContext(Dispatchers.IO) {
                    LotteryApi.getKL8Compat(DeviceUtil.getDeviceCode(this@KL8Activity2), limit = 50).list
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops with the activity. Other
                // failures show an error only when nothing was shown from cache, otherwise the
                // cached view stays.
                if (e is CancellationException) throw e
                if (cached == null) { hideLoading(); Toast.makeText(this@KL8Activity2, "网络错误，请检查连接", Toast.LENGTH_LONG).show() }
                return@launch
            }

            try {
                withContext(Dispatchers.IO) {
                    try {
                        // The fresh list is written to the cache even when it equals the cached
                        // one; a write failure is only logged and rendering continues.
                        openFileOutput("cache_$lotteryKey.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
                    } catch (e: Exception) {
                        Log.w(TAG, "cache write error", e)
                    }
                }
                // List equality decides whether to render again, so a network result equal to the
                // cache leaves the screen untouched.
                if (fresh != cached) {
                    val freshItems = fresh.map { it.toKL8Item() }.sortedBy { it.issue }
                    if (freshItems.isEmpty()) { hideLoading(); Toast.makeText(this@KL8Activity2, "暂无数据", Toast.LENGTH_SHORT).show() }
                    else {
                        rawDataList = fresh; currentItems = freshItems
                        if (isLayoutMeasured) setupDisplay(freshItems) else pendingData = freshItems
                        updateFooterInfo(fresh, freshItems)
                        AutoRefreshHelper.schedule(this@KL8Activity2, AutoRefreshHelper.LotteryType.KL8) { loadData() }
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Log.e(TAG, "render error", e)
                if (cached == null) { hideLoading(); Toast.makeText(this@KL8Activity2, "数据显示失败", Toast.LENGTH_LONG).show() }
            }
        }
    }


    /**
     * Example: content 1920x1000 px at density 2, title 100 px, footer 88 px, 50 items, maxRows
     * 30. availH = 812 and 30 rows are shown, so totalRows = 34, rowH = 812/34 = 23, frameH =
     * 23*32 = 736, remainH = 812-782 = 30. The issue column is 57 px and each cell is (1920-57)/80
     * = 23.29 px.
     */
    private fun setupDisplay(allData: List<KL8Item>) {
        val dp = resources.displayMetrics.density
        val realWidth = realContentWidth
        val realHeight = realContentHeight

        // 标题栏高度（根据 visibility 取正式版或精美样式）
        val mainTitleTv = findViewById<View>(R.id.titleBar)
        val fancyTitleTv = findViewById<View?>(R.id.fancyTitleBar)
        val titleH = when {
            mainTitleTv.visibility != View.GONE ->
                if (mainTitleTv.height > 0) mainTitleTv.height else (50 * dp).toInt()
            fancyTitleTv != null && fancyTitleTv.visibility == View.VISIBLE ->
                if (fancyTitleTv.height > 0) fancyTitleTv.height else (56 * dp).toInt()
            else -> 0
        }

        // Footer 实测高度
        val footerH = findViewById<View>(R.id.footerBar).height.let { if (it > 0) it else (44 * dp).toInt() }

        val availH = realHeight - titleH - footerH
        // 按可用高度和最小行高计算最多显示的数据行数
        val minRowH = (MIN_ROW_HEIGHT_DP * dp).toInt()
        // Receives the configured row count, the available height, the 16dp minimum row height,
        // the four reserved rows and the 30-row cap.
        val maxRows = resolveMaxDataRows(
            displayConfig.displayRows,
            availH,
            minRowH,
            4,
            MAX_DISPLAY_ROWS
        )
        // At least one row is kept even if maxRows is zero or less; takeLast keeps the entries at
        // the end of the issue-sorted list.
        val displayDataRows = minOf(allData.size, maxRows).coerceAtLeast(1)
        val displayData = allData.takeLast(displayDataRows)

        val totalRows = displayDataRows + 4  // +2 行表头 +2 行数据框预留
        // Integer division; the leftover pixels go to the header as remainH, so header ((2
        // rows)+remainH) plus frame (rows+2) adds up to availH exactly.
        val rowH = availH / totalRows
        val frameRows = displayDataRows + 2  // 数据框行数
        val frameH = rowH * frameRows

        // 期号列 3%（24dp~50dp）
        val dateW = (realWidth * 0.03f).toInt().coerceIn((24 * dp).toInt(), (50 * dp).toInt())
        // 号码格宽度按剩余宽度均分 80 格
        val ballSize = ((realWidth - dateW) / TOTAL_CELLS.toFloat())

        Log.d(TAG, "screen=${realWidth}x${realHeight} availH=${availH} rows=${totalRows} rowH=${rowH} issueW=${dateW} cellW=${ballSize} dataCount=${displayDataRows}")

        createHeader(
            numberFontPx = rowH * 0.62f,
            cellW = ballSize,
            dateColW = dateW,
            headerRowH = rowH,
            remainH = availH - rowH * totalRows
        )

        val hotCold = calculateHotCold(displayData)
        // Number text is 92% of the row height; hit and miss counts come from the displayed rows
        // only.
        recyclerView.adapter = KL8Adapter2(displayData, hotCold, rowH * 0.92f, ballSize, rowH, dateW, displayConfig.showMissCount)

        // dataFrame 与 recyclerView 高度固定为 frameRows 行，首帧滚动到最后一行
        val dataFrameLP = findViewById<FrameLayout>(R.id.dataFrame)
            .layoutParams as LinearLayout.LayoutParams
        dataFrameLP.height = frameH
        // Weight 0 stops the parent LinearLayout from stretching the frame past the computed
        // height.
        dataFrameLP.weight = 0f
        findViewById<FrameLayout>(R.id.dataFrame).layoutParams = dataFrameLP

        val rvLP = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvLP.height = frameH
        recyclerView.layoutParams = rvLP

        // Posted so the scroll runs after the new layout params take effect, leaving the last row
        // of displayData in view.
        recyclerView.post { recyclerView.scrollToPosition(displayData.size - 1) }
        hideLoading()
    }

    companion object {
        private const val LOTTERY_KEY = "kl8"
        private const val TAG = "KL8Activity2"
        private const val TOTAL_CELLS = 80
        private const val NUM_ZONES = 8
        private const val CELLS_PER_ZONE = 10
        /**
         * Doubles as the layout weight of headerMiddle and as the 1..80 bound in the
         * recommendation arrays.
         */
        const val TOTAL_WEIGHT = TOTAL_CELLS // 权重总计 80
        private const val MAX_DISPLAY_ROWS = 30
        private const val MIN_ROW_HEIGHT_DP = 16
        // 快乐8八个区间的起始号码：
        // 1区=01-10, 2区=11-20, 3区=21-30, 4区=31-40,
        // 5区=41-50, 6区=51-60, 7区=61-70, 8区=71-80
        val ZONE_START = intArrayOf(1, 11, 21, 31, 41, 51, 61, 71)
        val ZONE_NAMES = arrayOf(
            "一区(01-10)", "二区(11-20)", "三区(21-30)", "四区(31-40)",
            "五区(41-50)", "六区(51-60)", "七区(61-70)", "八区(71-80)"
        )
        // 深红 / 深蓝主色（表头号码文字 + 推荐球底色）
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0"),
            Color.parseColor("#D32F2F"), Color.parseColor("#1565C0")
        )
        // 头格底色：红区纯白、蓝区浅蓝
        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF"),
            Color.parseColor("#FFFFFF"), Color.parseColor("#EBF0FF")
        )

        // 边框颜色
        private val colorGrid = Color.parseColor("#CCCCCC")
        private val colorGridDark = Color.parseColor("#333333")
    }

    /**
     * Called on every render with sizes from setupDisplay. The zone name row absorbs remainH, the
     * issue cell gets a fixed width, and the middle block takes weight 80 so its cells share the
     * width left after the issue column.
     */
    private fun createHeader(numberFontPx: Float, cellW: Float, dateColW: Int, headerRowH: Int, remainH: Int) {
        // headerContainer = 2 行高（区间名行 + 号码行）+ 剩余像素
        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        headerContainer.layoutParams.height = (headerRowH * 2) + remainH
        headerContainer.requestLayout()

        // 期号格：精确宽度，居中 + 加粗
        val tvIssue = findViewById<TextView>(R.id.headerIssue)
        (tvIssue.layoutParams as LinearLayout.LayoutParams).apply {
            width = dateColW
            height = LinearLayout.LayoutParams.MATCH_PARENT
            weight = 0f
        }
        tvIssue.includeFontPadding = false
        tvIssue.setPadding(0, 0, 0, 0)
        tvIssue.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberFontPx)
        tvIssue.gravity = Gravity.CENTER
        tvIssue.setTextColor(Color.parseColor("#333333"))
        tvIssue.setTypeface(null, Typeface.BOLD)
        val issueBg = GradientDrawable()
        issueBg.setColor(Color.WHITE)
        issueBg.setStroke(1, Color.parseColor("#AAAAAA"))  // 边框
        tvIssue.background = issueBg
        tvIssue.requestLayout()

        // headerMiddle (80 格) 权重填充
        findViewById<LinearLayout>(R.id.headerMiddle).apply {
            (layoutParams as LinearLayout.LayoutParams).apply {
                width = 0
                weight = TOTAL_WEIGHT.toFloat()
            }
            requestLayout()
        }

        // 区间名行：高度 = headerRowH + remainH
        val zoneNameRow = findViewById<LinearLayout>(R.id.headerZoneNameRow)
        zoneNameRow.layoutParams.height = headerRowH + remainH
        zoneNameRow.requestLayout()
        // 号码行：高度 = headerRowH
        findViewById<LinearLayout>(R.id.headerNumberRow).apply {
            layoutParams.height = headerRowH
            requestLayout()
        }

        // 按列宽反推横向缩放, 使 "00" 不超过格宽的 92%
        val paint = Paint().apply {
            textSize = numberFontPx
            typeface = Typeface.DEFAULT_BOLD
        }
        // Example: if "00" measured 25 px in the bold font and cellW were 23.29, zoom =
        // 0.92*23.29/25 = 0.857, compressing text horizontally; the clamp keeps it within 0.2 to
        // 2.0.
        val zoom = 0.92f * cellW / paint.measureText("00")
        val scale = zoom.coerceIn(0.2f, 2.0f)

        // 区间名行：各区底色 + 左侧深色分区线
        run {
            val zoneRow = findViewById<LinearLayout>(R.id.headerZoneNameRow)
            for (i in 0 until zoneRow.childCount) {
                val child = zoneRow.getChildAt(i)
                // Only BorderTextView children among the first eight get a zone background with
                // the dark left line.
                if (child is BorderTextView && i < NUM_ZONES) {
                    child.background = cellBg(ZONE_BG_COLORS[i], true)
                }
            }
        }

        // 号码行：每区 10 个号码格，区首格画深色分区线
        val numIds = intArrayOf(R.id.headerNums1, R.id.headerNums2, R.id.headerNums3, R.id.headerNums4, R.id.headerNums5, R.id.headerNums6, R.id.headerNums7, R.id.headerNums8)
        for (z in 0 until NUM_ZONES) {
            val container = findViewById<LinearLayout>(numIds[z])
            // Clearing first stops repeated renders from appending another ten cells to each zone.
            container.removeAllViews()
            val color = ZONE_COLORS[z]
            val zoneBg = ZONE_BG_COLORS[z]
            for (idx in 0 until CELLS_PER_ZONE) {
                val isZoneStart = (idx == 0)
                val tv = TextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    // Example: zone index 2 with idx 4 gives 21+4 = 25.
                    text = (ZONE_START[z] + idx).toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, numberFontPx)
                    setTextColor(color)
                    gravity = Gravity.CENTER
                    // 禁止换行：超出格宽时走横向压缩(textScaleX)，不出现上下两行
                    maxLines = 1
                    isSingleLine = true
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    setTypeface(null, Typeface.BOLD)
                    textScaleX = scale
                    background = cellBg(zoneBg, drawLeftLine = isZoneStart)
                }
                container.addView(tv)
            }
        }
    }

    /**
     * Without drawLeftLine this returns a filled cell with a 1px light stroke. With it, a dark
     * layer sits underneath and the cell layer is inset 1px from the left, so a 1px dark strip
     * shows on the left edge as the zone divider.
     */
    private fun cellBg(bgColor: Int, drawLeftLine: Boolean = false): Drawable {
        val cell = GradientDrawable().apply {
            setColor(bgColor)
            setStroke(1, colorGrid)
        }
        if (!drawLeftLine) return cell

        val separator = GradientDrawable().apply {
            setColor(colorGridDark) // 深色底层，左侧露出 1px 作为分区竖线
        }
        return LayerDrawable(arrayOf(separator, cell)).apply {
            setLayerInset(0, 0, 0, 0, 0)
            setLayerInset(1, 1, 0, 0, 0)
        }
    }

    // hotNums = 各号码出现次数；coldNums = 各号码遗漏期数
    data class HotColdNumbers(
        val hotNums: IntArray,
        val coldNums: IntArray
    )

    /**
     * Arrays are indexed by number, so slot 0 stays unused and values outside 1..80 are ignored.
     * The miss count is measured from the last row: with 30 rows, a number last seen at index 27
     * gets 29-27 = 2, and a number never seen gets 30.
     */
    private fun calculateHotCold(data: List<KL8Item>): HotColdNumbers {
        val counts = IntArray(TOTAL_CELLS + 1)
        val lastIdx = IntArray(TOTAL_CELLS + 1) { -1 }
        data.forEachIndexed { i, item ->
            item.nums.forEach { n ->
                val v = n.toInt()
                if (v in 1..TOTAL_CELLS) { counts[v]++; lastIdx[v] = i }
            }
        }
        val lastIdxAll = data.size - 1
        val omit = IntArray(TOTAL_CELLS + 1)
        for (i in 1..TOTAL_CELLS) omit[i] = if (lastIdx[i] == -1) data.size else lastIdxAll - lastIdx[i]
        return HotColdNumbers(counts, omit)
    }

    private fun updateFooterInfo(rawList: List<KL8Data>, items: List<KL8Item>) {
        // Sales, prize pool and recommendations are applied together on the UI thread, the last
        // only when showRecommend is set.
        runOnUiThread {
            updateSales(rawList)
            updatePrizePool(rawList)
            if (displayConfig.showRecommend) displayRecommendedNumbers(items)
        }
    }

    private fun updateSales(list: List<KL8Data>) {
        // 取最新一期的销售额（按期号从新到旧找到第一条非 0 的）
        val latest = list.asReversed().firstOrNull { it.sales > 0 }?.sales ?: 0L
        tvSales.text = "全国销售额：" + formatSalesAmount(latest)
    }

    /**
     * Example: 1,234,567,890 gives "12.35亿元"; 56,789 gives "6万元" because %.0f rounds 5.6789;
     * values from 1 to 9,999 print as plain yuan.
     */
    private fun formatSalesAmount(sales: Long): String = when {
        sales >= 100_000_000L -> "%.2f亿元".format(sales / 100_000_000.0)
        sales >= 10_000L -> "%.0f万元".format(sales / 10_000.0)
        sales > 0L -> "${sales}元"
        else -> "--"
    }

    private fun updatePrizePool(list: List<KL8Data>) {
        // Same reverse scan using getActualPrizePool; the amount is always shown in units of 100
        // million with two decimals.
        val latest = list.asReversed().firstOrNull { it.getActualPrizePool() > 0 }?.getActualPrizePool() ?: 0.0
        tvPrizePool.text = if (latest > 0) "奖池奖金：%.2f亿元".format(latest / 100_000_000.0) else "奖池奖金：--"
    }

    /**
     * 快乐8推荐号（80 选 20）。
     * 号码得分：出现频率 0.5 + 按位置加权的频率 0.3 + 遗漏度 0.2，取得分最高的 20 个并按号码排序。
     */
    private fun generateRecommendedNumbers(items: List<KL8Item>): List<Int> {
        val n = items.size
        // With no items, 1 to 20 is returned unchanged.
        if (n == 0) return (1..20).toList()
        val counts = IntArray(TOTAL_WEIGHT + 1)
        val weights = DoubleArray(TOTAL_WEIGHT + 1)
        val lastIdx = IntArray(TOTAL_WEIGHT + 1) { -1 }
        items.forEachIndexed { i, item ->
            val posWeight = 1.0 + 2.0 * i / n
            item.nums.forEach { num ->
                val idx = num.toInt()
                if (idx in 1..TOTAL_WEIGHT) { counts[idx]++; weights[idx] += posWeight; lastIdx[idx] = i }
            }
        }
        val recencyScore = DoubleArray(TOTAL_WEIGHT + 1)
        for (i in 1..TOTAL_WEIGHT) {
            // 0 for a number in the last item, up toward 1 for older hits, and exactly 1.0 for a
            // number never drawn.
            recencyScore[i] = if (lastIdx[i] >= 0) (n - 1 - lastIdx[i]).toDouble() / n else 1.0
        }
        // The floor of 1 avoids dividing by zero when no number in range was found.
        val maxCount = counts.maxOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
        val maxWeight = weights.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
        val scored = (1..TOTAL_WEIGHT).map { num ->
            val score = counts[num] / maxCount * 0.5 +
                        weights[num] / maxWeight * 0.3 +
                        recencyScore[num] * 0.2
            num to score
        }
        // sortedByDescending is stable, so equal scores keep ascending number order and smaller
        // numbers win ties; the final 20 are re-sorted by value.
        val top = scored.sortedByDescending { it.second }.take(20)
        return top.map { it.first }.sorted()
    }

    private fun displayRecommendedNumbers(items: List<KL8Item>) {
        layoutRecommend.removeAllViews()
        val recommended = generateRecommendedNumbers(items)
        val dp = resources.displayMetrics.density
        // 球直径 ≈ 底栏半高的 98%，限制在 14dp~20dp
        val footerH = findViewById<View>(R.id.footerBar).height
        // Example at density 2 with an 88 px footer: 44*0.98 = 43, clamped to 28..40, gives 40 px
        // balls. A footer not yet laid out measures 0 and falls to the 28 px minimum.
        val target = (footerH / 2 * 0.98f).toInt()
        val minSize = (14 * dp).toInt()
        val maxSize = (20 * dp).toInt()
        val size = target.coerceIn(minSize, maxSize)
        val margin = (1 * dp).toInt()
        for (n in recommended) layoutRecommend.addView(createCircledNumberView(n, size, margin))
    }

    private fun createCircledNumberView(number: Int, size: Int, margin: Int): TextView {
        // Example: 25 maps to (24/10) = 2, the third zone's color; 80 maps to 7, and the clamp
        // keeps any other value inside the eight colors.
        val z = ((number - 1) / CELLS_PER_ZONE).coerceIn(0, NUM_ZONES - 1)
        val color = ZONE_COLORS[z]
        return TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply { setMargins(margin, 0, margin, 0) }
            gravity = Gravity.CENTER
            text = number.toString()
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat() * 0.62f)
            setTypeface(null, Typeface.BOLD)
            includeFontPadding = false
            setPadding(0, 0, 0, 0)
            // 两位数：按 0.62 倍字号测宽，超过球径 82% 时横向压缩
            if (number >= 10) {
                val p = Paint().apply { textSize = size.toFloat() * 0.62f; typeface = Typeface.DEFAULT_BOLD }
                val w = p.measureText(number.toString())
                val avail = size.toFloat() * 0.82f
                if (w > avail) textScaleX = avail / w
            }
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
        }
    }

    // loading overlay helpers
    private fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    private fun hideLoading() {
        loadingOverlay?.let {
            // After the 300 ms fade the overlay is removed and its alpha restored, so a later
            // showLoading appears fully opaque.
            it.animate().alpha(0f).setDuration(300).withEndAction {
                it.visibility = View.GONE
                it.alpha = 1f
            }.start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the auto refresh that loadData schedules after each successful render.
        AutoRefreshHelper.cancel()
    }
}
