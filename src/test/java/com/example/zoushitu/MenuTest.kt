/*
 * Tests the main menu as it behaves once the licence check has passed. licensedMenu starts
 * MainActivity with no server, then sets its private isAuthorized flag through reflection. A card
 * with several styles opens StylePickerDialog, and the item chosen there starts that style's
 * activity and saves the style and the last entry in StylePrefs. Back closes the picker and starts
 * nothing. A card with one style shows a countdown overlay, which a key press cancels. The private
 * checkAutoStart and LoadingActivity.goMain, both called through reflection, open the last saved
 * lottery. Started activities are read from the Robolectric shadow's queue instead of being
 * launched.
 */
package com.example.zoushitu

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.example.zoushitu.activity.DltActivity2
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.api.LicenseInfo
import com.example.zoushitu.data.AuthResponse
import com.example.zoushitu.dialog.StylePickerDialog
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main menu behind the licence check: the check has passed, as on a licensed device. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * Returns the block's value. The test idles 500 ms so start-up settles, then forces
     * isAuthorized to true; getDeclaredField throws NoSuchFieldException if MainActivity has no
     * private field by that exact name.
     */
    private fun licensedMenu(): MainActivity = StubServer.withoutServer {
        val main = AppRunner.start(MainActivity::class.java).get()
        AppRunner.idle(500)
        MainActivity::class.java.getDeclaredField("isAuthorized").apply { isAccessible = true }.setBoolean(main, true)
        main
    }

    /**
     * Collects every focusable TextView under the dialog's decor view in depth-first tree order,
     * so the list follows the order of the style entries in the layout.
     */
    private fun pickerItems(dialog: StylePickerDialog): List<TextView> =
        Pages.views(dialog.window!!.decorView).filterIsInstance<TextView>().filter { it.isFocusable }

    @Test
    fun aMultiStyleCardOpensThePickerWhoseChoiceStartsThatStyle() {
        val main = licensedMenu()
        main.findViewById<View>(R.id.btn_daletou).performClick()
        val picker = ShadowDialog.getLatestDialog() as StylePickerDialog
        val items = pickerItems(picker)
        // The 大乐透 card offers ten styles, labelled 样式1 to 样式10 in order.
        assertEquals((1..10).map { "样式$it" }, items.map { it.text.toString() })

        assertTrue(items.all { it.isFocusable && it.isClickable })
        // items[1] is 样式2, which maps to DltActivity2 and to the saved style id "dlt_2".
        items[1].performClick()
        AppRunner.idle(200)
        assertFalse(picker.isShowing)
        // nextStartedActivity removes the intent it returns from the shadow's queue, so each call
        // sees the next started activity.
        assertEquals(DltActivity2::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("dlt_2", StylePrefs.getStyle(main, "dlt"))
        assertEquals("dlt", StylePrefs.getLastEntry(main))
    }

    @Test
    fun backClosesThePickerWithoutAChoice() {
        val main = licensedMenu()
        main.findViewById<View>(R.id.btn_ssq).performClick()
        val picker = ShadowDialog.getLatestDialog() as StylePickerDialog
        picker.onBackPressed()
        AppRunner.idle(200)
        assertFalse(picker.isShowing)
        // Null means the picker closed without starting any activity.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun aSingleStyleCardCountsDownThenStartsItsPageUnlessAKeyCancels() {
        val main = licensedMenu()
        main.findViewById<View>(R.id.btn_fotball).performClick()
        assertTrue(main.findViewById<View>(R.id.countdownOverlay).isShown)
        assertEquals("即将进入 竞彩足球", main.findViewById<TextView>(R.id.tvCountdownTitle).text.toString())
        // DPAD_LEFT during the countdown cancels it. Idling 2500 ms, which the second half shows
        // is long enough for the countdown to finish, proves that nothing was started.
        main.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        AppRunner.idle(2500)
        assertFalse(main.findViewById<View>(R.id.countdownOverlay).isShown)
        assertNull(shadowOf(main).nextStartedActivity)

        main.findViewById<View>(R.id.btn_fotball).performClick()
        AppRunner.idle(2500)
        assertEquals(FootballActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAuthorisedStartOpensTheLastLottery() {
        val main = licensedMenu()
        StylePrefs.saveLastEntry(main, "goals")
        // checkAutoStart is private. With "goals" saved as the last entry, it starts GoalsActivity
        // once the 2500 ms idle has let its delay pass.
        MainActivity::class.java.getDeclaredMethod("checkAutoStart").apply { isAccessible = true }.invoke(main)
        AppRunner.idle(2500)
        assertEquals(GoalsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAuthorisedLaunchGoesFromTheLoadingPageStraightToTheSavedStyle() = StubServer.withoutServer {
        val loading = AppRunner.start(LoadingActivity::class.java).get()
        StylePrefs.saveLastEntry(loading, "qxc")
        StylePrefs.saveStyle(loading, "qxc", "qxc_3")
        // Puts an AuthResponse carrying an active vip licence valid until 2099 into the private
        // authResult field, so goMain acts as it would after a passed check.
        LoadingActivity::class.java.getDeclaredField("authResult").apply { isAccessible = true }.set(loading,
            AuthResponse(true, false, LicenseInfo("active", "vip", "2099-01-01 00:00:00", 30), "test", null, ""))
        LoadingActivity::class.java.getDeclaredMethod("goMain").apply { isAccessible = true }.invoke(loading)
        // goMain skips the menu and starts QxcStyle3Activity, which is the saved style "qxc_3" of
        // the saved entry "qxc".
        assertEquals(QxcStyle3Activity::class.java.name, shadowOf(loading).nextStartedActivity.component!!.className)
    }
}
