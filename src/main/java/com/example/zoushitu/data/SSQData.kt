/*
 * Holds one Gson-read draw record and builds an SSQItem by parsing the red-ball string into a
 * sorted list and the blue-ball string into a single-element list, re-parsing on each call.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * 双色球历史数据模型
 */
data class SSQData(
    @SerializedName("issue_no") val issueNo: String,  // 期号
    @SerializedName("red_balls") val redBalls: String,  // 红球字符串，格式："02,03,05,11,13,22"
    @SerializedName("blue_ball") val blueBall: String,  // 蓝球字符串，格式："14"
    @SerializedName("draw_date") val drawDate: String?,  // 开奖日期
    @SerializedName("prize_pool") val prizePool: Double = 0.0,  // 奖池金额
    @SerializedName("sales") val sales: Double = 0.0,  // 销售金额
    @SerializedName("first_count") val firstCount: Int? = null  // 一等奖注数
) {
    /**
     * 解析红球列表
     * 格式："02,03,05,11,13,22"
     */
    fun getRedList(): List<Int> {
        // Unparsable entries are dropped and the rest sorted ascending, so "22,03,x" gives [3,
        // 22].
        return redBalls.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .sorted()
    }
    
    /**
     * 解析蓝球号码
     * 格式："14"
     */
    fun getBlueNumber(): Int {
        // A blank or non-numeric blue string yields 0 rather than null.
        return blueBall.trim().toIntOrNull() ?: 0
    }
    
    /**
     * 转换为SSQItem模型
     */
    fun toSSQItem(): SSQItem {
        return SSQItem(
            issueNo = issueNo,
            redNums = getRedList(),
            blueNums = listOf(getBlueNumber())
        )
    }
}
