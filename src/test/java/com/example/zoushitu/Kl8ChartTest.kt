/*
 * Checks the 快乐8 chart pages by serving five fixed draws through StubServer, opening each style
 * with a DisplayConfig via Pages.open, and comparing chart rows read back as space-joined cell
 * texts. Negative positions count from the end, so the hot and cold rows stay at -2 and -1
 * whatever the row count. Styles 1 to 3 are checked on the number grid, styles 4 and 5 on the sum
 * sections read from TrendSectionView, and all five on title, screen and recommendation settings.
 */
package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.activity.KL8Activity4
import com.example.zoushitu.activity.KL8Activity5
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.view.TrendSectionView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * 快乐8 pages' chart rules, seen on the pages against five draws of twenty numbers:
 *
 *     2026001  1-20
 *     2026002  1-5 21-25 41-45 61-65
 *     2026003  1 2 3 26-40 79 80
 *     2026004  1 6 7 8 46-60 80
 *     2026005  1 2 41 42 43 66-80        (sales 3600万, pool 5亿)
 *
 * Rows are read as their cell texts, "." for an empty cell: the issue, then numbers 1..80.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Kl8ChartTest {

    private val styles = listOf(KL8Activity::class.java, KL8Activity2::class.java, KL8Activity3::class.java,
        KL8Activity4::class.java, KL8Activity5::class.java)

    /**
     * Only the last entry differs in sales and pool, so the footer figures show that the page
     * reads the newest draw.
     */
    private fun server(): StubServer {
        val dir = Files.createTempDirectory("kl8").toFile()
        File(dir, "kl8.json").writeText("""[
            {"issue_no":"2026001","numbers":"${(1..20).joinToString(",")}","sales":30000000,"prize_pool":4e8},
            {"issue_no":"2026002","numbers":"1,2,3,4,5,21,22,23,24,25,41,42,43,44,45,61,62,63,64,65","sales":30000000,"prize_pool":4e8},
            {"issue_no":"2026003","numbers":"1,2,3,${(26..40).joinToString(",")},79,80","sales":30000000,"prize_pool":4e8},
            {"issue_no":"2026004","numbers":"1,6,7,8,${(46..60).joinToString(",")},80","sales":30000000,"prize_pool":4e8},
            {"issue_no":"2026005","numbers":"1,2,41,42,43,${(66..80).joinToString(",")}","sales":36000000,"prize_pool":5e8}]""")
        return StubServer(dir)
    }

    private fun open(page: Class<out Activity>, config: DisplayConfig = DisplayConfig()): Activity {
        return Pages.open(page, "kl8", config)
    }

    /**
     * A negative [pos] is added to the item count, so -1 is the last item; the !! fails the test
     * when the layout manager has no view at that position.
     */
    private fun rowView(page: Activity, pos: Int): View {
        val list = page.findViewById<RecyclerView>(R.id.recyclerView)
        return list.layoutManager!!.findViewByPosition(if (pos < 0) list.adapter!!.itemCount + pos else pos)!!
    }

    /** Chart row [pos] (negative: from the end, -2 the hot row, -1 the cold row) as its cell texts. */
    private fun row(page: Activity, pos: Int) = Pages.row(page, pos)

    private fun text(page: Activity, id: Int) = page.findViewById<TextView>(id).text.toString()

    /** The recommended numbers in the footer. */
    private fun recommended(page: Activity) = Pages.views(page.findViewById(R.id.layoutRecommend))
        .filterIsInstance<TextView>().filter { it.isShown }.joinToString(" ") { it.text }

    /** Frequency 50%, recency-weighted frequency 30%, rows since last drawn 20%: the top twenty. */
    private val recommendation = "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 41 42 43 79 80"

    @Test
    fun hotCountsColdMissesAndTheRecommendationFollowTheDraws() {
        server().use {
            val page = open(KL8Activity::class.java)
            // With miss counts off, the row for 2026003 is issue cell "3", then the drawn numbers
            // as themselves and dots for 4 to 25 (22 cells) and 41 to 78 (38 cells).
            assertEquals("3 1 2 3 ${". ".repeat(22)}${(26..40).joinToString(" ")} ${". ".repeat(38)}79 80", row(page, 2))
            for (style in styles.take(3)) {
                // Style 1 reuses the page already opened; the other styles are opened fresh
                // against the same server.
                val shown = if (style == KL8Activity::class.java) page else open(style)
                // Counts over all five draws: 1 is in every draw, giving 5; 2 is in four, giving
                // 4; 80 is in the last three, giving 3; each of 9 to 40 appears once.
                assertEquals(style.simpleName, "热 5 4 3 2 2 2 2 2 ${"1 ".repeat(32)}2 2 2 ${"1 ".repeat(35)}2 3", row(shown, -2))
                // Misses over all five draws: 9 to 20 were last drawn in the first draw, four
                // draws back, and 41 to 43 and 66 to 80 came in the newest draw, so they show 0.
                assertEquals(style.simpleName, "冷 0 0 2 3 3 1 1 1 ${"4 ".repeat(12)}${"3 ".repeat(5)}${"2 ".repeat(15)}0 0 0 3 3 " +
                    "${"1 ".repeat(15)}${"3 ".repeat(5)}${"0 ".repeat(14)}0", row(shown, -1))
            }
            assertEquals(recommendation, recommended(page))
            // Both figures come from 2026005: 36000000 shows as 3600万元 and 5e8 as 5.00亿元.
            assertEquals(listOf("全国销售额：3600万元", "奖池奖金：5.00亿元"), listOf(text(page, R.id.tvSales), text(page, R.id.tvPrizePool)))
        }
    }

    @Test
    fun missCountsAndTheRowCountFollowTheSettingsWhileTheRecommendationUsesEveryDraw() {
        server().use {
            val page = open(KL8Activity::class.java, DisplayConfig(showMissCount = true, displayRows = 3))
            // Three draws plus the hot and cold rows.
            assertEquals(5, page.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
            // 2026004 is the second shown row: a miss counts back to the number's last shown row, or to the first.
            assertEquals("4 1 1 1 2 2 6 7 8 ${"2 ".repeat(17)}${"1 ".repeat(15)}${"2 ".repeat(5)}${(46..60).joinToString(" ")} " +
                "${"2 ".repeat(18)}1 80", row(page, 1))
            // Counts cover only the three shown rows: 1 shows 3, 2 shows 2, and 9 to 25 show 0,
            // although 9 to 20 came once in all five draws.
            assertEquals("热 3 2 1 0 0 1 1 1 ${"0 ".repeat(17)}${"1 ".repeat(18)}0 0 ${"1 ".repeat(15)}${"0 ".repeat(5)}" +
                "${"1 ".repeat(13)}2 3", row(page, -2))
            // A number absent from the shown rows misses 3, the shown row count, where over all
            // five draws 9 to 20 missed 4.
            assertEquals("冷 0 0 2 3 3 1 1 1 ${"3 ".repeat(17)}${"2 ".repeat(15)}0 0 0 3 3 ${"1 ".repeat(15)}${"3 ".repeat(5)}" +
                "${"0 ".repeat(14)}0", row(page, -1))
            assertEquals(recommendation, recommended(page))
        }
    }

    @Test
    fun styles4And5ChartTheSumItsParityRangeAndTail() {
        server().use {
            for (style in styles.takeLast(2)) {
                // Each row here has the issue and its twenty numbers in the first 21 cells, then
                // the sum and the odd and even cells. For 2026003 the sum is 6 + 495 + 159 = 660.
                val page = open(style, DisplayConfig(showMissCount = true, displayRows = 3))
                // Sums 660 897 1224: odd or even, the range (210-310, 311-410, …) and the last digit.
                assertEquals(style.simpleName, listOf("660 . 偶", "897 奇 .", "1224 . 偶"),
                    (0..2).map { row(page, it).split(" ").drop(21).joinToString(" ") })
                val ranges = (0..2).map { rowView(page, it).findViewById<TrendSectionView>(R.id.viewRangeDist) }
                val tails = (0..2).map { rowView(page, it).findViewById<TrendSectionView>(R.id.viewTailDist) }
                // Ranges step by 100 from 210, so 660 falls in 611-710 at index 4, 897 at index 6
                // and 1224 at index 10; the tails are 0, 7 and 4.
                assertEquals(style.simpleName, listOf(4, 6, 10, 0, 7, 4), (ranges + tails).map { it.highlightedIndex })
                // The hit cell shows the sum or its tail, the others the rows since their last hit.
                assertEquals(style.simpleName, "3 3 3 3 2 3 1 3 3 3 1224 3", ranges[2].displayTexts.joinToString(" "))
                // Tail 0 was hit two rows back and tail 7 one row back; the hit cell 4 shows the
                // tail itself.
                assertEquals(style.simpleName, "2 3 3 3 4 3 3 1 3 3", tails[2].displayTexts.joinToString(" "))
            }
        }
    }

    @Test
    fun everyStyleHonoursTitleScreenAndRecommendationSettings() {
        server().use {
            for ((i, style) in styles.withIndex()) {
                // The fancy title with half screen hides the plain title and the recommendation
                // label and leaves the window not full screen.
                val fancy = open(style, DisplayConfig(showRecommend = false, titleStyle = "fancy", screenMode = "half"))
                assertEquals(style.simpleName, listOf(false, true, false, false), listOf(R.id.titleBar, R.id.fancyTitleBar,
                    R.id.tvRecommendLabel).map { fancy.findViewById<View>(it).isShown } + fullScreen(fancy))
                assertEquals("样式${i + 1}", text(fancy, R.id.tvFancyStyleInfo))
                assertEquals(style.simpleName, "", recommended(fancy))

                // With only titleStyle set to none, the test expects both titles hidden, the
                // recommendation shown, and FLAG_FULLSCREEN set.
                val bare = open(style, DisplayConfig(titleStyle = "none"))
                assertEquals(style.simpleName, listOf(false, false, true, true), listOf(R.id.titleBar, R.id.fancyTitleBar,
                    R.id.tvRecommendLabel).map { bare.findViewById<View>(it).isShown } + fullScreen(bare))
                assertEquals(style.simpleName, recommendation, recommended(bare))
            }
        }
    }

    /**
     * Infix and binds tighter than !=, so this is true exactly when the window flags carry
     * FLAG_FULLSCREEN.
     */
    private fun fullScreen(page: Activity) = page.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
}
