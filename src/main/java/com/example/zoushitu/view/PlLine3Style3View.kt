/*
 * Overlays four trend polylines on a RecyclerView, one for each digit position (hundreds, tens,
 * units) and one through the sum-tail column. onDraw records this view's window position, then
 * each line routine walks the attached rows. For each row it finds the cell for that row's value,
 * converts the cell centre into this view's coordinates and passes the points to drawPointsPath.
 * Both paints are shared and recoloured before each line. setRecyclerView must be called before
 * anything is drawn.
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
 * 排列三走势样式3 折线View：百、十、个三条号码折线 + 和尾折线，
 * 按RecyclerView中可见行的格子位置绘制。
 */
class PlLine3Style3View @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Stays null until setRecyclerView is called, and onDraw draws nothing while it is null.
     */
    private var recyclerView: RecyclerView? = null
    private var data: List<PlData> = emptyList()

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
     * 线色：百、十、个三位各一色，第4色用于和尾折线
     */
    private val lineColors = arrayOf(
        Color.parseColor("#D32F2F"), // 百位 红
        Color.parseColor("#1976D2"), // 十位 蓝
        Color.parseColor("#7B1FA2"), // 个位 紫
        Color.parseColor("#00796B")  // 和尾 青
    )

    /**
     * Filled at the start of each onDraw and read by getCellCenterInLineView, so that helper only
     * gives correct positions inside a draw pass.
     */
    private val selfLocationInWindow = IntArray(2)

    init {
        // 透明背景，不拦截点击与焦点
        setBackgroundColor(Color.TRANSPARENT)
        // Makes sure onDraw runs for this view even though it has no content of its own.
        setWillNotDraw(false)
        isClickable = false
        isFocusable = false
    }

    /**
     * Only stores the reference and does not invalidate, so the lines appear on the next redraw.
     */
    fun setRecyclerView(rv: RecyclerView) {
        this.recyclerView = rv
    }

    /**
     * Rows are matched to this list by adapter position, so it must be in the same order as the
     * adapter's items.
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

        // 百十个，3个号码位折线
        for (posIndex in 0 until 3) {
            drawPositionLine(canvas, rv, posIndex)
        }

        // 第4条：和尾折线
        drawSumTailTrendLine(canvas, rv)
    }

    /**
     * 百十个单位折线：每个可见行取该位号码对应的格子中心
     */
    private fun drawPositionLine(canvas: Canvas, rv: RecyclerView, posIndex: Int) {
        val lineColor = lineColors[posIndex]
        linePaint.color = lineColor
        // Alpha is set after the colour because setting the colour replaces the whole ARGB value,
        // including alpha.
        linePaint.alpha = 200
        dotPaint.color = lineColor
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            // Rows that are being removed or are not yet bound report -1; these rows and any rows
            // past the end of data are left out of the line.
            val dataIndex = rv.getChildAdapterPosition(child)
            if (dataIndex < 0 || dataIndex >= data.size) continue

            // 定位当前位的号码布局
            val layoutId = when (posIndex) {
                0 -> R.id.layoutBai
                1 -> R.id.layoutShi
                else -> R.id.layoutGe
            }

            // A row without this layout is skipped, and its neighbours' points are joined
            // directly.
            val layout = child.findViewById<android.widget.LinearLayout>(layoutId) ?: continue

            // 定位百十个对应号码格子
            val numView = layout.getChildAt(data[dataIndex].pl3Numbers[posIndex]) ?: continue

            // Cells with no size yet, or whose centre lies outside this view, drop out, so a row
            // scrolled half off screen is not connected.
            val pt = getCellCenterInLineView(numView) ?: continue
            points.add(pt)
        }

        drawPointsPath(canvas, points)
    }

    /**
     * 和尾折线：每个可见行取和尾对应的格子中心
     */
    private fun drawSumTailTrendLine(canvas: Canvas, rv: RecyclerView) {
        val lineColor = lineColors[3]
        linePaint.color = lineColor
        linePaint.alpha = 200
        dotPaint.color = lineColor
        dotPaint.alpha = 230

        val points = mutableListOf<PointF>()

        for (i in 0 until rv.childCount) {
            val child = rv.getChildAt(i) ?: continue
            if (child.visibility != View.VISIBLE) continue
            val dataIndex = rv.getChildAdapterPosition(child)
            if (dataIndex < 0 || dataIndex >= data.size) continue

            val sumTailLayout = child.findViewById<android.widget.LinearLayout>(R.id.layoutSumTailTrend) ?: continue
            // getChildAt returns null for an index outside the layout's children, so a sum-tail
            // value with no matching cell skips the row.
            val tailCell = sumTailLayout.getChildAt(data[dataIndex].pl3SumTail) ?: continue

            val pt = getCellCenterInLineView(tailCell) ?: continue
            points.add(pt)
        }

        drawPointsPath(canvas, points)
    }

    /** 将点依次连成折线，并在每个点画小圆点 */
    private fun drawPointsPath(canvas: Canvas, points: List<PointF>) {
        // No points draw nothing.
        if (points.isEmpty()) return

        val path = Path()
        path.moveTo(points[0].x, points[0].y)

        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }

        // The path is drawn before the dots so the dots sit on top. Each later line is painted
        // over the earlier ones.
        canvas.drawPath(path, linePaint)

        // 每个点画小圆点
        for (p in points) {
            canvas.drawCircle(p.x, p.y, 2.5f, dotPaint)
        }
    }

    /** 格子中心换算到本View坐标系，超出本View范围时返回null */
    private fun getCellCenterInLineView(cell: View): PointF? {
        if (cell.width <= 0 || cell.height <= 0) return null
        val cellLoc = IntArray(2)
        cell.getLocationInWindow(cellLoc)
        // Both locations are window coordinates, so their difference is the cell's offset inside
        // this view. Example: a 21x30 cell at window (120, 300), with this view at (0, 200), gives
        // cx = 120 + 10 = 130 and cy = 100 + 15 = 115. Integer division rounds the half-width
        // down.
        val cx = (cellLoc[0] - selfLocationInWindow[0] + cell.width / 2).toFloat()
        val cy = (cellLoc[1] - selfLocationInWindow[1] + cell.height / 2).toFloat()
        if (cx < 0f || cx > width || cy < 0f || cy > height) return null
        return PointF(cx, cy)
    }
}
