/*
 * Loads the PlData list that writeCachedPlData stored as JSON in the activity's private file
 * cache_<cacheKey>.json, returning null when opening, reading or parsing throws.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal fun readCachedPlData(
    activity: BaseLotteryActivity,
    cacheKey: String,
    gson: Gson
): List<PlData>? {
    // A missing file throws FileNotFoundException, so an absent cache gives null rather than a
    // crash.
    return try {
        val file = activity.openFileInput("cache_${cacheKey}.json")
        val json = file.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // The parameterized TypeToken keeps PlData as the element type, so Gson builds PlData
        // objects instead of generic maps.
        val type = TypeToken.getParameterized(
            MutableList::class.java,
            PlData::class.java
        ).type
        gson.fromJson<List<PlData>>(json, type)
    } catch (_: Exception) {
        null
    }
}
