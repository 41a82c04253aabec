/*
 * Draws grid lines over every attached row of a RecyclerView once the rows themselves are drawn.
 * onDrawOver passes each child to drawRowGrid and flags only the first one for a top border.
 * drawRowGrid reads a row as a ViewGroup with at least eight children at fixed indices and adds
 * the row's left to each child offset. It draws dark lines at section edges and thin lines between
 * cells. In the distribution grid at index 5, the line after every distGroupSize-th cell is dark.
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
 * 大乐透distribution6单打走势图网格线 ItemDecoration
 * 每行右侧分布区按 distGroupSize 格分组显示深色竖线
 */
class DltStyle6GridItemDecoration(
    context: Context,
    private val distGroupSize: Int = 5
) : RecyclerView.ItemDecoration() {

    /**
     * Light 1px stroke for ordinary cell borders, not anti-aliased so each line covers a single
     * pixel column.
     */
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * Darker 1px stroke for section edges and the group separators in the distribution grid.
     */
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            // Only the first attached child gets a top border; later rows reuse the bottom line of
            // the row before, so no edge is drawn twice.
            drawRowGrid(c, child, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val rowLayout = child as? ViewGroup ?: return
        // The lookups below use fixed indices 0 to 7, so rows that are not a ViewGroup or have
        // fewer children are left undecorated.
        if (rowLayout.childCount < 8) return

        // Row bounds are in RecyclerView coordinates; child bounds are relative to the row, which
        // is why each x below adds rowLayout.left.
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
            // Beginning at 1 puts a thin line at the left edge of every cell but the first, so
            // lines appear only between cells.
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
            // Same separator scheme as the box above, closed by a dark right edge.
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

        // ④ 分布区网格线（按 distGroupSize 分组显示深色分隔）
        if (distGridChild != null && distGridChild.childCount > 0) {
            val distLeft = rowLayout.left + distGridChild.left
            val cc = distGridChild.childCount
            for (j in 1 until cc) {
                // With distGroupSize 5, the lines at j = 5, 10, 15 and so on are dark, each
                // following a fifth cell. distGroupSize must be nonzero, since j % 0 throws
                // ArithmeticException.
                val lineX = (distGridChild.getChildAt(j).left + distLeft).toFloat()
                // 每 distGroupSize 列的边界用深色
                c.drawLine(lineX, top, lineX, bottom, if (j % distGroupSize == 0) darkPaint else thinPaint)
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
}
