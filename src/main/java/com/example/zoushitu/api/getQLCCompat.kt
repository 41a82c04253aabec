/*
 * Fetches QLC draw data for one device from the fucai endpoint, the same endpoint the KL8 and SSQ
 * calls use, telling them apart by type. The request runs on the IO dispatcher, throws on a
 * non-2xx status and is parsed by Gson.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.QLCData
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getQLCCompat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<QLCData> = withContext(Dispatchers.IO) {
    val connection = openLegacyConnection(
        path = "api/fucai.php",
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
        gson.fromJson(body, object : TypeToken<LotteryResponse<QLCData>>() {}.type)
    } finally {
        // This disconnect runs after a successful parse and also after the status exception.
        connection.disconnect()
    }
}
