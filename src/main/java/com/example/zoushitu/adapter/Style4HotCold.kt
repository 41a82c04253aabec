package com.example.zoushitu.adapter

/**
 * 样式4 冷热数据
 */
data class Style4HotCold(
    val hotLottery: IntArray,
    val coldLottery: IntArray,
    // 冷热分布
    val hotDist: Int,
    val coldDist: Int,
    // 冷热和值
    val hotSum: Int,
    val coldSum: Int,
    // 冷热和尾
    val hotHewei: Int,
    val coldHewei: Int,
    // 冷热和值走势
    val hotSumTrend: Int,
    val coldSumTrend: Int
)
