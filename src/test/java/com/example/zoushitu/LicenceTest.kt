/*
 * Runs the licence flow under Robolectric against StubServer, step after step on the same device.
 * A first launch shows FirstInstallDialog, and its trial button ends in the "试用激活失败" (trial
 * activation failed) tip. A menu card then only shows a toast. A second MainActivity launch shows
 * LicenseExpiredDialog, whose recheck reports that the licence has not come back. The waits poll
 * AppRunner.idleUntil for up to 10_000 ms, because each dialog and tip appears only after the
 * server has answered.
 */
package com.example.zoushitu

import android.view.View
import android.widget.TextView
import com.example.zoushitu.util.FirstInstallDialog
import com.example.zoushitu.util.LicenseExpiredDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Test
    fun newDeviceIsAskedToActivateTrialIsRefusedAndTheNextCheckReadsExpired() {
        StubServer().use {
            val main = AppRunner.start(MainActivity::class.java).get()
            // The dialog appears only once the licence check has answered, so the test idles until
            // the newest dialog is a FirstInstallDialog before it casts.
            AppRunner.idleUntil(10_000) { ShadowDialog.getLatestDialog() is FirstInstallDialog }
            val firstInstall = ShadowDialog.getLatestDialog() as FirstInstallDialog
            assertTrue(firstInstall.isShowing)

            firstInstall.findViewById<TextView>(R.id.btnTrial).performClick()
            // The tip view is looked up once and then polled by its text, so the wait ends as soon
            // as the refused trial writes into it.
            val tips = firstInstall.findViewById<TextView>(R.id.tips_a)
            AppRunner.idleUntil(10_000) { tips.text.contains("试用激活失败") }
            assertTrue(firstInstall.findViewById<TextView>(R.id.tips_a).text.contains("试用激活失败"))

            // With no licence, the 大乐透 card only shows the toast "请先完成授权" (complete authorisation
            // first) and starts nothing.
            main.findViewById<View>(R.id.btn_daletou).performClick()
            assertEquals("请先完成授权", ShadowToast.getTextOfLatestToast())

            // A fresh MainActivity runs the licence check again, and this time the test expects
            // the expired dialog.
            AppRunner.start(MainActivity::class.java)
            AppRunner.idleUntil(10_000) { ShadowDialog.getLatestDialog() is LicenseExpiredDialog }
            val expired = ShadowDialog.getLatestDialog() as LicenseExpiredDialog
            assertTrue(expired.isShowing)
            expired.findViewById<TextView>(R.id.btnRecheck).performClick()
            val autoCheck = expired.findViewById<TextView>(R.id.tvAutoCheck)
            // The wait ends on the first text that starts with 授权; the full message is then
            // compared exactly.
            AppRunner.idleUntil(10_000) { autoCheck.text.startsWith("授权") }
            assertEquals("授权仍未恢复，请联系客服续费", autoCheck.text.toString())
        }
    }
}
