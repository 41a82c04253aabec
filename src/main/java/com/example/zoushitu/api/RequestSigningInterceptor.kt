/*
 * Adds signing headers to each request passing through this OkHttp interceptor. The headers are a
 * Unix-seconds timestamp, a random hex nonce, the device code and an HMAC-SHA256 signature over
 * all three. The signature is keyed with SecurityConfig.appSecret. Each call builds fresh values,
 * rebuilds the request with the headers added and hands it on down the chain.
 */
package com.example.zoushitu.api

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.Response

class RequestSigningInterceptor(
    private val deviceCode: String
) : Interceptor {
    private val rng = SecureRandom()

    override fun intercept(chain: Interceptor.Chain): Response {
        // Converts milliseconds to whole seconds, so 12345678 ms becomes 12345.
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = generateNonce()

        val signature = computeSign(deviceCode, timestamp, nonce)
        val request = chain.request().newBuilder()
            .addHeader("X-Timestamp", timestamp.toString())
            .addHeader("X-Nonce", nonce)
            .addHeader("X-Sign", signature)
            .addHeader("X-Device", deviceCode)
            .build()
        return chain.proceed(request)
    }

    private fun generateNonce(): String {
        val arr = ByteArray(16)
        rng.nextBytes(arr)
        // Each byte, negative ones included, formats as two hex digits, so 16 bytes always give 32
        // characters.
        return arr.joinToString("") { "%02x".format(it) }
    }

    // Signs "deviceCode:timestamp:nonce" with the app secret
    private fun computeSign(deviceCode: String, timestamp: Long, nonce: String): String {
        val data = "$deviceCode:$timestamp:$nonce"
        return hmacSha256(data, SecurityConfig.appSecret)
    }

    companion object {
        fun hmacSha256(data: String, key: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256")
            mac.init(secretKey)
            // The 32-byte MAC comes out as 64 lowercase hex characters.
            return mac.doFinal(data.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
    }
}
