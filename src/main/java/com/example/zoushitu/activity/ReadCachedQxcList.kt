/*
 * Loads a cached QxcData list from the file cache_<cacheKey>.json, opened through the activity's
 * openFileInput, and returns null if opening, reading or parsing throws.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.QxcData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal fun readCachedQxcList(activity: BaseLotteryActivity, cacheKey: String, gson: Gson): List<QxcData>? {
    return try {
        val fileInputStream = activity.openFileInput("cache_$cacheKey.json")
        // use closes the stream after the whole file is read as text.
        val jsonString = fileInputStream.bufferedReader().use { it.readText() }

        // Builds the parameterized List<QxcData> type so that Gson can deserialize the generic
        // list.
        val type = TypeToken.getParameterized(List::class.java, QxcData::class.java).type
        gson.fromJson(jsonString, type)
    } catch (e: Exception) {
        null  // 文件不存在、读取或解析失败
    }
}
