package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.util.DeviceUtil

/**
 * Errors from the API call propagate; only the imgs lookup is caught.
 */
suspend fun fetchQxcData(activity: QxcStyle3Activity): List<QxcData>? {
  val deviceCode = DeviceUtil.getDeviceCode(activity)
  val resp = LotteryApi.getQxcCompat(deviceCode, 50)
  try {
    // 反射取 imgs 字段
    val field = resp.javaClass.getDeclaredField("imgs")
    field.isAccessible = true
    // A missing or non-list imgs field leaves bannerImgs null.
    activity.bannerImgs = field.get(resp) as? List<*>
  } catch (e: Exception) {
    activity.bannerImgs = null
  }
  return resp.list
}
