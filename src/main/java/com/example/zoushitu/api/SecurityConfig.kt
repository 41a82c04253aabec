/*
 * Supplies the request-signing key from a native library when loading and calling it both succeed,
 * else a fixed fallback string.
 */
package com.example.zoushitu.api

object SecurityConfig {
    private const val FALLBACK_APP_SECRET = "YOUR_APP_SECRET"

    @Volatile
    private var nativeLoaded = false

    external fun getAppSecretNative(): String

    const val SIGN_WINDOW_SECONDS = 300L

    /**
     * Runs once on first access, and any load failure just leaves nativeLoaded false.
     */
    init {
        nativeLoaded = try {
            System.loadLibrary("native-lib")
            true
        } catch (_: Throwable) {
            false
        }
    }

    // Uses the native secret when the library is available, otherwise the fallback
    val appSecret: String
        get() = if (!nativeLoaded) {
            FALLBACK_APP_SECRET
        } else {
            try {
                getAppSecretNative()
            } catch (_: Throwable) {
                FALLBACK_APP_SECRET
            }
        }
}
