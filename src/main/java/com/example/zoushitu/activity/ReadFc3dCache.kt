/*
 * Reads the FC3DData list cached in the private file cache_<cacheKey>.json through Gson, or
 * returns null.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.FC3DData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlin.io.readText

internal fun readFc3dCache(activity: BaseLotteryActivity, cacheKey: String, gson: Gson): List<FC3DData>? {
    // Any exception, such as a missing file or bad JSON, yields null.
    return try {
        activity.openFileInput("cache_${cacheKey}.json").bufferedReader().use { it.readText() }
            .let { json -> gson.fromJson<List<FC3DData>>(json, object : TypeToken<List<FC3DData>>() {}.type) }
    } catch (_: Exception) { null }
}
