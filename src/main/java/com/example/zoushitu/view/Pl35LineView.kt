/*
 * Draws straight colored segments over a RecyclerView, linking, for each digit position, the cell
 * picked by one record's digit to the cell picked by the next record's digit. setData and the
 * list's layout and scroll listeners all go through markDirty, which raises linesDirty and posts a
 * redraw. onDraw calls computeLines only while that flag is set, and computeLines fills lineGroups
 * with segments grouped by color. Each color group is then drawn with one drawLines call using a
 * Paint from paintCache. setRecyclerView must be called before anything can be computed.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

class Pl35LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var recyclerView: RecyclerView? = null
    private var dataList: List<PlData> = emptyList()
    /**
     * True uses 5 positions in computeLines, false uses 3; setting it does not mark the lines
     * dirty, so the new value applies at the next recompute.
     */
    var isCombinedMode = true

    /**
     * Fires when the list's bounds change, so segment coordinates are recomputed.
     */
    private val rvLayoutChangeListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        markDirty()
    }

    // Scrolling moves the rows without a relayout of the RecyclerView, so it also invalidates them.
    private val rvScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            markDirty()
        }
    }

    // ───────── 预分配：按颜色分组的坐标列表，避免每次 onDraw 创建列表 ─────────
    private val lineGroups = LinkedHashMap<Int, MutableList<Float>>(8)
    /**
     * One Paint per color, created lazily by getPaint.
     */
    private val paintCache = HashMap<Int, Paint>(8)
    private var strokeWidth = 1f

    /**
     * Starts true so the first draw computes lines; onDraw clears it after computeLines.
     */
    private var linesDirty = true
    // 单次复用区域 Rect
    private val tmpRectCell = Rect()
    private val tmpRectSelf = Rect()

    /**
     * Indexed by position 0..4, parallel to posLayoutIds.
     */
    private val posLineColors = intArrayOf(
        Color.parseColor("#D32F2F"),
        Color.parseColor("#1976D2"),
        Color.parseColor("#7B1FA2"),
        Color.parseColor("#E65100"),
        Color.parseColor("#00796B")
    )

    private val posLayoutIds = intArrayOf(
        R.id.layoutPos1, R.id.layoutPos2, R.id.layoutPos3,
        R.id.layoutPos4, R.id.layoutPos5
    )

    init { setLayerType(LAYER_TYPE_HARDWARE, null) }

    fun setRecyclerView(rv: RecyclerView) {
        // Detach from the previous RecyclerView so its layouts and scrolls no longer mark this view dirty.
        recyclerView?.removeOnLayoutChangeListener(rvLayoutChangeListener)
        recyclerView?.removeOnScrollListener(rvScrollListener)
        recyclerView = rv
        rv.addOnLayoutChangeListener(rvLayoutChangeListener)
        rv.addOnScrollListener(rvScrollListener)
    }
    /**
     * A single record gives a list of size 1, which computeLines treats as too short to draw
     * anything.
     */
    fun setData(list: PlData) { setData(listOf(list)) }
    fun setData(list: List<PlData>) {
        dataList = list
        markDirty()
    }
    private fun markDirty() {
        linesDirty = true
        // Posting defers the redraw until the current layout or scroll callback has returned.
        post { invalidate() }
    }
    fun setStrokeWidth(w: Float) {
        strokeWidth = w
        // Does not invalidate, so the new width shows at the next draw.
        for (p in paintCache.values) p.strokeWidth = w
    }

    private fun clearLines() {
        // Lists are emptied, not removed, so their capacity is reused; their color keys stay in
        // the map, and onDraw skips the empty lists through its size check.
        for (list in lineGroups.values) list.clear()
    }

    private fun addLine(x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
        // Each segment takes four floats x1, y1, x2, y2, the layout Canvas.drawLines expects.
        val list = lineGroups.getOrPut(color) { ArrayList(128) }
        list.add(x1); list.add(y1); list.add(x2); list.add(y2)
    }

    private fun getPaint(color: Int): Paint {
        val p = paintCache.getOrPut(color) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; strokeWidth = this@Pl35LineView.strokeWidth
                strokeCap = Paint.Cap.ROUND; this.color = color
            }
        }
        p.strokeWidth = strokeWidth
        return p
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // ★ 只在数据或布局变化时重算位置，否则直接复用上次结果
        if (linesDirty) {
            computeLines()
            linesDirty = false
        }

        // LinkedHashMap keeps insertion order, so colors added later are drawn on top.
        for ((color, pts) in lineGroups) {
            if (pts.size >= 4) {
                canvas.drawLines(pts.toFloatArray(), getPaint(color))
            }
        }
    }

    private fun computeLines() {
        clearLines()

        // clearLines has already run, so an early return here leaves nothing stale to draw.
        val rv = recyclerView ?: return
        if (dataList.size < 2 || width == 0 || height == 0) return

        // ★ 用复用的 Rect 避免分配
        getGlobalVisibleRect(tmpRectSelf)
        if (tmpRectSelf.isEmpty) return

        val posCount = if (isCombinedMode) 5 else 3

        for (posIdx in 0 until posCount) {
            val layoutId = posLayoutIds[posIdx]
            val color = posLineColors[posIdx]

            for (i in 0 until dataList.size - 1) {
                // The digit is used as the child index inside the position's row; a digit of 7
                // picks the eighth cell.
                val fromIdx = dataList[i].numbers.getOrNull(posIdx) ?: continue
                val toIdx = dataList[i + 1].numbers.getOrNull(posIdx) ?: continue

                // Only attached rows have view holders, so segments touching off-screen rows are
                // skipped.
                val fromVH = rv.findViewHolderForAdapterPosition(i) ?: continue
                val toVH = rv.findViewHolderForAdapterPosition(i + 1) ?: continue
                val fromRow = fromVH.itemView.findViewById<LinearLayout>(layoutId) ?: continue
                val toRow = toVH.itemView.findViewById<LinearLayout>(layoutId) ?: continue
                val fromCell = fromRow.getChildAt(fromIdx) ?: continue
                val toCell = toRow.getChildAt(toIdx) ?: continue

                fromCell.getGlobalVisibleRect(tmpRectCell)
                if (tmpRectCell.isEmpty) continue
                // Cell center minus this view's global top-left gives local coordinates; a center
                // at (300, 820) with self at (0, 600) gives (300, 220).
                val x1 = (tmpRectCell.centerX() - tmpRectSelf.left).toFloat()
                val y1 = (tmpRectCell.centerY() - tmpRectSelf.top).toFloat()

                toCell.getGlobalVisibleRect(tmpRectCell)
                if (tmpRectCell.isEmpty) continue
                val x2 = (tmpRectCell.centerX() - tmpRectSelf.left).toFloat()
                val y2 = (tmpRectCell.centerY() - tmpRectSelf.top).toFloat()

                addLine(x1, y1, x2, y2, color)
            }
        }
    }
}
