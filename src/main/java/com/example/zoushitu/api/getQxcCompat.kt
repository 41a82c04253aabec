/*
 * Fetches seven-digit draw data for one device from the lottery endpoint, with type fixed to "qxc"
 * so callers pass only the device code and limit. On the IO dispatcher the connection is read,
 * checked for a 2xx status, parsed by Gson and then disconnected.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.QxcData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getQxcCompat(
    deviceCode: String,
    limit: Int
): LotteryResponse<QxcData> = withContext(Dispatchers.IO) {
    val connection = openLegacyConnection(
        path = "api/lottery.php",
        query = linkedMapOf(
            "device_code" to deviceCode,
            "type" to "qxc",
            "limit" to limit.toString()
        ),
        signedDeviceCode = deviceCode
    )
    try {
        val responseCode = connection.responseCode
        // The body is read before the status check so an error message can include it.
        val body = readResponseBody(connection, responseCode)
        if (responseCode !in 200..299) {
            throw IllegalStateException("HTTP $responseCode: ${body.ifBlank { "{}" }}")
        }
        gson.fromJson(body, object : TypeToken<LotteryResponse<QxcData>>() {}.type)
    } finally {
        connection.disconnect()
    }
}
