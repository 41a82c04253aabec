package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

// ========== Model: FC3DData（福彩3D开奖数据）==========
/**
 * 福彩3D开奖数据
 * @param issueNo 期号
 * @param numbers 开奖号码（逗号分隔，如"3,4,5"）
 * @param drawDate 开奖日期
 * @param sales 销售额
 */
data class FC3DData(
    @SerializedName("issue_no") val issueNo: String,
    @SerializedName("numbers") val numbers: String,  // 逗号分隔的号码
    @SerializedName("draw_date") val drawDate: String?,
    @SerializedName("sales") val sales: Double = 0.0
) {
    /**
     * 将逗号分隔的号码转换为整数列表（最多取前3个）
     */
    fun getNumList(): List<Int> {
        // Blank or non-numeric pieces are dropped before take(3), so "3,,x,4" gives [3, 4] and an
        // empty string gives an empty list.
        val nums = numbers.split(",").mapNotNull { it.trim().toIntOrNull() }.take(3)
        return nums
    }

    /**
     * 转换为 FC3DItem
     */
    fun toFC3DItem(): FC3DItem {
        // The item may hold fewer than three numbers.
        return FC3DItem(
            issueNo,
            getNumList()
        )
    }
}
