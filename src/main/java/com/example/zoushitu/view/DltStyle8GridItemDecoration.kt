/*
 * Draws the grid of an eleven-section table row over each RecyclerView row, then links cells in
 * section 10 from row to row, with one cell per adapter position chosen by tailValues. onDrawOver
 * first runs drawRowGrid for every attached child and then drawTailConnections.
 * drawTailConnections relies on getCellCenter to turn a row, a section and a cell index into
 * canvas coordinates, or into null. The sum section 5 is split by dark dividers into runs of
 * sumDistGroupSize cells, while the other sections get thin or dark edges by position. All
 * geometry is read from the views' current layout on each draw.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/**
 * 走势表网格装饰：
 * - 为每行绘制网格线（细线为格内分隔，深色线为区域分界）
 * - 按 tailValues 在第 11 个子区域内连接相邻行对应格子的中心
 *
 * 行布局要求至少 11 个子 View，其中 1、2、5、10 为含格子的 ViewGroup。
 */
class DltStyle8GridItemDecoration(
    context: Context,
    /** 每行（按 Adapter 位置）要连线的格子下标 */
    private val tailValues: IntArray = IntArray(0),
    /** 和值每组格数，默认 3 */
    private val sumDistGroupSize: Int = 3,
    /** 尾数分布格数，默认 10 */
    private val tailDistCount: Int = 10
) : RecyclerView.ItemDecoration() {

    /**
     * Thin dividers between cells inside a section and along each row's outer edges.
     */
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * Dark dividers at most section edges and between the cell runs of the sum section.
     */
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /** 连线画笔（蓝色 #1976D2） */
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#1976D2")
        strokeWidth = 2f
        isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            drawRowGrid(c, child, isFirstRow = i == 0)
        }

        // 连续两行按 tailValues 连线
        drawTailConnections(c, parent)
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val row = (child as? ViewGroup) ?: return
        // Rows with fewer than eleven subviews get no grid, which keeps the getChildAt calls for
        // indices 0 to 10 in range.
        if (row.childCount < 11) return

        val top = row.top.toFloat()
        val bottom = row.bottom.toFloat()
        val left = row.left.toFloat()
        val right = (row.left + row.width).toFloat()

        // Only the first attached child draws its top edge, because every later row's top is
        // covered by the bottom line of the row above.
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        c.drawLine(left, bottom, right, bottom, thinPaint)
        c.drawLine(left, top, left, bottom, thinPaint)

        // Sections read as plain Views only need their right edge. Those cast to ViewGroup also
        // get per-cell dividers, and a failed cast drops every line for that section.
        val qs = row.getChildAt(0)
        val ct = row.getChildAt(1) as? ViewGroup
        val yd = row.getChildAt(2) as? ViewGroup
        val ld = row.getChildAt(3)
        val ln = row.getChildAt(4)
        val hz = row.getChildAt(5) as? ViewGroup
        val mantissa = row.getChildAt(6)
        val tailSize = row.getChildAt(7)
        val sx = row.getChildAt(8)
        val xj = row.getChildAt(9)
        val zh = row.getChildAt(10) as? ViewGroup

        // 0: 右边界
        val xQs = (row.left + qs.right).toFloat()
        c.drawLine(xQs, top, xQs, bottom, darkPaint)

        // 1: 内部细线 + 右边界（深色）
        ct?.let {
            val ctLeft = row.left + it.left
            val ctCc = it.childCount
            // The loop begins at cell 1 because cell 0's left edge coincides with the section's
            // left edge, which is already drawn as the previous boundary.
            for (i in 1 until ctCc) {
                val x = (ctLeft + it.getChildAt(i).left).toFloat()
                c.drawLine(x, top, x, bottom, thinPaint)
            }
            c.drawLine((ctLeft + it.width).toFloat(), top, (ctLeft + it.width).toFloat(), bottom, darkPaint)
        }

        // 2: 内部细线 + 右边界（深色）
        yd?.let {
            val ydLeft = row.left + it.left
            val ydCc = it.childCount
            for (i in 1 until ydCc) {
                val x = (ydLeft + it.getChildAt(i).left).toFloat()
                c.drawLine(x, top, x, bottom, thinPaint)
            }
            c.drawLine((ydLeft + it.width).toFloat(), top, (ydLeft + it.width).toFloat(), bottom, darkPaint)
        }

        // 3: 右边界（深色）
        val xLd = (row.left + ld.right).toFloat()
        c.drawLine(xLd, top, xLd, bottom, darkPaint)

        // 4: 右边界（深色）
        val xLn = (row.left + ln.right).toFloat()
        c.drawLine(xLn, top, xLn, bottom, darkPaint)

        // 5: 和值 — 内部按 sumDistGroupSize 一组深色分隔 + 右边界
        hz?.let { grp ->
            val gOffX = row.left + grp.left
            val cc = grp.childCount
            for (i in 1 until cc) {
                val cx = (gOffX + grp.getChildAt(i).left).toFloat()
                // Every sumDistGroupSize-th cell boundary is dark. With a size of 3 and nine
                // cells, the lines at cells 3 and 6 are dark and those at 1, 2, 4, 5, 7 and 8 are
                // thin. The size must be nonzero, since i % 0 throws ArithmeticException.
                c.drawLine(cx, top, cx, bottom, if (i % sumDistGroupSize == 0) darkPaint else thinPaint)
            }
            c.drawLine((gOffX + grp.width).toFloat(), top, (gOffX + grp.width).toFloat(), bottom, darkPaint)
        }

        // 6: 右侧分界线（细线）
        val x6 = (row.left + mantissa.right).toFloat()
        c.drawLine(x6, top, x6, bottom, thinPaint)

        // 7: 右侧分界线（细线）
        val x7 = (row.left + tailSize.right).toFloat()
        c.drawLine(x7, top, x7, bottom, thinPaint)

        // 8: 右侧分界线（深色）
        val x8 = (row.left + sx.right).toFloat()
        c.drawLine(x8, top, x8, bottom, darkPaint)

        // 9: 右侧分界线（深色）
        val x9 = (row.left + xj.right).toFloat()
        c.drawLine(x9, top, x9, bottom, darkPaint)

        // 10: 内部细线（无右边界）
        zh?.let {
            val zhLeft = row.left + it.left
            val zhCc = it.childCount
            for (i in 1 until zhCc) {
                val x = (zhLeft + it.getChildAt(i).left).toFloat()
                c.drawLine(x, top, x, bottom, thinPaint)
            }
        }

        // 右边界
        c.drawLine(right, top, right, bottom, thinPaint)
    }

    /**
     * 连线：连续两行各取 tailValues 中对应位置的格子下标，在子区域 10 内连接两格中心
     */
    private fun drawTailConnections(c: Canvas, parent: RecyclerView) {
        val childCount = parent.childCount
        if (childCount < 2) return
        // The default empty array turns connections off.
        if (tailValues.isEmpty()) return

        for (i in 0 until childCount - 1) {
            val currentChild = parent.getChildAt(i) ?: continue
            val nextChild = parent.getChildAt(i + 1) ?: continue

            val currentPosition = parent.getChildAdapterPosition(currentChild)
            val nextPosition = parent.getChildAdapterPosition(nextChild)
            // A negative position means the view is not bound to an adapter position, so the pair
            // is skipped. Positions past the end of tailValues get no line either.
            if (currentPosition < 0 || nextPosition < 0) continue
            if (currentPosition >= tailValues.size || nextPosition >= tailValues.size) continue

            val currentVal = tailValues[currentPosition]
            val nextVal = tailValues[nextPosition]

            // An out-of-range or negative cell index makes getCellCenter return null, which breaks
            // the line at that pair. With tailValues = [4, 7], cell 4 of position 0 joins cell 7
            // of position 1.
            val currentCenter = getCellCenter(currentChild, 10, currentVal) ?: continue
            val nextCenter = getCellCenter(nextChild, 10, nextVal) ?: continue
            val (x1, y1) = currentCenter
            val (x2, y2) = nextCenter
            c.drawLine(x1, y1, x2, y2, linePaint)
        }
    }

    /**
     * 获取指定子组某格子的中心坐标（从 ViewHolder 直接读取）
     * @return Pair(centerX, centerY)，失败返回 null
     */
    private fun getCellCenter(childView: View, groupIndex: Int, cellIndex: Int): Pair<Float, Float>? {
        // Each failed step returns null instead of throwing: a row that is not a ViewGroup, too
        // few sections, a section that is not a ViewGroup, or a cell index out of range.
        val rowGroup = childView as? ViewGroup ?: return null
        if (rowGroup.childCount <= groupIndex) return null
        val group = rowGroup.getChildAt(groupIndex) as? ViewGroup ?: return null
        if (cellIndex < 0 || group.childCount <= cellIndex) return null
        val cell = group.getChildAt(cellIndex)
        // X sums the row, section and cell offsets plus half the cell width. Y adds the cell's own
        // top to the row top, but not the section's top.
        val cx = childView.left + group.left + cell.left + cell.width / 2f
        val cy = childView.top + cell.top + cell.height / 2f
        return Pair(cx, cy)
    }
}
