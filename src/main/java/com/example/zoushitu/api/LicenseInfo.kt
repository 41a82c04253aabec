/*
 * Carries a license status, with nullable type, expiry time and days left.
 */
package com.example.zoushitu.api

data class LicenseInfo(
    val status: String,
    val type: String?,
    val expire_time: String?,
    val days_left: Int?
)
