/*
 * Draws straight lines over a RecyclerView that join one cell in each row to the chosen cell in
 * the next row. Each LineGroup gives a colour, a stroke width, a row limit, a function from
 * adapter position to column, and the id of the LinearLayout that holds the cells. On every draw
 * pass, the groups are drawn in the order they were added. Groups stay until clearGroups is
 * called, so adding the same group twice draws its lines twice.
 */
package com.example.zoushitu.view

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

/**
 * 七乐彩遗漏走势图 RecyclerView 连线装饰器
 *
 * 用法:
 *   val decoration = QlcLineDecoration()
 *
 *   decoration.clearGroups()
 *   decoration.addGroup(QlcLineDecoration.LineGroup(
 *       color = Color.RED,
 *       strokeWidth = 4f,
 *       dataSize = data.size,
 *       columnMapper = { it },
 *       zoneViewId = R.id.layout1
 *   ))
 *
 *   recyclerView.addItemDecoration(decoration)
 */
class QlcLineDecoration : RecyclerView.ItemDecoration() {

    /**
     * columnMapper gets an adapter position and returns a child index inside the zoneViewId
     * layout; a negative or too-large result skips the segments that touch that row. Only
     * positions from 0 to dataSize - 1 take part.
     */
    data class LineGroup(
        val color: Int,
        val strokeWidth: Float,
        val dataSize: Int,
        val columnMapper: (index: Int) -> Int,
        val zoneViewId: Int
    )

    /**
     * Order matters: later groups paint over earlier ones where lines cross.
     */
    private val groups = mutableListOf<LineGroup>()

    fun addGroup(group: LineGroup) {
        groups.add(group)
    }

    fun clearGroups() {
        groups.clear()
    }

    /**
     * This runs after the item views draw, so the lines sit over the opaque cells.
     */
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (group in groups) {
            drawGroup(canvas, parent, group)
        }
    }

    private fun drawGroup(
        canvas: Canvas,
        parent: RecyclerView,
        group: LineGroup
    ) {
        // A new Paint is built for each group on each pass, so one group's colour or width does
        // not affect another.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = group.color
            strokeWidth = group.strokeWidth
            style = Paint.Style.STROKE
        }

        // Attached children are not assumed to be in adapter order, so they are paired with their
        // positions, filtered to the group's range and sorted by position. Views without a
        // position (-1) and rows at or past dataSize are dropped.
        val items = (0 until parent.childCount)
            .mapNotNull { i ->
                val child = parent.getChildAt(i)
                val adapterPosition = parent.getChildAdapterPosition(child)
                if (adapterPosition >= 0 && adapterPosition < group.dataSize) {
                    adapterPosition to child
                } else null
            }
            .sortedBy { it.first }

        // Each segment needs a pair, so a single visible row draws nothing.
        for (j in 0 until items.size - 1) {
            val (pos1, child1) = items[j]
            val (pos2, child2) = items[j + 1]

            // A gap in positions, for example rows 4 and 6 with 5 filtered out, breaks the line
            // instead of bridging it.
            if (pos2 != pos1 + 1) continue

            val zoneLayout1 = child1.findViewById<LinearLayout>(group.zoneViewId) ?: continue
            val zoneLayout2 = child2.findViewById<LinearLayout>(group.zoneViewId) ?: continue

            // The mapper is called once for each end of a segment, so a middle row is mapped twice
            // per pass.
            val col1 = group.columnMapper(pos1)
            val col2 = group.columnMapper(pos2)

            if (col1 < 0 || col2 < 0 ||
                col1 >= zoneLayout1.childCount || col2 >= zoneLayout2.childCount
            ) continue

            val t1 = zoneLayout1.getChildAt(col1) ?: continue
            val t2 = zoneLayout2.getChildAt(col2) ?: continue

            // The cell centre is found by adding the left offsets of the row, the zone and the
            // cell. For example, row left 0, zone left 40 and cell left 60 with width 30 give 0 +
            // 40 + 60 + 15 = 115.
            val startX = child1.left + zoneLayout1.left + t1.left + t1.width / 2f
            val startY = child1.top + zoneLayout1.top + t1.top + t1.height / 2f
            val stopX = child2.left + zoneLayout2.left + t2.left + t2.width / 2f
            val stopY = child2.top + zoneLayout2.top + t2.top + t2.height / 2f

            // Each segment is drawn by itself, so its ends do not join into one path.
            canvas.drawLine(startX, startY, stopX, stopY, paint)
        }
    }
}
