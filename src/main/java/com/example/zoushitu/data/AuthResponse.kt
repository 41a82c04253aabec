package com.example.zoushitu.data

// 响应数据类
data class AuthResponse(
    val success: Boolean,
    val is_first_install: Boolean? = null,
    val license: com.example.zoushitu.api.LicenseInfo,  // 授权信息
    val device_code: String,  // 设备码
    val message: String? = null,  // 消息
    val wechat_url: String  // 微信链接
)
