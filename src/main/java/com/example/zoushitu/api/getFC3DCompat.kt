/*
 * Loads 福彩3D records from the legacy fucai endpoint for a caller-chosen type and limit over a raw
 * connection on the IO dispatcher. It checks the status and decodes the body with Gson the same
 * way getDltCompat does.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.FC3DData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取福彩3D数据。
 */
suspend fun getFC3DCompat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<FC3DData> {
    return withContext(Dispatchers.IO) {
        // Unlike getDltCompat, the type value is not fixed, so the request sends whatever string
        // the caller gives.
        val connection = LotteryApi.openLegacyConnection(
            "api/fucai.php",
            linkedMapOf(
                "device_code" to deviceCode,
                "type" to type,
                "limit" to limit.toString()
            ),
            deviceCode
        )
        try {
            val code = connection.responseCode
            val body = LotteryApi.readResponseBody(connection, code)
            // Any status outside 200..299 throws with the body, or "{}" when the body is blank.
            if (code !in 200..299) error("HTTP $code: ${body.ifBlank { "{}" }}")
            // The TypeToken carries the nested FC3DData argument to Gson.
            LotteryApi.gson.fromJson<LotteryResponse<FC3DData>>(body, object : TypeToken<LotteryResponse<FC3DData>>() {}.type)
        } finally {
            // Disconnect runs whether decoding succeeds or throws.
            connection.disconnect()
        }
    }
}
