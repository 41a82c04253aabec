/*
 * Reads a cached list of SSQData back from the activity's private file storage by parsing the
 * stored JSON with Gson.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.SSQData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class SsqCacheReader(
    private val activity: BaseLotteryActivity,
    private val cacheKey: String,
    private val gson: Gson
) {
    /**
     * Any exception, such as a missing file or malformed JSON, yields null instead of being
     * thrown.
     */
    fun read(): List<SSQData>? = try {
        activity.openFileInput("cache_$cacheKey.json").bufferedReader().use { it.readText() }
            .let {
                // The element type is supplied explicitly because List<SSQData>'s type argument is
                // erased at runtime.
                gson.fromJson<List<SSQData>>(
                    it,
                    TypeToken.getParameterized(List::class.java, SSQData::class.java).type
                )
            }
    } catch (e: Exception) { null }
}
