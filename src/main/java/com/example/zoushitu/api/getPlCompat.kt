/*
 * Fetches PL draw data for one device from the legacy lottery endpoint on the IO dispatcher. The
 * connection is opened, read and status-checked, and the body is decoded by Gson, with disconnect
 * in a finally block so it also runs when reading or parsing throws.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.PlData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getPlCompat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<PlData> = withContext(Dispatchers.IO) {
    val connection = openLegacyConnection(
        path = "api/lottery.php",
        query = linkedMapOf(
            "device_code" to deviceCode,
            "type" to type,
            "limit" to limit.toString()
        ),
        signedDeviceCode = deviceCode
    )
    try {
        val responseCode = connection.responseCode
        val body = readResponseBody(connection, responseCode)
        if (responseCode !in 200..299) {
            throw IllegalStateException("HTTP $responseCode: ${body.ifBlank { "{}" }}")
        }
        // The anonymous TypeToken subclass keeps the generic argument PlData so Gson can build the
        // nested data.
        gson.fromJson(body, object : TypeToken<LotteryResponse<PlData>>() {}.type)
    } finally {
        connection.disconnect()
    }
}
