/*
 * Draws one polyline per digit position over a RecyclerView, linking the cell chosen in each
 * attached row. The number of lines comes from positionColors. For each index, positionLayoutIds
 * names the row layout to search, and digitAt names the cell inside it. Subclasses change only
 * these three members; the row walk, coordinate conversion and drawing stay here. The paints are
 * shared between lines and recoloured per line.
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

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

/**
 * 排列三走势折线View：百、十、个三位各一条独立折线，
 * 按RecyclerView中可见行的号码格子位置绘制。
 * 子类（Pl5LineView）换掉线色、数位布局和取号方式，即可画其他位数。
 */
open class PlLine3View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Null until setRecyclerView is called; onDraw draws nothing without it.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * 3个数位的线色
     */
    protected open val positionColors = arrayOf(
        Color.parseColor("#D32F2F"), // 百位
        Color.parseColor("#1976D2"), // 十位
        Color.parseColor("#7B1FA2")  // 个位
    )

    /**
     * Must have an entry for every index of positionColors, because drawPositionLine reads both
     * arrays with the same index.
     */
    protected open val positionLayoutIds = intArrayOf(R.id.layoutBai, R.id.layoutShi, R.id.layoutGe)

    /** 该行第 posIndex 位的号码，即该位布局中要连的格子下标；null 时该行不连 */
    protected open fun digitAt(row: PlData, posIndex: Int): Int? = row.pl3Numbers[posIndex]

    /**
     * Valid only after onDraw has called getLocationInWindow; it is the reference point for every
     * cell centre.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    /**
     * Rows are looked up by adapter position, so this list must follow the adapter's order.
     */
    fun setData(newData: List<PlData>) {
        this.data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        getLocationInWindow(selfLocationInWindow)

        // 百0/十1/个2，每位一条线
        for (posIndex in positionColors.indices) {
            // Lines are drawn in index order, so a higher position is painted over a lower one
            // where they cross.
            drawPositionLine(canvas, rv, posIndex)
        }
    }

    /**
     * 单位折线：每个可见行取该位号码对应的格子中心，依次连线
     */
    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val lineColor = positionColors[posIndex]
        linePaint.color = lineColor
        // Applied after the colour, because setting the colour also overwrites alpha.
        linePaint.alpha = 200
        dotPaint.color = lineColor
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        // 遍历当前可见行
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            // -1 means the row is not bound to an item, so it and rows past data.size add no
            // point.
            val dataIndex = rv.getChildAdapterPosition(child)
            if (dataIndex < 0 || dataIndex >= data.size) continue

            // 定位当前位的号码布局
            val layoutId = positionLayoutIds[posIndex]

            // A row missing this layout is skipped, and the line joins its neighbours directly.
            val layout = child.findViewById<android.widget.LinearLayout>(layoutId) ?: continue

            // 定位百十个对应号码格子
            val numView = layout.getChildAt(digitAt(data[dataIndex], posIndex) ?: continue) ?: continue

            // 按可见行顺序收集点
            val pt = getCellCenterInLineView(numView) ?: continue
            // Points follow the order of getChildAt, and rows whose cell centre falls outside this
            // view are left out.
            points.add(pt)
        }

        // With no points neither line nor dots are drawn.
        if (points.isEmpty()) return
        // With one point the path has no segments, and only the dot is drawn.
        val path = Path()
        path.moveTo(points[0].x, points[0].y)

        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }

        canvas.drawPath(path, linePaint)

        // 小圆点标记本行号码
        for (p in points) {
            canvas.drawCircle(p.x, p.y, 2.5f, dotPaint)
        }
    }

    /**
     * 格子中心换算到本View坐标系，超出本View范围时返回null
     */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // Example with this view at window (0, 100) and a 20x30 cell at (60, 180): cx = 60 + 10 =
        // 70 and cy = 80 + 15 = 95.
        val cx = (cellLoc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        // Edges count as inside; only centres beyond width or height are dropped.
        if (cx < 0f || cx > width || cy < 0f || cy > height) return null
        return PointF(cx, cy)
    }
}
