package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.PlData
import com.example.zoushitu.util.DeviceUtil

private suspend fun Pl5Activity4.fetchPlList(): List<PlData> {
    val deviceCode = DeviceUtil.getDeviceCode(this)
    val resp = LotteryApi.getPlCompat(deviceCode, "pl", 50)
    // 通过反射读取 imgs 字段，不是列表则置空
    try {
        val f = resp.javaClass.getDeclaredField("imgs")
        f.isAccessible = true
        val raw = f.get(resp)
        // as? checks only for a List; element types stay unverified.
        @Suppress("UNCHECKED_CAST")
        bannerImgs = raw as? List<Triple<String, String, String>>
    } catch (e: Exception) {
        // A missing field also clears any earlier banner list.
        bannerImgs = null
    }
    return resp.list
}
