/*
 * Draws grid lines over every attached row of a RecyclerView, then red segments joining the span
 * cells of neighboring rows. onDrawOver first lets drawRowGrid outline each row and its sections,
 * then calls drawConnectLines, so the red segments sit above the grid. Both methods treat a row as
 * a ViewGroup with at least eight children at fixed indices. They convert each child offset to
 * RecyclerView coordinates by adding the row's left. drawConnectLines maps each row's adapter
 * position into spanValues and turns that span into a column of the grid at index 5.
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
 * 大乐透distribution10单式走势图网格线 ItemDecoration
 *
 * 与 DltStyle6GridItemDecoration 的区别：
 * - 分区粗线：span 14 和 span 25 对应列的两侧
 * - 底部连线：通过 spanValues 参数传入各期 span 值，绘制相邻两期的 span 圆心连线
 */
class DltStyle10GridItemDecoration(
    context: Context,
    private val spanValues: List<Int> = emptyList(),
    private val spanMin: Int = 4,
    private val spanMax: Int = 34,
    private val distGroupSize: Int = 5
) : RecyclerView.ItemDecoration() {

    /**
     * Count of span values from spanMin to spanMax inclusive; with the defaults 4 and 34 this is
     * 31, the column range a connect line may use.
     */
    private val distColCount = spanMax - spanMin + 1

    /** 大乐透前区特殊粗线位置（列索引） */
    private val blackLineColIndices = setOf(14 - spanMin, 25 - spanMin)

    /**
     * Light 1px stroke for ordinary cell borders; anti-aliasing is off so the 1px lines are not
     * blended across two pixels.
     */
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * Darker 1px stroke marking the edges of whole sections.
     */
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * 2px stroke for the columns on both sides of spans 14 and 25; its color matches thinPaint, so
     * only the width sets these lines apart.
     */
    private val blackPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 2f
        isAntiAlias = false
    }

    /** 底部连线画笔：红色圆滑 */
    private val connectPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#E53935")
        strokeWidth = 2f
        isAntiAlias = true
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child draws a top border; every other row relies on the
            // bottom line of the row before it, so shared edges are drawn once.
            drawRowGrid(c, child, i == 0)
        }

        // 绘制底部连线
        drawConnectLines(c, parent)
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowLayout = child as? ViewGroup ?: return
        // Every lookup below uses fixed indices 0 to 7, so a row that is not a ViewGroup or has
        // fewer children gets no grid at all.
        if (rowLayout.childCount < 8) return

        // The row's bounds are already in RecyclerView coordinates, but its children's bounds are
        // relative to the row, hence the added rowLayout.left below.
        val top = rowLayout.top.toFloat()
        val bottom = rowLayout.bottom.toFloat()
        val left = rowLayout.left.toFloat()
        val right = (rowLayout.left + rowLayout.width).toFloat()

        if (isFirstRow) {
            c.drawLine(left, top, right, top, thinPaint)
        }
        c.drawLine(left, bottom, right, bottom, thinPaint)
        c.drawLine(left, top, left, bottom, thinPaint)

        val baseChild = rowLayout.getChildAt(0)
        val distChild = rowLayout.getChildAt(1) as? ViewGroup
        val greenChild = rowLayout.getChildAt(2) as? ViewGroup
        val summaryChild = rowLayout.getChildAt(3)
        val distCountChild = rowLayout.getChildAt(4)
        val distGridChild = rowLayout.getChildAt(5) as? ViewGroup
        val avgSpanChild = rowLayout.getChildAt(6)
        val issueChild = rowLayout.getChildAt(7)

        // ① 基线右边界
        val bx = (rowLayout.left + baseChild.right).toFloat()
        c.drawLine(bx, top, bx, bottom, darkPaint)

        // ② distribution 包裹盒内部每复式格，最右侧用深色
        if (distChild != null && distChild.childCount > 0) {
            val distLeft = rowLayout.left + distChild.left
            val cc = distChild.childCount
            // Starting at 1 draws a line at the left edge of every cell except the first, that is,
            // only between neighboring cells.
            for (j in 1 until cc) {
                val lineX = (distChild.getChildAt(j).left + distLeft).toFloat()
                c.drawLine(lineX, top, lineX, bottom, thinPaint)
            }
            // 最右侧深色竖线
            val rightX = (distLeft + distChild.width).toFloat()
            c.drawLine(rightX, top, rightX, bottom, darkPaint)
        }

        // ②b 绿色复式包裹盒内部每复式格，最右侧用深色
        if (greenChild != null && greenChild.childCount > 0) {
            val greenLeft = rowLayout.left + greenChild.left
            val cc2 = greenChild.childCount
            // Same scheme as the box above: thin separators between cells, then a dark line at the
            // box's right edge.
            for (j in 1 until cc2) {
                val lineX = (greenChild.getChildAt(j).left + greenLeft).toFloat()
                c.drawLine(lineX, top, lineX, bottom, thinPaint)
            }
            // 最右侧深色竖线
            val rightX2 = (greenLeft + greenChild.width).toFloat()
            c.drawLine(rightX2, top, rightX2, bottom, darkPaint)
        }

        // ③ 统计区右边界
        val sx = (rowLayout.left + summaryChild.right).toFloat()
        c.drawLine(sx, top, sx, bottom, darkPaint)
        // A second dark line closes the count column at index 4.
        val dx = (rowLayout.left + distCountChild.right).toFloat()
        c.drawLine(dx, top, dx, bottom, darkPaint)

        // ④ 分布区网格线（按大乐透分区，span 14 和 25 对应列的两侧用粗线）
        if (distGridChild != null && distGridChild.childCount > 0) {
            val distLeft = rowLayout.left + distGridChild.left
            val cc = distGridChild.childCount
            for (j in 1 until cc) {
                val lineX = (distGridChild.getChildAt(j).left + distLeft).toFloat()
                val prevColIdx = j - 1
                // Column j of this grid stands for span spanMin + j. With spanMin 4 the special
                // indices are 10 and 21. The line at j = 10 is the left edge of column 10, and the
                // line at j = 11 has prevColIdx 10, so it is the right edge. Each special column
                // therefore gets a thick line on both sides.
                val isZoneBoundary = (prevColIdx in blackLineColIndices || j in blackLineColIndices)
                c.drawLine(lineX, top, lineX, bottom, if (isZoneBoundary) blackPaint else thinPaint)
            }
            // distribution 包裹盒右侧深色竖线
            val distRight = (distLeft + distGridChild.width).toFloat()
            c.drawLine(distRight, top, distRight, bottom, darkPaint)
        }

        // ⑤ 平均间距右边界
        val ax = (rowLayout.left + avgSpanChild.right).toFloat()
        c.drawLine(ax, top, ax, bottom, darkPaint)

        // ⑥ 行右边界
        c.drawLine(right, top, right, bottom, thinPaint)
    }

    /**
     * 绘制底部连线：相邻两期的跨度圆心红色连线。
     * spanValues 按 adapter position 索引。
     * 定位分布区域内的 span 格子（索引 span - spanMin），连接相邻两期的圆心。
     */
    private fun drawConnectLines(c: Canvas, parent: RecyclerView) {
        // Without span data there is nothing to connect; the grid is still drawn by the caller.
        if (spanValues.isEmpty()) return

        val childCount = parent.childCount
        // Pairs consecutive attached children, so n rows give n − 1 segments.
        for (i in 0 until childCount - 1) {
            val child1 = parent.getChildAt(i) ?: continue
            val child2 = parent.getChildAt(i + 1) ?: continue

            val pos1 = parent.getChildAdapterPosition(child1)
            val pos2 = parent.getChildAdapterPosition(child2)
            // getChildAdapterPosition returns NO_POSITION (−1) for a child with no current adapter
            // position, and such pairs are skipped.
            if (pos1 < 0 || pos2 < 0) continue
            if (pos1 >= spanValues.size || pos2 >= spanValues.size) continue

            val span1 = spanValues[pos1]
            val span2 = spanValues[pos2]
            // For example, span 12 with spanMin 4 becomes column 8 of the grid.
            val col1 = span1 - spanMin
            val col2 = span2 - spanMin
            // A span outside spanMin..spanMax has no cell to point at, so no segment is drawn for
            // that pair.
            if (col1 < 0 || col1 >= distColCount || col2 < 0 || col2 >= distColCount) continue

            val row1 = child1 as? ViewGroup ?: continue
            val row2 = child2 as? ViewGroup ?: continue
            if (row1.childCount < 8 || row2.childCount < 8) continue

            // distGrid 是 index 5，distGrid 内部的单元格就是 span 格子
            val distGrid1 = row1.getChildAt(5) as? ViewGroup ?: continue
            val distGrid2 = row2.getChildAt(5) as? ViewGroup ?: continue
            // The grid's real cell count is checked too, since it may hold fewer cells than
            // distColCount.
            if (col1 >= distGrid1.childCount || col2 >= distGrid2.childCount) continue

            val cell1 = distGrid1.getChildAt(col1)
            val cell2 = distGrid2.getChildAt(col2)

            // 圆心 X = row的left + distGrid在row中的left + 格子在distGrid中的left + 格子宽度的一半
            val cx1 = row1.left + distGrid1.left + cell1.left + cell1.width / 2f
            val cx2 = row2.left + distGrid2.left + cell2.left + cell2.width / 2f

            // 圆心 Y = row的top + row高度的一半（相对于 RecyclerView）
            val cy1 = row1.top + row1.height / 2f
            val cy2 = row2.top + row2.height / 2f

            // connectPaint is anti-aliased, so these diagonal segments are drawn smooth, unlike
            // the grid lines.
            c.drawLine(cx1, cy1, cx2, cy2, connectPaint)
        }
    }
}
