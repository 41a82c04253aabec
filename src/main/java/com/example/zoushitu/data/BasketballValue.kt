/*
 * Groups basketball match groups with a total count and optional update time.
 */
package com.example.zoushitu.data

data class BasketballValue(
    val matchInfoList: List<BasketballMatchGroup>,
    val totalCount: Int,
    val lastUpdateTime: String?
)
