/*
 * Overlays a grid on every attached RecyclerView row after the children are drawn. Each row is
 * expected to be a ViewGroup whose children 0, 1 and 2 are a leading column, a front zone and a
 * back zone. onDrawOver passes each child to drawRowGrid with a flag marking index 0, the only row
 * that gets a top border. Separators sit at measured view edges, so they track whatever widths the
 * layout gives. Cell separators inside both zones are uniform; only the boundaries between areas
 * are stressed.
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
 * 大乐透走势表格分割线 - 版本4（走势表格）
 * 特点：
 * 1. 期号列与前区：深色线分割
 * 2. 前区与后区：粗实线分割
 * 3. 前区、后区内部：普通细线
 */
class DltGridItemDecoration4(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12
) : RecyclerView.ItemDecoration() {

    // 普通分割线（浅色）
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    // 粗实线（以前区/以后区分割）
    private val dividerPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#333333")
        strokeWidth = 2f
        isAntiAlias = false
    }

    // 深色分割线（期号列/以前区分割）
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
            val rowView = parent.getChildAt(i) ?: continue
            drawRowGrid(c, rowView, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, rowView: View, isFirstVisibleItem: Boolean) {
        val rowContainer = rowView as? ViewGroup ?: return
        // A row that is not a ViewGroup, or has fewer than three children, gets no lines at all,
        // borders included.
        if (rowContainer.childCount < 3) return

        // 获取行内的 3 个主要列：期号列、以前区、以后区
        val periodNoLayout = rowContainer.getChildAt(0)
        val frontLayout = rowContainer.getChildAt(1) as? ViewGroup ?: return
        val backLayout = rowContainer.getChildAt(2) as? ViewGroup ?: return

        // 获取行布局的上下边界和位置
        val rowTop = rowView.top.toFloat()
        val rowBottom = rowView.bottom.toFloat()
        val leftEdge = rowView.left.toFloat()
        val rightEdge = (rowView.left + rowView.width).toFloat()

        // 1. 画表格最外层边框
        // 上边界（仅第一行）
        if (isFirstVisibleItem) {
            c.drawLine(leftEdge, rowTop, rightEdge, rowTop, thinPaint)
        }
        // 下边界
        c.drawLine(leftEdge, rowBottom, rightEdge, rowBottom, thinPaint)
        // 左边界
        c.drawLine(leftEdge, rowTop, leftEdge, rowBottom, thinPaint)

        // 2. 期号列与以前区分割（深色线）
        val periodRight = (rowView.left + periodNoLayout.right).toFloat()
        c.drawLine(periodRight, rowTop, periodRight, rowBottom, darkPaint)

        // 3. 以前区内部列分割（普通灰色线）
        val frontStart = rowView.left + frontLayout.left
        // Requiring exactly frontCols children means every index in the loop exists. With any
        // other count the inner lines are skipped, while the zone boundaries still draw.
        if (frontLayout.childCount == frontCols) {
            // Lines go at the left edge of cells 1 to frontCols-1, so 35 cells give 34 separators
            // between neighbours.
            for (col in 1 until frontCols) {
                val cell = frontLayout.getChildAt(col)
                val lineX = (frontStart + cell.left).toFloat()
                c.drawLine(lineX, rowTop, lineX, rowBottom, thinPaint)
            }
        }

        // 4. 以前区与以后区分割（粗实线）
        val frontEnd = (frontStart + frontLayout.width).toFloat()
        c.drawLine(frontEnd, rowTop, frontEnd, rowBottom, dividerPaint)

        // 5. 以后区内部列分割（普通灰色线）
        val backStart = rowView.left + backLayout.left
        if (backLayout.childCount == backCols) {
            for (col in 1 until backCols) {
                val cell = backLayout.getChildAt(col)
                val lineX = (backStart + cell.left).toFloat()
                c.drawLine(lineX, rowTop, lineX, rowBottom, thinPaint)
            }
        }

        // 6. 右边界
        c.drawLine(rightEdge, rowTop, rightEdge, rowBottom, thinPaint)
    }
}
