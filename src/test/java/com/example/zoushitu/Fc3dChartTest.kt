/*
 * Checks the 福彩3D chart pages by serving four fixed draws through StubServer, opening a page with
 * a DisplayConfig via Pages.open, and reading rows of its RecyclerView by adapter position. Rows 0
 * to 3 are the draws, oldest first, and rows 4 and 5 are the hot and cold rows. The helpers turn a
 * row's group of cells into one space-joined string, so each rule is asserted as one expected
 * line. The shared hot and cold check runs on the first four styles, each with the group layout
 * that page uses.
 */
package com.example.zoushitu

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.FC3DActivity
import com.example.zoushitu.activity.FC3DStyle2Activity
import com.example.zoushitu.activity.FC3DStyle3Activity
import com.example.zoushitu.activity.FC3DStyle4Activity
import com.example.zoushitu.activity.FC3DStyle5Activity
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.file.Files

/**
 * 福彩3D pages against four draws (oldest first): 1 2 3, 1 5 5, 1 4 6, 7 7 2 — sums 6, 11, 11, 16,
 * spans 2, 4, 5, 5. The hundreds digit repeats 1 three times; the latest draw has no sales, the one
 * before it 123456789.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Fc3dChartTest {
    private val draws = listOf("1,2,3", "1,5,5", "1,4,6", "7,7,2")
    private val sales = listOf(48000000.0, 49000000.0, 123456789.0, 0.0)

    /**
     * Writes the draws as fc3d.json with issues 2026101 to 2026104 and serves that directory only
     * while [block] runs; use closes the server even when an assertion inside the block throws.
     */
    private fun <T : Activity> open(page: Class<T>, config: DisplayConfig, block: (T) -> Unit) {
        val dir = Files.createTempDirectory("fc3d").toFile()
        dir.resolve("fc3d.json").writeText(draws.indices.joinToString(",", "[", "]") { i ->
            """{"issue_no":"202610${i + 1}","numbers":"${draws[i]}","draw_date":"2026-12-1${i + 3}","sales":${sales[i]}}"""
        })
        StubServer(dir).use { block(Pages.open(page, "fc3d", config)) }
    }

    /**
     * The !! fails the test when no view holder is attached at that adapter position.
     */
    private fun row(a: Activity, pos: Int): View =
        a.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(pos)!!.itemView

    /**
     * Casts every child of the group to TextView, so a group holding any other kind of view fails
     * with a ClassCastException.
     */
    private fun cellViews(row: View, id: Int) = row.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    /** The texts of a group of cells, blank cells as "_". */
    private fun cells(row: View, id: Int) = cellViews(row, id).joinToString(" ") { it.text.ifEmpty { "_" } }

    /**
     * Unlike cells, drops blank cells and keeps only the texts that are shown.
     */
    private fun filled(row: View, id: Int) = cellViews(row, id).map { it.text.toString() }.filter { it.isNotEmpty() }.joinToString(" ")

    private fun texts(row: View, vararg ids: Int) = ids.joinToString(" ") { row.findViewById<TextView>(it).text.toString() }

    private val missCounts = DisplayConfig(showMissCount = true)
    private val pages = listOf(FC3DActivity::class.java, FC3DStyle2Activity::class.java, FC3DStyle3Activity::class.java,
        FC3DStyle4Activity::class.java, FC3DStyle5Activity::class.java)

    /** Hot row: how often each digit came per position and in the group; cold row: draws since it last came. */
    private fun assertHotAndColdDigits(a: Activity, group: Int) {
        // The hundreds, tens and units positions, followed by the page's own group layout passed
        // in as [group].
        val ids = listOf(R.id.layout1, R.id.layout2, R.id.layout3, group)
        // The group counts draws that contain a digit, once per draw: 2 comes in 1 2 3 and 7 7 2,
        // so it counts 2, and 5 counts 1 although 1 5 5 holds it twice.
        assertEquals("0 3 0 0 0 0 0 1 0 0|0 0 1 0 1 1 0 1 0 0|0 0 1 1 0 1 1 0 0 0|0 3 2 1 1 1 1 1 0 0",
            ids.joinToString("|") { cells(row(a, 4), it) })
        // A digit never drawn misses all 4 draws; the hundreds digit 7 came in the newest draw, so
        // it shows 0.
        assertEquals("4 1 4 4 4 4 4 0 4 4|4 4 3 4 1 2 4 0 4 4|4 4 0 3 4 2 1 4 4 4|4 1 0 3 1 2 1 0 4 4",
            ids.joinToString("|") { cells(row(a, 5), it) })
        // The latest draw's misses; a repeated digit shows once, circled in white.
        assertEquals("4 1 4 4 4 4 4 7 4 4", cells(row(a, 3), R.id.layout1))
        // In the newest draw's group cells, the drawn digits 2 and 7 show themselves, and the
        // others show their misses. For example, 3 was last drawn three draws back.
        assertEquals("4 1 2 3 1 2 1 7 4 4", cells(row(a, 3), group))
        // Row 1 is 1 5 5: the repeated 5 is white, and the single 1 is not.
        assertEquals(listOf(Color.WHITE, true), cellViews(row(a, 1), group).let { listOf(it[5].currentTextColor, it[1].currentTextColor != Color.WHITE) })
    }

    @Test
    fun style1CountsAndMissesDigitsPerPositionAndGroupAndShowsSumAndSpan() = open(FC3DActivity::class.java, missCounts) { a ->
        assertHotAndColdDigits(a, R.id.layoutZuXuan)
        // The hot row expects sum 11 and span 5, each of which came twice among the sums 6, 11,
        // 11, 16 and the spans 2, 4, 5, 5.
        assertEquals(listOf("6 2", "11 4", "11 5", "16 5", "11 5", "0 0"), (0..5).map { texts(row(a, it), R.id.tvSum, R.id.tvSpan) })
    }

    @Test
    fun style2ShowsTheDrawSumSpanAndMostDrawnAndLongestMissedDigitPerPosition() = open(FC3DStyle2Activity::class.java, missCounts) { a ->
        assertHotAndColdDigits(a, R.id.layoutDist)
        assertEquals(listOf("1 2 3 6 2", "1 5 5 11 4", "1 4 6 11 5", "7 7 2 16 5", "1 2 2 11 5", "0 0 0 0 0"),
            (0..5).map { texts(row(a, it), R.id.tvPrizeNum, R.id.tvSum, R.id.tvSpan) })
    }

    /** "row.position" of the drawn digits shown in [red]: a pair or triple, or a digit repeated at its position over three draws. */
    private fun redDigits(a: Activity, red: Int, views: (View) -> List<TextView>) =
        (0..3).flatMap { r -> views(row(a, r)).withIndex().filter { it.value.currentTextColor == red }.map { "$r.${it.index}" } }

    @Test
    fun styles3And4ShowDigitsBigSmallOddEvenAndMarkRepeatsRed() {
        for (page in listOf(FC3DStyle3Activity::class.java, FC3DStyle4Activity::class.java)) open(page, missCounts) { a ->
            assertHotAndColdDigits(a, R.id.layoutZuXuan)
            // Digits 5 to 9 count as big. For example, 1 4 6 has one big and two small digits,
            // giving 1:2, and one odd and two even digits, giving 1:2.
            assertEquals("$page", listOf("1 2 3 6 2 0:3 2:1", "1 5 5 11 4 2:1 3:0", "1 4 6 11 5 1:2 1:2", "7 7 2 16 5 2:1 2:1", "11 5", "0 0"),
                (0..5).map { r -> if (r < 4) texts(row(a, r), R.id.tvNum1, R.id.tvNum2, R.id.tvNum3, R.id.tvSum, R.id.tvSpan, R.id.tvBigSmall, R.id.tvOddEven)
                    else texts(row(a, r), R.id.tvSum, R.id.tvSpan) })
            // Rows 1 and 3 hold a pair and expect all three cells red. Rows 0 and 2 expect only
            // the hundreds cell red, where 1 came in three draws running.
            assertEquals("$page", listOf("0.0", "1.0", "1.1", "1.2", "2.0", "3.0", "3.1", "3.2"), redDigits(a, Color.parseColor("#D32F2F")) { row ->
                listOf(R.id.tvNum1, R.id.tvNum2, R.id.tvNum3).map { row.findViewById(it) } })
        }
    }

    @Test
    fun style5ShowsSumTailBigSmallOddEvenTrendsAndTheirHotAndColdValues() = open(FC3DStyle5Activity::class.java, missCounts) { a ->
        assertEquals(listOf("1 2 3 6 2 0:3 2:1 6", "1 5 5 11 4 2:1 3:0 1", "1 4 6 11 5 1:2 1:2 1", "7 7 2 16 5 2:1 2:1 6"), (0..3).map { r ->
            filled(row(a, r), R.id.layoutPrizeNums) + " " + texts(row(a, r), R.id.tvSum, R.id.tvSpan, R.id.tvBigSmall, R.id.tvOddEven, R.id.tvSumTail) })
        // Twenty-eight cells cover sums 0 to 27. Cell 16 shows the newest sum, cell 11 shows 1
        // because sum 11 came one draw back, and cell 6 shows 3.
        assertEquals("4 4 4 4 4 4 3 4 4 4 4 1 4 4 4 4 16 4 4 4 4 4 4 4 4 4 4 4", cells(row(a, 3), R.id.layoutSumTrend))
        // Tails 0 to 9. The tail 6 of sum 16 shows itself, and tail 1, from sum 11, shows 1.
        assertEquals("4 1 4 4 4 4 6 4 4 4", cells(row(a, 3), R.id.layoutTailTrend))
        assertEquals(listOf("11 5 1 11 1", "0 0 0 0 0"), (4..5).map { r ->
            texts(row(a, r), R.id.tvSum, R.id.tvSpan, R.id.tvSumTail) + " " + filled(row(a, r), R.id.layoutSumTrend) + " " + filled(row(a, r), R.id.layoutTailTrend) })
        assertEquals(listOf("0.0", "1.0", "1.1", "1.2", "2.0", "3.0", "3.1", "3.2"), redDigits(a, Color.RED) { cellViews(it, R.id.layoutPrizeNums) })
    }

    /**
     * Over the four draws the score is twice a digit's count plus its misses. At hundreds, 1
     * scores 2×3+1 = 7 and the other digits at most 4; ties go to the smaller digits, giving ⓪①②.
     * At units, 3 scores 2×1+3 = 5, giving ⓪①③.
     */
    @Test
    fun everyPageShowsTheLatestDrawSalesAndRecommendationAndHonoursTheDisplaySettings() {
        pages.forEachIndexed { i, page ->
            open(page, DisplayConfig(showRecommend = false, screenMode = "half", displayRows = 3, titleStyle = "fancy")) { a ->
                fun t(id: Int) = a.findViewById<TextView>(id).text.toString()
                assertEquals("$page", "第104期 开奖号码: 7 7 2 (对子)  和值:16 跨度:5", t(R.id.tvPrizeInfo))
                // 1.23亿 is 123456789 in units of 10^8, to two places. It comes from the draw
                // before the newest, whose sales are 0.0.
                assertEquals("$page", "本期销售额：1.23亿元", t(R.id.fc_sales))
                // Score per digit and position: twice its count plus the draws since it last came.
                assertEquals("$page", "第105期推荐  百位 ⓪①②  十位 ⓪①②  个位 ⓪①③", t(R.id.tvRecommendLabel))
                assertEquals("$page", listOf(false, true, true, false),
                    listOf(R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper, R.id.tvRecommendLabel).map { a.findViewById<View>(it).isShown })
                assertEquals("$page", "样式${i + 1}", t(R.id.tvFancyStyleInfo))
                // Half-screen mode leaves FLAG_FULLSCREEN off.
                assertEquals("$page", 0, a.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // Three draws plus the hot and cold rows make five items, though four draws were
                // served.
                assertEquals("$page", 5, a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
                // The first shown row is therefore draw 2026102, and its issue cell is expected to
                // read just "2".
                assertEquals("$page", "2", texts(row(a, 0), R.id.tvIssueNo))
                // Row 2 must carry no non-empty text in either grey; the failure message names
                // miss counts as what such text would be.
                val grey = Pages.views(row(a, 2)).filterIsInstance<TextView>().filter { it.text.isNotEmpty() &&
                    it.currentTextColor in listOf(Color.parseColor("#BBBBBB"), Color.parseColor("#CCCCCC")) }
                assertEquals("$page shows miss counts", emptyList<String>(), grey.map { it.text.toString() })
            }
        }
    }
}
