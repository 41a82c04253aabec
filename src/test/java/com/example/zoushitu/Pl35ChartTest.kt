/*
 * Checks the seven 排列3/5 chart styles (key "pl") cell by cell against the five draws from
 * PlCharts.data. Each page opens through Pages.open with a DisplayConfig. PlCharts.rows returns
 * its chart rows: five draws, then a 热 row and a 冷 row. PlCharts.show reads the given views as
 * text. The tests cover distribution, sum, span and miss-count columns, the yellow fill on a value
 * drawn three draws running, the shape and ratio columns of styles 6 and 7, the shared footer and
 * recommendation, and how each style follows the display settings.
 */
package com.example.zoushitu

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.zoushitu.PlCharts.data
import com.example.zoushitu.PlCharts.rows
import com.example.zoushitu.PlCharts.show
import com.example.zoushitu.activity.Pl35Activity
import com.example.zoushitu.activity.Pl35Activity2
import com.example.zoushitu.activity.Pl35Style3Activity
import com.example.zoushitu.activity.Pl35Style4Activity
import com.example.zoushitu.activity.Pl35Style5Activity
import com.example.zoushitu.activity.Pl35Style6Activity
import com.example.zoushitu.activity.Pl35Style7Activity
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * 排列3/5 pages (key "pl") against five draws, oldest first: 1,1,3 is a pair, 6,6,6 a triple; the
 * 4th digit is 4 three draws running and so is the 排列3 span 2. Over the five draws the most
 * frequent digits per position are 1,2,3,4,5 and the first never-drawn ones 2,0,0,0,1.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Pl35ChartTest {
    /**
     * The fill colour that fill expects on a cell whose value repeats three draws running; cells
     * that are not marked are Color.WHITE.
     */
    private val yellow = Color.parseColor("#FFEB3B")

    private fun <T : Activity> open(page: Class<T>, config: DisplayConfig = DisplayConfig()): T {
        return Pages.open(page, "pl", config)
    }

    /**
     * Joins the five number cells of a row; on the 热 and 冷 rows these hold one pick per position.
     */
    private fun View.nums() = listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvNum4, R.id.tvNum5).joinToString(" ") { show(it) }

    /**
     * Reads the fill of child cell [cell] in layout [id]. For a LayerDrawable layer 1 is taken,
     * otherwise the drawable itself, and it must be a GradientDrawable with a colour list whose
     * default colour is returned. For example, fill(R.id.layoutDist, 8) is the cell for value 8.
     */
    private fun View.fill(id: Int, cell: Int): Int {
        val bg = findViewById<ViewGroup>(id).getChildAt(cell).background
        return ((if (bg is LayerDrawable) bg.getDrawable(1) else bg) as GradientDrawable).color!!.defaultColor
    }

    @Test
    fun styles1And2CountHotAndColdOverAllDrawsAndShowMissCountsAndTheSharedFooter() {
        StubServer(data()).use {
            val a = open(Pl35Activity::class.java, DisplayConfig(showMissCount = true))
            val r = rows(a)
            // Draw 11349: the 5th digit's misses after 7 then 9 (7 one draw ago, the rest never).
            assertEquals(listOf("1 3", "5", "2", "2 2 2 2 2 2 2 1 2 9"), r[1].show(R.id.layoutDist, R.id.tvSum, R.id.tvSpan, R.id.layoutPos5))
            // Draw 666 has one distinct digit, sum 6+6+6=18 and span 6-6=0.
            assertEquals(listOf("6", "18", "0"), r[3].show(R.id.layoutDist, R.id.tvSum, R.id.tvSpan))
            // Hot: counts per position (distribution: first three positions added); cold: draws since last drawn.
            assertEquals(listOf("1 2 3 4 5", "热", "1 4 3 3 0 0 3 0 0 1", "6", "2", "1 2 0 1 0 0 1 0 0 0"),
                listOf(r[5].nums()) + r[5].show(R.id.tvIssueNo, R.id.layoutDist, R.id.tvSum, R.id.tvSpan, R.id.layoutPos1))
            // The 冷 distribution adds the three positions' misses. For digit 1: position 1 last
            // drew it three draws ago, position 2 three ago, position 3 two ago, so 3+3+2=8.
            assertEquals(listOf("2 0 0 0 1", "冷", "10 8 10 10 15 15 3 15 15 10", "2", "0 3 5 2 5 5 1 5 5 5"),
                listOf(r[6].nums()) + r[6].show(R.id.tvIssueNo, R.id.layoutDist, R.id.tvSum, R.id.layoutPos1))

            // The footer every style shares: the last draw's prizes and sales, the next issue.
            assertEquals(listOf("第006期", "第005期排列3直选中100注|排列5一等奖中7注", "共销售5000.00万元,", "1.2亿元"),
                a.window.decorView.show(R.id.tvNextIssue, R.id.tvPrizeInfo, R.id.tvSalesInfo, R.id.tvPrizePool))
            // Captures one recommendation group per position; the next line requires each group to
            // hold exactly three distinct digits from 0 to 9.
            val recommend = Regex(" 大数据推荐: 一位(.+); 二位(.+); 三位(.+); 四位(.+); 五位(.+)")
                .matchEntire(a.findViewById<TextView>(R.id.tvRecommend).text)!!.groupValues.drop(1)
            recommend.forEach { assertEquals(it, 3, it.split(",").map(String::toInt).filter { d -> d in 0..9 }.toSet().size) }

            // Style 2 spreads and adds all five digits; its hot/cold rows stay on the first three.
            val r2 = rows(open(Pl35Activity2::class.java, DisplayConfig(showMissCount = true)))
            // Style 2 covers all five digits of 11349: distinct digits 1 3 4 9, sum 1+1+3+4+9=18,
            // span 9-1=8.
            assertEquals(listOf("1 3 4 9", "18", "8", "2 2 2 2 2 2 2 1 2 9"), r2[1].show(R.id.layoutDist, R.id.tvSum, R.id.tvSpan, R.id.layoutPos5))
            assertEquals(listOf("1 2 3 4 5", "1 4 3 3 0 0 3 0 0 1", "6"), listOf(r2[5].nums()) + r2[5].show(R.id.layoutDist, R.id.tvSum))
            assertEquals(listOf("2 0 0 0 1", "10 8 10 10 15 15 3 15 15 10"), listOf(r2[6].nums()) + r2[6].show(R.id.layoutDist))

            // Styles 3 and 4 take the 遗漏 setting too.
            for (page in listOf(Pl35Style3Activity::class.java, Pl35Style4Activity::class.java)) {
                // Only the fifth-digit miss column of the second row is checked for these two
                // styles.
                assertEquals("$page", "2 2 2 2 2 2 2 1 2 9", rows(open(page, DisplayConfig(showMissCount = true)))[1].show(R.id.layoutPos5))
            }
        }
    }

    @Test
    fun styles3To5ChartSpansAndMarkRunsOfThree() {
        StubServer(data()).use {
            // Style 3 charts the 排列3 span; a span or a digit three draws running is yellow.
            val s3 = rows(open(Pl35Style3Activity::class.java))
            // Style 3's distribution column holds the 排列3 span, 2, 2, 2, 0, 9 over the five draws.
            assertEquals(listOf("2", "2", "2", "0", "9"), s3.take(5).map { it.show(R.id.layoutDist) })
            // The fill is read at the cell that holds each row's span: all three rows of the run
            // of 2 are yellow, and the 0 after them is white.
            assertEquals(listOf(yellow, yellow, yellow, Color.WHITE), s3.take(4).map { it.fill(R.id.layoutDist, it.show(R.id.layoutDist).toInt()) })
            // The same marking on the fourth digit, which is 4 in the first three draws and not in
            // the fourth.
            assertEquals(listOf(yellow, yellow, yellow, Color.WHITE), s3.take(4).map { it.fill(R.id.layoutPos4, it.show(R.id.layoutPos4).toInt()) })
            assertEquals(listOf("1 2 3 4 5", "6", "2", "1"), listOf(s3[5].nums()) + s3[5].show(R.id.tvSum, R.id.tvSpan, R.id.layoutPos1))
            assertEquals(listOf("2 0 0 0 1", "2", "2"), listOf(s3[6].nums()) + s3[6].show(R.id.tvSum, R.id.tvSpan))

            // Style 4 charts the 排列5 span (6,8,4,8,9: no run).
            val s4 = rows(open(Pl35Style4Activity::class.java))
            // The 排列5 spans 6, 8, 4, 8, 9 never repeat three times, so the span cells stay white,
            // while the fourth digit's run of 4 is still yellow.
            assertEquals(listOf("6", "8", "4", "8", "9"), s4.take(5).map { it.show(R.id.layoutDist) })
            assertEquals(listOf(Color.WHITE, yellow), listOf(s4[1].fill(R.id.layoutDist, 8), s4[2].fill(R.id.layoutPos4, 4)))
            // Style 4's sum and span cells still show the 排列3 values: 18 and 0 for 666.
            assertEquals(listOf("18", "0", "2 0 0 0 1", "2"), s4[3].show(R.id.tvSum, R.id.tvSpan) + s4[6].nums() + s4[6].show(R.id.tvSum))

            // Style 5 spreads and adds all five digits, in the hot/cold rows too.
            val s5 = rows(open(Pl35Style5Activity::class.java))
            // Draw four is 6,6,6,8,0, so its distribution is 0 6 8 and its sum is 6+6+6+8+0=26.
            assertEquals(listOf("1 3 4 9", "18", "8", "0 6 8", "26"), s5[1].show(R.id.layoutDist, R.id.tvSum, R.id.tvSpan) + s5[3].show(R.id.layoutDist, R.id.tvSum))
            // The fourth digit is 4 on draw three, the end of the run, so that cell is yellow; on
            // draw four it is 8, so that cell is white.
            assertEquals(listOf(yellow, Color.WHITE), listOf(s5[2].fill(R.id.layoutPos4, 4), s5[3].fill(R.id.layoutPos4, 8)))
            // 热 picks 1 2 3 4 5 give sum 15 and span 4; 冷 picks 2 0 0 0 1 give distribution 0 1 2,
            // sum 3 and span 2.
            assertEquals(listOf("1 2 3 4 5", "15", "4", "0 1 2", "3", "2"), s5[5].show(R.id.layoutDist, R.id.tvSum, R.id.tvSpan) + s5[6].show(R.id.layoutDist, R.id.tvSum, R.id.tvSpan))
        }
    }

    @Test
    fun styles6And7ShowShapeRatiosSpansAndSumTails() {
        StubServer(data()).use {
            val s6 = rows(open(Pl35Style6Activity::class.java))
            // The shape column shows 六 for three different digits (123, 321, 029), 三 for a pair
            // (113) and 豹 for a triple (666).
            assertEquals(listOf("六", "三", "六", "豹", "六"), s6.take(5).map { it.show(R.id.layoutPl3Pattern) })
            // For 113, digits below 5 count as small and all are odd, so both ratios read 3:0. For
            // 11349 the small:big ratio is 4:1 (only 9 is big), the odd:even ratio is 4:1 (only 4
            // is even), and the sum tail is 18 mod 10 = 8.
            assertEquals(listOf("1 3", "5", "3:0", "3:0", "2", "1 3 4 9", "18", "8", "4:1", "4:1", "8", "8"),
                s6[1].show(R.id.layoutDist, R.id.tvSum, R.id.tvPl3SmallBig, R.id.tvPl3OddEven, R.id.layoutPl3SpanDist, R.id.layoutPl5Dist,
                    R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven, R.id.layoutPl5SpanDist, R.id.layoutSumTail))
            // 666 is all big and even, giving 0:3 twice; 6,6,6,8,0 has one small digit (0) and no
            // odd ones, giving 1:4 and 0:5; its sum tail is 26 mod 10 = 6.
            assertEquals(listOf("0:3", "0:3", "1:4", "0:5", "6"), s6[3].show(R.id.tvPl3SmallBig, R.id.tvPl3OddEven, R.id.tvPl5SmallBig, R.id.tvPl5OddEven, R.id.layoutSumTail))
            // Hot 1,2,3,4,5: sum 15, four digits below 5 give 4:1, three odd digits give 3:2, tail
            // 5.
            assertEquals(listOf("15", "4:1", "3:2", "5"), s6[5].show(R.id.tvPl5Sum, R.id.tvPl5SmallBig, R.id.tvPl5OddEven, R.id.layoutSumTail))
            // Cold 2,0,0,0,1: distinct 0 1 2, sum 3, all small so 5:0, and only 1 is odd so 1:4.
            assertEquals(listOf("0 1 2", "3", "5:0", "1:4"), s6[6].show(R.id.layoutPl5Dist, R.id.tvPl5Sum, R.id.tvPl5SmallBig, R.id.tvPl5OddEven))

            // Style 7 marks the shape under 组六 / 组三 / 豹子.
            val s7 = rows(open(Pl35Style7Activity::class.java))
            // Style 7 writes the shapes as 6 and 3 instead of 六 and 三, and keeps 豹 for the triple.
            assertEquals(listOf("6", "3", "6", "豹", "6"), s7.take(5).map { it.show(R.id.layoutPl3Form) })
            assertEquals(listOf("1 3", "3:0", "3:0", "2", "1 3 4 9", "18", "8", "4:1", "4:1", "8", "8"),
                s7[1].show(R.id.layoutDist, R.id.tvPl3SmallBig, R.id.tvPl3OddEven, R.id.layoutPl3SpanTrend, R.id.layoutPl5Dist,
                    R.id.tvPl5Sum, R.id.tvPl5Span, R.id.tvPl5SmallBig, R.id.tvPl5OddEven, R.id.layoutPl5SpanTrend, R.id.layoutPl5SumTail))
            assertEquals(listOf("1 2 3 4 5", "15", "4", "5"), listOf(s7[5].nums()) + s7[5].show(R.id.tvPl5Sum, R.id.tvPl5Span, R.id.layoutPl5SumTail))
            assertEquals(listOf("2 0 0 0 1", "0 1 2", "3"), listOf(s7[6].nums()) + s7[6].show(R.id.layoutPl5Dist, R.id.tvPl5Sum))
        }
    }

    @Test
    fun everyStyleHonoursRecommendTitleScreenAndRowSettings() {
        // The list order matches the style numbers, so index i has the fancy title 样式(i+1).
        val styles = listOf(Pl35Activity::class.java, Pl35Activity2::class.java, Pl35Style3Activity::class.java, Pl35Style4Activity::class.java,
            Pl35Style5Activity::class.java, Pl35Style6Activity::class.java, Pl35Style7Activity::class.java)
        val parts = listOf(R.id.recommendRow, R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper)
        StubServer(data()).use {
            styles.forEachIndexed { i, page ->
                val a = open(page, DisplayConfig(showRecommend = false, screenMode = "half", displayRows = 3, titleStyle = "fancy"))
                // The recommendation row and the plain title bar are hidden, while the fancy title
                // bar and the half-screen banner are shown.
                assertEquals("$page", listOf(false, false, true, true), parts.map { a.findViewById<View>(it).isShown })
                assertEquals("样式${i + 1}", a.findViewById<TextView>(R.id.tvFancyStyleInfo).text.toString())
                // Three rows, but hot still counts all five draws.
                val r = rows(a)
                assertEquals("$page", listOf("3", "4", "5", "热", "冷"), r.map { it.show(R.id.tvIssueNo) })
                assertEquals("$page", "1 2 3 4 5", r[3].nums())

                // Only the title style is set here; "none" hides both title bars, and full screen
                // shows no banner.
                val b = open(page, DisplayConfig(titleStyle = "none"))
                assertEquals("$page", listOf(true, false, false, false), parts.map { b.findViewById<View>(it).isShown })
                // The default row setting shows all five draws plus the 热 and 冷 rows.
                assertEquals("$page", 7, rows(b).size)
            }
        }
    }
}
