/*
 * Creates a configuration session by POSTing device and version fields through a raw connection,
 * then decodes the body into ConfigSessionResponse with LotteryApi's Gson. The work runs on the IO
 * dispatcher, and the connection is always disconnected in finally, whether decoding succeeds or
 * throws.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.ConfigSessionResponse
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 创建配置会话。
 */
suspend fun createConfigSessionCompat(
    deviceCode: String,
    appVersion: String,
    appVersionCode: Long
): ConfigSessionResponse {
    return withContext(Dispatchers.IO) {
        // appVersionCode is turned into a string because every form value in the map is a String.
        val connection = LotteryApi.openLegacyPostConnection(
            "session/create.php",
            linkedMapOf(
                "device_code" to deviceCode,
                "app_version" to appVersion,
                "app_version_code" to appVersionCode.toString()
            ),
            deviceCode
        )
        try {
            val code = connection.responseCode
            val body = LotteryApi.readResponseBody(connection, code)
            // Any status outside 2xx throws IllegalStateException that carries the body, or "{}"
            // if the body is blank. For example, a 500 with an empty body gives "HTTP 500: {}".
            if (code !in 200..299) {
                error("HTTP $code: ${body.ifBlank { "{}" }}")
            }
            LotteryApi.gson.fromJson<ConfigSessionResponse>(
                body,
                object : TypeToken<ConfigSessionResponse>() {}.type
            )
        } finally {
            connection.disconnect()
        }
    }
}
