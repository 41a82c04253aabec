package com.example.zoushitu.view

import android.content.Context
import android.util.AttributeSet

import com.example.zoushitu.R

/**
 * 排列五走势样式5 折线View：和值走势折线 + 和尾走势折线。
 * Pl5Adapter5 给每个数据行的中奖格打上 "sum_hit" / "sumtail_hit" 标记。
 */
class Pl5LineView5 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : Pl5LineView4(context, attrs, 0, R.id.layoutSumTailTrend, "sumtail_hit")
