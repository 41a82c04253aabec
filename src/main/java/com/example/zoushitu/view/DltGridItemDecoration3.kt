/*
 * Draws a table grid over each row of a RecyclerView after the children are drawn, so the lines
 * sit on top of cell content. onDrawOver hands every attached child to drawRowGrid. drawRowGrid
 * expects a ViewGroup row whose first three children are a leading column, a front-zone ViewGroup
 * and a back-zone ViewGroup. Each x position is built by adding child offsets to the row's left,
 * so the lines follow the laid-out cells. Separators are emphasised every frontGroupSize front
 * columns and every backGroupSize back columns.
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
 * 大乐透列布局分割线 - 版本3
 * 以每行布局的top/bottom画水平线，前区每frontGroupSize列、后区每backGroupSize列加重显示
 */
class DltGridItemDecoration3(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12,
    private val frontGroupSize: Int = 5,
    private val backGroupSize: Int = 4
) : RecyclerView.ItemDecoration() {

    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    private val zonePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#2979FF")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * Only child index 0 gets a top border. For every other row, the line drawn at each row's
     * bottom serves as the divider between rows.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val rowView = parent.getChildAt(i) ?: continue
            drawRowGrid(c, rowView, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, rowView: View, isFirstVisibleItem: Boolean) {
        // A row that is not a ViewGroup, or has fewer than three children, draws nothing, not even
        // its borders.
        val rowContainer = rowView as? ViewGroup ?: return
        if (rowContainer.childCount < 3) return

        val periodNoLayout = rowContainer.getChildAt(0)
        val frontLayout = rowContainer.getChildAt(1) as? ViewGroup ?: return
        val backLayout = rowContainer.getChildAt(2) as? ViewGroup ?: return

        // 获取行的上下边界
        val rowTop = rowView.top.toFloat()
        val rowBottom = rowView.bottom.toFloat()

        // 获取左右边界
        val leftEdge = rowView.left.toFloat()
        val rightEdge = (rowView.left + rowView.width).toFloat()

        // 画第一行上分割线（容器上边界）
        if (isFirstVisibleItem) {
            c.drawLine(leftEdge, rowTop, rightEdge, rowTop, thinPaint)
        }

        // 画行下分割线
        c.drawLine(leftEdge, rowBottom, rightEdge, rowBottom, thinPaint)

        // 画左边界线
        c.drawLine(leftEdge, rowTop, leftEdge, rowBottom, thinPaint)

        // 画期号/前区分割
        val frontLeft = (rowView.left + periodNoLayout.right).toFloat()
        c.drawLine(frontLeft, rowTop, frontLeft, rowBottom, darkPaint)

        // 画以前区内部列分割线
        val frontInternalOffset = rowView.left + frontLayout.left
        // Inner lines are drawn only when exactly frontCols cells exist, which keeps every
        // getChildAt index in range. The zone's boundary lines are still drawn either way.
        if (frontLayout.childCount == frontCols) {
            // Starting at 1 puts a line at the left edge of each cell after the first, so 35 cells
            // give 34 lines. With group size 5, columns 5, 10, …, 30 use zonePaint.
            for (col in 1 until frontCols) {
                val cell = frontLayout.getChildAt(col)
                val lineX = (frontInternalOffset + cell.left).toFloat()
                val paint = if (col % frontGroupSize == 0) zonePaint else thinPaint
                c.drawLine(lineX, rowTop, lineX, rowBottom, paint)
            }
        }

        // 画以前区/以后区分割
        val frontRight = (frontInternalOffset + frontLayout.width).toFloat()
        c.drawLine(frontRight, rowTop, frontRight, rowBottom, darkPaint)

        // 画以后区内部列分割线
        val backInternalOffset = rowView.left + backLayout.left
        if (backLayout.childCount == backCols) {
            for (col in 1 until backCols) {
                val cell = backLayout.getChildAt(col)
                val lineX = (backInternalOffset + cell.left).toFloat()
                // With 12 columns and group size 4, columns 4 and 8 get darkPaint and the other
                // nine get thinPaint.
                val paint = if (col % backGroupSize == 0) darkPaint else thinPaint
                c.drawLine(lineX, rowTop, lineX, rowBottom, paint)
            }
        }

        // 画以后区右边界线（最后一根）
        c.drawLine(rightEdge, rowTop, rightEdge, rowBottom, thinPaint)
    }
}
