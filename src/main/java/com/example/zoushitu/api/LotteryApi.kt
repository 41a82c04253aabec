/*
 * Declares the Retrofit endpoints for config-session sync, authorization, lottery draw history and
 * sports-match data, and its companion picks, for each call, between a Retrofit client and a
 * hand-built HttpURLConnection request. Each lottery and auth *Compat wrapper checks
 * NetworkEndpointConfig.isLegacyMode(): in legacy mode it builds the URL or form itself, adds HMAC
 * signing headers and parses with the shared Gson; otherwise it calls the cached service or
 * pollService, whose OkHttp client carries the RequestSigningInterceptor. Sports and World Cup
 * wrappers always use the connection path against a separate gateway base URL. init should run
 * before the first Retrofit call, because clients built while signingInterceptor is null send
 * unsigned requests.
 */
package com.example.zoushitu.api

import android.util.Log

import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.data.BasketballResponse
import com.example.zoushitu.data.ConfigSessionResponse
import com.example.zoushitu.data.DltData
import com.example.zoushitu.data.FC3DData
import com.example.zoushitu.data.FootballResponse
import com.example.zoushitu.data.GoalsData
import com.example.zoushitu.data.KL8Data
import com.example.zoushitu.data.PlData
import com.example.zoushitu.data.PollResponse
import com.example.zoushitu.data.QLCData
import com.example.zoushitu.data.QxcData
import com.example.zoushitu.data.SSQData
import com.example.zoushitu.data.WorldCupTournamentResponse
import com.example.zoushitu.util.NetworkEndpointConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 网络接口：
 * - 主业务使用签名接口（签名由 RequestSigningInterceptor 自动添加）
 * - 旧设备模式下改用 HttpURLConnection 直连，并手动附加签名头
 */
interface LotteryApi {

    // ==================== 配置项同步接口 ====================

    @retrofit2.http.FormUrlEncoded
    @retrofit2.http.POST("session/create.php")
    suspend fun createConfigSession(
        @retrofit2.http.Field("device_code") deviceCode: String,
        @retrofit2.http.Field("app_version") appVersion: String,
        @retrofit2.http.Field("app_version_code") appVersionCode: Long
    ): ConfigSessionResponse

    /**
     * Reached through pollService, whose read timeout is 35 seconds instead of the 15 seconds of
     * service. This matches the 35_000 ms timeout that pollConfigSessionCompat passes on the
     * legacy path.
     */
    @retrofit2.http.GET("session/poll.php")
    suspend fun pollConfigSession(
        @retrofit2.http.Query("session_id") sessionId: String,
        @retrofit2.http.Query("device_code") deviceCode: String,
        @retrofit2.http.Query("app_version") appVersion: String,
        @retrofit2.http.Query("app_version_code") appVersionCode: Long
    ): PollResponse

    // ==================== 授权接口 ====================

    @GET("api/auth.php")
    suspend fun checkAuth(
        @Query("device_code") deviceCode: String,
        @Query("device_model") deviceModel: String,
        @Query("android_version") androidVersion: String,
        @Query("app_version") appVersion: String
    ): Response<AuthResponse>

    /**
     * Uses the same auth.php path as checkAuth and differs only by the action query value. Because
     * action comes first and has a default, callers must pass deviceCode by name, as
     * activateTrialCompat does.
     */
    @GET("api/auth.php")
    suspend fun activateTrial(
        @Query("action") action: String = "activate_trial",
        @Query("device_code") deviceCode: String
    ): Response<TrialResponse>

    // ==================== 中国体彩大乐透 ====================

    @GET("api/lottery.php")
    suspend fun getDlt(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "dlt",
        @Query("limit") limit: Int = 50
    ): LotteryResponse<DltData>

    // ==================== 中国福彩3D ====================

    @GET("api/fucai.php")
    suspend fun getFC3D(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "fc3d",
        @Query("limit") limit: Int = 50
    ): Response<LotteryResponse<FC3DData>>

