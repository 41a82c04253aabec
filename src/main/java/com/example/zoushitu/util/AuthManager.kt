/*
 * Stores license fields in the private SharedPreferences file "auth_pref" and reads them back.
 * Both save methods write the same four keys, so whichever runs last wins. getLocalLicense
 * rebuilds a LicenseInfo only when both type and status exist, and clearLicense removes every key
 * in the file.
 */
package com.example.zoushitu.util

import android.content.Context

import com.example.zoushitu.api.LicenseInfo
import com.example.zoushitu.data.AuthResponse

/**
 * 本地授权辅助类，只做 SharedPreferences 读写。
 */
object AuthManager {
    private const val PREF_NAME = "auth_pref"
    private const val KEY_LICENSE_TYPE = "license_type"
    private const val KEY_LICENSE_STATUS = "license_status"
    private const val KEY_EXPIRE_TIME = "expire_time"
    private const val KEY_DAYS_LEFT = "days_left"

    fun saveLicense(context: Context, response: AuthResponse) {
        val editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(KEY_LICENSE_TYPE, response.license.type)
        editor.putString(KEY_LICENSE_STATUS, response.license.status)
        editor.putString(KEY_EXPIRE_TIME, response.license.expire_time)
        // A null days_left is stored as 0, so a read cannot tell an unknown count from zero days.
        editor.putInt(KEY_DAYS_LEFT, response.license.days_left ?: 0)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getLocalLicense in the same process sees the new values.
        editor.apply()
    }

    fun saveLicenseFromTrial(context: Context, license: LicenseInfo, deviceCode: String) {
        val editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(KEY_LICENSE_TYPE, license.type)
        editor.putString(KEY_LICENSE_STATUS, license.status)
        editor.putString(KEY_EXPIRE_TIME, license.expire_time)
        editor.putInt(KEY_DAYS_LEFT, license.days_left ?: 0)
        editor.apply()
    }

    fun getLocalLicense(context: Context): LicenseInfo? {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing type or status returns null. expire_time may come back null, and days_left
        // defaults to 0.
        val type = prefs.getString(KEY_LICENSE_TYPE, null) ?: return null
        val status = prefs.getString(KEY_LICENSE_STATUS, null) ?: return null
        val expire = prefs.getString(KEY_EXPIRE_TIME, null)
        val days = prefs.getInt(KEY_DAYS_LEFT, 0)
        return LicenseInfo(status = status, type = type, expire_time = expire, days_left = days)
    }

    fun clearLicense(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
