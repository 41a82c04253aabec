package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.DltActivity
import com.example.zoushitu.activity.DltActivity10
import com.example.zoushitu.activity.DltActivity2
import com.example.zoushitu.activity.DltActivity3
import com.example.zoushitu.activity.DltActivity4
import com.example.zoushitu.activity.DltActivity5
import com.example.zoushitu.activity.DltActivity6
import com.example.zoushitu.activity.DltActivity7
import com.example.zoushitu.activity.DltActivity8
import com.example.zoushitu.activity.DltActivity9
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * The 大乐透 pages' chart rules, read off what each page shows for five draws (oldest first):
 *
 *     2026098   1  2  3 10 25 + 1  2      front sum 41, span 24; back sum 3
 *     2026099   1  5 11 21 35 + 1  3                73       34           4
 *     2026100   1  6 12 22 34 + 1 12                75       33          13
 *     2026101   2  7 13 23 33 + 2  3                78       31           5
 *     2026102   3  8 14 24 35 + 2  5                84       32           7
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class DltChartTest {
    private val draws = listOf(
        Triple("098", "1,2,3,10,25", "1,2"), Triple("099", "1,5,11,21,35", "1,3"), Triple("100", "1,6,12,22,34", "1,12"),
        Triple("101", "2,7,13,23,33", "2,3"), Triple("102", "3,8,14,24,35", "2,5")
    )
    private val pages = listOf(
        DltActivity::class.java, DltActivity2::class.java, DltActivity3::class.java, DltActivity4::class.java,
        DltActivity5::class.java, DltActivity6::class.java, DltActivity7::class.java, DltActivity8::class.java,
        DltActivity9::class.java, DltActivity10::class.java
    )

    private fun server(): StubServer {
        val dir = Files.createTempDirectory("dlt").toFile()
        File(dir, "dlt.json").writeText(draws.joinToString(",", "[", "]") { (issue, front, back) ->
            """{"issue":"2026$issue","front":[$front],"back":[$back],"prize_pool":2350000000,"sales":52000,"first_count":2,""" +
                """"first_amount":10000000,"first_extra_count":1,"first_extra_amount":8000000}"""
        })
        return StubServer(dir)
    }

    private fun open(page: Class<out Activity>, config: DisplayConfig): Activity {
        return Pages.open(page, "dlt", config)
    }

    /** The table's rows, top to bottom, each as the texts of its cells from left to right. */
    private fun rows(a: Activity): List<List<String>> =
        Pages.views(a.window.decorView).filterIsInstance<RecyclerView>().single().let { list ->
            (0 until list.childCount).map { i -> Pages.views(list.getChildAt(i)).filterIsInstance<TextView>().map { it.text.toString() } }
        }

    private fun shown(a: Activity, id: Int) = a.findViewById<View>(id).isShown
    private fun cells(s: String) = s.split(" ").map { if (it == "-") "" else it }
    private fun List<String>.at(vararg i: Int) = i.joinToString(" ") { get(it).ifEmpty { "-" } }
    /** Where in the cells [from]..[to] the one number above [over] stands. */
    private fun List<String>.hit(from: Int, to: Int, over: Int = -1) = (from..to).single { (get(it).toIntOrNull() ?: -1) > over } - from

    // Per number, front 1..35 then back 1..12: how often it was drawn, and how many draws ago it last was (5: never).
    private val counts = cells("3 2 2 0 1 1 1 1 0 1 1 1 1 1 0 0 0 0 0 0 1 1 1 1 1 0 0 0 0 0 0 0 1 1 2") + cells("3 3 2 0 1 0 0 0 0 0 0 1")
    private val misses = cells("2 1 0 5 3 2 1 0 5 4 3 2 1 0 5 5 5 5 5 5 3 2 1 0 4 5 5 5 5 5 5 5 1 2 0") + cells("2 0 1 5 0 5 5 5 5 5 5 2")

    @Test
    fun numberGridPagesCountEachNumberAndShowItsMisses() {
        // With miss counts on, the newest row shows a drawn number itself and any other its misses.
        val newest = listOf("102") + misses.mapIndexed { i, m -> if (m != "0") m else "${if (i < 35) i + 1 else i - 34}" }
        server().use {
            for (page in pages.take(5)) {
                val a = open(page, DisplayConfig(showMissCount = true))
                val rows = rows(a)
                assertTrue(page.simpleName, shown(a, R.id.titleBar) && !shown(a, R.id.fancyTitleBar) && !shown(a, R.id.bannerFlipper))
                assertEquals(page.simpleName, newest, rows[4].take(48))
                assertEquals(page.simpleName, listOf("热") + counts, rows[5].take(48))
                assertEquals(page.simpleName, listOf("冷") + misses, rows[6].take(48))
                if (page == DltActivity5::class.java) {
                    assertEquals(listOf("41 24", "73 34", "75 33", "78 31", "84 32"), rows.take(5).map { it.at(48, 49) })
                }
            }
        }
    }

    @Test
    fun analysisPagesPickHotAndColdPerZoneAndShowSumsSpansAndMisses() {
        // Per zone (front 1-5, 6-10 … 31-35; back 1-4, 5-8, 9-12) hot is the most drawn number, the
        // latest drawn on a tie; cold the least drawn, the earliest drawn on a tie. The draw columns
        // of these rows hold the five and two smallest: hot {1 8 14 16 24 26 35} {2 5 12}.
        val sums = listOf("44 24 41 24", "77 34 73 34", "88 33 75 33", "83 31 78 31", "91 33 84 32")
        server().use {
            for (page in pages.drop(5)) {
                val rows = rows(open(page, DisplayConfig(showMissCount = true)))
                assertEquals(page.simpleName, cells("热 1 8 14 16 24 2 5"), rows[5].take(8))
                assertEquals(page.simpleName, cells("冷 4 9 15 16 25 4 6"), rows[6].take(8))
                when (page) {
                    // 总和/总跨 of all seven numbers, the front's numbers and misses by number, 前和/前跨.
                    DltActivity6::class.java -> {
                        assertEquals(sums, rows.take(5).map { it.at(8, 9, 45, 46) })
                        assertEquals(cells("2 1 3 5 3 2 1 8 5 4 3 2 1 14 5 5 5 5 5 5 3 2 1 24 4 5 5 5 5 5 5 5 1 2 35"), rows[4].subList(10, 45))
                        assertEquals(cells("1 8 14 16 24 26 35"), rows[5].subList(10, 45).filter { it.isNotEmpty() })
                    }
                    // The same, the numbers ordered small odd, small even, large even, large odd.
                    DltActivity9::class.java -> {
                        assertEquals(sums, rows.take(5).map { it.at(8, 9, 45, 46) })
                        assertEquals(cells("2 03 3 1 5 3 1 5 5 1 5 2 08 4 2 14 5 5 5 2 24 5 5 5 5 2 5 3 1 4 5 5 5 1 35"), rows[4].subList(10, 45))
                        assertEquals(cells("01 08 14 16 24 26 35"), rows[5].subList(10, 45).filter { it.isNotEmpty() })
                    }
                    // 前和, 跨度, the sum's interval of 15-50, 51-60 … 151-165, 奇/偶, the change of the sum, its last digit;
                    // an interval or digit cell not hit counts the rows back to its last hit (or to the top).
                    DltActivity7::class.java -> {
                        assertEquals(listOf("41 24 奇 - 0 1", "73 34 奇 - 32 3", "75 33 奇 - 2 5", "78 31 - 偶 3 8", "84 32 - 偶 6 4"),
                            rows.take(5).map { it.at(8, 9, 22, 23, 24, 25) })
                        assertEquals(listOf(0, 3, 3, 3, 4), rows.take(5).map { it.hit(10, 21, over = 5) })
                        assertEquals(cells("4 4 4 1 84 4 4 4 4 4 4 4"), rows[4].subList(10, 22))
                        assertEquals(cells("3 3 3 2 3 1 3 3 8 3"), rows[3].subList(26, 36))
                    }
                    // 后和, 后跨, 奇/偶, the change of the back sum, its last digit; the sum among 3..23, the digit among 0..9.
                    DltActivity8::class.java -> {
                        assertEquals(listOf("3 1 奇 - 0 3", "4 2 - 偶 1 4", "13 11 奇 - 9 3", "5 1 奇 - 8 5", "7 3 奇 - 2 7"),
                            rows.take(5).map { it.at(8, 9, 31, 32, 33, 34) })
                        assertEquals(listOf(0, 1, 10, 2, 4), rows.take(5).map { it.hit(10, 30) })
                        assertEquals(listOf(3, 4, 3, 5, 7), rows.take(5).map { it.hit(35, 44) })
                    }
                    // 总和, 总跨, 前和, its last digit; the front span among 4..34, the others' misses.
                    DltActivity10::class.java -> {
                        assertEquals(listOf("44 24 41 1", "77 34 73 3", "88 33 75 5", "83 31 78 8", "91 33 84 4"), rows.take(5).map { it.at(8, 9, 41, 42) })
                        assertEquals(listOf(24, 34, 33, 31, 32), rows.take(5).map { it.hit(10, 40, over = 5) + 4 })
                        assertEquals((4..34).map { mapOf(24 to "4", 31 to "1", 32 to "32", 33 to "2", 34 to "3")[it] ?: "5" }, rows[4].subList(10, 41))
                    }
                }
            }
        }
    }

    @Test
    fun everyPageHonoursItsDisplaySettings() {
        server().use {
            pages.forEachIndexed { i, page ->
                var a = open(page, DisplayConfig(showRecommend = false, screenMode = "half", displayRows = 3, titleStyle = "fancy"))
                assertEquals(page.simpleName, cells("100 101 102 热 冷"), rows(a).map { it[0] })
                assertTrue(page.simpleName, shown(a, R.id.fancyTitleBar) && Pages.texts(a).contains("样式${i + 1}") && !shown(a, R.id.titleBar))
                assertFalse(page.simpleName, shown(a, R.id.recommendRow))
                val banner = a.findViewById<View>(R.id.bannerFlipper)
                assertTrue(page.simpleName, banner.isShown && banner.height == (a.findViewById<View>(R.id.contentLayout).height * 0.35f).toInt())

                a = open(page, DisplayConfig(titleStyle = "none"))
                assertFalse(page.simpleName, shown(a, R.id.titleBar) || shown(a, R.id.fancyTitleBar) || shown(a, R.id.bannerFlipper))
                assertTrue(page.simpleName, shown(a, R.id.recommendRow))
            }
        }
    }

    @Test
    fun bottomBarShowsTheLatestPrizeTheNextIssueAndARecommendation() {
        server().use {
            val a = open(DltActivity::class.java, DisplayConfig())
            assertTrue(Pages.texts(a).containsAll(listOf("第102期一等奖2注每注1000万，追加1注每注800万，", "销售额5.2万，", "23.5亿元", "第103期")))
            // Ten front and three back numbers, each zone ascending.
            val balls = Pages.views(a.findViewById(R.id.llRecommendBalls)).filterIsInstance<TextView>().map { it.text.toString() }
            assertEquals("+", balls[10])
            for ((zone, top) in listOf(balls.take(10) to 35, balls.drop(11) to 12)) {
                assertTrue(balls.toString(), zone.all { it.matches(Regex("\\d\\d")) } && zone == zone.distinct().sorted())
                assertTrue(balls.toString(), zone.first().toInt() >= 1 && zone.last().toInt() <= top)
            }
            assertEquals(3, balls.size - 11)
        }
    }
}
