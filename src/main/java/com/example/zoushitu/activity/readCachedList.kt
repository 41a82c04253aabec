package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A missing file or malformed JSON yields null instead of throwing.
 */
private suspend fun BaseLotteryActivity.readCachedList(cacheKey: String, gson: Gson): List<PlData>? {
    return try {
        val json = openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
        val type = TypeToken.getParameterized(List::class.java, PlData::class.java).type
        gson.fromJson<List<PlData>>(json, type)
    } catch (_: Exception) { null }
}
