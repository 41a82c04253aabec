/*
 * Gson-mapped record of one draw, holding the issue number, front and back number lists, prize
 * pool, sales, optional first-prize figures and images.
 */
package com.example.zoushitu.data

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName key is the JSON field name, for example prize_pool fills prizePool.
 */
data class DltData(
    @SerializedName("issue") val issueNo: String,
    @SerializedName("front") val frontNumbers: List<Int>,
    @SerializedName("back") val backNumbers: List<Int>,
    @SerializedName("prize_pool") val prizePool: Double = 0.0,
    @SerializedName("sales") val sales: Double = 0.0,
    @SerializedName("first_count") val firstCount: Int? = null,
    @SerializedName("first_amount") val firstAmount: Long? = null,
    @SerializedName("first_extra_count") val firstExtraCount: Int? = null,
    @SerializedName("first_extra_amount") val firstExtraAmount: Long? = null,
    @SerializedName("images") val images: List<String>? = null
)
