/*
 * Queries the legacy auth endpoint with device and version details on the IO dispatcher and
 * returns the typed Retrofit Response. Unlike activateTrialCompat, it sends no action field.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.AuthResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 检查旧版授权状态。
 */
suspend fun checkAuthCompat(
    deviceCode: String,
    deviceModel: String,
    androidVersion: String,
    appVersion: String
): Response<AuthResponse> {
    return withContext(Dispatchers.IO) {
        // linkedMapOf keeps insertion order, so the fields reach legacyGet in the order listed.
        LotteryApi.legacyGet(
            "api/auth.php",
            linkedMapOf(
                "device_code" to deviceCode,
                "device_model" to deviceModel,
                "android_version" to androidVersion,
                "app_version" to appVersion
            ),
            AuthResponse::class.java,
            deviceCode
        )
    }
}
