/*
 * Loads goals records from the legacy goals endpoint over a raw connection on the IO dispatcher. A
 * non-2xx status throws; otherwise the body is decoded with Gson.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.GoalsData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取目标数据。
 */
suspend fun getGoalsCompat(deviceCode: String, limit: Int): LotteryResponse<GoalsData> {
    return withContext(Dispatchers.IO) {
        // No type field is sent here; the request carries only device_code and limit.
        val connection = LotteryApi.openLegacyConnection(
            "api/goals.php",
            linkedMapOf(
                "device_code" to deviceCode,
                "limit" to limit.toString()
            ),
            deviceCode
        )
        try {
            val code = connection.responseCode
            val body = LotteryApi.readResponseBody(connection, code)
            // For example, a 404 with a blank body throws "HTTP 404: {}".
            if (code !in 200..299) error("HTTP $code: ${body.ifBlank { "{}" }}")
            LotteryApi.gson.fromJson<LotteryResponse<GoalsData>>(body, object : TypeToken<LotteryResponse<GoalsData>>() {}.type)
        } finally {
            // The connection is released even when the status check or decoding throws.
            connection.disconnect()
        }
    }
}
