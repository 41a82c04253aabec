package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.DeviceUtil

internal suspend fun fetchPlData(activity: Pl5Activity5): List<PlData>? {
    val code = DeviceUtil.getDeviceCode(activity)
    val resp = LotteryApi.getPlCompat(code, "pl", 50)

    // 通过反射读取响应中的 imgs 字段作为横幅图片
    try {
        val field = resp.javaClass.getDeclaredField("imgs")
        field.isAccessible = true
        // A non-list value becomes null; a missing field lands in the catch.
        activity.bannerImgs = field.get(resp) as? List<*>
    } catch (_: Exception) {
        activity.bannerImgs = null
    }

    // The list is returned even when banner extraction failed.
    return resp.list
}
