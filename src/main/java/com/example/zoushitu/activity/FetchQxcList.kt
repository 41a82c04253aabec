package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.DeviceUtil

internal suspend fun fetchQxcList(activity: QxcStyle4Activity): List<QxcData>? {
    val deviceId = DeviceUtil.getDeviceCode(activity)
    // Errors from this call are not caught and reach the caller.
    val response = LotteryApi.getQxcCompat(deviceId, 50)
    // 通过反射读取响应中的 imgs 字段
    try {
        // Any failure here leaves bannerImgs null; the list still returns.
        val field = response::class.java.getDeclaredField("imgs")
        field.isAccessible = true
        val value = field.get(response)
        activity.bannerImgs = value as? List<*>
    } catch (e: Exception) {
        activity.bannerImgs = null
    }

    return response.list
}
