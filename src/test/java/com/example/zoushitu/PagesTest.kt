package com.example.zoushitu

import android.app.Activity
import android.widget.ViewFlipper
import com.example.zoushitu.config.StyleConfig
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/**
 * Every page that StyleConfig opens, started behind the licence check: against the stand-in it
 * shows the draws of its data file (the latest one among them), and with no server and no cache it
 * says so.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PagesTest(private val key: String, private val page: Class<out Activity>) {

    companion object {
        /** What each lottery's latest entry in stubs/data shows on every page. */
        private val latest = mapOf(
            "dlt" to "146", "qxc" to "146", "ssq" to "146", "qlc" to "146",
            "pl" to "341", "pl3" to "341", "pl5" to "341", "fc3d" to "341", "kl8" to "341",
            "goals" to "1216", "football" to "曼城", "basketball" to "湖人", "worldcup_tournament" to "巴西"
        )

        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
        fun pages(): List<Array<Any>> = latest.keys.flatMap { key ->
            StyleConfig.get(key)!!.styles.map { arrayOf<Any>(key, it.activity) }
        }
    }

    @Test
    fun showsTheDrawsOfTheServerOrItsNetworkError() {
        StubServer().use {
            val activity = Pages.open(page)
            assertTrue("$page shows no rows", Pages.rows(activity) > 0)
            assertTrue("$page does not show ${latest[key]}", Pages.texts(activity).any { it.contains(latest[key]!!) })
        }
        RuntimeEnvironment.getApplication().filesDir.listFiles()!!.filter { it.name.startsWith("cache_") }.forEach { it.delete() }
        StubServer.withoutServer {
            Pages.licensed()
            AppRunner.start(page)
            assertTrue("$page shows no error", AppRunner.idleUntil(12_000) {
                ShadowToast.getTextOfLatestToast().orEmpty().let { it.contains("网络") || it.contains("失败") }
            })
        }
    }

    @Test
    fun aRelaunchInHalfScreenShowsTheBannerImagesOfTheServer() {
        val data = Files.createTempDirectory("banner").toFile()
        File(StubServer.basedir, "stubs/data").copyRecursively(data)
        File(data, "banner.json").writeText("""["img/banner_1.png", "img/banner_2.png"]""")
        StubServer(data).use {
            Pages.open(page, key, DisplayConfig(screenMode = "half"))
            // The second start has the first one's cache, the same draws as the server's.
            val banner = Pages.open(page).findViewById<ViewFlipper>(R.id.bannerFlipper) ?: return
            AppRunner.idleUntil(10_000) { banner.childCount == 2 }
            assertEquals("$page shows the banner images", 2, banner.childCount)
        }
    }
}
