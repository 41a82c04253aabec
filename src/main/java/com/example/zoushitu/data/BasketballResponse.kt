package com.example.zoushitu.data

// 顶层响应数据类
data class BasketballResponse(
    val success: Boolean,
    val errorMessage: String?,
    val value: BasketballValue?
)
