/*
 * Draws table lines over each visible row of a RecyclerView whose items hold a period view, a
 * front-area group and a back-area group. For each row it draws the outer border and a line after
 * the period view. It also draws a line between cells, using a darker paint at group boundaries,
 * and a thick line between the two areas. Cell lines inside a group are drawn only when that group
 * has exactly the configured number of children, because their positions come from those children.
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
 * 在 DLT 开奖表格每一期记录行的整体外边框和 cell 之间绘制纵向分隔线。
 *  - 红蓝分隔线：#333333，2.5f
 *  - 区域组分隔线（前区/后区内部）：#555555，1f
 *  - 普通 cell 间分隔线及外边框：#CCCCCC，1f
 */
class DltGridItemDecoration(
    context: Context,
    private val frontCols: Int = 35,
    private val backCols: Int = 12,
    private val frontGroupSize: Int = 5,
    private val backGroupSize: Int = 4
) : RecyclerView.ItemDecoration() {

    // 普通单 cell 之间、外边框
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    // 红蓝分隔线：粗
    private val separatorPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#333333")
        strokeWidth = 2.5f
        isAntiAlias = false
    }

    // 前区/后区内部组分隔线：比普通 thin 稍深
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    /**
     * onDrawOver runs after the items are drawn, so the lines sit above cell content and
     * backgrounds.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return
        for (i in 0 until childCount) {
            // Only the first visible child draws a top line, and each later row relies on the
            // bottom line of the row above it.
            drawRowGrid(c, parent.getChildAt(i) ?: continue, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, view: View, isFirstRow: Boolean) {
        val row = view as? ViewGroup ?: return
        // A row gets no lines at all if it has fewer than three children or if its second or third
        // child is not a ViewGroup.
        if (row.childCount < 3) return
        val periodView = row.getChildAt(0)
        val frontView = row.getChildAt(1) as? ViewGroup ?: return
        val backView = row.getChildAt(2) as? ViewGroup ?: return

        val top = row.top.toFloat()
        val bottom = row.bottom.toFloat()
        val left = row.left.toFloat()
        val right = (row.left + row.width).toFloat()

        // ── 外边框 ──
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)   // 顶部
        c.drawLine(left, bottom, right, bottom, thinPaint)              // 底部
        c.drawLine(left, top, left, bottom, thinPaint)                  // 左边

        // ── periodView 右边缘（前区开始）──
        val periodRight = (row.left + periodView.right).toFloat()
        c.drawLine(periodRight, top, periodRight, bottom, darkPaint)

        // ── 前区内部组分隔线（每 5 列 → 35 列产生 7 段）──
        val frontStartX = row.left + frontView.left
        // Child positions are relative to their own parent, so each cell's left is added to the
        // group's left and the row's left to get RecyclerView coordinates.
        if (frontView.childCount == frontCols) {
            for (i in 1 until frontCols) {
                val lineX = (frontStartX + frontView.getChildAt(i).left).toFloat()
                // With 35 columns and group size 5, i = 5, 10 … 30 use the darker paint, giving
                // six dark lines and 28 thin ones.
                val p = if (i % frontGroupSize == 0) darkPaint else thinPaint
                c.drawLine(lineX, top, lineX, bottom, p)
            }
        }

        // ── 前后区红蓝交界线（前区末列右边）──
        val frontRedEnd = (frontStartX + frontView.width).toFloat()
        c.drawLine(frontRedEnd, top, frontRedEnd, bottom, separatorPaint)

        // ── 后区内部组分隔线（每 4 列 → 12 列产生 3 段）──
        val backStartX = row.left + backView.left
        if (backView.childCount == backCols) {
            for (i in 1 until backCols) {
                val lineX = (backStartX + backView.getChildAt(i).left).toFloat()
                // With 12 columns and group size 4, i = 4 and 8 are dark and the other nine lines
                // are thin.
                val p = if (i % backGroupSize == 0) darkPaint else thinPaint
                c.drawLine(lineX, top, lineX, bottom, p)
            }
        }

        // ── 行右边框 ──
        c.drawLine(right, top, right, bottom, thinPaint)
    }
}
