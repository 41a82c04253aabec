/*
 * Asks the legacy auth endpoint to activate a trial for one device, running the request on the IO
 * dispatcher.
 */
package com.example.zoushitu.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 激活试用。
 */
suspend fun activateTrialCompat(deviceCode: String): Response<TrialResponse> {
    return withContext(Dispatchers.IO) {
        // The device code goes both into the query map and into legacyGet's last argument.
        LotteryApi.legacyGet(
            "api/auth.php",
            linkedMapOf(
                "action" to "activate_trial",
                "device_code" to deviceCode
            ),
            TrialResponse::class.java,
            deviceCode
        )
    }
}
