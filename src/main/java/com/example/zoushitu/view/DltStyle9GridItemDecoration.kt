/*
 * Draws table grid lines over each laid-out row of a RecyclerView after the rows are drawn, so the
 * lines sit on top of the cell content. onDrawOver passes every attached child to drawRowGrid.
 * drawRowGrid reads a fixed layout of at least eight child views per row and turns their
 * row-relative edges into RecyclerView coordinates by adding row.left. Light lines separate cells
 * inside a section and dark lines mark section edges. Only the first attached row gets a top line;
 * every other row's top edge comes from the bottom line of the row above it.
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
 * Style9: 独立的网格线装饰器
 * 在itemView上绘制: 上下+左右边线, 以及各区域内部和边界的竖分隔线
 */
class DltStyle9GridItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * Child indices inside the count column whose left edge is drawn dark. With these values,
     * children 0–8, 9–16, 17–25 and 26 onward form four groups.
     */
    private val groupBoundaries = setOf(9, 17, 26)

    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        // Anti-aliasing is off so each 1px line is not blended across two pixel rows.
        isAntiAlias = false
    }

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
            val itemView = parent.getChildAt(i) ?: continue
            // i == 0 is the first attached child, which is not necessarily adapter position 0 once
            // the list has scrolled.
            drawRowGrid(c, itemView, i == 0)
        }
    }

    private fun drawRowGrid(c: Canvas, item: View, isFirstRow: Boolean) {
        val row = item as? ViewGroup ?: return
        // Rows that are not ViewGroups, or that have fewer than eight children, get no lines. This
        // also keeps the fixed getChildAt(0..7) lookups below in range.
        if (row.childCount < 8) return

        val top = row.top.toFloat()
        val bottom = row.bottom.toFloat()
        val left = row.left.toFloat()
        // This equals the row's right edge. Vertical positions use the row's own top and bottom
        // without any offset.
        val right = (row.left + row.width).toFloat()

        // 上/下/左边线
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        c.drawLine(left, bottom, right, bottom, thinPaint)
        c.drawLine(left, top, left, bottom, thinPaint)

        val header = row.getChildAt(0)
        val frontGroup = row.getChildAt(1) as? ViewGroup
        val rearGroup = row.getChildAt(2) as? ViewGroup
        val validHeader = row.getChildAt(3)
        val validFront = row.getChildAt(4)
        val countCol = row.getChildAt(5)
        val totalCol = row.getChildAt(6)
        val spacer = row.getChildAt(7)

        // 表头→前区
        c.drawLine((row.left + header.right).toFloat(), top, (row.left + header.right).toFloat(), bottom, darkPaint)

        // 前区分隔线
        if (frontGroup != null) {
            val baseX = row.left + frontGroup.left
            // The loop starts at 1 because the first cell's left edge coincides with the dark
            // header line already drawn.
            for (j in 1 until frontGroup.childCount) {
                c.drawLine((frontGroup.getChildAt(j).left + baseX).toFloat(), top, (frontGroup.getChildAt(j).left + baseX).toFloat(), bottom, thinPaint)
            }
            // If the group view is missing or is not a ViewGroup, both its inner lines and this
            // closing dark edge are skipped.
            c.drawLine((baseX + frontGroup.width).toFloat(), top, (baseX + frontGroup.width).toFloat(), bottom, darkPaint)
        }

        // 后区分隔线
        if (rearGroup != null) {
            val baseX = row.left + rearGroup.left
            for (j in 1 until rearGroup.childCount) {
                c.drawLine((rearGroup.getChildAt(j).left + baseX).toFloat(), top, (rearGroup.getChildAt(j).left + baseX).toFloat(), bottom, thinPaint)
            }
            c.drawLine((baseX + rearGroup.width).toFloat(), top, (baseX + rearGroup.width).toFloat(), bottom, darkPaint)
        }

        // 区边界粗体
        c.drawLine((row.left + validHeader.right).toFloat(), top, (row.left + validHeader.right).toFloat(), bottom, darkPaint)
        c.drawLine((row.left + validFront.right).toFloat(), top, (row.left + validFront.right).toFloat(), bottom, darkPaint)

        // 分组分隔线, 组边界处用粗线
        if (countCol is ViewGroup && countCol.childCount > 0) {
            val baseX = row.left + countCol.left
            for (j in 1 until countCol.childCount) {
                val x = (countCol.getChildAt(j).left + baseX).toFloat()
                // For example, j = 9 draws the line left of the tenth cell with darkPaint, while j
                // = 8 uses thinPaint.
                c.drawLine(x, top, x, bottom, if (j in groupBoundaries) darkPaint else thinPaint)
            }
            c.drawLine((baseX + countCol.width).toFloat(), top, (baseX + countCol.width).toFloat(), bottom, darkPaint)
        }

        // 合计区边界
        c.drawLine((row.left + totalCol.right).toFloat(), top, (row.left + totalCol.right).toFloat(), bottom, darkPaint)

        // 右侧边线
        c.drawLine(right, top, right, bottom, thinPaint)
    }
}
