/*
 * Holds one draw record. toKL8Item turns the comma-separated number text into a sorted list of
 * valid numbers, and getActualPrizePool picks between the two prize-pool fields.
 */
package com.example.zoushitu.data

data class KL8Data(
    val issue_no: String = "",
    val numbers: String? = null,
    val sales: Long = 0,
    val prize_pool: Double = 0.0,
    val prizePool: Double = 0.0
) {
    fun toKL8Item(): KL8Item {
        // Null numbers become empty text, which gives an empty list. For example, " 12, x,90,5"
        // yields [5, 12]: "x" fails to parse and 90 is out of range.
        val nums = (numbers ?: "")
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..80 } // 过滤掉无效数值，强制 1~80 范围
            .sorted()

        return KL8Item(issue_no, nums)
    }

    /**
     * 获取实际奖池金额
     * prize_pool 字段不大于 0 时，从 prizePool 字段获取
     */
    fun getActualPrizePool(): Double {
        // A positive prize_pool wins even when prizePool is larger. For example, prize_pool 0.0
        // with prizePool 500.0 returns 500.0.
        return if (prize_pool > 0) prize_pool else prizePool
    }
}
