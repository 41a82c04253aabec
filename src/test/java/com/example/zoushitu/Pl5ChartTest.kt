/*
 * Opens each 排列五 chart style against a stub server holding the five shared draws, then reads the
 * chart rows and compares cell texts, white markers and which views are shown. Pages are opened
 * and read inside StubServer(...).use, so the server is up only while they load and are checked.
 * rows lists the draws first, then the hot row, then the cold row, so with five draws indexes 5
 * and 6 are hot and cold. DisplayConfig settings drive the miss counts, the row limit, the title
 * style and the recommendation.
 */
package com.example.zoushitu

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.zoushitu.PlCharts.data
import com.example.zoushitu.PlCharts.rows
import com.example.zoushitu.PlCharts.show
import com.example.zoushitu.activity.Pl5Activity
import com.example.zoushitu.activity.Pl5Activity2
import com.example.zoushitu.activity.Pl5Activity3
import com.example.zoushitu.activity.Pl5Activity4
import com.example.zoushitu.activity.Pl5Activity5
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 排列五 pages (key "pl5") against five draws, oldest first: sums 17,18,15,26,23, spans 6,8,4,8,9,
 * sum tails 7,8,5,6,3. Hot digits per position (most drawn, the latest on a tie) 1,2,3,4,5; cold
 * (least drawn, never-drawn first) 2,0,0,0,1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Pl5ChartTest {
    /**
     * Every page opens under the key "pl5"; when a test passes no settings, DisplayConfig()
     * defaults apply.
     */
    private fun <T : Activity> open(page: Class<T>, config: DisplayConfig = DisplayConfig()): T {
        return Pages.open(page, "pl5", config)
    }

    /**
     * On a draw row this gives the drawn digits; on the hot and cold rows it gives the hot or cold
     * digit of each position.
     */
    private fun View.nums() = listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).joinToString(" ") { show(it) }

    @Test
    fun styles1To3CountTheShownDrawsPerPositionAndShowMissCountsAndTheSharedFooter() {
        StubServer(data()).use {
            val a = open(Pl5Activity::class.java, DisplayConfig(showMissCount = true))
            // Indexes 0-4 are the draws, oldest first, 5 the hot row and 6 the cold row.
            val r = rows(a)
            // Draw 11349: misses at the 1st digit (1 twice) and the 5th (7 then 9).
            assertEquals(listOf("2 1 2 2 2 2 2 2 2 2", "2 2 2 2 2 2 2 1 2 9", "18", "8"), r[1].show(R.id.layoutWan, R.id.layoutGe, R.id.tvSum, R.id.tvSpan))
            // Draw 6,6,6,8,0 sums to 26, and its span is 8 - 0 = 8.
            assertEquals(listOf("26", "8"), r[3].show(R.id.tvSum, R.id.tvSpan))
            // Hot counts at the 1st position come from 1,1,3,6,0: digit 1 twice and 0, 3, 6 once.
            // At the 5th position they come from 7,9,5,0,5: digit 5 twice.
            assertEquals(listOf("热", "1 2 0 1 0 0 1 0 0 0", "1 0 0 0 0 2 0 1 0 1"), r[5].show(R.id.tvIssueNo, R.id.layoutWan, R.id.layoutGe))
            // At the 1st position, 0 came in the last draw (0), 6 one draw back, 3 two back and 1
            // three back; never-drawn digits show 5, the number of draws.
            assertEquals(listOf("冷", "0 3 5 2 5 5 1 5 5 5"), r[6].show(R.id.tvIssueNo, R.id.layoutWan))
            // Each position marks its own hot or cold digit (white on the row's colour).
            val positions = listOf(R.id.layoutWan, R.id.layoutQian, R.id.layoutBai, R.id.layoutShi, R.id.layoutGe)
            // For each position, the indexes of the cells with white text are joined by commas,
            // and positions are separated by spaces.
            fun View.marked() = positions.joinToString(" ") { id ->
                findViewById<ViewGroup>(id).let { g -> (0..9).filter { (g.getChildAt(it) as TextView).currentTextColor == Color.WHITE }.joinToString(",") }
            }
            assertEquals(listOf("1 2 3 4 5", "2 0 0 0 1"), listOf(r[5].marked(), r[6].marked()))

            // The footer every style shares: the last draw's prizes and sales, the next issue.
            assertEquals(listOf("第006期", "第005期排列5一等奖中7注发放奖金70万,", "全国销售金额2000万元,", "1.2亿元"),
                a.window.decorView.show(R.id.tvNextIssue, R.id.tvPrizeInfo, R.id.tvSalesInfo, R.id.tvPrizePool))
            // The whole label must match, or !! throws; each group holds one position's
            // comma-separated digits.
            val recommend = Regex(" 大数据推荐: 一位(.+); 二位(.+); 三位(.+); 四位(.+); 五位(.+)")
                .matchEntire(a.findViewById<TextView>(R.id.tvRecommendLabel).text)!!.groupValues.drop(1)
            // Each group must give exactly three distinct digits in 0..9, and the group text is
            // the failure message.
            recommend.forEach { assertEquals(it, 3, it.split(",").map(String::toInt).filter { d -> d in 0..9 }.toSet().size) }

            // Styles 2 and 3 also list the numbers, and the hot and cold digits.
            for (page in listOf(Pl5Activity2::class.java, Pl5Activity3::class.java)) {
                val s = rows(open(page, DisplayConfig(showMissCount = true)))
                // Styles 2 and 3 show the drawn digits in number cells; row 1 is draw 1,1,3,4,9.
                assertEquals("$page", listOf("1 1 3 4 9", "2 2 2 2 2 2 2 1 2 9", "18", "8"), listOf(s[1].nums()) + s[1].show(R.id.layoutGe, R.id.tvSum, R.id.tvSpan))
                assertEquals("$page", listOf("1 2 3 4 5", "1 2 0 1 0 0 1 0 0 0"), listOf(s[5].nums(), s[5].show(R.id.layoutWan)))
                assertEquals("$page", listOf("2 0 0 0 1", "0 3 5 2 5 5 1 5 5 5"), listOf(s[6].nums(), s[6].show(R.id.layoutWan)))
            }
        }
    }

    @Test
    fun styles4And5ChartTheSumWithSpanOrSumTailAndMarkTheirHotAndColdValues() {
        StubServer(data()).use {
            val s4 = rows(open(Pl5Activity4::class.java, DisplayConfig(showMissCount = true)))
            // Spans 6 then 8: span 6 one draw ago, the others never.
            assertEquals(listOf("18", "8", "2 2 2 2 2 2 1 2 8 2"), s4[1].show(R.id.tvSum, R.id.tvSpan, R.id.layoutSpanTrend))
            // The sums 17,18,15,26,23 are each drawn once, so the latest, 23, is hot; span 8 is
            // drawn twice.
            assertEquals(listOf("1 2 3 4 5", "23", "8"), listOf(s4[5].nums()) + s4[5].show(R.id.layoutSumTrend, R.id.layoutSpanTrend))
            // The cold sum and cold span are both 0, values never drawn.
            assertEquals(listOf("2 0 0 0 1", "0", "0"), listOf(s4[6].nums()) + s4[6].show(R.id.layoutSumTrend, R.id.layoutSpanTrend))

            val s5 = rows(open(Pl5Activity5::class.java, DisplayConfig(showMissCount = true)))
            // Sum tails go 7 then 8: tail 7 missed one draw, tail 8 shows itself and every other
            // tail shows 2.
            assertEquals(listOf("18", "8", "2 2 2 2 2 2 2 1 8 2"), s5[1].show(R.id.tvSum, R.id.tvSumTail, R.id.layoutSumTailTrend))
            // Each of the five tails is drawn once, so the latest, 3, is hot.
            assertEquals(listOf("1 2 3 4 5", "23", "3"), listOf(s5[5].nums()) + s5[5].show(R.id.layoutSumTrend, R.id.layoutSumTailTrend))
            assertEquals(listOf("2 0 0 0 1", "0", "0"), listOf(s5[6].nums()) + s5[6].show(R.id.layoutSumTrend, R.id.layoutSumTailTrend))
        }
    }

    @Test
    fun everyStyleHonoursRecommendTitleScreenAndRowSettings() {
        // A page's place in this list gives its style number, i + 1.
        val styles = listOf(Pl5Activity::class.java, Pl5Activity2::class.java, Pl5Activity3::class.java,
            Pl5Activity4::class.java, Pl5Activity5::class.java)
        // In order: the recommendation label, the plain title bar, the fancy title bar and the
        // banner.
        val parts = listOf(R.id.tvRecommendLabel, R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper)
        StubServer(data()).use {
            styles.forEachIndexed { i, page ->
                val a = open(page, DisplayConfig(showRecommend = false, screenMode = "half", displayRows = 3, titleStyle = "fancy"))
                // The recommendation and plain title are hidden, while the fancy title and banner
                // show.
                assertEquals("$page", listOf(false, false, true, true), parts.map { a.findViewById<View>(it).isShown })
                assertEquals("样式${i + 1}", a.findViewById<TextView>(R.id.tvFancyStyleInfo).text.toString())
                // Three rows, and hot counts only those three: 32145, 66680, 02975.
                val r = rows(a)
                // Only the last three draws are listed, then the hot and cold rows.
                assertEquals("$page", listOf("3", "4", "5", "热", "冷"), r.map { it.show(R.id.tvIssueNo) })
                // Style 1 counts the 1st digits 3,6,0 once each. The other styles pick the hot
                // digit, and ties go to the latest draw: 3,6,0 gives 0, and 2,6,2 gives 2.
                assertEquals("$page", if (i == 0) "1 0 0 1 0 0 1 0 0 0" else "0 2 9 7 5", if (i == 0) r[3].show(R.id.layoutWan) else r[3].nums())

                // Here only the title style changes; every other setting is left at its default.
                val b = open(page, DisplayConfig(titleStyle = "none"))
                // Only the recommendation label shows; no title bar and no banner.
                assertEquals("$page", listOf(true, false, false, false), parts.map { b.findViewById<View>(it).isShown })
                // Five draws plus the hot and cold rows.
                assertEquals("$page", 7, rows(b).size)
            }
        }
    }
}
