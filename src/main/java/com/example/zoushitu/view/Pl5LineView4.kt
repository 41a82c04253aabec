/*
 * A transparent overlay for a RecyclerView of rows. onDraw walks the attached children and looks
 * only at rows whose adapter position is below dataSize. In each such row it takes the first cell
 * in the sum zone tagged sum_hit and the first cell in the second zone tagged secondTag. The
 * centers of those cells, converted from window coordinates to this view's coordinates, are joined
 * into one polyline per zone, with a dot on each point. setRecyclerView must be called before
 * anything is drawn, and setDataSize triggers a redraw. The constructor parameters let a subclass
 * swap in a different second zone and tag.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R

/**
 * 排列五走势样式4 折线View：和值走势折线 + 跨度走势折线（样式5 为和尾，见 Pl5LineView5）。
 * Pl5Adapter4 给每个数据行的中奖格打上 "sum_hit" / "span_hit" 标记，本View按可见行连接这些格子中心；
 * 只连前 dataSize 行，其后的热、冷两行不连线。
 */
open class Pl5LineView4 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    private val secondZoneId: Int = R.id.layoutSpanTrend,
    private val secondTag: String = "span_hit"
) : View(context, attrs, defStyleAttr) {

    /**
     * This view does not observe the RecyclerView; it draws from whatever rows are attached at the
     * moment it is invalidated.
     */
    private var recyclerView: RecyclerView? = null
    private var dataSize = 0

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1.5f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * 线色：和值红、跨度/和尾蓝（与表头数字颜色一致）
     */
    private val lineColors = arrayOf(
        Color.parseColor("#D32F2F"), // 和值
        Color.parseColor("#1976D2")  // 跨度/和尾
    )

    /**
     * A reused buffer for this view's window position, filled once per draw before any cell center
     * is computed.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        // 透明背景，不拦截点击与焦点
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    /** 数据行数：适配器位置小于它的行才参与连线 */
    fun setDataSize(size: Int) {
        this.dataSize = size
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (dataSize <= 0 || rv.childCount == 0) return

        // Cell centers are offsets from this window position.
        getLocationInWindow(selfLocationInWindow)

        drawTrendLine(canvas, rv, R.id.layoutSumTrend, "sum_hit", lineColors[0])
        drawTrendLine(canvas, rv, secondZoneId, secondTag, lineColors[1])
    }

    /**
     * 走势折线：每个可见数据行取该走势区中带 hitTag 标记的格子中心
     */
    private fun drawTrendLine(canvas: Canvas, rv: RecyclerView, layoutId: Int, hitTag: String, color: Int) {
        // Setting the color also resets alpha, so alpha must be set after it.
        linePaint.color = color
        linePaint.alpha = 200
        dotPaint.color = color
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()
        // Points are joined in the RecyclerView's child order, not sorted by adapter position.
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val dataIndex = rv.getChildAdapterPosition(child)
            // NO_POSITION (-1) and the hot/cold rows are skipped.
            if (dataIndex < 0 || dataIndex >= dataSize) continue
            val layout = child.findViewById<LinearLayout>(layoutId) ?: continue
            val hitCell = findHitCell(layout, hitTag) ?: continue
            val pt = getCellCenterInLineView(hitCell) ?: continue
            points.add(pt)
        }
        drawPointsPath(canvas, points)
    }

    private fun findHitCell(layout: LinearLayout, hitTag: String): View? {
        for (i in 0 until layout.childCount) {
            val cell = layout.getChildAt(i)
            // Only the first tagged cell counts. For a String tag, == compares with equals.
            if (cell.tag == hitTag) return cell
        }
        return null
    }

    /** 将点依次连成折线，并在每个点画小圆点 */
    private fun drawPointsPath(canvas: Canvas, points: List<PointF>) {
        // No points draw nothing.
        if (points.isEmpty()) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)
        // A single point makes a zero-length path, so only its dot is visible.
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        canvas.drawPath(path, linePaint)

        for (p in points) {
            canvas.drawCircle(p.x, p.y, 2.5f, dotPaint)
        }
    }

    /** 格子中心换算到本View坐标系，超出本View范围时返回null */
    private fun getCellCenterInLineView(cell: View): PointF? {
        // An unmeasured cell has zero size, and its "center" would really be its corner.
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // For example, a cell at window x 300 with width 40, and this view at window x 100, gives
        // cx = 300 - 100 + 20 = 220.
        val cx = (cellLoc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        // A row whose hit-cell center falls outside this view is skipped, and its neighbours are
        // joined directly.
        if (cx < 0f || cx > width || cy < 0f || cy > height) return null
        return PointF(cx, cy)
    }
}
