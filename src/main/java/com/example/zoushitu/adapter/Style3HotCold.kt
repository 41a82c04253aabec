package com.example.zoushitu.adapter

/**
 * 样式3 冷热数据
 */
data class Style3HotCold(
    val hotLottery: IntArray,
    val coldLottery: IntArray,
    // 冷热分布
    val hotDist: Int,
    val coldDist: Int,
    // 冷热和值
    val hotSum: Int,
    val coldSum: Int,
    // 冷热跨度
    val hotSpan: Int,
    val coldSpan: Int,
    // 冷热合位
    val hotHewei: Int,
    val coldHewei: Int,
    val hotBack: Int,
    val coldBack: Int
)
