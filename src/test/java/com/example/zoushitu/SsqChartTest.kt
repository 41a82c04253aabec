/*
 * Checks the 双色球 chart pages against the five draws listed below. Each test starts a fresh
 * StubServer on a temporary ssq.json and opens a page through Pages.open with a DisplayConfig.
 * Rows are compared as space-joined cell texts. The recommendation string is shared, so a test can
 * show that it stays the same when fewer rows are displayed.
 */
package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.SSQActivity
import com.example.zoushitu.activity.SSQStyle4Activity
import com.example.zoushitu.activity.SSQStyle5Activity
import com.example.zoushitu.activity.SSQStyle6Activity
import com.example.zoushitu.activity.SSQStyle7Activity
import com.example.zoushitu.activity.SSQStyle8Activity
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * 双色球 pages' chart rules, seen on the pages against five draws:
 *
 *     2026001  01 02 03 12 23 33 + 01
 *     2026002  01 05 12 13 14 30 + 02
 *     2026003  01 06 12 20 25 33 + 01
 *     2026004  04 07 15 21 26 31 + 16
 *     2026005  08 09 10 17 22 28 + 05   (一等奖 4 注, sales 2.5亿, pool 1.5亿)
 *
 * Rows are read as their cell texts, "." for an empty cell: the issue, reds 1..33, blues 1..16.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SsqChartTest {

    /**
     * A new temporary directory per call. The caller closes the returned server with use.
     */
    private fun server(): StubServer {
        val dir = Files.createTempDirectory("ssq").toFile()
        File(dir, "ssq.json").writeText("""[
            {"issue_no":"2026001","red_balls":"01,02,03,12,23,33","blue_ball":"01","prize_pool":1e8,"sales":2e8,"first_count":3},
            {"issue_no":"2026002","red_balls":"01,05,12,13,14,30","blue_ball":"02","prize_pool":1e8,"sales":2e8,"first_count":3},
            {"issue_no":"2026003","red_balls":"01,06,12,20,25,33","blue_ball":"01","prize_pool":1e8,"sales":2e8,"first_count":3},
            {"issue_no":"2026004","red_balls":"04,07,15,21,26,31","blue_ball":"16","prize_pool":1e8,"sales":2e8,"first_count":3},
            {"issue_no":"2026005","red_balls":"08,09,10,17,22,28","blue_ball":"05","prize_pool":1.5e8,"sales":2.5e8,"first_count":4}]""")
        return StubServer(dir)
    }

    /**
     * Every page is opened with the "ssq" key and the given settings, which default to
     * DisplayConfig().
     */
    private fun open(page: Class<out Activity>, config: DisplayConfig = DisplayConfig()): Activity {
        return Pages.open(page, "ssq", config)
    }

    /** Chart row [pos] (negative: from the end, -2 the hot row, -1 the cold row) as its cell texts. */
    private fun row(page: Activity, pos: Int) = Pages.row(page, pos)

    private fun text(page: Activity, id: Int) = page.findViewById<TextView>(id).text.toString()
    /**
     * isShown is false when the view or any ancestor is not visible, so it checks what the user
     * actually sees.
     */
    private fun shown(page: Activity, id: Int) = page.findViewById<View>(id).isShown

    /**
     * Worked example, zone one: 1 has 3 hits and 2 misses, 3 × 2 + 2 = 8. Numbers 2 and 3 have 1
     * hit and 4 misses, 1 × 2 + 4 = 6 each, and the tie goes to 2. For blue, 1 scores 2 × 2 + 2 =
     * 6, and 2 scores 1 × 2 + 3 = 5, tied with 3, which never came in five draws.
     */
    private val recommendation = "第2026006期推荐  一区 ①②  二区 ⑫⑬  三区 ㉓㉝  蓝球 ①②  "

    @Test
    fun hotCountsColdMissesAndTheRecommendationFollowTheDraws() {
        server().use {
            val page = open(SSQActivity::class.java)
            assertEquals("1 1 2 3 . . . . . . . . 12 . . . . . . . . . . 23 . . . . . . . . . 33 1 . . . . . . . . . . . . . . .", row(page, 0))
            // The hot row counts the hits over the shown draws, e.g. red 1 came in three of the
            // five draws.
            assertEquals("热 3 1 1 1 1 1 1 1 1 1 0 3 1 1 1 0 1 0 0 1 1 1 1 0 1 1 0 1 0 1 1 0 2 2 1 0 0 1 0 0 0 0 0 0 0 0 0 0 1", row(page, -2))
            // The cold row counts the draws since the last hit, 5 for never: red 1 last came in
            // 2026003, two draws ago.
            assertEquals("冷 2 4 4 1 3 2 1 0 0 0 5 2 3 3 1 5 0 5 5 2 1 0 4 5 2 1 5 0 5 3 1 5 2 2 3 5 5 0 5 5 5 5 5 5 5 5 5 5 1", row(page, -1))
            // Per zone the two best of hits × 2 + misses; ties go to the lower number.
            assertEquals(recommendation, text(page, R.id.tvRecommendLabel))
            // The prize, sales and pool texts come from the latest draw, 2026005: 4 winners, 2.5e8
            // as 2.50亿 and 1.5e8 as 1.50亿元.
            assertEquals(listOf("一等奖4注  ", "销售额2.50亿  ", "1.50亿元"),
                listOf(text(page, R.id.tvPrizeInfo), text(page, R.id.tvSalesInfo), text(page, R.id.tvPrizePool)))
        }
    }

    @Test
    fun missCountsAndTheRowCountFollowTheSettingsWhileTheRecommendationUsesEveryDraw() {
        server().use {
            val page = open(SSQActivity::class.java, DisplayConfig(showMissCount = true, displayRows = 3))
            // Three draw rows plus the hot and cold rows make five items.
            assertEquals(5, page.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
            // 2026004 is the second shown row: a miss counts back to the number's last shown row, or to the first.
            assertEquals("4 1 2 2 4 2 1 7 2 2 2 2 1 2 2 15 2 2 2 2 1 21 2 2 2 1 26 2 2 2 2 31 2 1 1 2 2 2 2 2 2 2 2 2 2 2 2 2 2 16", row(page, 1))
            // With three rows shown, the hot and cold counts cover only 2026003 to 2026005, so
            // cold caps at 3.
            assertEquals("热 1 0 0 1 0 1 1 1 1 1 0 1 0 0 1 0 1 0 0 1 1 1 0 0 1 1 0 1 0 0 1 0 1 1 0 0 0 1 0 0 0 0 0 0 0 0 0 0 1", row(page, -2))
            assertEquals("冷 2 3 3 1 3 2 1 0 0 0 3 2 3 3 1 3 0 3 3 2 1 0 3 3 2 1 3 0 3 3 1 3 2 2 3 3 3 0 3 3 3 3 3 3 3 3 3 3 1", row(page, -1))
            assertEquals(recommendation, text(page, R.id.tvRecommendLabel))
        }
    }

    @Test
    fun titleBannerAndRecommendationFollowTheDisplaySettings() {
        server().use {
            // A half-screen fancy title shows the banner, and showRecommend false hides the
            // recommendation label.
            val fancy = open(SSQActivity::class.java, DisplayConfig(showRecommend = false, titleStyle = "fancy", screenMode = "half"))
            assertEquals(listOf(false, true, true, false),
                listOf(R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper, R.id.tvRecommendLabel).map { shown(fancy, it) })
            assertEquals("样式1", text(fancy, R.id.tvFancyStyleInfo))

            // titleStyle none hides both title bars and the banner, while the recommendation stays
            // on by default.
            val bare = open(SSQActivity::class.java, DisplayConfig(titleStyle = "none"))
            assertEquals(listOf(false, false, false, true),
                listOf(R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper, R.id.tvRecommendLabel).map { shown(bare, it) })
        }
    }

    @Test
    fun eachStyleLaysTheHotAndColdCountsUnderItsOwnColumns() {
        server().use {
            // Styles 4, 6 and 8 lead with the drawn positions (sorted reds, then blue): the most and least
            // frequent number at each position, the earliest on a tie.
            for (style in listOf(SSQStyle4Activity::class.java, SSQStyle6Activity::class.java, SSQStyle8Activity::class.java)) {
                val page = open(style)
                assertEquals(style.simpleName, "1 1 2 3 12 23 33 1", row(page, 0).split(" ").take(8).joinToString(" "))
                // Positions over five draws: the first sorted red is 1,1,1,4,8, so 1 is hot. The
                // second is 2,5,6,7,9, all once, so the earliest, 2, wins.
                assertEquals(style.simpleName, "热 1 2 12 12 23 33 1 3 1 1", row(page, -2).split(" ").take(11).joinToString(" "))
                // The least frequent first red is 4, tied with 8 and seen earlier. The sixth red
                // is 33,30,33,31,28, so 30 is the earliest of the singles. The blue is 1,2,1,16,5,
                // so 2.
                assertEquals(style.simpleName, "冷 4 2 3 12 23 30 2 2 4", row(page, -1).split(" ").take(10).joinToString(" "))
            }
            // Style 5 groups the reds as odd 1..15, even 2..16, …, and keeps the blues last.
            val hot = row(open(SSQStyle5Activity::class.java), -2).split(" ")
            // Odd reds 1..15 give 3 1 1 1 1 0 1 1 (11 never came). Even reds 2..16 give 1 1 1 1 1
            // 3 1 0 (12 came three times).
            assertEquals("热 3 1 1 1 1 0 1 1 1 1 1 1 1 3 1 0", hot.take(17).joinToString(" "))
            // Blues 1, 2, 5 and 16 came twice, once, once and once.
            assertEquals("2 1 0 0 1 0 0 0 0 0 0 0 0 0 0 1", hot.takeLast(16).joinToString(" "))
        }
    }

    @Test
    fun theLargeOddAndLargeEvenZonesHoldTheOddAndTheEvenNumbersFrom17() {
        server().use {
            for (style in listOf(SSQStyle5Activity::class.java, SSQStyle6Activity::class.java, SSQStyle8Activity::class.java)) {
                val page = open(style)
                // The zone labels and the number groups sit at the same indexes, so a label's
                // index picks its group.
                val labels = Pages.views(page.findViewById(R.id.headerPositionRow)).filterIsInstance<TextView>().map { it.text.toString() }
                val groups = page.findViewById<ViewGroup>(R.id.headerNumberRow)
                fun numbers(zone: String) = Pages.views(groups.getChildAt(labels.indexOf(zone)))
                    .filterIsInstance<TextView>().map { it.text.toString().toInt() }
                // Large odd holds 17, 19 … 33, and large even holds 18, 20 … 32.
                assertEquals(style.simpleName, (17..33 step 2).toList(), numbers("大奇"))
                assertEquals(style.simpleName, (18..32 step 2).toList(), numbers("大偶"))
            }
        }
    }

    @Test
    fun style7ChartsTheRedSumItsRangeAndItsLastDigit() {
        server().use {
            val page = open(SSQStyle7Activity::class.java, DisplayConfig(showMissCount = true))
            // 2026004: sum 104 in 100–109, tail 4; the other cells count the rows since their last hit.
            assertEquals("4 4 7 15 21 26 31 16 104 4 4 4 2 4 1 104 4 4 4 4 4 4 4 4 4 4 2 4 1 4 4", row(page, 3))
            // Sums 74 75 97 104 94: 70–79 and 90–99 twice, 100–109 once; tail 4 three times, 5 and 7 once.
            assertEquals("热 1 2 12 12 23 33 1 74 . . . 70 . 90 . . . . . . . . . . 4 . . . . .", row(page, -2))
            // Every sum came once, so the earliest, 74, is again the least. Only ranges and tails
            // that came at least once compete: 100 once, and tails 5 and 7 once each.
            assertEquals("冷 4 2 3 12 23 30 2 74 . . . . . . 100 . . . . . . . . . . 5 . 7 . .", row(page, -1))
        }
    }
}
