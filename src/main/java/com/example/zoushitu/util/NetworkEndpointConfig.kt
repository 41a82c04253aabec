/*
 * Picks the server endpoints from the Android API level: API 19 and below use plain HTTP to a
 * fixed IP, and newer levels use HTTPS on the auth domain. When the zoushitu.api.url system
 * property is set, it overrides the API base URL and the crash-report URL. authCheckUrl follows
 * that override through apiBaseUrl. The display host, mode label and diagnostic summary still
 * follow only the API level.
 */
package com.example.zoushitu.util

import android.os.Build

object NetworkEndpointConfig {
    const val FIXED_IP = "203.0.113.10"
    const val AUTH_DOMAIN = "auth-host.example"

    private const val HTTPS_BASE_URL = "https://$AUTH_DOMAIN/"
    private const val LEGACY_HTTP_BASE_URL = "http://$FIXED_IP/"

    private const val HTTPS_CRASH_REPORT_URL = "https://$AUTH_DOMAIN/api/crash/report.php"
    private const val LEGACY_HTTP_CRASH_REPORT_URL = "http://$FIXED_IP/api/crash/report.php"

    // The system property zoushitu.api.url (e.g. http://127.0.0.1:8080/) points the app at another
    // server, such as the stand-in in stubs/.
    fun apiBaseUrl(sdkInt: Int = Build.VERSION.SDK_INT): String {
        // The property value is returned unchanged, so it needs a trailing slash for paths
        // appended by callers such as authCheckUrl to form valid URLs.
        System.getProperty("zoushitu.api.url")?.let { return it }
        return if (isLegacyMode(sdkInt)) LEGACY_HTTP_BASE_URL else HTTPS_BASE_URL
    }

    fun crashReportUrl(sdkInt: Int = Build.VERSION.SDK_INT): String {
        System.getProperty("zoushitu.api.url")?.let { return it + "api/crash/report.php" }
        return if (isLegacyMode(sdkInt)) LEGACY_HTTP_CRASH_REPORT_URL else HTTPS_CRASH_REPORT_URL
    }

    fun authDisplayHost(sdkInt: Int = Build.VERSION.SDK_INT): String {
        return if (isLegacyMode(sdkInt)) FIXED_IP else AUTH_DOMAIN
    }

    fun authCheckUrl(sdkInt: Int = Build.VERSION.SDK_INT): String {
        return apiBaseUrl(sdkInt) + "api/auth.php"
    }

    fun connectionModeLabel(sdkInt: Int = Build.VERSION.SDK_INT): String {
        return if (isLegacyMode(sdkInt)) {
            "低版本兼容模式（固定IP直连，无证书）"
        } else {
            "标准模式（HTTPS 域名）"
        }
    }

    fun diagnosticSummary(sdkInt: Int = Build.VERSION.SDK_INT): String {
        // Both branches show the auth-check URL. They differ only in how the fixed IP is labelled:
        // a direct-connect IP or the IP the domain is expected to resolve to.
        return if (isLegacyMode(sdkInt)) {
            "当前连接：${authCheckUrl(sdkInt)}；直连IP：$FIXED_IP"
        } else {
            "当前连接：${authCheckUrl(sdkInt)}；预期解析IP：$FIXED_IP"
        }
    }

    // Devices up to API 19 connect over plain HTTP to the fixed IP.
    fun isLegacyMode(sdkInt: Int = Build.VERSION.SDK_INT): Boolean {
        return sdkInt <= Build.VERSION_CODES.KITKAT
    }
}
