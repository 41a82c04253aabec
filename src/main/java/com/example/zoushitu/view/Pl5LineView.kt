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
 * 排列五走势折线View：万、千、百、十、个五位各一条独立折线，
 * 按RecyclerView中可见行的号码格子位置绘制。
 */
class Pl5LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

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
     * 5个数位的线色，与表头位置色一致
     */
    private val positionColors = arrayOf(
        Color.parseColor("#D32F2F"), // 万位
        Color.parseColor("#1976D2"), // 千位
        Color.parseColor("#388E3C"), // 百位
        Color.parseColor("#F57C00"), // 十位
        Color.parseColor("#7B1FA2")  // 个位
    )

    private val positionLayoutIds = intArrayOf(
        R.id.layoutWan, R.id.layoutQian, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe
    )

    private val selfLocationInWindow = IntArray(2)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        setWillNotDraw(false)
        // Not clickable or focusable, so touches and focus reach the views underneath.
        isClickable = false
        isFocusable = false
    }

    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    /**
     * Does not copy the list. Later changes to it show on the next redraw.
     */
    fun setData(newData: List<PlData>) {
        this.data = newData
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (data.isEmpty() || rv.childCount == 0) return

        // Must precede point collection, because cell centers are measured relative to this window
        // offset.
        getLocationInWindow(selfLocationInWindow)

        // 万0/千1/百2/十3/个4，循环绘制5条线
        for (posIndex in 0 until 5) {
            drawPositionLine(canvas, rv, posIndex)
        }
    }

    /**
     * 单位折线：每个可见行取该位号码对应的格子中心，依次连线
     */
    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val lineColor = positionColors[posIndex]
        // Setting the color also resets alpha, so alpha is set afterwards.
        linePaint.color = lineColor
        linePaint.alpha = 200
        dotPaint.color = lineColor
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        // 遍历当前可见行
        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val dataIndex = rv.getChildAdapterPosition(child)
            // NO_POSITION (-1) and the hot/cold rows after the data are skipped.
            if (dataIndex < 0 || dataIndex >= data.size) continue

            val layout = child.findViewById<android.widget.LinearLayout>(positionLayoutIds[posIndex]) ?: continue

            // 定位该位号码对应格子（第d格即数字d）
            val digit = data[dataIndex].numbers.getOrNull(posIndex) ?: continue
            val numView = layout.getChildAt(digit) ?: continue

            val pt = getCellCenterInLineView(numView) ?: continue
            points.add(pt)
        }

        // With fewer than two points neither line nor dots are drawn.
        if (points.size < 2) return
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
        // An unmeasured cell has zero size, and its "center" would really be its corner.
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        val cx = (cellLoc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        // Cells outside this view (e.g. the hot/cold rows below it) are dropped.
        if (cx < 0f || cx > width || cy < 0f || cy > height) return null
        return PointF(cx, cy)
    }
}
