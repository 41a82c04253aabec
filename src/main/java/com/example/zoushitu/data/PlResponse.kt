package com.example.zoushitu.data

import com.example.zoushitu.api.LicenseInfo
import com.google.gson.annotations.SerializedName

/**
 * API响应模型
 */
data class PlResponse(
    @SerializedName("license") val license: LicenseInfo?,
    @SerializedName("type") val type: String?,
    @SerializedName("list") val list: List<PlApiItem>,
    @SerializedName("server_time") val serverTime: Long?
)
