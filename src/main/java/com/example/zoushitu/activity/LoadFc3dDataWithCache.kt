package com.example.zoushitu.activity

import android.widget.Toast

import com.example.zoushitu.BaseLotteryActivity
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows cached data first, then fetches fresh data, stores it and shows it if it changed
internal suspend fun loadFc3dDataWithCache(baseActivity: BaseLotteryActivity, cacheKey: String, fc3dActivity: FC3DStyle5Activity) {
    val gson = Gson()
    val cached = withContext(Dispatchers.IO) { readFc3dCache(baseActivity, cacheKey, gson) }
    if (cached != null) showFc3dData(fc3dActivity, cached)
    // A failed fetch reports an error only when no cached data was shown; otherwise the cached
    // view stays.
    try {
        val fresh = withContext(Dispatchers.IO) { fetchFc3dList(fc3dActivity) }
        withContext(Dispatchers.IO) { writeFc3dCache(baseActivity, cacheKey, gson, fresh) }
        // Redraws only when the fetched list differs from the cached one by List equality.
        if (fresh != cached) showFc3dData(fc3dActivity, fresh!!)
    } catch (_: Exception) { if (cached == null) { fc3dActivity.hideLoading(); Toast.makeText(fc3dActivity, "网络错误，请检查连接", Toast.LENGTH_LONG).show() } }
}
