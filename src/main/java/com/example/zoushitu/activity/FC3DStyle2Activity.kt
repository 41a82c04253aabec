/*
 * Builds a full-screen trend chart for a three-digit lottery: it checks the local licence, sizes
 * the banner, title, header grid and data rows to the measured content area, and fills them. Data
 * rendering waits for the first global layout, because row height, cell width and text size all
 * come from `realContentWidth` and `realContentHeight`; a list that arrives earlier is parked in
 * `pendingData`. `setupDisplay` sizes the header via `createHeader`, computes per-digit statistics
 * for the adapter, and then feeds the line overlay after the list has scrolled. `updateFooterInfo`
 * fills the footer from the raw draws and shows a next-issue recommendation scored per position.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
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
import com.example.zoushitu.adapter.FC3DStyleBAdapter
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FC3DItem
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.FC3DStyleBLineView
import kotlinx.coroutines.launch

class FC3DStyle2Activity : BaseLotteryActivity() {

    /**
     * The key is also passed to `loadDataWithCache`, so it selects which cached lottery data this
     * screen loads.
     */
    override val lotteryKey = LOTTERY_KEY

    // ===== 视图 =====
    private lateinit var tvDate: TextView
    /**
     * `tvDate` is assigned before `applyDisplayConfig` runs, because the default title style
     * starts the clock on it.
     */
    private lateinit var tvTime: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var lineView: FC3DStyleBLineView
    /**
     * These stay nullable and are accessed with `?.`, so `showLoading` and `hideLoading` do
     * nothing if the overlay views are absent.
     */
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    private var titleBar: View? = null

    private val handler = Handler(Looper.getMainLooper())

    // ===== 真实可用空间 =====
    var realContentWidth = 0
    /**
     * Width and height stay 0 until the layout listener in `onCreate` records the content size;
     * `setupDisplay` and `applyBannerConfig` divide these values, so they must not run before
     * `isLayoutMeasured` is true.
     */
    var realContentHeight = 0
    var isLayoutMeasured = false
    var pendingData: List<FC3DItem>? = null
    var bannerImgs: List<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on and starts full-screen; `applyDisplayConfig` may later clear the
        // full-screen flag for half-screen mode.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // The licence check runs before any content view is set, so an unlicensed start finishes
        // without inflating the layout.
        if (!checkAuth()) { finish(); return }

        setContentView(R.layout.activity_fc3d_style2)
        setupQrOverlay()
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingHint  = findViewById(R.id.tvLoadingHint)
        showLoading("数据加载中…")

        titleBar = findViewById(R.id.titleBar)
        tvDate   = findViewById(R.id.tvDate)
        tvTime   = findViewById(R.id.tvTime)
        recyclerView = findViewById(R.id.recyclerView)
        lineView     = findViewById(R.id.lineView)

        // 行数按可用高度排满，不允许手动滚动
        recyclerView.layoutManager = object : LinearLayoutManager(this) {
            // With vertical scrolling disabled, the row count and heights come entirely from
            // `setupDisplay`'s arithmetic.
            override fun canScrollVertically(): Boolean = false
        }
        recyclerView.setHasFixedSize(true)
        // Without an item animator, rows move straight to their final positions, and the line view
        // drawn over them follows those positions.
        recyclerView.itemAnimator = null
        // The line view is tied to this list and is redrawn on every scroll, so its lines stay
        // aligned with the rows under them.
        lineView.setRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) { lineView.invalidate() }
        })

        // This runs before the first layout pass, so the full-screen flag and title visibility are
        // already final when the content size is measured.
        applyDisplayConfig()

        val contentLayout = findViewById<LinearLayout>(R.id.contentLayout)
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Early layout passes can report a zero size; they are ignored so the listener
                    // stays registered until a real size exists.
                    if (contentLayout.width <= 0 || contentLayout.height <= 0) return
                    // The listener removes itself at once, so the measurement and any pending
                    // render happen only once.
                    contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth = contentLayout.width
                    realContentHeight = contentLayout.height
                    isLayoutMeasured = true
                    // The banner needs the measured height, which is why it is configured here
                    // rather than in `onCreate`.
                    applyBannerConfig()
                    // Data that arrived before measurement is drawn now, and `pendingData` is
                    // cleared first so the same list is not rendered twice.
                    pendingData?.let {
                        pendingData = null
                        setupDisplay(it)
                    }
                }
            }
        )

        LotteryCountdownHelper.start(this, findViewById(R.id.tvCountdown), LotteryCountdownHelper.LotteryType.FC3D)
        // The load is started right away; its result may come back before or after the layout
        // listener fires.
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared auto-refresh helper is cancelled on destroy, so no refresh outlives this
        // screen.
        AutoRefreshHelper.cancel()
    }

    private fun checkAuth(): Boolean {
        val license = AuthManager.getLocalLicense(this)
        // A missing licence or any status other than "active" is treated the same way: the user
        // sees a toast and the check fails.
        if (license == null || license.status != "active") {
            Toast.makeText(this, "授权已过期", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * In half-screen mode the banner takes a fixed 35% of the content height, e.g. 1000px gives
     * 350px; otherwise it is hidden with height 0.
     */
    fun applyBannerConfig() {
        // If the layout has no banner flipper, the method does nothing.
        val bannerFlipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return

        if (displayConfig.screenMode == "half") {
            val contentHeight = realContentHeight
            val bannerHeight = (contentHeight * 0.35f).toInt()

            val bannerParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = bannerHeight
            // A weight of 0 makes the fixed height apply exactly instead of sharing leftover
            // space.
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
            bannerFlipper.visibility = View.VISIBLE

            android.util.Log.d("FC3DStyleBActivity", "Banner高度设置: $bannerHeight, bannerImgs=${bannerImgs?.size}")

            // Images are only loaded here when the list is non-empty; with no list the banner is
            // sized but stays empty.
            if (bannerImgs?.isNotEmpty() == true) {
                loadBannerImages(bannerFlipper)
            }
        } else {
            bannerFlipper.visibility = View.GONE
            val bannerParams = bannerFlipper.layoutParams as LinearLayout.LayoutParams
            bannerParams.height = 0
            bannerParams.weight = 0f
            bannerFlipper.layoutParams = bannerParams
        }
    }

    /**
     * Idempotent: a flipper whose first child is a real image is left alone, and a placeholder is
     * replaced once images exist.
     */
    fun loadBannerImages(flipper: ViewFlipper) {
        val imgs = bannerImgs
        android.util.Log.d("FC3DStyleBActivity", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")

        if (imgs.isNullOrEmpty()) {
            // The placeholder is added only when the flipper is empty, so repeated calls without
            // images do not stack placeholders.
            if (flipper.childCount == 0) {
                val placeholder = ImageView(this)
                placeholder.tag = "placeholder"
                placeholder.setBackgroundColor(Color.parseColor("#1A1A2E"))
                placeholder.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                flipper.addView(placeholder)
            }
            return
        }

        // A first child without the "placeholder" tag means the images were already loaded, so
        // reloading and restarting the flipper is skipped.
        if (flipper.childCount > 0 && flipper.getChildAt(0).tag != "placeholder") {
            android.util.Log.d("FC3DStyleBActivity", "Banner已加载，跳过")
            return
        }
        // This clears the placeholder, or nothing, before the image views are added.
        flipper.removeAllViews()

        imgs.forEach { url ->
            val ivBanner = ImageView(this)
            ivBanner.scaleType = ImageView.ScaleType.CENTER_CROP
            ivBanner.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            flipper.addView(ivBanner)

            // Each view shows black while loading and dark grey if loading fails, so a failed URL
            // still keeps its slot in the rotation.
            Glide.with(this)
                .load(url)
                .placeholder(android.R.color.black)
                .error(android.R.color.darker_gray)
                .into(ivBanner)

            android.util.Log.d("FC3DStyleBActivity", "Glide加载图片: $url")
        }

        // Rotation starts only with two or more images; a single image stays fixed.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.flipInterval = 4000
            flipper.startFlipping()
            android.util.Log.d("FC3DStyleBActivity", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun applyDisplayConfig() {
        val normalTitle = findViewById<View>(R.id.titleBar)
        val fancyTitle = findViewById<View>(R.id.fancyTitleBar)
        val titleStyle = displayConfig.titleStyle
        // "fancy" shows the alternate title and runs the clock there, "none" hides both titles and
        // starts no clock, and any other value uses the normal title with the clock on `tvDate`.
        if (titleStyle == "fancy") {
            normalTitle?.visibility = View.GONE
            fancyTitle?.visibility = View.VISIBLE
            val tvFancyStyleInfo = findViewById<TextView>(R.id.tvFancyStyleInfo)
            tvFancyStyleInfo?.text = "样式2"
            setClockJob(ClockTextHelper.start(this, findViewById(R.id.tvDate_fan)))
        } else if (titleStyle == "none") {
            normalTitle?.visibility = View.GONE
            fancyTitle?.visibility = View.GONE
        } else {
            normalTitle?.visibility = View.VISIBLE
            fancyTitle?.visibility = View.GONE
            setClockJob(ClockTextHelper.start(this, tvDate))
        }

        // The same "half" value also reserves 35% of the height for the banner in
        // `applyBannerConfig` and `setupDisplay`, so all three must agree.
        if (displayConfig.screenMode == "half") {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            android.util.Log.d("FC3DStyleBActivity", "  屏幕模式: 半屏")
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            android.util.Log.d("FC3DStyleBActivity", "  屏幕模式: 全屏")
        }

        val tvRecommendLabel = findViewById<TextView>(R.id.tvRecommendLabel)
        if (tvRecommendLabel != null) {
            // When this label is hidden, `displayRecommend` still writes to it, but nothing is
            // shown.
            tvRecommendLabel.visibility = if (displayConfig.showRecommend) View.VISIBLE else View.GONE
            android.util.Log.d("FC3DStyleBActivity", "  推荐奖号: ${displayConfig.showRecommend}")
        }

        android.util.Log.d("FC3DStyleBActivity", "  显示期数: ${if (displayConfig.displayRows == 0) "自适配" else "${displayConfig.displayRows}期"}")
        android.util.Log.d("FC3DStyleBActivity", "  显示遗漏: ${displayConfig.showMissCount}")
    }

    fun loadData() {
        // The coroutine is tied to the activity lifecycle, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { loadDataWithCache(lotteryKey) }
    }

    fun updateFooterInfo(rawList: List<FC3DData>) {
        // Sorting by issue number descending makes the first element the latest draw; an empty
        // list returns before any footer text changes.
        val sortedRaw = rawList.sortedByDescending { it.issueNo }
        val latest = sortedRaw.firstOrNull() ?: return
        val latestItem = latest.toFC3DItem()

        // The last three digits of the issue are kept and leading zeros removed, e.g. "045"
        // becomes "45"; "000" becomes empty and is shown as "0".
        val lastTwoDigits = latest.issueNo.toString().takeLast(3).trimStart('0')
        val displayLastTwo = if (lastTwoDigits.isEmpty()) "0" else lastTwoDigits

        val sum = latestItem.nums.sum()
        // Span is the largest digit minus the smallest; for 3 7 7 the sum is 17 and the span is 4.
        val span = (latestItem.nums.maxOrNull() ?: 0) - (latestItem.nums.minOrNull() ?: 0)

        val counts = latestItem.nums.groupingBy { it }.eachCount()
        val maxCount = counts.values.maxOrNull() ?: 0
        // The highest count of any single digit decides the label: 2 means one pair, 3 means all
        // three digits are the same, and anything else gets no label.
        val groupType = when {
            maxCount == 2 -> "对子"
            maxCount == 3 -> "豹子"
            else -> ""
        }

        val tvPrizeInfo = findViewById<TextView>(R.id.tvPrizeInfo)
        val ssb = SpannableStringBuilder()
        val prefix = "第${displayLastTwo}期 开奖号码: "
        ssb.append(prefix)
        val numbersStart = ssb.length
        val numbersStr = latestItem.nums.joinToString(" ")
        ssb.append(numbersStr)
        // Numbers are drawn in bold red only when a digit repeats, matching the label appended
        // below.
        if (maxCount >= 2) {
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), numbersStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), numbersStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (groupType.isNotEmpty()) {
            val typeStart = ssb.length
            ssb.append(" ($groupType)")
            ssb.setSpan(ForegroundColorSpan(Color.parseColor("#D32F2F")), typeStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), typeStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ssb.append("  和值:$sum 跨度:$span")
        tvPrizeInfo.text = ssb

        val tvSales = findViewById<TextView>(R.id.fc_sales)
        // Sales come from the newest draw with a positive amount, so a latest draw without sales
        // data falls back to an older one.
        val validSales = sortedRaw.firstOrNull { it.sales > 0 }
        if (validSales != null) {
            val salesAmount = validSales.sales
            val text = when {
                // The amount is shown in hundred-millions with two decimals, in ten-thousands
                // rounded to a whole number, or in plain units, e.g. 250000000 becomes "2.50亿元"
                // and 52000 becomes "5万元".
                salesAmount >= 100000000 -> "本期销售额：%.2f亿元".format(salesAmount / 100000000)
                salesAmount >= 10000 -> "本期销售额：%.0f万元".format(salesAmount / 10000)
                else -> "本期销售额：%.0f元".format(salesAmount)
            }
            tvSales.text = text
        } else {
            tvSales.text = ""
        }

        // The recommendation uses the whole raw list, sorted oldest first, so index order matches
        // time order in `calculateRecommend`.
        val displayData = rawList.map { it.toFC3DItem() }.sortedBy { it.issue }
        val recommendNums = calculateRecommend(displayData)
        val maxIssueNo = rawList.maxByOrNull { it.issueNo }?.issueNo ?: 0
        val lastTwo = maxIssueNo.toString().takeLast(3).trimStart('0')
        // The next issue is the trimmed last three digits plus one, e.g. a latest issue ending in
        // 045 gives 46.
        val nextIssue = (if (lastTwo.isEmpty()) "0" else lastTwo).toInt() + 1
        displayRecommend(recommendNums, nextIssue)
    }

    private fun displayRecommend(recommend: Array<IntArray>, nextIssue: Int) {
        val tvRecommend = findViewById<TextView>(R.id.tvRecommendLabel)
        // These three colours match `ZONE_COLORS`, so each position's recommendation has the same
        // hue as its zone in the header.
        val posColors = intArrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )
        val posNames = arrayOf("百位", "十位", "个位")

        val ssb = SpannableStringBuilder()
        val prefix = "第${nextIssue}期推荐  "
        ssb.append(prefix)
        ssb.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), 0, prefix.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Each of the three positions adds its name and then its recommended digits in ascending
        // order, separated by two spaces.
        for (pos in 0..2) {
            if (pos > 0) ssb.append("  ")
            val posStart = ssb.length
            ssb.append("${posNames[pos]} ")
            ssb.setSpan(ForegroundColorSpan(posColors[pos]), posStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            ssb.setSpan(StyleSpan(Typeface.BOLD), posStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            recommend[pos].sorted().forEach { num ->
                val numStart = ssb.length
                // The digit indexes `CIRCLED`, which is safe here because `calculateRecommend`
                // only produces digits 0 to 9.
                ssb.append(CIRCLED[num])
                ssb.setSpan(ForegroundColorSpan(posColors[pos]), numStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(StyleSpan(Typeface.BOLD), numStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(RelativeSizeSpan(1.15f), numStart, ssb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        tvRecommend.text = ssb
    }

    /**
     * Requires the measured content size. The fixed rows (two header rows and two more in the data
     * frame) take their share first, and each data row gets `availHeight / (dataRows + 4)` pixels.
     */
    fun setupDisplay(allData: List<FC3DItem>) {
        val contentWidth = realContentWidth
        val contentHeight = realContentHeight
        val density = resources.displayMetrics.density

        // This repeats the 35% banner height from `applyBannerConfig`, so that space is left out
        // of the row budget.
        val bannerHeight = if (displayConfig.screenMode == "half") (contentHeight * 0.35f).toInt() else 0

        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyTitleBar = findViewById<View>(R.id.fancyTitleBar)

        var titleHeight = 0
        // If a visible title has not been measured yet, a fallback of 50dp for the normal title or
        // 56dp for the fancy one is used; a hidden title costs nothing.
        if (titleBar.visibility != View.GONE) {
            titleHeight = if (titleBar.height > 0) titleBar.height else (50 * density).toInt()
        } else if (fancyTitleBar?.visibility == View.VISIBLE) {
            titleHeight = if (fancyTitleBar.height > 0) fancyTitleBar.height else (56 * density).toInt()
        }

        val footer = findViewById<View>(R.id.footerBar)
        // The footer falls back to 60dp before it has a measured height.
        val footerHeight = if (footer.height > 0) footer.height else (60 * density).toInt()

        val availHeight = contentHeight - bannerHeight - titleHeight - footerHeight
        val dynamicMinRowHeight = (MIN_ROW_HEIGHT_DP * density).toInt()
        val fixedRows = 4
        // The row limit comes from the configured count, the available height, the minimum row
        // height in pixels and the fixed-row count, capped at `MAX_DISPLAY_ROWS`.
        val maxDataRows = resolveMaxDataRows(displayConfig.displayRows, availHeight, dynamicMinRowHeight, fixedRows, MAX_DISPLAY_ROWS)
        // At least one row is planned, and the newest draws are kept because `takeLast` takes from
        // the end of the list.
        val displayDataCount = minOf(allData.size, maxDataRows).coerceAtLeast(1)
        val data = allData.takeLast(displayDataCount)

        val totalRows = displayDataCount + fixedRows
        // Integer division leaves a remainder, e.g. 900px over 34 rows gives 26px per row and 16px
        // left over, which `createHeader` adds to its position row.
        val rowHeight = availHeight / totalRows
        val cellHeight = rowHeight.toFloat()

        // The issue column is 3.5% of the width, kept between 18dp and 50dp; at 1920px and density
        // 2 that is 67px, inside the 36px to 100px range.
        val positionWidth = (contentWidth * 0.035f).toInt().coerceIn((18 * density).toInt(), (50 * density).toInt())
        // TOTAL_WEIGHT is 48: the header's weights are 4 + 2 + 2 + 40, and the 40 is four
        // zones of ten digits. The width left after the issue column is split into 48 equal cells,
        // e.g. (1920 - 67) / 48 ≈ 38.6px each.
        val remainingWidth = contentWidth - positionWidth
        val w = remainingWidth.toFloat() / TOTAL_WEIGHT

        // Cell text is 70% of the row height and header text 65%, so the text scales with the rows
        // instead of using a fixed size.
        val textPx = cellHeight * 0.7f

        android.util.Log.d("FC3DStyleBActivity", "screen=${contentWidth}x${contentHeight} rows=$totalRows rowH=$rowHeight cellW=$w")

        val headerTextSize = cellHeight * 0.65f
        createHeader(headerTextSize, w, positionWidth, rowHeight, availHeight - rowHeight * totalRows)

        // Hot and cold statistics are computed only over the rows shown, not over the full data.
        val hotCold = calculateHotCold(data)
        recyclerView.adapter = FC3DStyleBAdapter(
            data = data,
            hotCold = hotCold,
            cellTextSizePx = textPx,
            cellWidthPx = w,
            rowHeightPx = rowHeight,
            issueColumnWidthPx = positionWidth,
            showMissCount = displayConfig.showMissCount,
            onDataChanged = { lineView.invalidate() }
        )

        // The data frame holds two rows more than the draws; the line view covers only the draw
        // rows.
        val dataFrameHeight = (displayDataCount + 2) * rowHeight
        val dataFrame = findViewById<FrameLayout>(R.id.dataFrame)
        val frameParams = dataFrame.layoutParams as LinearLayout.LayoutParams
        frameParams.height = dataFrameHeight
        frameParams.weight = 0f
        dataFrame.layoutParams = frameParams

        val rvParams = recyclerView.layoutParams as FrameLayout.LayoutParams
        rvParams.height = dataFrameHeight
        recyclerView.layoutParams = rvParams

        val lpLine = lineView.layoutParams as FrameLayout.LayoutParams
        lpLine.height = rowHeight * displayDataCount
        lineView.layoutParams = lpLine

        // Posting waits until the new layout params are applied. The list is then scrolled to
        // position `data.size + 1`, and the line view gets its data one pass later, after the
        // scroll request.
        recyclerView.post {
            val lastPosition = data.size + 1
            recyclerView.scrollToPosition(lastPosition)
            recyclerView.post {
                lineView.setData(data)
                lineView.invalidate()
            }
        }

        // The loading overlay fades out only after the first complete render.
        hideLoading()
        android.util.Log.d("FC3DStyleBActivity", "✅ setupDisplay 完成: 数据${displayDataCount}行, 行高${rowHeight}px, 遗漏=${displayConfig.showMissCount}")
    }

    /**
     * `remainder` is the unused height left by integer row division; adding it to the header keeps
     * the header plus rows equal to the available height.
     */
    private fun createHeader(textPx: Float, cellW: Float, positionWidthPx: Int, rowH: Int, remainder: Int) {
        // A local class groups each digit zone's container id with its text and background
        // colours.
        class HeaderZone(val id: Int, val color: Int, val bg: Int)

        val headerContainer = findViewById<LinearLayout>(R.id.headerContainer)
        // The header is two rows tall plus the remainder; the extra pixels go to the position row,
        // while the digit row stays exactly one row high so its cells line up with the data cells.
        headerContainer.layoutParams.height = rowH * 2 + remainder
        headerContainer.requestLayout()

        val headerIssue = findViewById<BorderTextView>(R.id.headerIssue)
        val issueParams = headerIssue.layoutParams as LinearLayout.LayoutParams
        issueParams.width = positionWidthPx
        // The issue header uses a fixed pixel width, matching `issueColumnWidthPx` in the adapter,
        // so its edge lines up with the data column below.
        issueParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        issueParams.weight = 0f
        headerIssue.includeFontPadding = false
        headerIssue.setPadding(0, 0, 0, 0)
        headerIssue.requestLayout()

        val headerPrizeNum = findViewById<BorderTextView>(R.id.headerPrizeNum)
        val prizeParams = headerPrizeNum.layoutParams as LinearLayout.LayoutParams
        prizeParams.width = 0
        // Together with the sum, span and middle weights this gives 4 + 2 + 2 + 40 = 48, which
        // must equal `TOTAL_WEIGHT` for header cells to match data cell widths.
        prizeParams.weight = PRIZE_NUM_WEIGHT
        prizeParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        headerPrizeNum.setBorderAndBackground(Color.WHITE)
        headerPrizeNum.requestLayout()

        val headerSumLabel = findViewById<BorderTextView>(R.id.headerSumLabel)
        val sumParams = headerSumLabel.layoutParams as LinearLayout.LayoutParams
        sumParams.width = 0
        sumParams.weight = SUM_WEIGHT
        sumParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        headerSumLabel.setBorderAndBackground(Color.parseColor("#FFF3E0"))
        headerSumLabel.requestLayout()

        val headerSpanLabel = findViewById<BorderTextView>(R.id.headerSpanLabel)
        val spanParams = headerSpanLabel.layoutParams as LinearLayout.LayoutParams
        spanParams.width = 0
        spanParams.weight = SPAN_WEIGHT
        spanParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        headerSpanLabel.setBorderAndBackground(Color.parseColor("#E0F2F1"))
        headerSpanLabel.requestLayout()

        val headerMiddle = findViewById<LinearLayout>(R.id.headerMiddle)
        val middleParams = headerMiddle.layoutParams as LinearLayout.LayoutParams
        middleParams.width = 0
        middleParams.weight = 40f
        headerMiddle.requestLayout()

        val positionRow = findViewById<LinearLayout>(R.id.headerPositionRow)
        positionRow.layoutParams.height = rowH + remainder
        positionRow.requestLayout()

        val numberRow = findViewById<LinearLayout>(R.id.headerNumberRow)
        numberRow.layoutParams.height = rowH
        numberRow.requestLayout()

        val borderColor = Color.parseColor("#CCCCCC")
        val digitBgColor = Color.parseColor("#333333")

        // There are four zones, each with ten digit cells: the distribution zone first, then the
        // three positional zones coloured by `ZONE_COLORS`.
        val zones = arrayOf(
            HeaderZone(R.id.headerDist, COLOR_DIST, COLOR_DIST_BG),
            HeaderZone(R.id.header1, ZONE_COLORS[0], ZONE_BG_COLORS[0]),
            HeaderZone(R.id.header2, ZONE_COLORS[1], ZONE_BG_COLORS[1]),
            HeaderZone(R.id.header3, ZONE_COLORS[2], ZONE_BG_COLORS[2])
        )

        val textPaint = Paint().apply { textSize = textPx }
        // This measures the width of a single "0" at the header text size; the text is then scaled
        // horizontally to fill 88% of a cell.
        val measuredW = "0".toList().map { textPaint.measureText(it.toString()) }.sum()
        val targetWidth = cellW * 0.88f
        // The ratio is kept between 0.3 and 2.0, e.g. a 38.6px cell gives a target of about 34px,
        // and a 20px glyph would scale by 1.7.
        val scaleX = (targetWidth / measuredW).coerceIn(0.3f, 2.0f)

        zones.forEach { zone ->
            val container = findViewById<LinearLayout>(zone.id)
            // Old cells are removed first, so calling this again on re-layout does not add a
            // second set of cells.
            container.removeAllViews()

            for (i in 0..9) {
                // Both branches reduce to `i == 0`, so the first cell of every zone gets the
                // layered background.
                val isDark = ((zone.id == R.id.headerDist && i == 0) || (zone.id != R.id.headerDist && i == 0))
                val destBg = GradientDrawable().apply {
                    setColor(zone.bg)
                    setStroke(1, borderColor)
                }

                val bg: Drawable = if (isDark) {
                    val topLayer = GradientDrawable().apply { setColor(digitBgColor) }
                    LayerDrawable(arrayOf<Drawable>(topLayer, destBg)).apply {
                        setLayerInset(0, 0, 0, 0, 0)
                        // The zone background is inset by 1px on the left, leaving a dark 1px line
                        // on the left edge of each zone's first cell as a separator.
                        setLayerInset(1, 1, 0, 0, 0)
                    }
                } else {
                    destBg
                }

                val cell = BorderTextView(this).apply {
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                    text = i.toString()
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx)
                    setTextColor(zone.color)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    includeFontPadding = false
                    setPadding(0, 0, 0, 0)
                    background = bg
                    // Each cell reuses the same scale factor, since all digits are measured
                    // against the width of "0".
                    textScaleX = scaleX
                }
                container.addView(cell)
            }
        }
    }

    /**
     * For each position and for the digits within a draw it counts occurrences and draws since
     * last seen; for sum and span it finds the most and least frequent values in the shown rows.
     */
    private fun calculateHotCold(data: List<FC3DItem>): HotColdNumbers {
        val n = data.size

        // Position counts are indexed `[position][digit]`; a last index of -1 means the digit
        // never appeared in that position.
        val posCount = Array(3) { IntArray(10) }
        val posLast = Array(3) { IntArray(10) { -1 } }
        // Each digit is counted at most once per draw, because `distinct()` is applied first.
        val zuCount = IntArray(10)
        val zuLast = IntArray(10) { -1 }
        // A sum of three digits lies in 0..27, hence 28 slots; the sum is also clamped into that
        // range before counting.
        val sumFreq = IntArray(28)
        val spanFreq = IntArray(10)

        data.forEachIndexed { index, item ->
            for (p in 0..2) {
                // Draws with fewer than three numbers skip the missing positions, and digits
                // outside 0..9 are ignored.
                val num = item.nums.getOrNull(p) ?: continue
                if (num in 0..9) {
                    posCount[p][num]++
                    posLast[p][num] = index
                }
            }

            val uniqueNums = item.nums.distinct()
            uniqueNums.forEach { num ->
                if (num in 0..9) {
                    zuCount[num]++
                    zuLast[num] = index
                }
            }

            val sum = item.nums.sum()
            sumFreq[sum.coerceIn(0, 27)]++

            val span = (item.nums.maxOrNull() ?: 0) - (item.nums.minOrNull() ?: 0)
            spanFreq[span.coerceIn(0, 9)]++
        }

        val posMiss = Array(3) { p ->
            IntArray(10) { d ->
                val last = posLast[p][d]
                // Misses are counted from the newest row: with 30 rows and a last index of 27 the
                // miss is 2, and a digit never seen gets the full count 30.
                if (last == -1) n else (n - 1 - last)
            }
        }
        val zuMiss = IntArray(10) { d ->
            if (zuLast[d] == -1) n else (n - 1 - zuLast[d])
        }

        // `maxByOrNull` and `minByOrNull` return the first tie, so a sum that never occurs can be
        // chosen as the cold value, with the smallest such sum winning.
        val hotSum = (0..27).maxByOrNull { sumFreq[it] } ?: 0
        val coldSum = (0..27).minByOrNull { sumFreq[it] } ?: 0
        val hotSpan = (0..9).maxByOrNull { spanFreq[it] } ?: 0
        val coldSpan = (0..9).minByOrNull { spanFreq[it] } ?: 0

        return HotColdNumbers(
            hotPos = posCount,
            coldPos = posMiss,
            hotZuXuan = zuCount,
            coldZuXuan = zuMiss,
            hotSum = hotSum,
            coldSum = coldSum,
            hotSpan = hotSpan,
            coldSpan = coldSpan
        )
    }

    /**
     * Each digit gets a score per position of twice its frequency plus the draws since it was last
     * seen, and the three highest are returned; with no data, 0, 1 and 2 are returned for every
     * position.
     */
    private fun calculateRecommend(data: List<FC3DItem>): Array<IntArray> {
        if (data.isEmpty()) {
            return arrayOf(
                intArrayOf(0, 1, 2),
                intArrayOf(0, 1, 2),
                intArrayOf(0, 1, 2)
            )
        }

        val posFreq = Array(3) { IntArray(10) }
        // The default `data.size` is the recency score of a digit that never appeared in that
        // position.
        val lastOccurrence = Array(3) { IntArray(10) { data.size } }

        data.forEachIndexed { index, item ->
            for (p in 0..2) {
                val num = item.nums.getOrNull(p) ?: continue
                if (num in 0..9) {
                    // Recency is draws ago counting from the newest, which is 0 for the last
                    // element; this relies on the caller passing the list oldest first.
                    posFreq[p][num]++
                    lastOccurrence[p][num] = data.size - 1 - index
                }
            }
        }

        return Array(3) { p ->
            val scores = (0..9).map { num ->
                val freq = posFreq[p][num]
                val recency = lastOccurrence[p][num]
                // Example with 30 draws: a digit seen 4 times, last at index 25, scores 4·2 + 4 =
                // 12, while a digit never seen scores 30.
                val score = freq * 2 + recency
                num to score
            }.sortedByDescending { it.second }

            // `sortedByDescending` is stable, so ties keep ascending digit order and the lower
            // digit wins.
            intArrayOf(scores[0].first, scores[1].first, scores[2].first)
        }
    }

    /**
     * This sets the overlay to visible but does not reset alpha; `hideLoading` restores alpha
     * itself after fading.
     */
    fun showLoading(hint: String = "数据加载中…") {
        loadingOverlay?.visibility = View.VISIBLE
        tvLoadingHint?.text = hint
    }

    fun hideLoading() {
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(300).withEndAction {
                // After the 300ms fade the overlay is removed from layout and made opaque again,
                // so the next `showLoading` shows it fully.
                overlay.visibility = View.GONE
                overlay.alpha = 1f
            }.start()
        }
    }

    /**
     * `hot*` fields hold occurrence counts and `cold*` fields hold draws since last seen for
     * positions and distinct digits; sum and span hold one value each. Because these are arrays,
     * the generated `equals` compares them by reference.
     */
    data class HotColdNumbers(
        val hotPos: Array<IntArray>,
        val coldPos: Array<IntArray>,
        val hotZuXuan: IntArray,
        val coldZuXuan: IntArray,
        val hotSum: Int,
        val coldSum: Int,
        val hotSpan: Int,
        val coldSpan: Int
    )

    companion object {
        private const val LOTTERY_KEY = "fc3d"
        private const val TAG = "FC3DStyleBActivity"
        /**
         * This is the upper limit passed to `resolveMaxDataRows`, whatever the configured row
         * count.
         */
        private const val MAX_DISPLAY_ROWS = 40
        /**
         * The minimum row height in dp; `setupDisplay` multiplies it by the display density before
         * passing it to `resolveMaxDataRows`.
         */
        private const val MIN_ROW_HEIGHT_DP = 26

        const val PRIZE_NUM_WEIGHT = 4f
        const val SUM_WEIGHT = 2f
        const val SPAN_WEIGHT = 2f
        /**
         * This must equal the sum of the header weights so that `createHeader` and the adapter
         * split the width into the same cells.
         */
        const val TOTAL_WEIGHT = 48

        val COLOR_DIST = Color.parseColor("#388E3C")
        val COLOR_DIST_BG = Color.parseColor("#E8F5E9")

        /**
         * Indexed by position 0 to 2 for the three positional header zones.
         */
        val ZONE_COLORS = arrayOf(
            Color.parseColor("#D32F2F"),
            Color.parseColor("#1976D2"),
            Color.parseColor("#7B1FA2")
        )

        val ZONE_BG_COLORS = arrayOf(
            Color.parseColor("#FFFFFF"),
            Color.parseColor("#E3F2FD"),
            Color.parseColor("#F3E5F5")
        )

        /**
         * Indexed directly by digit 0 to 9, so the array must stay exactly ten entries in order.
         */
        val CIRCLED = arrayOf("⓪", "①", "②", "③", "④", "⑤", "⑥", "⑦", "⑧", "⑨")
    }
}
