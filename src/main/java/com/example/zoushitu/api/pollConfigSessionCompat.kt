/*
 * Polls a configuration session for one device on the IO dispatcher, sending the app version name
 * and numeric code. It takes the same open, read, status check, parse and disconnect path as the
 * draw fetchers, but Gson decodes a plain PollResponse with no LotteryResponse wrapper.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.PollResponse
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LotteryApi.Companion.pollConfigSessionCompat(
    sessionId: String,
    deviceCode: String,
    appVersion: String,
    appVersionCode: Long
): PollResponse = withContext(Dispatchers.IO) {
    // Within this document, only this call sets readTimeoutMs, giving the read 35 seconds, and
    // appVersionCode is sent as text, for example 120L becomes "120".
    val connection = openLegacyConnection(
        path = "session/poll.php",
        query = linkedMapOf(
            "session_id" to sessionId,
            "device_code" to deviceCode,
            "app_version" to appVersion,
            "app_version_code" to appVersionCode.toString()
        ),
        signedDeviceCode = deviceCode,
        readTimeoutMs = 35_000
    )
    try {
        val responseCode = connection.responseCode
        val body = readResponseBody(connection, responseCode)
        // A non-2xx poll reply throws rather than returning a PollResponse.
        if (responseCode !in 200..299) {
            throw IllegalStateException("HTTP $responseCode: ${body.ifBlank { "{}" }}")
        }
        gson.fromJson(body, object : TypeToken<PollResponse>() {}.type)
    } finally {
        connection.disconnect()
    }
}
