package com.example.zoushitu.activity

import android.content.Context
import com.example.zoushitu.BaseLotteryActivity
import com.example.zoushitu.data.PlData
import com.google.gson.Gson

private suspend fun BaseLotteryActivity.saveCachedList(cacheKey: String, gson: Gson, fresh: List<PlData>) {
    // MODE_PRIVATE replaces the whole file; its name must match readCachedList.
    openFileOutput("cache_$cacheKey.json", Context.MODE_PRIVATE).bufferedWriter().use { it.write(gson.toJson(fresh)) }
}
