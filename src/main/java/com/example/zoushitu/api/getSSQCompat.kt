/*
 * Fetches SSQ draw data from the fucai endpoint with type fixed to "ssq". Blocking IO runs on the
 * IO dispatcher, a non-2xx status raises IllegalStateException, and the body is parsed by Gson.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.SSQData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getSSQCompat(
    deviceCode: String,
    limit: Int
): LotteryResponse<SSQData> = withContext(Dispatchers.IO) {
    // The device code is passed both as a query parameter and as signedDeviceCode.
    val connection = openLegacyConnection(
        path = "api/fucai.php",
        query = linkedMapOf(
            "device_code" to deviceCode,
            "type" to "ssq",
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
        gson.fromJson(body, object : TypeToken<LotteryResponse<SSQData>>() {}.type)
    } finally {
        // Disconnect sits in finally so every path out of the try releases the connection.
        connection.disconnect()
    }
}
