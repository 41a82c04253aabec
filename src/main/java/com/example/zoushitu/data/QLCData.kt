/*
 * Holds one Gson-read seven-ball draw and turns its comma-separated basic-ball text and optional
 * special ball into a QLCItem, which toQLCItem builds from getBasicList and getSpecialNumber.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * 七乐彩历史数据模型
 */
data class QLCData(
    @SerializedName("issue_no") val issueNo: String,  // 期号
    @SerializedName("basic_balls") val basicBalls: String,  // 基本号码字符串，格式："7,17,19,24,25,26,27"
    @SerializedName("special_ball") val specialBall: String?,  // 特别号码
    @SerializedName("draw_date") val drawDate: String?,  // 开奖日期
    @SerializedName("prize_pool") val prizePool: Double = 0.0,  // 奖池金额
    @SerializedName("sales") val sales: Double = 0.0,  // 销售金额
    @SerializedName("first_count") val firstCount: Int? = null  // 一等奖注数
) {
    /**
     * 解析基本号码列表
     * 格式："7,17,19,24,25,26,27"
     */
    fun getBasicList(): List<Int> {
        // Non-numeric pieces are dropped before take(7), so "1,x,2" gives [1, 2], and input order
        // is kept.
        return basicBalls.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .take(7)  // 确保只取前7个号码
    }
    
    /**
     * 获取特别号码
     */
    fun getSpecialNumber(): Int? {
        return specialBall?.trim()?.toIntOrNull()
    }
    
    /**
     * 转换为QLCItem模型
     */
    fun toQLCItem(): QLCItem {
        val basicList = getBasicList()
        val special = getSpecialNumber()
        
        // 所有号码（包括基本号码和特别号码）
        val allNumbers = if (special != null && special > 0) {
            // The special ball is appended only when it parsed to a positive value;
            // "7,17,19,24,25,26,27" with special "3" gives eight numbers.
            basicList + listOf(special)
        } else {
            basicList
        }
        
        // openNums is the sorted copy, basicNums the unsorted list including the special, and a
        // missing special becomes 0.
        return QLCItem(
            issueNo = issueNo,
            openNums = allNumbers.sorted(),
            basicNums = allNumbers,
            specialNum = special ?: 0
        )
    }
}
