/*
 * Tests the machinery that every lottery page shares, using DltActivity as the sample page.
 * Pressing OK shows a QR overlay; the test decodes the code with ZXing and takes its session_id.
 * StubServer.submitConfig then acts as a phone posting to that session, asking either for an
 * update check or for a lottery style with display settings. Other tests cover an update that
 * downloads into the cache and opens the package installer, an overlay closed or expired before
 * use, and a page that reloads its draws once the main looper passes the next draw time. Server
 * answers arrive later, so results are polled with AppRunner.idleUntil.
 */
package com.example.zoushitu

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.zoushitu.activity.DltActivity
import com.example.zoushitu.activity.QxcActivity2
import com.example.zoushitu.util.StylePrefs
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The parts every lottery page rests on, seen on a page: QR remote configuration and auto refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PageMachineryTest {

    /**
     * Sends a full OK press, DPAD_CENTER down then up, as a remote's centre button does.
     */
    private fun pressOk(activity: android.app.Activity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
    }

    /** What a phone reads from the QR code on screen. */
    private fun scan(image: ImageView): String {
        // Copies the bitmap's ARGB pixels into a ZXing luminance source, binarises it with
        // HybridBinarizer and decodes it with QRCodeReader. decode throws when no code is found,
        // which fails the test.
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /** OK on [page] shows the QR overlay; returns the config session a phone reads from its code. */
    private fun qrSession(page: android.app.Activity): String {
        // Shows the overlay, waits until the hint changes to the scan prompt (the code has been
        // generated), decodes the QR image as a URI and returns its session_id query parameter;
        // the !! fails if that parameter is missing.
        pressOk(page)
        assertTrue(page.findViewById<View>(R.id.qrConfigOverlay).isShown)
        val hint = page.findViewById<TextView>(R.id.tvQrHint)
        assertTrue(AppRunner.idleUntil(10_000) { hint.text.toString() == "微信扫码，配置走势图样式" })
        return Uri.parse(scan(page.findViewById(R.id.ivQrCode))).getQueryParameter("session_id")!!
    }

    /**
     * Polls until AppRunner.nextStarted yields an intent and keeps the first non-null one; returns
     * null if none appears within 10_000 ms.
     */
    private fun nextStarted(page: android.app.Activity): Intent? {
        var started: Intent? = null
        AppRunner.idleUntil(10_000) { AppRunner.nextStarted(page)?.also { started = it } != null }
        return started
    }

    @Test
    fun okShowsAQrCodeAndAConfigSubmittedForItOpensTheChosenPage() {
        // The stand-in's newest app is the one installed (version code 1), so an update check says so.
        val data = Files.createTempDirectory("latest").toFile()
        // The stub data is copied to a temp directory, so this test can rewrite app_update.json
        // without touching the shared files under stubs/data.
        File(StubServer.basedir, "stubs/data").copyRecursively(data)
        File(data, "app_update.json").writeText("""{"version_code": 1, "version_name": "1.0.0", "file": "app_update_placeholder.txt"}""")
        StubServer(data).use { server ->
            val page = Pages.open(DltActivity::class.java)
            val session = qrSession(page)
            server.submitConfig(session, "action" to "check_update")
            // The toast starts with 已是最新版本 (already the latest version); the rest of its text is
            // not checked.
            assertTrue(AppRunner.idleUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("已是最新版本") == true })

            // The session stays live after the check.
            server.submitConfig(session, "lottery_key" to "qxc", "style_id" to "qxc_2", "screenMode" to "half", "titleStyle" to "fancy")
            // This one submission starts QxcActivity2 for style qxc_2, hides the overlay, and
            // saves the style, the last entry and both display settings, as the following checks
            // show.
            assertEquals(QxcActivity2::class.java.name, nextStarted(page)!!.component!!.className)
            assertFalse(page.findViewById<View>(R.id.qrConfigOverlay).isShown)
            assertEquals("qxc_2", StylePrefs.getStyle(page, "qxc"))
            assertEquals("qxc", StylePrefs.getLastEntry(page))
            val display = StylePrefs.getDisplayConfig(page, "qxc")
            assertEquals("half" to "fancy", display.screenMode to display.titleStyle)
        }
    }

    @Test
    fun anUpdateCheckForANewerAppDownloadsItAndOpensTheInstaller() {
        StubServer().use { server ->
            val page = Pages.open(DltActivity::class.java)
            // The unchanged stub data offers a newer version code, so the check downloads that
            // file instead of showing a toast.
            server.submitConfig(qrSession(page), "action" to "check_update")
            val installer = nextStarted(page)!!
            // The installer intent is ACTION_VIEW with the APK MIME type, and its data is a
            // content URI from the app's FileProvider authority.
            assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
            assertEquals("com.example.zoushitu.fileprovider", installer.data!!.authority)
            // The download is saved as update.apk in the page's cache directory, and its text must
            // equal the served file.
            assertEquals(File(StubServer.basedir, "stubs/data/app_update_placeholder.txt").readText(),
                File(page.cacheDir, "update.apk").readText())
        }
    }

    @Test
    fun closingTheQrOverlayBeforeItsCodeArrivesEndsItsSession() {
        StubServer().use {
            val page = Pages.open(DltActivity::class.java)
            pressOk(page)
            // Back is pressed straight after OK, before the hint has changed.
            page.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            // After 3 s the hint still reads 正在生成配置二维码... (generating config QR code), so a code
            // that arrived late was not shown.
            AppRunner.idle(3_000)
            assertFalse(page.findViewById<View>(R.id.qrConfigOverlay).isShown)
            assertEquals("正在生成配置二维码...", page.findViewById<TextView>(R.id.tvQrHint).text.toString())
        }
    }

    @Test
    fun anExpiredQrCodeHidesTheOverlay() {
        // "--session-ttl 2" gives StubServer a short session lifetime, so the code expires within
        // the 15_000 ms wait.
        StubServer(options = arrayOf("--session-ttl", "2")).use {
            val page = Pages.open(DltActivity::class.java)
            pressOk(page)
            // The expiry shows the toast 二维码已过期 (QR code expired) and hides the overlay.
            assertTrue(AppRunner.idleUntil(15_000) { ShadowToast.getTextOfLatestToast() == "二维码已过期" })
            assertFalse(page.findViewById<View>(R.id.qrConfigOverlay).isShown)
        }
    }

    @Test
    fun aPageReloadsAfterItsDrawTime() {
        val data = Files.createTempDirectory("draws").toFile()
        File(StubServer.basedir, "stubs/data").copyRecursively(data)
        val draws = File(data, "dlt.json")
        StubServer(data).use {
            val page = Pages.open(DltActivity::class.java)
            // Pages.texts holds whole TextView texts, so contains checks that no shown view reads
            // exactly "199".
            assertFalse(Pages.texts(page).contains("199"))
            // Strips the closing bracket of the JSON array and appends issue 2026199; this relies
            // on dlt.json ending with "]" and trailing whitespace.
            draws.writeText(draws.readText().trimEnd().removeSuffix("]").trimEnd() +
                ",\n{\"issue\":\"2026199\",\"front\":[1,2,3,4,5],\"back\":[6,7],\"prize_pool\":1.0,\"sales\":1.0}]")
            // The next 大乐透 draw day's 21:45 falls within four days.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(4))
            assertTrue(AppRunner.idleUntil(10_000) { Pages.texts(page).contains("199") })
        }
    }
}
