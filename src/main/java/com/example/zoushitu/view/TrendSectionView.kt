/*
 * Draws one table row as columnCount equal cells: first the grid, then the two halves of the trend
 * line and a filled circle in the hit column, then the texts on top. All inputs are plain
 * properties, and the set methods only store values. Whoever binds a row sets the current,
 * previous and next hit indices and the texts, then calls refresh to redraw. Because each row
 * draws only its own halves, neighbouring rows must be given matching indices for the line to join
 * up.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 快乐8 分布区走势格（item_kl8_4 的 viewRangeDist / viewTailDist）。
 *
 * 一行内 columnCount 个等宽格子：命中格画实心圆并显示文字，其余格按 isShowMiss 显示遗漏值。
 * 走势线按行拆成两半：上半段从与上一行命中格的中点（顶边）连到本格中心，下半段从本格中心连到
 * 与下一行命中格的中点（底边），各行拼起来就是一条连续折线。
 */
class TrendSectionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * A value of 0 or below makes onDraw draw nothing.
     */
    var columnCount = 10
    /** -1 means no hit in this row (or no previous / next row). */
    @set:JvmName("assignHighlightedIndex") var highlightedIndex = -1
    @set:JvmName("assignPrevHighlightedIndex") var prevHighlightedIndex = -1
    @set:JvmName("assignNextHighlightedIndex") var nextHighlightedIndex = -1
    @set:JvmName("assignHighlightColor") var highlightColor = Color.parseColor("#D32F2F")
    @set:JvmName("assignLineColor") var lineColor = Color.parseColor("#D32F2F")
    @set:JvmName("assignTextSizePx") var textSizePx = 24f
    @set:JvmName("assignShowMiss") var isShowMiss = false
    /** One text per column; the hit column shows its value, the others their miss count or "". */
    @set:JvmName("assignDisplayTexts") var displayTexts: Array<String> = emptyArray()

    fun setHighlightedIndex(index: Int) { highlightedIndex = index }
    fun setPrevHighlightedIndex(index: Int) { prevHighlightedIndex = index }
    fun setNextHighlightedIndex(index: Int) { nextHighlightedIndex = index }
    fun setHighlightColor(color: Int) { highlightColor = color }
    fun setLineColor(color: Int) { lineColor = color }
    fun setTextSizePx(px: Float) { textSizePx = px }
    fun setShowMiss(show: Boolean) { isShowMiss = show }
    fun setDisplayTexts(texts: Array<String>) { displayTexts = texts }

    /** Call after the setters; they only store values. */
    fun refresh() { invalidate() }

    private val colorGrid = Color.parseColor("#CCCCCC")
    private val colorMissText = Color.parseColor("#999999")

    private val gridPaint = Paint().apply {
        style = Paint.Style.STROKE; strokeWidth = 1f; color = colorGrid
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // 1.5 dp converted to pixels, for example 3 px at density 2.
        strokeWidth = 1.5f * resources.displayMetrics.density
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    init {
        setBackgroundColor(Color.WHITE)
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cols = columnCount
        if (cols <= 0 || width <= 0 || height <= 0) return
        val w = width.toFloat()
        val h = height.toFloat()
        val cellW = w / cols
        val cy = h / 2f

        // Grid: one vertical line per column border, plus top and bottom.
        for (i in 0..cols) {
            // The last border would fall at x = width, just outside the drawable area, so it is
            // pulled in to half a pixel inside the edge.
            val x = (i * cellW).coerceAtMost(w - 0.5f)
            canvas.drawLine(x, 0f, x, h, gridPaint)
        }
        canvas.drawLine(0f, 0.5f, w, 0.5f, gridPaint)
        canvas.drawLine(0f, h - 0.5f, w, h - 0.5f, gridPaint)

        val hi = highlightedIndex
        // Any out-of-range index, including -1, means no hit: no line, no circle and no hit text.
        val hasHit = hi in 0 until cols
        fun centerX(i: Int) = (i + 0.5f) * cellW

        // Trend line halves, drawn under the hit dot.
        if (hasHit) {
            linePaint.color = lineColor
            val hx = centerX(hi)
            if (prevHighlightedIndex in 0 until cols) {
                // The upper half starts on the top edge, at the midpoint between the previous
                // row's hit center and this one, which is where the row above ends its lower half.
                // With 20 px cells, prev 2 (x 50) and hit 5 (x 110) give a start at x 80.
                canvas.drawLine((centerX(prevHighlightedIndex) + hx) / 2f, 0f, hx, cy, linePaint)
            }
            if (nextHighlightedIndex in 0 until cols) {
                canvas.drawLine(hx, cy, (hx + centerX(nextHighlightedIndex)) / 2f, h, linePaint)
            }
            dotPaint.color = highlightColor
            // The radius is 45% of the smaller of cell width and row height, so the circle stays
            // inside its cell.
            canvas.drawCircle(hx, cy, minOf(cellW, h) / 2f * 0.9f, dotPaint)
        }

        // Texts: the text never grows past the row height, and is narrowed to 88% of the cell.
        textPaint.textSize = minOf(textSizePx, h * 0.92f)
        for (k in 0 until cols) {
            val text = displayTexts.getOrNull(k) ?: continue
            if (text.isEmpty()) continue
            val isHit = hasHit && k == hi
            if (!isHit && !isShowMiss) continue
            textPaint.color = if (isHit) Color.WHITE else colorMissText
            textPaint.isFakeBoldText = isHit
            // textScaleX is reset for each text because the previous text may have narrowed it.
            // Example: a 30 px text in a 25 px cell has 22 px available, so the scale becomes
            // 0.733.
            textPaint.textScaleX = 1f
            val tw = textPaint.measureText(text)
            val avail = cellW * 0.88f
            if (tw > avail) textPaint.textScaleX = avail / tw
            // ascent is negative, so subtracting half of ascent plus descent centers the glyphs
            // vertically on cy.
            val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(text, centerX(k), baseline, textPaint)
        }
    }
}
