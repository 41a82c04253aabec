/*
 * Shows a lottery trend table for the "dlt" key that is sized to fill the screen, after checking
 * for an active local license. onCreate builds the title, footer, banner and an unscrollable
 * RecyclerView, then waits for the first non-zero layout of contentLayout to record the real
 * content size. loadData renders the cached JSON list first and then fresh network data, and it
 * can only render once that size is known. Until then the list waits in pendingData, and the
 * layout listener renders it. setupDisplay divides the measured height into equal row units and
 * gives the adapter, the headers and the footer helper the same row height.
 */
package com.example.zoushitu.activity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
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

import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.DltAdapter4
import com.example.zoushitu.R
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DltData
import com.example.zoushitu.util.AuthManager
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.ClockTextHelper
import com.example.zoushitu.util.DeviceUtil
import com.example.zoushitu.util.DltBottomBarHelper
import com.example.zoushitu.view.BorderTextView
import com.example.zoushitu.view.DltGridItemDecoration4

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DltActivity4 : BaseLotteryActivity() {
    override val lotteryKey = "dlt"

    private lateinit var tvDate: TextView
    private var tvTime: TextView?=null
    private lateinit var recyclerView: RecyclerView
    private var bottomBarHelper: DltBottomBarHelper? = null
    private var loadingOverlay: FrameLayout? = null
    private var tvLoadingHint: TextView? = null
    /**
     * Set once by the global layout listener and read by applyBannerConfig and setupDisplay; they
     * stay zero and false until the content layout has a non-zero size.
     */
    var realContentWidth=0; var realContentHeight=0; var isLayoutMeasured=false
    /**
     * Holds the newest sorted list that arrived before the layout was measured; the layout
     * listener renders it and clears it.
     */
    var pendingData:List<DltData>?=null
    /**
     * Filled from the network response's "imgs" field by reflection; it is null before the first
     * fetch and whenever the field is missing or unreadable.
     */
    var bannerImgs:List<String>?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an active license the activity finishes before any layout is inflated, so
        // onDestroy runs with bottomBarHelper still null.
        if(!checkAuth()){finish();return}
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_dlt4)
        setupQrOverlay()
        // The overlay stays visible until hideLoading fades it out after a render, or after an
        // empty-data or network-error toast.
        loadingOverlay=findViewById(R.id.loadingOverlay); tvLoadingHint=findViewById(R.id.tvLoadingHint); showLoading("数据加载中…")
        tvDate=findViewById(R.id.tvDate); tvTime=findViewById(R.id.tvTime)
        applyTitleStyle()
        recyclerView=findViewById(R.id.recyclerView)
        // Vertical scrolling is disabled because setupDisplay picks a row count that fits the
        // available height.
        recyclerView.layoutManager=object:LinearLayoutManager(this){override fun canScrollVertically()=false}
        recyclerView.setHasFixedSize(true); recyclerView.itemAnimator=null
        recyclerView.addItemDecoration(DltGridItemDecoration4(this,FRONT_COLS,BACK_COLS))
        bottomBarHelper=DltBottomBarHelper(this,findViewById(R.id.footerBar),this)
        applyRecommendVisibility()
        val cl = findViewById<LinearLayout>(R.id.contentLayout)
        // Fires on every layout pass until both dimensions are positive, then removes itself, so
        // the measurement and the pending render happen once.
        cl.viewTreeObserver.addOnGlobalLayoutListener(object:ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout(){
                val w=cl.width; val h=cl.height
                if(w>0&&h>0){cl.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    realContentWidth=w; realContentHeight=h; isLayoutMeasured=true
                    // 先布局 Banner，再布局表格
                    applyBannerConfig()
                    pendingData?.let{setupDisplay(it); pendingData=null}}}})
        loadData()
    }
    override fun onDestroy(){super.onDestroy();bottomBarHelper?.destroy();bottomBarHelper=null;AutoRefreshHelper.cancel()}

    private fun checkAuth():Boolean{AuthManager.getLocalLicense(this)?.let{if(it.status=="active")return true};return false}

    // ⭐ Banner 配置
    fun applyBannerConfig() {
        // In "half" screen mode the banner gets a fixed 35 percent of the measured content height,
        // for example 350 px out of 1000. Any other mode collapses it to zero height and GONE.
        // Weight is zeroed so the fixed height wins, and the method returns quietly if the layout
        // has no flipper.
        val flipper = findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
        val isHalf = getDisplayConfig().screenMode == "half"
        
        if (isHalf) {
            val bannerH = (realContentHeight * 0.35f).toInt()
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                weight=0f; height=bannerH
            }
            flipper.visibility = View.VISIBLE
            android.util.Log.d("DltActivity4", "Banner高度设置: $bannerH, bannerImgs=${bannerImgs?.size}")
            
            // 加载轮播图
            if (!bannerImgs.isNullOrEmpty()) {
                loadBannerImages(flipper)
            }
        } else {
            flipper.visibility = View.GONE
            flipper.layoutParams = (flipper.layoutParams as LinearLayout.LayoutParams).apply {
                weight=0f; height=0
            }
        }
    }

    fun loadBannerImages(flipper: ViewFlipper) {
        // With no URLs, a single solid-colour placeholder is added, but only if the flipper is
        // empty, so repeated calls don't stack placeholders.
        val imgs = bannerImgs
        android.util.Log.d("DltActivity4", "loadBannerImages 调用, imgs=$imgs, childCount=${flipper.childCount}")
        if (imgs.isNullOrEmpty()) {
            if (flipper.childCount == 0) {
                flipper.addView(ImageView(this).apply{
                    setBackgroundColor(Color.parseColor("#1A1A2E"))
                    layoutParams=ViewGroup.LayoutParams(-1, -1)
                })
            }
            return
        }
        // Images are added once per list of URLs. A flipper already showing this list is left as it is.
        if (flipper.tag == imgs) {
            android.util.Log.d("DltActivity4", "Banner已加载，跳过")
            return
        }
        // The tag is set to the list before views are added, so a later call with an equal list
        // hits the early return above and does not restart the flipper.
        flipper.stopFlipping(); flipper.removeAllViews(); flipper.tag = imgs
        imgs.forEach { url ->
            val iv = ImageView(this).apply{
                scaleType = ImageView.ScaleType.CENTER_CROP
                layoutParams = ViewGroup.LayoutParams(-1, -1)
            }
            flipper.addView(iv)
            // Each URL gets its own full-size ImageView; Glide shows black while loading and dark
            // gray if the load fails.
            Glide.with(this).load(url).placeholder(android.R.color.black)
                .error(android.R.color.darker_gray).into(iv)
            android.util.Log.d("DltActivity4", "Glide加载图片: $url")
        }
        // Flipping starts only with two or more images, cross-fading every 4000 ms.
        if (flipper.childCount > 1) {
            flipper.setInAnimation(this, android.R.anim.fade_in)
            flipper.setOutAnimation(this, android.R.anim.fade_out)
            flipper.setFlipInterval(4000)
            flipper.startFlipping()
            android.util.Log.d("DltActivity4", "✅ Banner轮播启动，共 ${flipper.childCount} 张")
        }
    }

    private fun applyTitleStyle() {
        val titleBar = findViewById<View>(R.id.titleBar)
        val fancyBar = findViewById<View>(R.id.fancyTitleBar)
        val fzRow = findViewById<LinearLayout>(R.id.headerFrontZoneRow)
        val bzRow = findViewById<LinearLayout>(R.id.headerBackZoneRow)
        val headerIssue = findViewById<View>(R.id.headerIssue)
        // Three outcomes. "none" hides the standard bar and starts no clock. "fancy" shows the
        // alternative bar, rebuilds the zone rows and runs the clock in tvDate_fan. Any other
        // value shows the standard bar with the clock in tvDate. The job from
        // ClockTextHelper.start is passed to setClockJob in both clock cases.
        when(getDisplayConfig().titleStyle) {
            "none" -> { titleBar.visibility=View.GONE; return }
            "fancy" -> { titleBar.visibility=View.GONE; fancyBar.visibility=View.VISIBLE
                findViewById<TextView>(R.id.tvFancyStyleInfo)?.text="样式4"
                applyFancyZoneRows(fzRow,bzRow,headerIssue)
                setClockJob(ClockTextHelper.start(this,findViewById<TextView>(R.id.tvDate_fan)))
                return }
        }
        titleBar?.visibility=View.VISIBLE; fancyBar?.visibility=View.GONE
        setClockJob(ClockTextHelper.start(this, tvDate))
    }

    private fun applyFancyZoneRows(fzRow:LinearLayout?,bzRow:LinearLayout?,headerIssue:View?){
        // Each zone row's children are replaced by one full-width bold label with a light shadow,
        // and the issue header takes the same background colour.
        headerIssue?.setBackgroundColor(0xFFDC9510.toInt())
        fzRow?.apply{removeAllViews();setBackgroundColor(0xFFDC9510.toInt())
            addView(TextView(context).apply{text="前  区      35  选  5";textSize=13f;setTextColor(Color.WHITE)
                paint.isFakeBoldText=true; gravity=Gravity.CENTER; setShadowLayer(2f,1f,1f,0x44000000)
                layoutParams=LinearLayout.LayoutParams(-1,-1)})}
        bzRow?.apply{removeAllViews();setBackgroundColor(0xFFDC9510.toInt())
            addView(TextView(context).apply{text="后  区      12  选  2";textSize=13f;setTextColor(Color.WHITE)
                paint.isFakeBoldText=true; gravity=Gravity.CENTER; setShadowLayer(2f,1f,1f,0x44000000)
                layoutParams=LinearLayout.LayoutParams(-1,-1)})}
    }

    private fun findTitleTextView(titleBar:View):TextView?{
        // Checks only direct children, skips the date and time views, and returns the first
        // TextView whose text contains the title keyword; otherwise null.
        if(titleBar is ViewGroup) for(i in 0 until titleBar.childCount){val c=titleBar.getChildAt(i);if(c is TextView){if(c.id==R.id.tvDate||c.id==R.id.tvTime)continue;val t=c.text?.toString();if(t?.contains("走势图")==true)return c}}
        return null
    }

    private fun applyRecommendVisibility() {
        // When recommendations are off, footer children at index 2 and 3 are hidden; the
        // child-count checks keep a shorter footer from throwing.
        if (!getDisplayConfig().showRecommend) {
            // 隐藏底栏中第 3、4 个子 View
            val footer = findViewById<LinearLayout>(R.id.footerBar)
            if (footer.childCount > 2) {
                footer.getChildAt(2).visibility = View.GONE
                if (footer.childCount > 3) footer.getChildAt(3).visibility = View.GONE
            }
        }
    }

    fun loadData(){
        val key=lotteryKey
        // A cache read on the IO dispatcher comes first, and a missing or unparsable file yields
        // null. A non-null cache is sorted ascending by issueNo and is either rendered or parked
        // in pendingData. The network fetch of 50 entries follows in the same coroutine, so the
        // cached table shows while the request is in flight.
        lifecycleScope.launch {
            val gson = Gson(); val cached = withContext(Dispatchers.IO){
                try{val file=openFileInput("cache_${key}.json")
                    val json=file.bufferedReader().use{it.readText()}
                    val type=TypeToken.getParameterized(List::class.java,DltData::class.java).type
                    gson.fromJson<List<DltData>>(json,type)}catch(e:Exception){null}}
            cached?.let{ val list=it.sortedBy{d->d.issueNo}
                // An empty list hides the overlay and shows a toast instead of rendering a table.
                if(list.isEmpty()){hideLoading();Toast.makeText(this@DltActivity4,"暂无数据",Toast.LENGTH_SHORT).show()}
                else{
                    if(isLayoutMeasured&&getDisplayConfig().screenMode=="half"){
                        findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let{f->
                            if(f.childCount==0) loadBannerImages(f)}}
                    if(isLayoutMeasured)setupDisplay(list)else pendingData=list
                    // Each successful render schedules the next automatic refresh, which calls
                    // loadData again; onDestroy cancels it.
                    AutoRefreshHelper.schedule(this@DltActivity4, AutoRefreshHelper.LotteryType.DLT){loadData()}}}
            try{
                val newData = withContext(Dispatchers.IO){
                    val deviceCode=DeviceUtil.getDeviceCode(this@DltActivity4)
                    val resp=LotteryApi.getDltCompat(deviceCode,50)
                    // 提取imgs字段
                    try{
                        // The "imgs" field is read by reflection on the response object, and any
                        // failure, including a wrong type via the safe cast, leaves bannerImgs
                        // null.
                        val f=resp.javaClass.getDeclaredField("imgs")
                        f.isAccessible=true
                        bannerImgs=f.get(resp) as? List<String>
                    }catch(e:Exception){bannerImgs=null}
                    resp.list
                }
                // A failed cache write is only logged; the fresh data is still displayed below.
                withContext(Dispatchers.IO){try{openFileOutput("cache_${key}.json",MODE_PRIVATE).bufferedWriter().use{it.write(gson.toJson(newData))}}catch(e:Exception){android.util.Log.w(TAG,"缓存写入失败",e)}}
                // Runs after every successful fetch; the tag check in loadBannerImages makes it a
                // no-op when the URL list is unchanged.
                if(isLayoutMeasured&&getDisplayConfig().screenMode=="half"){findViewById<ViewFlipper?>(R.id.bannerFlipper)?.let{f->loadBannerImages(f)}}
                // The unsorted response is compared with the unsorted cached list, so an unchanged
                // response skips a second render and a second schedule.
                if(newData!=cached){val list=newData.sortedBy{it.issueNo}
                    if(list.isEmpty()){hideLoading();Toast.makeText(this@DltActivity4,"暂无数据",Toast.LENGTH_SHORT).show()}
                    else{
                        if(isLayoutMeasured)setupDisplay(list)else pendingData=list
                        AutoRefreshHelper.schedule(this@DltActivity4, AutoRefreshHelper.LotteryType.DLT){loadData()}}}
            }catch(e:Exception){
                // Cancellation is rethrown so the coroutine stops with the lifecycle; other errors
                // only show a toast when there was no cached table to fall back on.
                if(e is CancellationException)throw e
                if(cached==null){hideLoading();Toast.makeText(this@DltActivity4,"网络错误，请检查连接",Toast.LENGTH_LONG).show()}
            }
        }
    }

    private fun calculateHotCold(data: List<DltData>):HotColdNumbers{
        // Arrays are indexed directly by ball number, with slot 0 unused. Counts and last-seen row
        // indexes are collected in one pass, and numbers outside 1..35 or 1..12 are ignored.
        val f=IntArray(FRONT_MAX); val b=IntArray(BACK_MAX)
        val lf=IntArray(FRONT_MAX){-1}; val lb=IntArray(BACK_MAX){-1}
        data.forEachIndexed{idx,item->
            item.frontNumbers.forEach{n->val num=n.toInt();if(num in 1..<FRONT_MAX){f[num]++;lf[num]=idx}}
            item.backNumbers.forEach{n->val num=n.toInt();if(num in 1..<BACK_MAX){b[num]++;lb[num]=idx}}}
        val last=data.size-1
        // The miss count is the number of rows since the last appearance, or data.size if the
        // number never appeared. With 10 rows, a number last seen at index 6 gets 3, and one in
        // the newest row gets 0.
        val cf=IntArray(FRONT_MAX){ if(it==0)0 else if(lf[it]==-1)data.size else last-lf[it]}
        val cb=IntArray(BACK_MAX){ if(it==0)0 else if(lb[it]==-1)data.size else last-lb[it]}
        return HotColdNumbers(f,b,cf,cb)
    }

    fun setupDisplay(allData:List<DltData>){
        val density=resources.displayMetrics.density
        val contentWidth=realContentWidth; val contentHeight=realContentHeight
        // Title and footer use their measured heights, or dp fallbacks of 56, 50 and 48 when not
        // yet laid out.
        val titleH = when(getDisplayConfig().titleStyle) {
            "none" -> 0
            "fancy" -> findViewById<View>(R.id.fancyTitleBar).height.takeIf{it>0}?:(56*density).toInt()
            else -> findViewById<View>(R.id.titleBar).height.takeIf{it>0}?:(50*density).toInt()
        }
        val footerH = findViewById<View>(R.id.footerBar).height.takeIf{it>0}?:(48*density).toInt()
        val bannerH = if(getDisplayConfig().screenMode=="half") (realContentHeight * 0.35f).toInt() else 0
        val availH = contentHeight - bannerH - titleH - footerH
        // The row cap is the usable height divided by 26 dp, minus 4, and at most 40. At density 2
        // with availH 1800 that is 1800/52 = 34, minus 4, giving 30.
        val maxRows = Math.min(availH/(MIN_ROW_HEIGHT_DP*density).toInt()-4, MAX_DISPLAY_ROWS)
        val configured = getDisplayConfig().displayRows
        val total = if(configured>0) Math.min(configured,maxRows).coerceAtLeast(1) else maxRows.coerceAtLeast(1)
        val visibleRows = Math.min(allData.size,total).coerceAtLeast(1)
        // The data is sorted ascending by issueNo, so takeLast keeps the newest issues.
        val display = allData.takeLast(visibleRows)
        // One unit each for the zone row and the number header plus visibleRows+2 for the list
        // make totalGaps units. With availH 1000 and 30 rows there are 34 units of 29 px and 14 px
        // left over, which the zone rows absorb.
        val totalRows = visibleRows+2; val totalGaps = totalRows+2
        val baseRowHeight = availH/totalGaps
        val remainingPixels = availH - totalGaps*baseRowHeight
        // The issue column is about 2/49 of the width, clamped to 20–80 dp; the remaining width is
        // split evenly over the 47 number cells as a float.
        val idealIssueWidth = (contentWidth/49f*2f).toInt().coerceIn((20*density).toInt(),(80*density).toInt())
        val numberAreaWidth = contentWidth - idealIssueWidth
        val issueColWidth = idealIssueWidth
        val cellWidth = numberAreaWidth/TOTAL_COLS.toFloat()
        val adaptiveTextSize = baseRowHeight*0.92f
        val zoneTextSize = baseRowHeight*0.62f
        findViewById<View>(R.id.headerIssue).also{v->
            val lp=v.layoutParams
            lp.width=issueColWidth
            lp.height=baseRowHeight*2+remainingPixels
            v.layoutParams=lp
            if(v is TextView){
                v.includeFontPadding=false; v.setPadding(0,0,0,0)
                // Header issue text auto-sizes in pixels from 8 up to 80 percent of a row, but
                // never below 10.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(v,8, (baseRowHeight*0.8f).toInt().coerceAtLeast(10),1,TypedValue.COMPLEX_UNIT_PX)}}
        listOf(R.id.headerFrontZoneRow,R.id.headerBackZoneRow).forEach{id->
            findViewById<View>(id).also{it.layoutParams.height=baseRowHeight+remainingPixels; it.requestLayout()}}
        listOf(R.id.headerFront,R.id.headerBack).forEach{id->
            findViewById<View>(id).also{it.layoutParams.height=baseRowHeight; it.requestLayout()}}
        recyclerView.layoutParams=(recyclerView.layoutParams as LinearLayout.LayoutParams).apply{
            height=totalRows*baseRowHeight; weight=0f}
        createNumberHeader(zoneTextSize,cellWidth)
        // Hot and cold values are computed over the displayed rows only, so miss counts are
        // relative to the visible window.
        val H=calculateHotCold(display)
        recyclerView.adapter=DltAdapter4(display,H.hotFront,H.hotBack,H.coldFront,H.coldBack,adaptiveTextSize,cellWidth,baseRowHeight,issueColWidth,getDisplayConfig().showMissCount)
        bottomBarHelper?.setup(this,display,baseRowHeight)
        hideLoading()
    }

    /**
     * Rebuilds both header rows. scaleX stretches "00" to 95 percent of a cell within 0.25–1.5; a
     * 40 px cell with 20 px text gives 1.9, which is clamped to 1.5.
     */
    private fun createNumberHeader(textSizePx:Float,cellWidthPx:Float) {
        val hf = findViewById<LinearLayout>(R.id.headerFront)
        val hb = findViewById<LinearLayout>(R.id.headerBack)
        hf.removeAllViews(); hb.removeAllViews()
        val redColor = Color.parseColor("#1A237E")
        val redBack = Color.parseColor("#EEF2FF")
        val blueColor = Color.parseColor("#BF360C")
        val blueBack = Color.parseColor("#FFF8E1")

        // 动态 scaleX：文字宽度撑满单元格（最大不拉伸，最小不缩进）
        val paint = Paint().apply { textSize = textSizePx }
        val textW = paint.measureText("00")
        val scaleX = (cellWidthPx * 0.95f / textW).coerceIn(0.25f, 1.5f)

        fun makeHeader(n: Int, color: Int, bg: Int) = BorderTextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, -1, 1f)
            text = n.toString()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            setTextColor(color)
            setTypeface(null, Typeface.NORMAL)
            gravity = Gravity.CENTER
            setMaxLines(1)
            includeFontPadding = false
            setPadding(0,0,0,0)
            setBorderAndBackground(bg)
            textScaleX = scaleX
        }

        // Headers run from 1 to 35 for the front zone and from 1 to 12 for the back zone, one
        // weighted cell per number.
        for (i in 1 until FRONT_MAX) hf.addView(makeHeader(i, redColor, redBack))
        for (i in 1 until BACK_MAX) hb.addView(makeHeader(i, blueColor, blueBack))
    }

    private fun showLoading(hint:String="数据加载中…"){loadingOverlay?.visibility=View.VISIBLE;tvLoadingHint?.text=hint}
    /**
     * After the 300 ms fade, alpha is reset to 1 so a later showLoading, which only changes
     * visibility, is visible again.
     */
    fun hideLoading(){val o=loadingOverlay?:return;o.animate().alpha(0f).setDuration(300).withEndAction{o.visibility=View.GONE;o.alpha=1f}.start()}

    /**
     * Each array is indexed by ball number with slot 0 unused: occurrence counts for the hot
     * arrays and rows since last appearance for the cold ones.
     */
    data class HotColdNumbers(val hotFront:IntArray,val hotBack:IntArray,val coldFront:IntArray,val coldBack:IntArray)
    companion object{
        private const val TAG="DltActivity4"
        private const val LOTTERY_KEY="dlt"
        /**
         * The MAX values are one above the highest ball number so arrays can be indexed by number;
         * the COLS values are the real column counts.
         */
        private const val FRONT_MAX=36; private const val BACK_MAX=13
        private const val FRONT_COLS=35; private const val BACK_COLS=12
        private const val TOTAL_COLS=35+12
        private const val MIN_ROW_HEIGHT_DP=26; private const val MAX_DISPLAY_ROWS=40
    }
}