    // ==================== 体彩排列三/五 ====================

    @GET("api/lottery.php")
    suspend fun getPl(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "pl",
        @Query("limit") limit: Int = 50
    ): LotteryResponse<PlData>

    // ==================== 体彩七星彩 ====================

    @GET("api/lottery.php")
    suspend fun getQxc(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "qxc",
        @Query("limit") limit: Int = 50
    ): LotteryResponse<QxcData>

    // ==================== 中国福彩双色球 ====================

    @GET("api/fucai.php")
    suspend fun getSSQ(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "ssq",
        @Query("limit") limit: Int = 50
    ): Response<LotteryResponse<SSQData>>

    // ==================== 中国福彩七乐彩 ====================

    @GET("api/fucai.php")
    suspend fun getQLC(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "qlc",
        @Query("limit") limit: Int = 50
    ): Response<LotteryResponse<QLCData>>

    // ==================== 中国福彩快乐8 ====================

    @GET("api/fucai.php")
    suspend fun getKL8(
        @Query("device_code") deviceCode: String,
        @Query("type") type: String = "kl8",
        @Query("limit") limit: Int = 50
    ): Response<LotteryResponse<KL8Data>>

    // ==================== 足彩进球数 ====================

    @GET("api/goals.php")
    suspend fun getGoals(
        @Query("device_code") deviceCode: String,
        @Query("limit") limit: Int = 60
    ): LotteryResponse<GoalsData>

    // ==================== 竞彩足球/篮球 ====================

    @GET("gateway/uniform/football/getMatchListV1.qry")
    suspend fun getFootballMatches(
        @Query("clientCode") clientCode: String = "3001"
    ): Response<FootballResponse>

    /**
     * The relative path resolves against the base URL of whichever Retrofit instance runs it.
     * createSport builds instances on SPORT_BASE_URL, while the *Compat sports wrappers skip
     * Retrofit and go through sportGet.
     */
    @GET("gateway/uniform/basketball/getMatchListV1.qry")
    suspend fun getBasketballMatches(
        @Query("clientCode") clientCode: String = "3001"
    ): Response<BasketballResponse>

    // ==================== 世界杯数据 ====================

    @GET("gateway/jc/tournament/getTournCalculatorV1.qry")
    suspend fun getWorldCupTournamentOdds(
        @Query("poolCode") poolCode: String,
        @Query("sportsCode") sportsCode: String = "",
        @Query("tCode") tournamentCode: String = ""
    ): Response<WorldCupTournamentResponse>

    /**
     * Holds the cached Retrofit clients, the signing interceptor, the shared Gson and every helper
     * for the legacy and sports connection paths. All state here is process-wide.
     */
    companion object {
        private const val TAG = "LotteryApi"
        // 主接口与轮询接口的 Retrofit 实例，init 时重置
        @Volatile
        private var _service: LotteryApi? = null
        // Kept apart from _service because polling needs a longer read timeout. @Volatile makes a
        // reset by init visible to other threads, but the getters check and assign without a lock,
        // so two first callers can each build a client and the last write is kept.
        @Volatile
        private var _pollService: LotteryApi? = null
        // Null means createSignedClient adds no interceptor, so Retrofit requests go out without
        // signing headers. Only init assigns this field.
        @Volatile
        private var signingInterceptor: RequestSigningInterceptor? = null

        // Chooses the interceptor for later clients, then drops both cached services so that the
        // next access to service or pollService rebuilds them with the new interceptor and the
        // current apiBaseUrl(). Calling init again with another device code replaces the
        // interceptor for every client built afterwards.
        fun init(deviceCode: String) {
            signingInterceptor = if (NetworkEndpointConfig.isLegacyMode()) {
                Log.w(TAG, "${NetworkEndpointConfig.connectionModeLabel()}：跳过 RequestSigningInterceptor 初始化，避免旧设备在签名链路类初始化时崩溃")
                null
            } else {
                // Catching Throwable also covers Errors such as class-initialization failures, so
                // any failure leaves an unsigned client instead of ending the process.
                try {
                    RequestSigningInterceptor(deviceCode)
                } catch (t: Throwable) {
                    Log.w(TAG, "RequestSigningInterceptor 初始化失败，回退为无签名客户端: ${t.javaClass.simpleName}: ${t.message}")
                    null
                }
            }
            // The interceptor is assigned before the caches are cleared, so a rebuild triggered
            // after this point picks up the new value.
            _service = null
            _pollService = null
        }

        // Both branches yield Response<AuthResponse>. On the legacy path a non-2xx status becomes
        // Response.error and is not thrown, which is how Retrofit treats a Response return type.
        // The legacy branch moves to Dispatchers.IO because HttpURLConnection blocks the calling
        // thread.
        suspend fun checkAuthCompat(deviceCode: String, deviceModel: String, androidVersion: String, appVersion: String) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGet(
                    "api/auth.php",
                    mapOf(
                        "device_code" to deviceCode,
                        "device_model" to deviceModel,
                        "android_version" to androidVersion,
                        "app_version" to appVersion
                    ),
                    AuthResponse::class.java,
                    deviceCode
                )
            }
            else service.checkAuth(deviceCode, deviceModel, androidVersion, appVersion)

