/*
 * Result of a trial request, in which only success cannot be null.
 */
package com.example.zoushitu.api

data class TrialResponse(
    val success: Boolean,
    val message: String?,
    val license: LicenseInfo?,
    val device_code: String?,
)
