/*
 * Starts the launcher with the app pointed at a port where no server listens, follows up to three
 * started activities within a limit of 8000, and expects LoadingActivity to hand over to
 * MainActivity, which shows its menu and an alert titled 网络错误.
 */
package com.example.zoushitu

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsLoadingThenMainMenuWithNetworkErrorWhenNoServer() {
        StubServer.withoutServer {
            val reached = AppRunner.follow(LoadingActivity::class.java, 3, 8000, null)
            assertEquals(listOf("LoadingActivity", "MainActivity"), reached.map { it.javaClass.simpleName })
            val main = reached[1]
            assertTrue(main.findViewById<android.view.View>(R.id.btn_daletou).isShown)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("网络错误", org.robolectric.Shadows.shadowOf(dialog).title)
        }
    }
}
