/*
 * Draws grid lines over each attached RecyclerView row after the children render. Rows must have
 * at least four children: a leading column, a front-zone ViewGroup, a back-zone ViewGroup and an
 * extra area, with an optional fifth info area. onDrawOver feeds every child to drawRowGrid and
 * marks index 0, so only that row draws a top border. X positions come from laid-out view edges
 * offset by the row's left. Front cells are accented every frontGroupSize columns, and both zone
 * right edges use the 2px divider. A dark line separates the extra and info areas when a fifth
 * child exists.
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
 * 大乐透列布局分割线 - 版本5
 * 特点：
 * 1. 前区第12/24列为prominent分隔线（zonePaint），其他为thin
 * 2. 前区右边界、后区右边界为粗线
 * 3. 扩展区与信息区之间添加深色分隔线
 */
class DltGridItemDecoration5(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12,
    private val frontGroupSize: Int = 12,
    private val extraCols: Int = 2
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

    /**
     * At 1.5f this is wider than the 1px paints; it is used only for the grouped front-zone
     * separators.
     */
    private val zonePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#E65100")
        strokeWidth = 1.5f
        isAntiAlias = false
    }

    /**
     * A 2px stroke, used for the right edges of both the front and back zones.
     */
    private val mainDividerPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#333333")
        strokeWidth = 2f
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
        // 布局结构：0=期号，1=前区，2=后区，3=扩展区，4=信息区
        if (rowContainer.childCount < 4) return

        val periodNoLayout = rowContainer.getChildAt(0)
        val frontLayout = rowContainer.getChildAt(1) as? ViewGroup ?: return
        val backLayout = rowContainer.getChildAt(2) as? ViewGroup ?: return
        // The check above guarantees at least four children, so extraAreaLayout is always non-null
        // here. infoAreaLayout stays null unless a fifth child exists.
        val extraAreaLayout = if (rowContainer.childCount > 3) rowContainer.getChildAt(3) else null
        val infoAreaLayout = if (rowContainer.childCount > 4) rowContainer.getChildAt(4) else null

        // 获取行的上下边界和左右边界
        val rowTop = rowView.top.toFloat()
        val rowBottom = rowView.bottom.toFloat()
        val leftEdge = rowView.left.toFloat()
        val rightEdge = (rowView.left + rowView.width).toFloat()

        if (isFirstVisibleItem) {
            c.drawLine(leftEdge, rowTop, rightEdge, rowTop, thinPaint)
        }

        c.drawLine(leftEdge, rowBottom, rightEdge, rowBottom, thinPaint)
        c.drawLine(leftEdge, rowTop, leftEdge, rowBottom, thinPaint)

        // 画期号列右边界
        val frontLeft = (rowView.left + periodNoLayout.right).toFloat()
        c.drawLine(frontLeft, rowTop, frontLeft, rowBottom, darkPaint)

        // 画以前区内部列分割线
        val frontInternalOffset = rowView.left + frontLayout.left

        // Requiring exactly frontCols cells keeps every getChildAt index in range; with any other
        // count the inner lines are skipped.
        if (frontLayout.childCount == frontCols) {
            for (col in 1 until frontCols) {
                val cell = frontLayout.getChildAt(col)
                val lineX = (frontInternalOffset + cell.left).toFloat()

                // 列号为frontGroupSize的整数倍时使用zonePaint，其他列使用thinPaint
                val paint = if (frontGroupSize > 0 && col % frontGroupSize == 0) {
                    zonePaint
                } else {
                    thinPaint
                }
                c.drawLine(lineX, rowTop, lineX, rowBottom, paint)
            }
        }

        // 画以前区右边界
        val frontRight = (frontInternalOffset + frontLayout.width).toFloat()
        c.drawLine(frontRight, rowTop, frontRight, rowBottom, mainDividerPaint)

        // 画以后区内部列分割线
        val backInternalOffset = rowView.left + backLayout.left
        if (backLayout.childCount == backCols) {
            for (col in 1 until backCols) {
                val cell = backLayout.getChildAt(col)
                val lineX = (backInternalOffset + cell.left).toFloat()
                c.drawLine(lineX, rowTop, lineX, rowBottom, thinPaint)
            }
        }

        // 画以后区右边界（加深）
        val backRight = (rowView.left + backLayout.right).toFloat()
        c.drawLine(backRight, rowTop, backRight, rowBottom, mainDividerPaint)

        // 画扩展区与信息区之间的分隔线（仅当两者都存在时）
        if (extraAreaLayout != null && infoAreaLayout != null) {
            // extraAreaLayout.right is relative to the row, so adding rowView.left places the line
            // at the extra area's right edge. That is where the info area begins when the two are
            // adjacent.
            val infoLeft = (rowView.left + extraAreaLayout.right).toFloat()
            c.drawLine(infoLeft, rowTop, infoLeft, rowBottom, darkPaint)
        }

        // 画最后一条右边界
        c.drawLine(rightEdge, rowTop, rightEdge, rowBottom, thinPaint)
    }
}
