/*
 * Draws a table grid and an optional trend line over the rows of a RecyclerView after the rows
 * themselves are drawn. onDrawOver walks the attached children in child order. For each row,
 * drawRowGrid places lines at the right edges of the row's nine top-level sections and hands
 * grouped sections to drawGroupLines for their per-cell dividers. When sumTailIndices is given,
 * drawTrendLines then takes each pair of consecutive children and joins the section-8 cell chosen
 * by that array in one row to the chosen cell in the next. All positions are read from the current
 * layout on every draw.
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
 * - 传入 sumTailIndices 时，在第 8 个子区域内按行连线
 *
 * 行布局要求至少 9 个子 View，其中 1、2、5、6、8 为含格子的 ViewGroup。
 */
class DltStyle7GridItemDecoration(
    context: Context,
    private val dataRowCount: Int,
    private val sumTailIndices: IntArray? = null,
) : RecyclerView.ItemDecoration() {

    // 细网格线（cell 内部分隔）
    private val thinPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#CCCCCC")
        strokeWidth = 1f
        isAntiAlias = false
    }

    // 深色外框线（组边界分隔）
    private val darkPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#555555")
        strokeWidth = 1f
        isAntiAlias = false
    }

    // 连线（端到端单条线，无弯折）
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#D32F2F")
        strokeWidth = 2f
        isAntiAlias = true
    }

    /**
     * Runs after the rows are drawn, so grid lines sit on top of cell content rather than under
     * it.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val childCount = parent.childCount
        if (childCount == 0) return

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i) ?: continue
            drawRowGrid(c, child, isFirstRow = i == 0)
        }

        // 连线：在所有行网格绘制完后覆盖一层线条
        sumTailIndices?.let { drawTrendLines(c, parent, layoutIndex = 8, valueIndices = it) }
    }

    private fun drawRowGrid(c: Canvas, child: View, isFirstRow: Boolean) {
        val row = (child as? ViewGroup) ?: return
        // Children with fewer than nine subviews get no grid at all, which also keeps the
        // getChildAt calls for indices 0 to 8 in range.
        if (row.childCount < 9) return

        val top = row.top.toFloat()
        val bottom = row.bottom.toFloat()
        val left = row.left.toFloat()
        // Subview positions are relative to the row, so every x below adds row.left to turn them
        // into RecyclerView coordinates.
        val right = (row.left + row.width).toFloat()

        // 行顶线：仅首行（相邻行之间不重复绘制）
        if (isFirstRow) c.drawLine(left, top, right, top, thinPaint)
        // 行底线：每行统一绘制
        c.drawLine(left, bottom, right, bottom, thinPaint)
        // 行左边界：每行统一绘制
        c.drawLine(left, top, left, bottom, thinPaint)

        // 0: 右边界（深色分界）
        row.getChildAt(0).let { qs ->
            val x = (row.left + qs.right).toFloat()
            c.drawLine(x, top, x, bottom, darkPaint)
        }

        // 1: 内部细线 + 右边界（深色分界）
        row.getChildAt(1).let { ct ->
            drawGroupLines(c, row, ct as? ViewGroup, top, bottom, thinPaint, darkPaint)
        }

        // 2: 内部细线 + 右边界（深色分界）
        row.getChildAt(2).let { yd ->
            drawGroupLines(c, row, yd as? ViewGroup, top, bottom, thinPaint, darkPaint)
        }

        // 3: 右边界
        row.getChildAt(3).let { ld ->
            val x = (row.left + ld.right).toFloat()
            c.drawLine(x, top, x, bottom, darkPaint)
        }

        // 4: 右边界
        row.getChildAt(4).let { ld ->
            val x = (row.left + ld.right).toFloat()
            c.drawLine(x, top, x, bottom, darkPaint)
        }

        // 5: 内部细线 + 右边界
        row.getChildAt(5).let { bz ->
            drawGroupLines(c, row, bz as? ViewGroup, top, bottom, thinPaint, darkPaint)
        }

        // 6: 内部细线 + 右边界
        row.getChildAt(6).let { zh ->
            drawGroupLines(c, row, zh as? ViewGroup, top, bottom, thinPaint, darkPaint)
        }

        // 7: 右边界
        row.getChildAt(7).let { hz ->
            val x = (row.left + hz.right).toFloat()
            c.drawLine(x, top, x, bottom, darkPaint)
        }

        // 8: 内部细线 + 右边界
        row.getChildAt(8).let { wf ->
            drawGroupLines(c, row, wf as? ViewGroup, top, bottom, thinPaint, darkPaint)
        }

        // 右边界：每行统一绘制
        c.drawLine(right, top, right, bottom, thinPaint)
    }

    /**
     * 绘制 ViewGroup 内部格子（细线）+ 最右侧格子与后续区域的分界（深色线）
     */
    private fun drawGroupLines(
        c: Canvas,
        row: ViewGroup,
        grp: ViewGroup?,
        top: Float,
        bottom: Float,
        thinP: Paint,
        darkP: Paint
    ) {
        // A section that is not a ViewGroup, or one with no cells, draws nothing, not even its
        // right boundary.
        if (grp == null || grp.childCount == 0) return
        val gOffX = row.left + grp.left
        val cc = grp.childCount
        // Starting at 1 skips cell 0, whose left edge is the group's own left edge and already
        // carries the previous section's boundary. For example, take a group at offset 100 holding
        // three 20-pixel cells: thin lines fall at 120 and 140, and the dark edge falls at 160.
        for (i in 1 until cc) {
            val x = (gOffX + grp.getChildAt(i).left).toFloat()
            c.drawLine(x, top, x, bottom, thinP)
        }
        // 最右侧格子与后续区域的分界
        c.drawLine((gOffX + grp.width).toFloat(), top, (gOffX + grp.width).toFloat(), bottom, darkP)
    }

    private fun drawTrendLines(
        c: Canvas,
        parent: RecyclerView,
        layoutIndex: Int,
        valueIndices: IntArray
    ) {
        val childCount = parent.childCount
        // A line needs two rows, so zero or one attached child draws nothing.
        if (childCount < 2) return

        for (i in 0 until childCount - 1) {
            val currentChild = parent.getChildAt(i) ?: continue
            val nextChild = parent.getChildAt(i + 1) ?: continue
            val currentPosition = parent.getChildAdapterPosition(currentChild)
            val nextPosition = parent.getChildAdapterPosition(nextChild)
            // A negative adapter position means the view is not bound to a position, so that pair
            // is skipped.
            if (currentPosition < 0 || nextPosition < 0) continue
            // Positions at or beyond dataRowCount get no line, and neither do positions the array
            // does not cover.
            if (currentPosition >= dataRowCount || nextPosition >= dataRowCount) continue
            if (currentPosition >= valueIndices.size || nextPosition >= valueIndices.size) continue

            val currentRow = currentChild as? ViewGroup
            val currentGrp = currentRow?.getChildAt(layoutIndex) as? ViewGroup ?: continue

            val nextRow = nextChild as? ViewGroup
            val nextGrp = nextRow?.getChildAt(layoutIndex) as? ViewGroup ?: continue

            val currentVal = valueIndices[currentPosition]
            val nextVal = valueIndices[nextPosition]
            // An index outside the section's cell range skips the pair, so a negative entry breaks
            // the line at that row. With valueIndices = [2, 5], the line runs from cell 2 of
            // position 0 to cell 5 of position 1.
            if (currentVal < 0 || currentVal >= currentGrp.childCount || nextVal < 0 || nextVal >= nextGrp.childCount) continue

            val currentCell = currentGrp.getChildAt(currentVal)
            val nextCell = nextGrp.getChildAt(nextVal)

            // X adds the row, section and cell offsets plus half the cell width. Y uses only the
            // row top plus half the cell height, with no cell or section top offset.
            val currentCenterX = currentChild.left + currentGrp.left + currentCell.left + currentCell.width / 2f
            val currentCenterY = currentChild.top + currentCell.height / 2f
            val nextCenterX = nextChild.left + nextGrp.left + nextCell.left + nextCell.width / 2f
            val nextCenterY = nextChild.top + nextCell.height / 2f
            c.drawLine(currentCenterX, currentCenterY, nextCenterX, nextCenterY, linePaint)
        }
    }
}
