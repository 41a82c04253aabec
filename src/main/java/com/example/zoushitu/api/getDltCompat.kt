/*
 * Loads recent dlt draw history from the legacy lottery endpoint over a raw connection on the IO
 * dispatcher. A non-2xx status fails the call; otherwise the body is decoded with Gson.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.DltData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取大乐透历史开奖。
 */
suspend fun getDltCompat(deviceCode: String, limit: Int): LotteryResponse<DltData> {
    return withContext(Dispatchers.IO) {
        // limit is sent as a decimal string without checks, so zero or negative values go out
        // unchanged.
        val connection = LotteryApi.openLegacyConnection(
            "api/lottery.php",
            linkedMapOf(
                "device_code" to deviceCode,
                "type" to "dlt",
                "limit" to limit.toString()
            ),
            deviceCode
        )
        try {
            val code = connection.responseCode
            val body = LotteryApi.readResponseBody(connection, code)
            // A non-2xx status throws with the body text, using "{}" in its place when the body is
            // blank.
            if (code !in 200..299) error("HTTP $code: ${body.ifBlank { "{}" }}")
            // The anonymous TypeToken keeps the DltData type argument, so Gson builds typed items.
            LotteryApi.gson.fromJson<LotteryResponse<DltData>>(body, object : TypeToken<LotteryResponse<DltData>>() {}.type)
        } finally {
            // Disconnect runs even when error or fromJson throws.
            connection.disconnect()
        }
    }
}
