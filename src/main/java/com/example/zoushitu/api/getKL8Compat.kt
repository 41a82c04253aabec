/*
 * Fetches KL8 draw data for one device from the legacy fucai endpoint, moving the blocking work
 * onto the IO dispatcher. A connection is opened, its body read and status checked, then Gson
 * parses the body, and a finally block disconnects it.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.KL8Data
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.getKL8Compat(
    deviceCode: String,
    type: String,
    limit: Int
): LotteryResponse<KL8Data> = withContext(Dispatchers.IO) {
    // The query is a linkedMapOf, so parameters keep this insertion order, and limit goes as text,
    // for example 50 becomes "50".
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
        // Any status from 200 to 299 passes, and all others throw with the body in the message.
        if (responseCode !in 200..299) {
            // A 404 with a blank body fails as "HTTP 404: {}".
            throw IllegalStateException("HTTP $responseCode: ${body.ifBlank { "{}" }}")
        }
        gson.fromJson(body, object : TypeToken<LotteryResponse<KL8Data>>() {}.type)
    } finally {
        connection.disconnect()
    }
}
