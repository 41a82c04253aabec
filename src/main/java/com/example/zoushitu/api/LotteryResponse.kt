package com.example.zoushitu.api

import com.google.gson.annotations.SerializedName

/**
 * Envelope of api/lottery.php, api/fucai.php and api/goals.php. `imgs` (banner image URLs) is read
 * by reflection under that name.
 */
data class LotteryResponse<T>(
    val license: LicenseInfo? = null,
    val type: String? = null,
    val list: List<T> = emptyList(),
    val imgs: List<String>? = null,
    @SerializedName("server_time") val serverTime: Long? = null
)
