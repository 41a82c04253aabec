/*
 * Reuses PlLine3View's drawing with five positions. The color array and the layout id array list
 * the positions in the same order, and each position's digit is read from the row's numbers list
 * by index.
 */
package com.example.zoushitu.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import com.example.zoushitu.R
import com.example.zoushitu.data.PlData

/**
 * 排列五走势折线View：万、千、百、十、个五位各一条独立折线，
 * 按RecyclerView中可见行的号码格子位置绘制（画法同 PlLine3View）。
 */
class Pl5LineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : PlLine3View(context, attrs, defStyleAttr) {

    /**
     * 5个数位的线色，与表头位置色一致
     */
    override val positionColors = arrayOf(
        Color.parseColor("#D32F2F"), // 万位
        Color.parseColor("#1976D2"), // 千位
        Color.parseColor("#388E3C"), // 百位
        Color.parseColor("#F57C00"), // 十位
        Color.parseColor("#7B1FA2")  // 个位
    )

    override val positionLayoutIds = intArrayOf(
        R.id.layoutWan, R.id.layoutQian, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe
    )

    /**
     * getOrNull returns null when the row has fewer than posIndex + 1 numbers.
     */
    override fun digitAt(row: PlData, posIndex: Int): Int? = row.numbers.getOrNull(posIndex)
}
