/*
 * Checks the five 排列三 chart styles (key "pl3"), which read the first three digits of each pl.json
 * draw. Like the 排列3/5 test, each page opens through Pages.open with a DisplayConfig, and its rows
 * are read with PlCharts.rows and show: five draws, then a 热 row and a 冷 row. Unlike that test,
 * the statistics here count only the draws shown, which the row-setting test proves with three
 * rows. On the 冷 row, the sum, tail and span cells hold the smallest values never drawn, not
 * figures worked out from the 冷 digits.
 */
package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.zoushitu.PlCharts.data
import com.example.zoushitu.PlCharts.rows
import com.example.zoushitu.PlCharts.show
import com.example.zoushitu.activity.Pl3Activity
import com.example.zoushitu.activity.Pl3Activity2
import com.example.zoushitu.activity.Pl3Style3Activity
import com.example.zoushitu.activity.Pl3Style4Activity
import com.example.zoushitu.activity.Pl3Style5Activity
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 排列三 pages (key "pl3", the first three digits of pl.json) against five draws, oldest first:
 * 123, 113, 321, 666, 029. Sums 6,5,6,18,11, sum tails 6,5,6,8,1, spans 2,2,2,0,9. Hot digits
 * (most drawn, the latest on a tie) 1,2,3; cold (least drawn, never-drawn first) 2,0,0.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Pl3ChartTest {
    /**
     * Saves the config under "pl3", the key these pages read.
     */
    private fun <T : Activity> open(page: Class<T>, config: DisplayConfig = DisplayConfig()): T {
        return Pages.open(page, "pl3", config)
    }

    /**
     * Joins the hundreds, tens and units cells of a row.
     */
    private fun View.nums() = listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).joinToString(" ") { show(it) }

    @Test
    fun styles1And2CountTheShownDrawsAndShowMissCountsAndTheSharedFooter() {
        StubServer(data()).use {
            val a = open(Pl3Activity::class.java, DisplayConfig(showMissCount = true))
            val r = rows(a)
            // Row 113: misses since each digit was last drawn at all, and at the hundreds.
            assertEquals(listOf("5", "2 1 1 3 2 2 2 2 2 2", "2 1 2 2 2 2 2 2 2 2", "5", "2"),
                r[1].show(R.id.tvSum, R.id.layoutDist, R.id.layoutBai, R.id.tvSumTail, R.id.tvSpan))
            // 666: sum 18, tail 8, span 0.
            assertEquals(listOf("18", "8", "0"), r[3].show(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan))
            // The 热 distribution counts draws that contain a digit, not how often it occurs: 666
            // adds 1 to digit 6, and 113 adds 1 to digit 1, giving 1:3 and 6:1. Sum 6, tail 6 and
            // span 2 are the values drawn most often.
            assertEquals(listOf("1 2 3", "6", "6", "2", "1 3 3 3 0 0 1 0 0 1", "1 2 0 1 0 0 1 0 0 0"),
                listOf(r[5].nums()) + r[5].show(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan, R.id.layoutDist, R.id.layoutBai))
            // The 冷 distribution counts draws since a digit last appeared anywhere: 1 was last in
            // 321, two draws back, and 6 in 666, one back. Sum 0, tail 0 and span 1 are the
            // smallest values never drawn.
            assertEquals(listOf("2 0 0", "0", "0", "1", "0 2 0 2 5 5 1 5 5 0"),
                listOf(r[6].nums()) + r[6].show(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan, R.id.layoutDist))

            // The footer every style shares: the last draw's prizes and sales, the next issue.
            assertEquals(listOf("第006期", "第005期直选中100注; 发放奖金10万，", "组选6中5注,", "3000万元"),
                a.window.decorView.show(R.id.tvNextIssue, R.id.tvPrizeInfo, R.id.tvSalesInfo, R.id.tvPrizePool))
            // Captures three position groups and a 和值 (sum) group; the next lines require three
            // distinct values each, digits 0 to 9 for the positions and 0 to 27 for the sum.
            val recommend = Regex(" 大数据推荐: 百位(.+); 十位(.+); 个位(.+); 和值(.+)")
                .matchEntire(a.findViewById<TextView>(R.id.tvRecommendLabel).text)!!.groupValues.drop(1)
            recommend.forEachIndexed { i, picks ->
                assertEquals(picks, 3, picks.split(",").map(String::toInt).filter { it in 0..(if (i < 3) 9 else 27) }.toSet().size)
            }

            val b = open(Pl3Activity2::class.java, DisplayConfig(showMissCount = true))
            val r2 = rows(b)
            assertEquals(listOf("5", "2 1 1 3 2 2 2 2 2 2", "2"), r2[1].show(R.id.tvSum, R.id.layoutDist, R.id.tvSpan))
            // On the fourth row, the digits never drawn show a miss of 4, digit 1 (last in 321)
            // shows 1, and 6 shows itself.
            assertEquals("4 1 1 1 4 4 6 4 4 4", r2[3].show(R.id.layoutDist))
            assertEquals(listOf("1 2 3", "6", "2", "1 3 3 3 0 0 1 0 0 1"), listOf(r2[5].nums()) + r2[5].show(R.id.tvSum, R.id.tvSpan, R.id.layoutDist))
            assertEquals(listOf("2 0 0", "0", "1", "0 2 0 2 5 5 1 5 5 0"), listOf(r2[6].nums()) + r2[6].show(R.id.tvSum, R.id.tvSpan, R.id.layoutDist))
            // Style 2's recommendation row offers the hot digits.
            val chips = b.findViewById<ViewGroup>(R.id.recommendRow).getChildAt(0) as ViewGroup
            assertEquals("★ 热号推荐 (百/十/个): 1 2 3", (0 until chips.childCount).joinToString(" ") { (chips.getChildAt(it) as TextView).text })
        }
    }

    @Test
    fun styles3To5ChartSumsTailsAndSpansWithTheirHotAndColdSets() {
        StubServer(data()).use {
            val s3 = rows(open(Pl3Style3Activity::class.java))
            // Row 113's sum tail is 5, and 666 marks 6 in the hundreds and 8 in the tail chart.
            assertEquals(listOf("5", "5", "6", "8"), s3[1].show(R.id.tvSumTail, R.id.layoutSumTailTrend) + s3[3].show(R.id.layoutBai, R.id.layoutSumTailTrend))
            // The 热 tail chart counts the tails 6,5,6,8,1: tail 6 twice, and tails 1, 5 and 8 once
            // each.
            assertEquals(listOf("1 2 3", "6", "6", "2", "1 2 0 1 0 0 1 0 0 0", "0 1 0 0 0 1 2 0 1 0"),
                listOf(s3[5].nums()) + s3[5].show(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan, R.id.layoutBai, R.id.layoutSumTailTrend))
            // The 冷 tail chart shows misses: tail 1 is in the latest draw, so 0; tail 5 is in draw
            // two, so 3; tails never drawn show 5.
            assertEquals(listOf("2 0 0", "0", "0", "1", "5 0 5 5 5 3 2 5 1 5"),
                listOf(s3[6].nums()) + s3[6].show(R.id.tvSum, R.id.tvSumTail, R.id.tvSpan, R.id.layoutSumTailTrend))

            // Style 4 charts the sum 0-27 and marks the three most and least frequent sums and tails.
            val s4 = rows(open(Pl3Style4Activity::class.java))
            // 666 sits at sum 18 and tail 8; 029 sits at sum 11 and tail 1.
            assertEquals(listOf("18", "8", "11", "1"), s4[3].show(R.id.layoutSumTrend, R.id.layoutSumTailTrend) + s4[4].show(R.id.layoutSumTrend, R.id.layoutSumTailTrend))
            // The 热 row marks three sums and three tails, listed in ascending order.
            assertEquals(listOf("6", "5 6 11", "1 5 6"), s4[5].show(R.id.tvSum, R.id.layoutSumTrend, R.id.layoutSumTailTrend))
            // The 冷 row marks the three smallest sums never drawn (0 1 2) and the three smallest
            // tails never drawn (0 2 3).
            assertEquals(listOf("1", "0 1 2", "0 2 3"), s4[6].show(R.id.tvSpan, R.id.layoutSumTrend, R.id.layoutSumTailTrend))

            // Style 5 adds a span chart with the three most and least frequent spans.
            val s5 = rows(open(Pl3Style5Activity::class.java))
            // The span chart puts draw two at 2, and draws four and five at 0 and 9.
            assertEquals(listOf("5", "2", "0", "9"), s5[1].show(R.id.layoutSumTailTrend, R.id.layoutSpanTrend) + listOf(s5[3], s5[4]).map { it.show(R.id.layoutSpanTrend) })
            // Only three spans were drawn (2 three times, 0 and 9 once each), so the 热 span set is
            // 0 2 9.
            assertEquals(listOf("1", "2", "1 5 6", "0 2 9"), s5[5].show(R.id.layoutBai, R.id.tvSpan, R.id.layoutSumTailTrend, R.id.layoutSpanTrend))
            // The 冷 span set holds the smallest spans never drawn: 1 3 4.
            assertEquals(listOf("2", "1", "0 2 3", "1 3 4"), s5[6].show(R.id.layoutBai, R.id.tvSpan, R.id.layoutSumTailTrend, R.id.layoutSpanTrend))
        }
    }

    @Test
    fun everyStyleHonoursRecommendTitleScreenAndRowSettings() {
        val styles = listOf(Pl3Activity::class.java, Pl3Activity2::class.java, Pl3Style3Activity::class.java,
            Pl3Style4Activity::class.java, Pl3Style5Activity::class.java)
        // Pl3 pages hide recommendScrollView rather than the recommendRow that the 排列3/5 pages
        // use.
        val parts = listOf(R.id.recommendScrollView, R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper)
        StubServer(data()).use {
            styles.forEachIndexed { i, page ->
                val a = open(page, DisplayConfig(showRecommend = false, screenMode = "half", displayRows = 3, titleStyle = "fancy"))
                assertEquals("$page", listOf(false, false, true, true), parts.map { a.findViewById<View>(it).isShown })
                assertEquals("样式${i + 1}", a.findViewById<TextView>(R.id.tvFancyStyleInfo).text.toString())
                // Three rows, and hot counts only those three: 321, 666, 029.
                val r = rows(a)
                assertEquals("$page", listOf("3", "4", "5", "热", "冷"), r.map { it.show(R.id.tvIssueNo) })
                // Over 321, 666, 029 each hundreds digit appears once and the tie goes to 0 from
                // the latest draw; the tens are 2 (twice) and the units 9 (again the latest on a
                // tie).
                assertEquals("$page", "0 2 9", r[3].nums())

                val b = open(page, DisplayConfig(titleStyle = "none"))
                assertEquals("$page", listOf(true, false, false, false), parts.map { b.findViewById<View>(it).isShown })
                // With the default row setting there are five draw rows plus 热 and 冷.
                assertEquals("$page", 7, rows(b).size)
            }
        }
    }
}
