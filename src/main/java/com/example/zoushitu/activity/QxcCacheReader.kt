/*
 * Loads a cached QxcData list from the app's internal file cache_<key>.json and parses it with
 * Gson; any exception while opening, reading or parsing yields null.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.QxcData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

fun readQxcCache(activity: BaseLotteryActivity, cacheKey: String, gson: Gson): List<QxcData>? {
    try {
        val fis = activity.openFileInput("cache_$cacheKey.json")
        val json = fis.bufferedReader().use { it.readText() }
        // The parameterized List<QxcData> type makes Gson build QxcData elements instead of
        // generic maps.
        val type = TypeToken.getParameterized(List::class.java, QxcData::class.java).type
        return gson.fromJson(json, type)
    } catch (e: Exception) {
        return null
    }
}
