/*
 * Draws three sets of straight segments over a RecyclerView of FC3DItem rows, one set per digit
 * position, in red, blue and purple. After setRecyclerView and setData, onDraw takes each pair of
 * neighbouring attached rows and reads the digit for the position from both items. It finds that
 * digit's TextView in each row's layout for the position and joins the two centers only when both
 * views carry the tag "hit". Each segment is drawn on its own rather than as one path, with no
 * dots and no check that the points lie inside this view.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.zoushitu.R
import com.example.zoushitu.data.FC3DItem

/**
 * 风彩3D走势图 - 风格B折线叠加 View（RecyclerView 覆盖层）
 *
 * overlay 覆盖 RecyclerView，通过 getLocationInWindow() 动态获取
 * 各格的准确位置，用直线连接相邻期号的命中格，线宽 0.8px。
 *
 * 三条线分别对应号码的第1、2、3位（layout1 / layout2 / layout3）。
 */
class FC3DStyleBLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private var recyclerView: RecyclerView? = null
    private var dataList: List<FC3DItem> = emptyList()

    // 三条线，0.8px
    private val linePaints = Array(3) { Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0.8f
    }}

    init {
        // The index in linePaints is the digit position: 0 is the first digit, 1 the second, 2 the
        // third.
        linePaints[0].color = Color.parseColor("#D32F2F") // 第1位 红
        linePaints[1].color = Color.parseColor("#1976D2") // 第2位 蓝
        linePaints[2].color = Color.parseColor("#7B1FA2") // 第3位 紫
    }

    /** 绑定 RecyclerView，传入 view 引用以便在 onDraw 中获取子 view 位置 */
    fun setRecyclerView(rv: RecyclerView) {
        recyclerView = rv
    }

    fun setData(data: List<FC3DItem>) {
        dataList = data
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rv = recyclerView ?: return
        if (dataList.isEmpty()) return
        val childCount = rv.childCount
        // At least two attached rows are needed to form a pair.
        if (childCount < 2) return

        val layoutIds = intArrayOf(R.id.layout1, R.id.layout2, R.id.layout3)

        // 遍历三个 Layout（对应号码的三个位置）
        for (lineIdx in 0 until 3) {
            val layoutId = layoutIds[lineIdx]

            // 内层循环：遍历当前列表中的所有可见子 View
            // 逻辑：连接列表中第 i 个期号与第 i+1 个期号的线段
            for (i in 0 until childCount - 1) {
                val childA = rv.getChildAt(i) ?: continue
                val childB = rv.getChildAt(i + 1) ?: continue

                // 获取 Item 在 data 列表中的真实索引（Adapter Position）
                val posA = rv.getChildAdapterPosition(childA)
                val posB = rv.getChildAdapterPosition(childB)

                // 防越界检查
                if (posA < 0 || posA >= dataList.size || posB < 0 || posB >= dataList.size) continue

                // 获取两行中目标 Layout
                val layoutA = childA.findViewById<LinearLayout>(layoutId) ?: continue
                val layoutB = childB.findViewById<LinearLayout>(layoutId) ?: continue

                // 从数据源获取该位置的数字 (0-9)
                val numA = dataList[posA].nums.getOrNull(lineIdx) ?: continue
                val numB = dataList[posB].nums.getOrNull(lineIdx) ?: continue

                if (numA !in 0..9 || numB !in 0..9) continue

                // 索引对齐：layout 的第 i 个孩子就是数字 i
                val tvA = layoutA.getChildAt(numA) as? TextView ?: continue
                val tvB = layoutB.getChildAt(numB) as? TextView ?: continue

                // 两个数字在对应 Layout 中都标记为 "hit" 时才绘制连线
                if (tvA.tag == "hit" && tvB.tag == "hit") {
                    val startLoc = IntArray(2)
                    val endLoc = IntArray(2)
                    val selfLoc = IntArray(2)

                    tvA.getLocationInWindow(startLoc)
                    tvB.getLocationInWindow(endLoc)
                    // 因为 FC3DStyleBLineView 是 Overlay View，最终用 getLocationInWindow 坐标减去自身的坐标
                    getLocationInWindow(selfLoc)

                    // Half sizes are taken as floats: a 20 by 30 cell at window 100, 300 over a
                    // view at 0, 200 gives the center 110, 115.
                    val startX = (startLoc[0] - selfLoc[0] + tvA.width / 2f)
                    val startY = (startLoc[1] - selfLoc[1] + tvA.height / 2f)
                    val endX = (endLoc[0] - selfLoc[0] + tvB.width / 2f)
                    val endY = (endLoc[1] - selfLoc[1] + tvB.height / 2f)

                    // 绘制直线连接两个 TextView 中心
                    canvas.drawLine(startX, startY, endX, endY, linePaints[lineIdx])
                }
            }
        }
    }
}
