package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * 七星彩历史数据模型
 */
data class QxcData(
    @SerializedName("issue") val issueNo: String,  // 期号
    @SerializedName("nums") val numbers: List<Int>,  // 号码列表
    @SerializedName("prize_pool") val prizePool: Double = 0.0,  // 奖池金额
    @SerializedName("sales") val sales: Double = 0.0,  // 销售金额
    @SerializedName("first_count") val firstCount: Int? = null  // 一等奖注数
)
