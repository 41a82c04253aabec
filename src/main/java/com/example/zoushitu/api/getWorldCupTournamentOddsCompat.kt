/*
 * Requests tournament calculator odds from the jc gateway through sportGet on the IO dispatcher,
 * and returns the Retrofit Response it produces as it is.
 */
package com.example.zoushitu.api

import com.example.zoushitu.data.WorldCupTournamentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

suspend fun LotteryApi.Companion.getWorldCupTournamentOddsCompat(
    poolCode: String,
    sportsCode: String,
    tournamentCode: String
): Response<WorldCupTournamentResponse> = withContext(Dispatchers.IO) {
    // tournamentCode is sent under the key "tCode", and poolCode and sportsCode keep their own
    // names.
    sportGet(
        path = "gateway/jc/tournament/getTournCalculatorV1.qry",
        query = linkedMapOf(
            "poolCode" to poolCode,
            "sportsCode" to sportsCode,
            "tCode" to tournamentCode
        ),
        clazz = WorldCupTournamentResponse::class.java
    )
}
