/*
 * Holds one draw read from JSON, with keys mapped by the SerializedName annotations. The getters
 * work out first-three and five-digit statistics from numbers on every read. With nums
 * [4,9,0,1,8], the first three sum to 13, with tail 3 and span 9, and all five sum to 22 with span
 * 9. Equality and hashing look only at issueNo and the contents of the array.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * 排列开奖数据
 *
 * API返回格式：
 * {
 *   "issue": "2025264",      // 期号
 *   "nums": [4,9,0,1,8],    // 排列五号码
 *   "prize_pool": 89679181.6, // 奖池（元）
 *   "pl5_first_count": 48,   // 排五一等奖注数
 *   "pl5_sales": 89679181.6, // 排五销售额（元）
 *   "pl3_direct_count": 373, // 排三直选注数
 *   "pl3_direct_amount": 1040, // 排三直选奖金（元/注）
 *   "pl3_group6_count": 8,   // 排列三组选6注数
 *   "pl3_sales": 6182730     // 排三销售额（元）
 * }
 */
data class PlData(
    @SerializedName("issue") val issueNo: String = "",
    // 排列五号码 (前5位)
    @SerializedName("nums") val numbers: IntArray = IntArray(5),
    // 奖池（元）
    @SerializedName("prize_pool") val prizePool: Double = 0.0,
    // 排五一等奖注数
    @SerializedName("pl5_first_count") val pl5FirstCount: Int = 0,
    // 排五销售额（元）
    @SerializedName("pl5_sales") val pl5Sales: Double = 0.0,
    // 排三直选注数
    @SerializedName("pl3_direct_count") val pl3DirectCount: Int = 0,
    // 排三直选奖金（元/注）
    @SerializedName("pl3_direct_amount") val pl3DirectAmount: Int = 1040,
    // 排列三组选6注数
    @SerializedName("pl3_group6_count") val pl3Group6Count: Int = 0,
    // 排三销售额（元）
    @SerializedName("pl3_sales") val pl3Sales: Double = 0.0
) {
    // 排列三号码 (前3位)
    val pl3Numbers: IntArray get() = if (numbers.size >= 3) numbers.copyOfRange(0, 3) else numbers

    // 排三和值
    val pl3Sum: Int get() = numbers.take(3).sum()

    // 排三和尾
    val pl3SumTail: Int get() = pl3Sum % 10

    // 排三跨度
    val pl3Span: Int get() = (numbers.take(3).maxOrNull() ?: 0) - (numbers.take(3).minOrNull() ?: 0)

    // 排五和值
    val pl5Sum: Int get() = numbers.sum()

    // 排五跨度
    val pl5Span: Int get() = (numbers.maxOrNull() ?: 0) - (numbers.minOrNull() ?: 0)

    // 格式化奖池
    val prizePoolFormatted: String get() = if (prizePool > 0) {
        // Divides yuan by 100,000,000 and keeps two decimals, so 89679181.6 becomes 0.90亿元; a zero
        // or negative pool shows as --.
        String.format("%.2f亿元", prizePool / 100000000)
    } else {
        "--"
    }

    /**
     * The generated equality would compare the IntArray by reference, so this compares its
     * contents instead. Prize and sales fields are ignored, so two records with the same issue and
     * numbers are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlData) return false
        return issueNo == other.issueNo && numbers.contentEquals(other.numbers)
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal records always get the same hash.
        return issueNo.hashCode() * 31 + numbers.contentHashCode()
    }
}
