package com.example.zoushitu.data

/**
 * 配置会话响应
 */
data class ConfigSessionResponse(
    val code: Int,
    val session_id: String?,
    val config_url: String?,
    val expires_in: Int?,
    val message: String? = null
)
