/*
 * Checks the 七星彩 chart styles against four fixed draws. open writes the draws to qxc.json in a
 * fresh temp folder and serves it with StubServer for the length of the test block. It opens the
 * page under the key "qxc", so every page reads the same data. Rows are found by adapter position:
 * 0-3 are the draws, 4 is the hot or 次数 row and 5 is the cold or 连出 row. Helpers read a cell group
 * either with blanks as "_" or as filled cells only. Tests compare these texts, red or grey text
 * colours and which views show under given DisplayConfig settings.
 */
package com.example.zoushitu

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.QxcActivity
import com.example.zoushitu.activity.QxcActivity2
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.activity.QxcStyle5Activity
import com.example.zoushitu.activity.QxcStyle6Activity
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.file.Files
import java.util.Calendar

/**
 * 七星彩 pages against four draws (oldest first). First six digits sum to 20, 26, 21, 28 (tails
 * 0, 6, 1, 8; spans 6, 6, 7, 8); the seventh digits are 0, 8, 14, 7. Draw 2 holds a run 5,5,5 and
 * the second digit repeats 3 in draws 2-4.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class QxcChartTest {
    /**
     * The seventh digit can pass 9 (14 in draw 3), so its group has fifteen cells, 0-14.
     */
    private val draws = listOf("0,2,3,4,5,6,0", "1,3,5,5,5,7,8", "2,3,3,4,1,8,14", "1,3,5,4,6,9,7")

    /**
     * Each call gets its own folder and server, and the server is closed when block returns or
     * throws.
     */
    private fun <T : Activity> open(page: Class<T>, config: DisplayConfig, block: (T) -> Unit) {
        val dir = Files.createTempDirectory("qxc").toFile()
        dir.resolve("qxc.json").writeText(draws.mapIndexed { i, n ->
            """{"issue":"202600${i + 1}","nums":[$n],"prize_pool":150000000.0,"sales":56789.0,"first_count":2}"""
        }.joinToString(",", "[", "]"))
        StubServer(dir).use { block(Pages.open(page, "qxc", config)) }
    }

    /**
     * Reads the view holder bound at that adapter position; !! fails if the row is not laid out.
     */
    private fun row(a: Activity, pos: Int): View =
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Every child of the group must be a TextView, or the cast throws.
     */
    private fun cellViews(row: View, id: Int) = row.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    /** The texts of a group of cells, blank cells as "_". */
    private fun cells(row: View, id: Int) = cellViews(row, id).joinToString(" ") { it.text.ifEmpty { "_" } }

    /** The texts of the cells in a group that show anything. */
    private fun filled(row: View, id: Int) = cellViews(row, id).map { it.text.toString() }.filter { it.isNotEmpty() }.joinToString(" ")

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private val missCounts = DisplayConfig(showMissCount = true)
    /**
     * The seven position groups, in the order of the digits in a draw.
     */
    private val layouts = listOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7)

    @Test
    fun style1HotRowCountsEachDigitAndColdRowAndDrawRowsCountDrawsSinceItLastCame() = open(QxcActivity::class.java, missCounts) { a ->
        assertEquals("1 2 1 0 0 0 0 0 0 0", cells(row(a, 4), R.id.layout1))
        // Hot row, seventh position: digits 0, 7, 8 and 14 are each counted once among cells 0-14.
        assertEquals("1 0 0 0 0 0 0 1 1 0 0 0 0 0 1", cells(row(a, 4), R.id.layout7))
        // Cold row, first digits 0,1,2,1: 0 came three draws back (3), 1 in the last draw (0) and
        // 2 one back (1); digits never drawn show 4.
        assertEquals("3 0 1 4 4 4 4 4 4 4", cells(row(a, 5), R.id.layout1))
        assertEquals("3 4 4 4 4 4 4 0 2 4 4 4 4 4 1", cells(row(a, 5), R.id.layout7))
        // In the last draw's row the drawn digit 1 shows itself, and the other cells show misses
        // as in the cold row.
        assertEquals("3 1 1 4 4 4 4 4 4 4", cells(row(a, 3), R.id.layout1))
        // Seventh position of the last draw: 7 is drawn, 8 came two back, 14 one back and 0 three
        // back.
        assertEquals("3 4 4 4 4 4 4 7 2 4 4 4 4 4 1", cells(row(a, 3), R.id.layout7))
    }

    /**
     * Sum, span and ratio use the first six digits. Draw 1 is 0,2,3,4,5,6: it sums to 20 and spans
     * 6, and only 3 and 5 are odd, giving 2:4.
     */
    @Test
    fun style2ShowsSumSpanOddEvenPerDrawAndOddEvenCountsAndRunsPerPosition() = open(QxcActivity2::class.java, missCounts) { a ->
        assertEquals(listOf("20 6 2:4", "26 6 6:0", "21 7 3:3", "28 8 4:2"),
            (0..3).map { r -> listOf(R.id.tvSum, R.id.tvSpan, R.id.tvRatio).joinToString(" ") { text(row(a, r), it) } })
        // The last draw's first digit, 1, is odd, so the odd cell shows 奇 and the even cell is
        // blank.
        assertEquals("奇 _", cells(row(a, 3), R.id.layout1))
        // The seventh position keeps the same miss counts as style 1.
        assertEquals("3 4 4 4 4 4 4 7 2 4 4 4 4 4 1", cells(row(a, 3), R.id.layout7))
        // 次数: odd and even counts per position, the seventh position's most drawn digit (ties: the latest).
        assertEquals("次数", text(row(a, 4), R.id.tvIssueNo))
        // Position 1 (0,1,2,1) gives two odd and two even; position 2 (2,3,3,3) gives three odd
        // and one even. The seventh digits 0,8,14,7 come once each, so the latest, 7, shows.
        assertEquals("2 2|3 1|4 0|1 3|3 1|2 2|7", layouts.joinToString("|") { filled(row(a, 4), it) })
        // 连出: the current odd or even run per position, the seventh position's least drawn digit.
        assertEquals("连出", text(row(a, 5), R.id.tvIssueNo))
        // Runs count back from the last draw. Position 3 (3,5,3,5) is four odd in a row. Position
        // 4 ends 5,4,4, giving two even. The seventh position shows 1, a digit never drawn there.
        assertEquals("1 0|3 0|4 0|0 2|0 1|1 0|1", layouts.joinToString("|") { filled(row(a, 5), it) })
    }

    @Test
    fun style3ShowsDistributionSumSpanTailAndBackAndTheirHotAndColdValues() = open(QxcStyle3Activity::class.java, missCounts) { a ->
        val ids = listOf(R.id.layoutLotteryNums, R.id.layoutDistribution, R.id.tvSum, R.id.tvSpan, R.id.layoutHeweiTrend, R.id.layoutBackTrend)
        // Sum and span give their plain text; the other groups give their filled cells; "|"
        // separates them.
        fun show(r: Int) = ids.joinToString("|") { if (it == R.id.tvSum || it == R.id.tvSpan) text(row(a, r), it) else filled(row(a, r), it) }
        // Row 0 is the first draw: tail 0 and back 0 show their values, and every other cell shows
        // a miss of 1.
        assertEquals("0 2 3 4 5 6 0|0 2 3 4 5 6|20|6|0 1 1 1 1 1 1 1 1 1|0 1 1 1 1 1 1 1 1 1 1 1 1 1 1", show(0))
        // The tails are 0,6,1,8: tail 0 came three draws back, 1 one back, 6 two back, and 8 is
        // the current tail; the rest show 4.
        assertEquals("3 1 4 4 4 4 2 4 8 4", cells(row(a, 3), R.id.layoutHeweiTrend))
        // Hot row: at position 3, digits 3 and 5 come twice each and the later 5 wins. Span 6
        // comes twice. Sum 28, tail 8 and back 7 are the latest of values that come once each.
        assertEquals("1 3 5 4 5 9 7|3|28|6|8|7", show(4))
        // Cold row: 3 is the lowest first digit never drawn. Tail 2 and back 1 never came. Sum 20
        // and span 7 each came once.
        assertEquals("3 0 0 0 0 0 1|0|20|7|2|1", show(5))
    }

    @Test
    fun style4ShowsSumTailAndSumTrendColumnsAndTheirHotAndColdValues() = open(QxcStyle4Activity::class.java, missCounts) { a ->
        assertEquals(listOf("20 0", "26 6", "21 1", "28 8"), (0..3).map { text(row(a, it), R.id.tvSum) + " " + text(row(a, it), R.id.tvHewei) })
        // Sums up to 21 share the first trend column, then one column per sum.
        assertEquals("1 4 4 4 4 2 4 28 4 4 4 4 4 4 4 4 4 4 4", cells(row(a, 3), R.id.layoutSumTrend))
        // tvHewei holds the tail of the sum: 20 → 0, 28 → 8.
        val ids = listOf(R.id.layoutLotteryNums, R.id.layoutDistribution, R.id.tvSum, R.id.tvHewei, R.id.layoutHeweiTrend, R.id.layoutSumTrend)
        fun show(r: Int) = ids.joinToString("|") { if (it == R.id.tvSum || it == R.id.tvHewei) text(row(a, r), it) else filled(row(a, r), it) }
        // The sums 20 and 21 both fall in the shared 0-21 column, which makes it the hot column.
        assertEquals("1 3 5 4 5 9 7|3|28|8|8|0-21", show(4))
        // 22 is the first per-sum column and was never drawn; tail 2 never came either.
        assertEquals("3 0 0 0 0 0 1|0|20|2|2|22", show(5))
    }

    @Test
    fun styles5And6MarkHotAndColdDigitsAndRedRunsOfThree() {
        // Both pages run the same checks, each with its own server.
        for (page in listOf(QxcStyle5Activity::class.java, QxcStyle6Activity::class.java)) open(page, missCounts) { a ->
            assertEquals("$page", "1 3 5 4 5 9 7", layouts.joinToString(" ") { filled(row(a, 4), it) })
            assertEquals("$page", "3 0 0 0 0 0 1", layouts.joinToString(" ") { filled(row(a, 5), it) })
            assertEquals("$page", "3 1 1 4 4 4 4 4 4 4", cells(row(a, 3), R.id.layout1))
            // For each draw row, the positions whose drawn-digit cell has red text, as
            // "row.position".
            val red = (0..3).flatMap { r ->
                val digits = draws[r].split(",").map { it.toInt() }
                (0..6).filter { p -> cellViews(row(a, r), layouts[p])[digits[p]].currentTextColor == Color.parseColor("#D32F2F") }.map { p -> "$r.$p" }
            }
            // Draw 2's 5,5,5 makes positions 2-4 of row 1 red. The 3 at position 1 in draws 2-4
            // marks that position red in rows 1-3.
            assertEquals("$page", listOf("1.1", "1.2", "1.3", "1.4", "2.1", "3.1"), red)
        }
    }

    @Test
    fun footerShowsTheLatestDrawsPrizeSalesAndPoolTheNextIssueAndSevenRecommendedDigits() = open(QxcActivity::class.java, DisplayConfig()) { a ->
        fun t(id: Int) = a.findViewById<TextView>(id).text.toString()
        // The issue and the 2 winners come from the last draw; sales 56789 show as 5.7万 and pool
        // 150000000 as 1.50亿元; the next issue is 第005期.
        assertEquals("第004期一等奖2注，|销售额5.7万，|1.50亿元|第005期",
            listOf(R.id.tvPrizeInfo, R.id.tvSalesInfo, R.id.tvPrizePool, R.id.tvNextIssue).joinToString("|") { t(it) })
        val balls = cellViews(a.window.decorView, R.id.llRecommendBalls).map { it.text.toString() }
        assertEquals(7, balls.size)
        // Only the count and range of the recommended digits are checked.
        assertTrue(balls.toString(), balls.all { it.toInt() in 0..9 })
        // The day comes from the JVM clock and default time zone, so this check follows the day
        // the test runs.
        val day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // The draw-today label shows only when that day is Tuesday, Friday or Sunday.
        assertEquals(day in setOf(Calendar.TUESDAY, Calendar.FRIDAY, Calendar.SUNDAY), a.findViewById<View>(R.id.tvDrawToday).isShown)
    }

    @Test
    fun everyPageHonoursFancyTitleHalfScreenThreeRowsNoRecommendAndNoMissCounts() {
        // A page's place in this list gives its 样式 number, i + 1.
        val pages = listOf(QxcActivity::class.java, QxcActivity2::class.java, QxcStyle3Activity::class.java,
            QxcStyle4Activity::class.java, QxcStyle5Activity::class.java, QxcStyle6Activity::class.java)
        pages.forEachIndexed { i, page ->
            open(page, DisplayConfig(showRecommend = false, screenMode = "half", displayRows = 3, titleStyle = "fancy")) { a ->
                fun shown(id: Int) = a.findViewById<View>(id).isShown
                // The fancy title and banner show; the plain title, next issue and recommended
                // balls are hidden.
                assertEquals("$page", listOf(false, true, true, false, false),
                    listOf(R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper, R.id.tvNextIssue, R.id.llRecommendBalls).map { shown(it) })
                assertEquals("样式${i + 1}", a.findViewById<TextView>(R.id.tvFancyStyleInfo).text.toString())
                // The chart holds three draws plus the hot and cold rows.
                assertEquals("$page", 5, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
                // The first shown row is draw 2, the earliest of the last three.
                assertEquals("$page", "2", text(row(a, 0), R.id.tvIssueNo))
                // With miss counts off, no filled cell in the last draw's row may be grey #CCCCCC.
                val grey = Pages.views(row(a, 2)).filterIsInstance<TextView>()
                    .filter { it.text.isNotEmpty() && it.currentTextColor == Color.parseColor("#CCCCCC") }
                assertEquals("$page shows miss counts", emptyList<String>(), grey.map { it.text.toString() })
            }
        }
    }
}