        // Same shape as checkAuthCompat, with action fixed to "activate_trial". Both paths return
        // Response<TrialResponse> and carry HTTP errors in it.
        suspend fun activateTrialCompat(deviceCode: String) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGet(
                    "api/auth.php",
                    mapOf("action" to "activate_trial", "device_code" to deviceCode),
                    TrialResponse::class.java,
                    deviceCode
                )
            }
            else service.activateTrial(deviceCode = deviceCode)

        // The legacy path sends a form-encoded POST, so appVersionCode is turned into a string for
        // the form map. Both paths return the body directly: a non-2xx status throws, as
        // IllegalStateException "HTTP <status>: <body>" on the legacy path and as Retrofit's
        // HttpException otherwise.
        suspend fun createConfigSessionCompat(deviceCode: String, appVersion: String, appVersionCode: Long) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyPostTyped<ConfigSessionResponse>(
                    "session/create.php",
                    mapOf(
                        "device_code" to deviceCode,
                        "app_version" to appVersion,
                        "app_version_code" to appVersionCode.toString()
                    ),
                    deviceCode
                )
            }
            else service.createConfigSession(deviceCode, appVersion, appVersionCode)

        // Passes a 35_000 ms read timeout to the legacy request, matching the 35 s read timeout of
        // pollService on the Retrofit path.
        suspend fun pollConfigSessionCompat(sessionId: String, deviceCode: String, appVersion: String, appVersionCode: Long) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<PollResponse>(
                    "session/poll.php",
                    mapOf(
                        "session_id" to sessionId,
                        "device_code" to deviceCode,
                        "app_version" to appVersion,
                        "app_version_code" to appVersionCode.toString()
                    ),
                    deviceCode,
                    35_000
                )
            }
            else pollService.pollConfigSession(sessionId, deviceCode, appVersion, appVersionCode)

        // Returns the body directly on both paths, so an HTTP error surfaces as an exception and
        // not as a value.
        suspend fun getDltCompat(deviceCode: String, limit: Int = 50) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<DltData>>(
                    "api/lottery.php",
                    mapOf("device_code" to deviceCode, "type" to "dlt", "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getDlt(deviceCode = deviceCode, limit = limit)

        // Same as getDltCompat apart from the fixed type "qxc". Both use api/lottery.php.
        suspend fun getQxcCompat(deviceCode: String, limit: Int = 50) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<QxcData>>(
                    "api/lottery.php",
                    mapOf("device_code" to deviceCode, "type" to "qxc", "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getQxc(deviceCode = deviceCode, limit = limit)

        // type is passed straight through on both paths with "pl" as the default, so one method
        // serves every type value that api/lottery.php accepts for this data class.
        suspend fun getPlCompat(deviceCode: String, type: String = "pl", limit: Int = 50) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<PlData>>(
                    "api/lottery.php",
                    mapOf("device_code" to deviceCode, "type" to type, "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getPl(deviceCode, type, limit)

        // The return type is declared because the Retrofit method returns Response; requireBody
        // unwraps it so that both branches give a bare LotteryResponse<SSQData>.
        suspend fun getSSQCompat(deviceCode: String, limit: Int = 50): LotteryResponse<SSQData> =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<SSQData>>(
                    "api/fucai.php",
                    mapOf("device_code" to deviceCode, "type" to "ssq", "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getSSQ(deviceCode, "ssq", limit).requireBody("ssq")

        // type is used both as the query value and as the requireBody label, so a failure message
        // names the type that was asked for, e.g. "fc3d".
        suspend fun getFC3DCompat(deviceCode: String, type: String = "fc3d", limit: Int = 50): LotteryResponse<FC3DData> =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<FC3DData>>(
                    "api/fucai.php",
                    mapOf("device_code" to deviceCode, "type" to type, "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getFC3D(deviceCode, type, limit).requireBody(type)

        // Same unwrapping as getFC3DCompat. A non-2xx status or a null body throws instead of
        // returning.
        suspend fun getQLCCompat(deviceCode: String, type: String = "qlc", limit: Int = 50): LotteryResponse<QLCData> =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<QLCData>>(
                    "api/fucai.php",
                    mapOf("device_code" to deviceCode, "type" to type, "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getQLC(deviceCode, type, limit).requireBody(type)

        // Same pattern for api/fucai.php. The legacy path throws on non-2xx inside legacyGetTyped,
        // and the Retrofit path throws in requireBody.
        suspend fun getKL8Compat(deviceCode: String, type: String = "kl8", limit: Int = 50): LotteryResponse<KL8Data> =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<KL8Data>>(
                    "api/fucai.php",
                    mapOf("device_code" to deviceCode, "type" to type, "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getKL8(deviceCode, type, limit).requireBody(type)

        // Default limit is 60, not 50, and no type parameter is sent, so the query has only
        // device_code and limit.
        suspend fun getGoalsCompat(deviceCode: String, limit: Int = 60) =
            if (NetworkEndpointConfig.isLegacyMode()) withContext(Dispatchers.IO) {
                legacyGetTyped<LotteryResponse<GoalsData>>(
                    "api/goals.php",
                    mapOf("device_code" to deviceCode, "limit" to limit.toString()),
                    deviceCode
                )
            }
            else service.getGoals(deviceCode, limit)

        // Does not check legacy mode: it always goes through sportGet on Dispatchers.IO, with no
        // signing headers and no OkHttp client. HTTP errors come back inside the Response.
        suspend fun getFootballMatchesCompat(clientCode: String = "3001"): Response<FootballResponse> =
            withContext(Dispatchers.IO) {
                sportGet(
                    "gateway/uniform/football/getMatchListV1.qry",
                    mapOf("clientCode" to clientCode),
                    FootballResponse::class.java
                )
            }

        // Same as getFootballMatchesCompat apart from the path, and it also passes clientCode
        // "3001" by default.
        suspend fun getBasketballMatchesCompat(clientCode: String = "3001"): Response<BasketballResponse> =
            withContext(Dispatchers.IO) {
                sportGet(
                    "gateway/uniform/basketball/getMatchListV1.qry",
                    mapOf("clientCode" to clientCode),
                    BasketballResponse::class.java
                )
            }

        // Only fixes poolCode; sportsCode and tCode keep their empty defaults.
        suspend fun getWorldCupChampionOddsCompat(): Response<WorldCupTournamentResponse> =
            getWorldCupTournamentOddsCompat("CHP")

        suspend fun getWorldCupFinalOddsCompat(): Response<WorldCupTournamentResponse> =
            getWorldCupTournamentOddsCompat("FNL")

        // Blank values are still sent, because buildSportUrl drops no entries. For example,
        // poolCode "FNL" with the defaults gives the query poolCode=FNL&sportsCode=&tCode=.
        suspend fun getWorldCupTournamentOddsCompat(
            poolCode: String,
            sportsCode: String = "",
            tournamentCode: String = ""
        ): Response<WorldCupTournamentResponse> =
            withContext(Dispatchers.IO) {
                sportGet(
                    "gateway/jc/tournament/getTournCalculatorV1.qry",
                    mapOf("poolCode" to poolCode, "sportsCode" to sportsCode, "tCode" to tournamentCode),
                    WorldCupTournamentResponse::class.java
                )
            }

        // Reads apiBaseUrl() once, when the client is built, so a later base-URL change applies
        // only after init clears the cache. Retrofit rejects a base URL that does not end in '/',
        // so apiBaseUrl() must supply one.
        private fun createSigned(readTimeoutSec: Long): LotteryApi {
            val client = createSignedClient(readTimeoutSec)
            val baseUrl = NetworkEndpointConfig.apiBaseUrl()
            Log.i(TAG, "${NetworkEndpointConfig.connectionModeLabel()} -> $baseUrl")
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LotteryApi::class.java)
        }

        // Connect and write timeouts are fixed at 10 s; only the read timeout varies (15 for
        // service, 35 for pollService).
        private fun createSignedClient(readTimeoutSec: Long): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
            // Added before build(), so the interceptor wraps every request made by this client.
            // When it is null the client carries no signing step.
            signingInterceptor?.let { builder.addInterceptor(it) }

            // Both branches only log; the client is built the same way in either mode.
            if (NetworkEndpointConfig.isLegacyMode()) {
                Log.w(TAG, "${NetworkEndpointConfig.connectionModeLabel()}：主接口改走 ${NetworkEndpointConfig.apiBaseUrl()}，禁用CertificatePinner")
            } else {
                Log.i(TAG, "")
            }

            return builder.build()
        }

        // Built on first access with a 15 s read timeout, and rebuilt after init sets _service to
        // null.
        val service: LotteryApi
            get() = _service ?: createSigned(15).also { _service = it }
        val pollService: LotteryApi
            get() = _pollService ?: createSigned(35).also { _pollService = it }

        // Content type for the synthetic error bodies that legacyGet and sportGet wrap in
        // Response.error.
        private val JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8")
        // Shared by every connection-path parser in this file. A Gson instance can be used from
        // several threads at once.
        internal val gson = Gson()
        // Used as-is by createSport. buildSportUrl uses it only when the zoushitu.gateway.url
        // system property is unset.
        private const val SPORT_BASE_URL = "https://webapi.sporttery.cn/"

        // Each property builds its own client on first access, both against SPORT_BASE_URL. The
        // system-property override in buildSportUrl does not apply to them.
        val footballService: LotteryApi by lazy { createSport() }
        val basketballService: LotteryApi by lazy { createSport() }

        // Timeouts are 60 s with no interceptor, so requests from these clients carry no signing
        // headers.
        private fun createSport(): LotteryApi {
            val okHttp = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
            return Retrofit.Builder()
                .baseUrl(SPORT_BASE_URL)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LotteryApi::class.java)
        }

        // Throws IllegalStateException through error() when the status is outside 2xx, or when the
        // body is null even though the status succeeded. Otherwise it returns the parsed body.
        private fun <T> Response<T>.requireBody(label: String): T {
            if (!isSuccessful) error(label + "" + code())
            return body() ?: error(label + "")
        }

        // Has to be inline so that T is reified. TypeToken can then capture a full generic type
        // such as LotteryResponse<DltData>, which a plain Class cannot express.
        private inline fun <reified T> legacyGetTyped(
            path: String,
            query: Map<String, String>,
            signedDeviceCode: String? = null,
            readTimeoutMs: Int = 15_000
        ): T {
            val connection = openLegacyConnection(path, query, signedDeviceCode, readTimeoutMs)
            try {
                // Reading responseCode is what sends the GET. A network failure throws IOException
                // here, and the exception propagates after finally disconnects.
                val status = connection.responseCode
                val body = readResponseBody(connection, status)
                // Any status outside 200..299, including 3xx, is treated as a failure. A blank
                // error body is shown as "{}" in the message.
                if (status !in 200..299) {
                    error("HTTP $status: ${body.ifBlank { "{}" }}")
                }
                // The anonymous subclass is created at each inlined call site, so its generic
                // superclass records the caller's concrete T.
                val type = object : TypeToken<T>() {}.type
                return gson.fromJson(body, type)
            } finally {
                // Runs on success, on an HTTP error and on a parse exception alike, so the
                // connection is released on every outcome.
                connection.disconnect()
            }
        }

        // Mirrors legacyGetTyped, except that the form body is already written when
        // openLegacyPostConnection returns, and the read timeout stays at that function's fixed 15
        // s.
        private inline fun <reified T> legacyPostTyped(
            path: String,
            form: Map<String, String>,
            signedDeviceCode: String? = null
        ): T {
            val connection = openLegacyPostConnection(path, form, signedDeviceCode)
            try {
                val status = connection.responseCode
                val body = readResponseBody(connection, status)
                if (status !in 200..299) {
                    error("HTTP $status: ${body.ifBlank { "{}" }}")
                }
                val type = object : TypeToken<T>() {}.type
                return gson.fromJson(body, type)
            } finally {
                connection.disconnect()
            }
        }

        // Sets headers and timeouts but does not connect; the request is sent when the caller
        // first reads responseCode. Signing headers are added only when a device code is given,
        // and every legacy caller in this file passes one.
        internal fun openLegacyConnection(
            path: String,
            query: Map<String, String>,
            signedDeviceCode: String? = null,
            readTimeoutMs: Int = 15_000
        ): HttpURLConnection {
            val url = buildLegacyUrl(path, query)
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = readTimeoutMs
                useCaches = false
                doInput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                // Signing runs while the connection is configured, so the timestamp reflects when
                // it was opened, not when it was sent.
                if (signedDeviceCode != null) attachLegacySignHeaders(this, signedDeviceCode)
            }
            return connection
        }

        // Returns a connection whose form body has already been written, so the caller only reads
        // the status and the response.
        internal fun openLegacyPostConnection(
            path: String,
            form: Map<String, String>,
            signedDeviceCode: String? = null
        ): HttpURLConnection {
            // Trimming both sides guarantees exactly one slash at the join: base "h/api/" and path
            // "/session/create.php" give "h/api/session/create.php".
            val base = NetworkEndpointConfig.apiBaseUrl().trimEnd('/')
            val endpoint = path.trimStart('/')
            // Keys and values are form-encoded with URLEncoder, so "a b&c" is sent as "a+b%26c".
            // Entries keep the map's iteration order.
            val body = form.entries.joinToString("&") { (k, v) -> "${urlEncode(k)}=${urlEncode(v)}" }
            val connection = (URL("$base/$endpoint").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                useCaches = false
                doInput = true
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // Every request property is set before outputStream is touched. HttpURLConnection
                // rejects header changes once it has connected.
                if (signedDeviceCode != null) attachLegacySignHeaders(this, signedDeviceCode)
            }
            // Opening the output stream connects and sends the headers. use() closes the writer,
            // which finishes the body before the caller reads responseCode.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer -> writer.write(body) }
            return connection
        }

        // Joins base and path the same way as openLegacyPostConnection and appends the encoded
        // query. An empty map adds no '?'.
        private fun buildLegacyUrl(path: String, query: Map<String, String>): String {
            val base = NetworkEndpointConfig.apiBaseUrl().trimEnd('/')
            val endpoint = path.trimStart('/')
            val queryString = query.entries.joinToString("&") { (k, v) ->
                "${urlEncode(k)}=${urlEncode(v)}"
            }
            return if (queryString.isBlank()) "$base/$endpoint" else "$base/$endpoint?$queryString"
        }

        // 旧设备模式下手动附加的签名头（HMAC-SHA256）
        private fun attachLegacySignHeaders(connection: HttpURLConnection, deviceCode: String) {
            // Unix time in seconds. The same value feeds the nonce, the signed string and
            // X-Timestamp, so the header and the signature always agree.
            val timestamp = System.currentTimeMillis() / 1000
            val nonce = buildLegacyNonce(deviceCode, timestamp)
            val sign = computeLegacySign(deviceCode, timestamp, nonce)
            connection.setRequestProperty("X-Timestamp", timestamp.toString())
            connection.setRequestProperty("X-Nonce", nonce)
            connection.setRequestProperty("X-Sign", sign)
            // The device code sent here is the first field of the string that computeLegacySign
            // signs.
            connection.setRequestProperty("X-Device", deviceCode)
        }

        // Concatenates the seconds timestamp in hex, the current milliseconds in hex, and the last
        // 8 characters of the device code, left-padded with '0'. Example: timestamp 255 gives
        // "ff", millis 255000 gives "3e418", and device code "ABCDEFGHIJ" gives "CDEFGHIJ". The
        // 15-character "ff3e418CDEFGHIJ" is then padded to 32 characters with 17 leading zeros.
        private fun buildLegacyNonce(deviceCode: String, timestamp: Long): String {
            val suffix = deviceCode.takeLast(8).padStart(8, '0')
            val raw = java.lang.Long.toHexString(timestamp) +
                java.lang.Long.toHexString(System.currentTimeMillis()) +
                suffix
            // toHexString never emits '-', so the replace only affects dashes coming from the
            // device-code suffix. takeLast(32) keeps the rightmost characters, so if raw grows
            // past 32 the leading timestamp hex is dropped first.
            return raw.replace('-', '0').takeLast(32).padStart(32, '0')
        }

        // HMAC-SHA256 over "deviceCode:timestamp:nonce", keyed with the UTF-8 bytes of
        // SecurityConfig.appSecret. The 32-byte result becomes 64 lowercase hex characters,
        // because %02x formats each signed Byte as its unsigned two-digit value (e.g. -1 becomes
        // "ff").
        private fun computeLegacySign(deviceCode: String, timestamp: Long, nonce: String): String {
            val raw = "$deviceCode:$timestamp:$nonce"
            // A new Mac is created on each call, since a Mac keeps state between init and doFinal;
            // this keeps concurrent signings from sharing one.
            val mac = Mac.getInstance("HmacSHA256")
            val key = SecretKeySpec(SecurityConfig.appSecret.toByteArray(Charsets.UTF_8), "HmacSHA256")
            mac.init(key)
            val bytes = mac.doFinal(raw.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // Form-style encoding, not path encoding: a space becomes '+', and '&' and '=' are
        // percent-escaped. This keeps values from breaking the query or form structure.
        private fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")

        // For non-2xx statuses the error stream is read, because HttpURLConnection.getInputStream
        // throws for 4xx and 5xx. errorStream can be null, for example when there is no body, and
        // that case returns an empty string. The reader uses the platform default charset, which
        // is UTF-8 on Android.
        internal fun readResponseBody(connection: HttpURLConnection, status: Int): String {
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            if (stream == null) return ""
            BufferedReader(InputStreamReader(stream)).use { reader -> return reader.readText() }
        }

        // Class-based counterpart of legacyGetTyped that wraps the outcome in a Retrofit Response
        // and never throws on an HTTP status. It uses the default 15 s read timeout, and a blank
        // error body becomes "{}" so that errorBody() still holds JSON.
        internal fun <T : Any> legacyGet(
            path: String,
            query: Map<String, String>,
            clazz: Class<T>,
            signedDeviceCode: String? = null
        ): Response<T> {
            val connection = openLegacyConnection(path, query, signedDeviceCode)
            return try {
                val status = connection.responseCode
                val body = readResponseBody(connection, status)
                if (status in 200..299) {
                    Response.success(gson.fromJson(body, clazz))
                } else {
                    Response.error(
                        status,
                        ResponseBody.create(
                            JSON_MEDIA_TYPE,
                            body.ifBlank { "{}" }
                        )
                    )
                }
            } finally {
                // Disconnects after the body has been read into a string, so the returned Response
                // no longer depends on the connection.
                connection.disconnect()
            }
        }

        // Same result shape as legacyGet, but opens its connection with openSportConnection, so
        // there are no signing headers and a different base URL is used.
        internal fun <T : Any> sportGet(
            path: String,
            query: Map<String, String>,
            clazz: Class<T>
        ): Response<T> {
            val connection = openSportConnection(path, query)
            return try {
                val status = connection.responseCode
                val body = readResponseBody(connection, status)
                if (status in 200..299) {
                    Response.success(gson.fromJson(body, clazz))
                } else {
                    Response.error(
                        status,
                        ResponseBody.create(
                            JSON_MEDIA_TYPE,
                            body.ifBlank { "{}" }
                        )
                    )
                }
            } finally {
                connection.disconnect()
            }
        }

        // 15 s connect and 60 s read, matching the 60 s timeouts that createSport gives the
        // Retrofit sports clients.
        private fun openSportConnection(
            path: String,
            query: Map<String, String>
        ): HttpURLConnection {
            val url = buildSportUrl(path, query)
            return (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 60_000
                useCaches = false
                doInput = true
                attachSportHeaders(this)
            }
        }

        private fun buildSportUrl(path: String, query: Map<String, String>): String {
            // The system property is read on every call, so setting it redirects the next sports
            // request without any rebuild. trimEnd keeps the join to a single slash.
            val base = (System.getProperty("zoushitu.gateway.url") ?: SPORT_BASE_URL).trimEnd('/')
            val endpoint = path.trimStart('/')
            val queryString = query.entries.joinToString("&") { (k, v) ->
                "${urlEncode(k)}=${urlEncode(v)}"
            }
            // Blank values are kept as "key=" pairs; only a completely empty map leaves out the
            // '?'.
            return if (queryString.isBlank()) "$base/$endpoint" else "$base/$endpoint?$queryString"
        }

        // Applies one fixed set of browser-style request headers (accept, cache, origin, referer,
        // fetch metadata and user agent) to every sports gateway request. No header depends on the
        // path or query.
        private fun attachSportHeaders(connection: HttpURLConnection) {
            connection.setRequestProperty("Accept", "application/json, text/plain, */*")
            connection.setRequestProperty("Accept-Language", "")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("Pragma", "no-cache")
            // Differs from the legacy connections, which send Connection: close. sportGet still
            // calls disconnect() after each response.
            connection.setRequestProperty("Connection", "keep-alive")
            connection.setRequestProperty("Origin", "https://www.sporttery.cn")
            connection.setRequestProperty("Referer", "https://www.sporttery.cn/")
            connection.setRequestProperty("Sec-Fetch-Dest", "empty")
            connection.setRequestProperty("Sec-Fetch-Mode", "cors")
            connection.setRequestProperty("Sec-Fetch-Site", "cross-site")
            connection.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/137.0.0.0 Safari/537.36"
            )
            connection.setRequestProperty(
                "sec-ch-ua",
                "\"Chromium\";v=\"137\", \"Not/A)Brand\";v=\"24\", \"Google Chrome\";v=\"137\""
            )
            connection.setRequestProperty("sec-ch-ua-mobile", "?0")
            connection.setRequestProperty("sec-ch-ua-platform", "\"Windows\"")
        }
    }
}
