package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.util.DeviceUtil

internal suspend fun fetchFc3dList(activity: FC3DStyle5Activity): List<FC3DData>? {
    val deviceCode = DeviceUtil.getDeviceCode(activity)
    val resp = LotteryApi.getFC3DCompat(deviceCode, count = 100)
    // Banner images come from the response's "imgs" field when it has one
    try { val field = resp.javaClass.getDeclaredField("imgs"); field.isAccessible = true; activity.bannerImgs = field.get(resp) as? List<String> }
    catch (_: Exception) { activity.bannerImgs = null }
    // bannerImgs is set as a side effect; a missing or unreadable imgs field leaves it null.
    return resp.list
}
