/*
 * Fetches the basketball match list for a client code through LotteryApi.sportGet on the IO
 * dispatcher.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.BasketballResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 获取篮球赛程。
 */
suspend fun getBasketballMatchesCompat(clientCode: String): Response<BasketballResponse> {
    return withContext(Dispatchers.IO) {
        // Unlike the legacy calls, this one sends no device code; the only field is clientCode.
        LotteryApi.sportGet(
            "gateway/uniform/basketball/getMatchListV1.qry",
            linkedMapOf("clientCode" to clientCode),
            BasketballResponse::class.java
        )
    }
}
