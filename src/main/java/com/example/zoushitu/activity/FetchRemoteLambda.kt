package com.example.zoushitu.activity

import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.util.DeviceUtil

class FetchRemoteLambda(private val owner: SSQActivity) {
    suspend fun fetch(): List<SSQData> {
        val deviceCode = DeviceUtil.getDeviceCode(owner)
        val response = LotteryApi.getSSQCompat(deviceCode, 100)
        owner.rawDataForPool = response.list

        try {
            // imgs is read by reflection, so a missing or non-list field leaves bannerImgs null.
            val field = response.javaClass.getDeclaredField("imgs")
            field.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            owner.bannerImgs = field.get(response) as? List<String>
        } catch (e: Exception) {
            owner.bannerImgs = null
        }
        return response.list
    }
}
