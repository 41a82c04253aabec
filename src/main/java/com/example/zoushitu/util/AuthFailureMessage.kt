/*
 * Turns authorization failures into Chinese messages for the user. fromErrorBody reads an HTTP
 * error body and passes the trimmed text to fromRawBody, which looks in the JSON for known error
 * codes or a message field. fromThrowable sorts a network exception by checking both the exception
 * and its deepest cause. Every message ends with NetworkEndpointConfig.diagnosticSummary(). For
 * throwables, the wording also changes with NetworkEndpointConfig.isLegacyMode().
 */
package com.example.zoushitu.util

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException

import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

import okhttp3.ResponseBody

import org.json.JSONObject

object AuthFailureMessage {

    fun fromErrorBody(errorBody: ResponseBody?): String {
        // A null body, or a read that throws, gives an empty string, and fromRawBody turns that
        // into the generic failure message. OkHttp's string() consumes the body, so the body
        // cannot be read again afterwards.
        val rawBody = errorBody?.runCatching { string().trim() }?.getOrNull().orEmpty()
        return fromRawBody(rawBody)
    }

    fun fromThrowable(t: Throwable): String {
        val root = t.rootCauseOf()
        // Both message layers are joined and lowercased, so the keyword checks in the TLS branch
        // match whether the wrapper or the cause carried the text.
        val mergedText = listOfNotNull(t.message, root.message)
            .joinToString(" | ")
            .lowercase()
        val legacyMode = NetworkEndpointConfig.isLegacyMode()
        val displayHost = NetworkEndpointConfig.authDisplayHost()
        val endpointDetail = NetworkEndpointConfig.diagnosticSummary()

        // Branches are tested from top to bottom, and the first match wins. For example, a
        // ConnectException whose message also contains "tls" gets the connect message, not the TLS
        // one.
        return when {
            t is SocketTimeoutException || root is SocketTimeoutException ->
                if (legacyMode) {
                    "低版本兼容模式连接授权地址 $displayHost 超时，请检查盒子网络。$endpointDetail"
                } else {
                    "连接授权域名 $displayHost 超时，请稍后重试。$endpointDetail"
                }

            t is UnknownHostException || root is UnknownHostException ->
                if (legacyMode) {
                    "低版本兼容模式不会依赖域名解析，但当前仍连接失败。$endpointDetail"
                } else {
                    "无法解析授权域名 $displayHost，请检查网络。$endpointDetail"
                }

            t is ConnectException || root is ConnectException ->
                if (legacyMode) {
                    "低版本兼容模式无法连接服务器，请检查盒子是否能访问固定IP。$endpointDetail"
                } else {
                    "无法连接到授权域名 $displayHost，请检查网络连接后重试。$endpointDetail"
                }

            // Any SSL or certificate exception type on either layer selects this branch. So does
            // any of these substrings in the merged text, which means a plain IOException whose
            // message mentions "hostname" also ends up here.
            t is SSLHandshakeException ||
                root is SSLHandshakeException ||
                t is SSLPeerUnverifiedException ||
                root is SSLPeerUnverifiedException ||
                t is CertPathValidatorException ||
                root is CertPathValidatorException ||
                t is SSLException ||
                root is SSLException ||
                mergedText.contains("certificate") ||
                mergedText.contains("trust anchor") ||
                mergedText.contains("hostname") ||
                mergedText.contains("peer not authenticated") ||
                mergedText.contains("pinning") ||
                mergedText.contains("handshake") ||
                mergedText.contains("tls") ->
                if (legacyMode) {
                    "低版本兼容模式本应绕过证书校验；若仍报 TLS/证书错误，请截图给技术处理。$endpointDetail"
                } else {
                    "连接授权域名 $displayHost 时发生 HTTPS/TLS 证书校验异常，请稍后重试。$endpointDetail"
                }

            else -> {
                // Anonymous classes have a blank simpleName, so ifBlank puts "UnknownError" in the
                // parentheses.
                val exceptionName = (root.javaClass.simpleName ?: t.javaClass.simpleName)
                    .ifBlank { "UnknownError" }
                // The root cause's message is preferred over the outer one, and the first
                // non-blank one is used. It is cut to 120 characters, and newlines are flattened
                // so the text stays on one line.
                val exceptionDetail = listOfNotNull(root.message, t.message)
                    .firstOrNull { it.isNotBlank() }
                    ?.take(120)
                    ?.replace('\n', ' ')
                    .orEmpty()
                val base = if (legacyMode) {
                    "低版本兼容模式连接失败，请检查固定IP链路"
                } else {
                    "连接授权域名 $displayHost 失败，请检查网络连接后重试"
                }
                // With no usable detail, only the class name is shown, e.g. "（IOException）".
                if (exceptionDetail.isBlank()) {
                    "$base（$exceptionName）。$endpointDetail"
                } else {
                    "$base（$exceptionName: $exceptionDetail）。$endpointDetail"
                }
            }
        }
    }

    fun fromRawBody(body: String?): String {
        val displayHost = NetworkEndpointConfig.authDisplayHost()
        val endpointDetail = NetworkEndpointConfig.diagnosticSummary()
        // Null, empty or whitespace-only bodies never reach JSON parsing.
        if (body.isNullOrBlank()) {
            return "连接授权地址 $displayHost 失败，请稍后重试。$endpointDetail"
        }

        // A body that is not valid JSON throws inside runCatching, and getOrDefault returns the
        // generic failure message.
        return runCatching {
            val json = JSONObject(body)
            // optString returns "" for a missing key, so a body without an error field falls
            // through to the message check.
            when (json.optString("error")) {
                "TIMESTAMP_EXPIRED" -> return@runCatching "设备时间不正确，请在系统设置中开启自动日期和时间后重试。$endpointDetail"
                "BAD_SIGN" -> return@runCatching "当前安装包签名校验失败，请升级到最新安装包后重试。$endpointDetail"
                "MISSING_SIGN" -> return@runCatching "当前安装包签名请求异常，请升级到最新安装包后重试。$endpointDetail"
            }
            val message = json.optString("message")
                .takeIf { it.isNotBlank() }
            // A non-blank message field is shown as the server sent it, with the endpoint detail
            // appended.
            message?.let { "$it。$endpointDetail" } ?: "连接授权地址 $displayHost 失败，请稍后重试。$endpointDetail"
        }.getOrDefault("连接授权地址 $displayHost 失败，请稍后重试。$endpointDetail")
    }

    /**
     * Returns the last throwable in the cause chain, or the receiver itself when it has no cause.
     * For example, an IOException wrapping an SSLHandshakeException yields the handshake
     * exception.
     */
    private fun Throwable.rootCauseOf(): Throwable {
        var current: Throwable = this
        val visited = HashSet<Throwable>()
        while (current.cause != null) {
            val cause = current.cause!!
            // Stop on a cause chain that loops back on itself
            if (!visited.add(cause)) {
                break
            }
            current = cause
        }
        return current
    }
}
