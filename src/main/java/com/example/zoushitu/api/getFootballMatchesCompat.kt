/*
 * Fetches the football match list for a client code through LotteryApi.sportGet on the IO
 * dispatcher.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.FootballResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 获取足球赛程。
 */
suspend fun getFootballMatchesCompat(clientCode: String): Response<FootballResponse> {
    return withContext(Dispatchers.IO) {
        // Like the basketball call, this sends only clientCode and no device code.
        LotteryApi.sportGet(
            "gateway/uniform/football/getMatchListV1.qry",
            linkedMapOf("clientCode" to clientCode),
            FootballResponse::class.java
        )
    }
}
