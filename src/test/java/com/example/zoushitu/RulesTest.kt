/*
 * Checks the refresh and countdown timing, the display settings and the config-session flow. Times
 * are written as Beijing wall-clock text and turned into epoch millis by at, so the expectations
 * do not depend on the JVM's zone. The timing and settings checks are direct calls. The session
 * tests run QrConfigManager or LotteryApi against StubServer, using its options for session
 * lifetime and poll hold. AppRunner.idleUntil keeps the app running until a callback sets the
 * awaited state or ten seconds pass.
 */
package com.example.zoushitu

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.robolectric.RuntimeEnvironment
import com.example.zoushitu.api.LotteryApi
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.data.PollDisplayConfig
import com.example.zoushitu.data.PollResponse
import com.example.zoushitu.util.AutoRefreshHelper
import com.example.zoushitu.util.LotteryCountdownHelper
import com.example.zoushitu.util.QrConfigManager
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val beijing = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    /**
     * Returns the epoch millis of a Beijing-time minute; !! fails if the text does not parse.
     */
    private fun at(text: String) = beijing.parse(text)!!.time

    @Test
    fun refreshComesAfterTheNextDrawOnItsDrawDaysOnly() {
        // 2026-12-16 is a Wednesday: 大乐透 draws Mon/Wed/Sat, 七星彩 Tue/Fri/Sun, 福彩3D daily.
        val dlt = AutoRefreshHelper.LotteryType.DLT
        // On a 大乐透 day before the draw, the refresh comes at 21:45 the same day.
        assertEquals(at("2026-12-16 21:45"), AutoRefreshHelper.nextRefreshMillis(dlt, at("2026-12-16 10:00")))
        // At exactly 21:45, the refresh moves on to the next draw day, Saturday.
        assertEquals(at("2026-12-19 21:45"), AutoRefreshHelper.nextRefreshMillis(dlt, at("2026-12-16 21:45")))
        // From a Wednesday, the next 七星彩 draw day is Friday.
        assertEquals(at("2026-12-18 21:45"), AutoRefreshHelper.nextRefreshMillis(AutoRefreshHelper.LotteryType.QXC, at("2026-12-16 10:00")))
        // 福彩3D draws daily, so from 22:00 the next refresh is 21:45 the following day.
        assertEquals(at("2026-12-17 21:45"), AutoRefreshHelper.nextRefreshMillis(AutoRefreshHelper.LotteryType.FC3D, at("2026-12-16 22:00")))
    }

    @Test
    fun matchStartTimesParseInBeijingTimeSkippingBadOnes() {
        // The two 12-30 entries come back as one time and "bad" is dropped; the result is in time
        // order, though the input is not.
        val times = AutoRefreshHelper.parseMatchStartMillis(
            listOf("2026-12-30" to "19:30:00", "2026-12-30" to "19:30", "2026-12-31" to "bad", "2026-12-29" to "20:00")
        )
        assertEquals(listOf(at("2026-12-29 20:00"), at("2026-12-30 19:30")), times)
    }

    @Test
    fun countdownCountsToTheNextSalesStopAndSaysStoppedUntilTheDraw() {
        val dlt = LotteryCountdownHelper.LotteryType.DLT
        // Sales stop at 21:00 on a draw day, so 19:30 leaves 1 h 30 min.
        assertEquals("还剩01时30分00秒停止销售", LotteryCountdownHelper.buildCountdownState(dlt, at("2026-12-16 19:30")).first)
        // Between the 21:00 stop and the draw, the text says sales have stopped.
        assertEquals("本期已停止销售", LotteryCountdownHelper.buildCountdownState(dlt, at("2026-12-16 21:10")).first)
        // Thursday morning: the next 大乐透 stop is Saturday 21:00.
        val (text, color) = LotteryCountdownHelper.buildCountdownState(dlt, at("2026-12-17 09:00"))
        // Thursday 09:00 to Saturday 21:00 is 60 hours, counted as hours, not days.
        assertEquals("还剩60时00分00秒停止销售", text)
        // Far from the stop the text is grey; half an hour before it the text is red.
        assertEquals(android.graphics.Color.parseColor("#696969"), color)
        assertEquals(android.graphics.Color.parseColor("#FF5252"),
            LotteryCountdownHelper.buildCountdownState(dlt, at("2026-12-16 20:30")).second)
    }

    @Test
    fun displaySettingsFallBackToDefaultsAndRowsAreClamped() {
        // The fields are the code, the status, the lottery key, the style id and the polled
        // display settings.
        val polled = PollResponse(200, "applied", "dlt", "dlt_1",
            PollDisplayConfig(screenMode = "tall", displayRows = 80, titleStyle = "fancy", rotationMode = "none")).toDisplayConfig()
        // "tall" falls back to "full", 80 rows are clamped to 50 and rotation "none" becomes
        // "clockwise"; "fancy" is kept.
        assertEquals(DisplayConfig(true, false, "full", 50, "fancy", "clockwise"), polled)

        val context = RuntimeEnvironment.getApplication()
        // With nothing saved for "qxc", reading gives the defaults.
        assertEquals(DisplayConfig(), StylePrefs.getDisplayConfig(context, "qxc"))
        StylePrefs.saveDisplayConfig(context, "qxc", DisplayConfig(displayRows = -3, rotationMode = "none", screenMode = "half"))
        // Saved rows are clamped up to 0, while rotation "none" and "half" survive here, unlike in
        // the poll.
        assertEquals(DisplayConfig(displayRows = 0, rotationMode = "none", screenMode = "half"), StylePrefs.getDisplayConfig(context, "qxc"))
    }

    /**
     * The owner is already RESUMED when handed over, and it never changes state during a test.
     */
    private fun owner() = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun aSubmittedConfigReachesThePollingDevice() {
        StubServer().use { server ->
            val context = RuntimeEnvironment.getApplication()
            var session = ""
            var applied: Triple<String, String, DisplayConfig>? = null
            // onReady must give a non-empty bitmap and a positive lifetime; it stores the session
            // id the server is later sent.
            QrConfigManager.start(context, owner(), "device-1",
                onReady = { bitmap, id, expiresIn -> assertTrue(bitmap.width > 0 && expiresIn > 0); session = id },
                onConfig = { key, style, display -> applied = Triple(key, style, display) },
                onExpired = {}, onError = { throw AssertionError(it) })
            AppRunner.idleUntil(10_000) { session.isNotEmpty() }
            // The settings go as text pairs; displayRows travels as the string "20".
            server.submitConfig(session, "lottery_key" to "qxc", "style_id" to "qxc_2", "screenMode" to "half", "displayRows" to "20")
            AppRunner.idleUntil(10_000) { applied != null }
            // The submitted rows arrive as the number 20, and settings that were not sent keep
            // their defaults.
            assertEquals(Triple("qxc", "qxc_2", DisplayConfig(screenMode = "half", displayRows = 20)), applied)
        }
    }

    @Test
    fun anUnansweredSessionExpiresAndAFailedSessionRequestIsAnError() {
        // The server here keeps a session alive for one second.
        StubServer(options = arrayOf("--session-ttl", "1")).use {
            val context = RuntimeEnvironment.getApplication()
            var expired = false
            QrConfigManager.start(context, owner(), "device-2", onReady = { _, _, _ -> }, onConfig = { _, _, _ -> },
                onExpired = { expired = true }, onError = { throw AssertionError(it) })
            // idleUntil returns true only if onExpired fired within ten seconds.
            assertTrue(AppRunner.idleUntil(10_000) { expired })
        }
        // With no server reachable, creating a session has to fail through onError.
        StubServer.withoutServer {
            var error = ""
            QrConfigManager.start(RuntimeEnvironment.getApplication(), owner(), "device-3",
                onReady = { _, _, _ -> }, onConfig = { _, _, _ -> }, onExpired = {}, onError = { error = it })
            AppRunner.idleUntil(10_000) { error.isNotEmpty() }
            assertEquals("获取配置二维码失败，请检查网络", error)
        }
    }

    @Test
    fun anOldDevicesPollWaitsOutAServerThatHoldsItOverFifteenSeconds() {
        // The server holds each poll for 17 seconds before answering.
        StubServer(options = arrayOf("--poll-hold", "17")).use {
            val sdk = android.os.Build.VERSION.SDK_INT
            // SDK_INT is set to KitKat so the Compat calls run as on that release; the finally
            // block restores it for later tests.
            ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", android.os.Build.VERSION_CODES.KITKAT)
            try {
                val status = runBlocking {
                    val session = LotteryApi.createConfigSessionCompat("device-4", "1.0.0", 1).session_id!!
                    LotteryApi.pollConfigSessionCompat(session, "device-4", "1.0.0", 1).status
                }
                // "pending" shows the poll outlasted the 17-second hold and got the server's
                // answer.
                assertEquals("pending", status)
            } finally {
                ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", sdk)
            }
        }
    }
}
