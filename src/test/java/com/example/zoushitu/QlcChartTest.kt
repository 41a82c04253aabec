package com.example.zoushitu

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity2
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.activity.QLCActivity6
import com.example.zoushitu.data.DisplayConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.nio.file.Files

/**
 * 七乐彩 pages' chart rules, seen on the pages against five draws (seven basic numbers + special):
 *
 *     2026001  1 2 3 10 20 29 30 + 5
 *     2026002  1 4 11 12 13 21 30 + 2
 *     2026003  1 5 6 14 22 27 28 + 30
 *     2026004  7 8 9 15 16 23 24 + 1
 *     2026005  2 3 17 18 19 25 26 + 4    (一等奖 2 注, sales 700万, no pool)
 *
 * Rows are read as their cell texts, "." for an empty cell.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class QlcChartTest {

    private fun server(): StubServer {
        val dir = Files.createTempDirectory("qlc").toFile()
        File(dir, "qlc.json").writeText("""[
            {"issue_no":"2026001","basic_balls":"1,2,3,10,20,29,30","special_ball":"5","prize_pool":0,"sales":6e6,"first_count":1},
            {"issue_no":"2026002","basic_balls":"1,4,11,12,13,21,30","special_ball":"2","prize_pool":0,"sales":6e6,"first_count":1},
            {"issue_no":"2026003","basic_balls":"1,5,6,14,22,27,28","special_ball":"30","prize_pool":0,"sales":6e6,"first_count":1},
            {"issue_no":"2026004","basic_balls":"7,8,9,15,16,23,24","special_ball":"1","prize_pool":0,"sales":6e6,"first_count":0},
            {"issue_no":"2026005","basic_balls":"2,3,17,18,19,25,26","special_ball":"4","prize_pool":0,"sales":7e6,"first_count":2}]""")
        return StubServer(dir)
    }

    private fun open(page: Class<out Activity>, config: DisplayConfig = DisplayConfig()): Activity {
        return Pages.open(page, "qlc", config)
    }

    /** Chart row [pos] (negative: from the end, -2 the hot row, -1 the cold row) as its cell texts. */
    private fun row(page: Activity, pos: Int) = Pages.row(page, pos)

    private fun text(page: Activity, id: Int) = page.findViewById<TextView>(id).text.toString()

    private val recommendation = "第006期推荐  一区 ①②⑤  二区 ⑪⑫⑳  三区 ㉑㉙㉚"

    @Test
    fun hotCountsColdMissesSumsSpansAndTheRecommendationFollowTheDraws() {
        server().use {
            // Style 1: numbers 1..30 (the special one among them), then sum and span of all eight.
            val page = open(QLCActivity::class.java)
            assertEquals("1 1 2 3 . 5 . . . . 10 . . . . . . . . . 20 . . . . . . . . 29 30 100 29", row(page, 0))
            val hot = "4 3 2 2 2 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 3 100 29"
            val cold = "1 0 0 0 2 2 1 1 1 4 3 3 3 2 1 1 0 0 0 4 3 2 1 1 0 0 2 2 4 2 100 0"
            assertEquals("热 $hot", row(page, -2))
            assertEquals("冷 $cold", row(page, -1))
            // Per zone the three best of hits × 2 + misses; ties go to the lower number.
            assertEquals(recommendation, text(page, R.id.tvRecommendLabel))
            assertEquals(listOf("第005期一等奖2注，", "销售额700.0万，", "--"),
                listOf(text(page, R.id.tvPrizeInfo), text(page, R.id.tvSalesInfo), text(page, R.id.tvPrizePool)))

            // Styles 2 and 4 lead with the eight drawn balls; style 4 rings the special number in the chart.
            val style2 = open(QLCActivity2::class.java)
            val style4 = open(QLCActivity4::class.java)
            assertEquals("1 1 2 3 10 20 29 30 5 1 2 3 . 5", row(style2, 0).split(" ").take(14).joinToString(" "))
            assertEquals("1 1 2 3 10 20 29 30 5 1 2 3 . ⑤", row(style4, 0).split(" ").take(14).joinToString(" "))
            for (other in listOf(style2, style4)) {
                assertEquals(other.javaClass.simpleName, hot, row(other, -2).split(" ").takeLast(32).joinToString(" "))
                assertEquals(other.javaClass.simpleName, cold, row(other, -1).split(" ").takeLast(32).joinToString(" "))
            }
        }
    }

    @Test
    fun missCountsAndTheRowCountFollowTheSettingsWhileTheRecommendationUsesEveryDraw() {
        server().use {
            val page = open(QLCActivity::class.java, DisplayConfig(showMissCount = true, displayRows = 3))
            assertEquals(5, page.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
            // 2026004 is the second shown row: a miss counts back to the number's last shown row, or to the first.
            assertEquals("4 1 2 2 2 1 1 7 8 9 2 2 2 2 1 15 16 2 2 2 2 2 1 23 24 2 2 1 1 2 1 103 23", row(page, 1))
            assertEquals("热 2 1 1 1 1 1 1 1 1 0 0 0 0 1 1 1 1 1 1 0 0 1 1 1 1 1 1 1 0 1 133 23", row(page, -2))
            assertEquals("冷 1 0 0 0 2 2 1 1 1 3 3 3 3 2 1 1 0 0 0 3 3 2 1 1 0 0 2 2 3 2 133 0", row(page, -1))
            assertEquals(recommendation, text(page, R.id.tvRecommendLabel))
        }
    }

    @Test
    fun everyStyleHonoursTitleBannerAndRecommendationSettings() {
        val ids = listOf(R.id.titleBar, R.id.fancyTitleBar, R.id.bannerFlipper, R.id.recommendRow)
        server().use {
            for ((n, style) in listOf(1 to QLCActivity::class.java, 2 to QLCActivity2::class.java, 4 to QLCActivity4::class.java,
                5 to QLCActivity5::class.java, 6 to QLCActivity6::class.java)) {
                val fancy = open(style, DisplayConfig(showRecommend = false, titleStyle = "fancy", screenMode = "half"))
                assertEquals(style.simpleName, listOf(false, true, true, false), ids.map { fancy.findViewById<View>(it).isShown })
                assertEquals("样式$n", text(fancy, R.id.tvFancyStyleInfo))
                val bare = open(style, DisplayConfig(titleStyle = "none"))
                assertEquals(style.simpleName, listOf(false, false, false, true), ids.map { bare.findViewById<View>(it).isShown })
            }
        }
    }

    @Test
    fun style5ChartsTheSumOfTheSevenBasicNumbers() {
        server().use {
            // Balls, sum ranges 28-60 … 151-210, odd / even / change from the row above, sum, tail, tails 0..9.
            val page = open(QLCActivity5::class.java)
            assertEquals("1 1 2 3 10 20 29 30 5 . . . . 95 . . . . . . 奇 . 0 95 5 . . . . . 5 . . . .", row(page, 0))
            assertEquals("2 1 4 11 12 13 21 30 2 . . . . 92 . . . . . . . 偶 3 92 2 . . 2 . . . . . . .", row(page, 1))
            // Sums 95 92 103 102 110: the five most and five least frequent ranges and tails (lower first on
            // a tie), and the most and least frequent ball at each position.
            assertEquals("热 1 2 3 10 20 29 30 5 28-60 61-70 71-80 . 91-100 101-110 . . . . . . . . . . 0 1 2 3 . 5 . . . .", row(page, -2))
            assertEquals("冷 7 2 3 10 20 29 28 5 . . . . . . 111-120 121-130 131-140 141-150 151-210 . . . . . . . . . 4 . 6 7 8 9", row(page, -1))
        }
    }

    @Test
    fun style6ChartsTheSpanOfTheSevenBasicNumbers() {
        server().use {
            // Balls, span, spans 6..29, then odd / even / big (18+) / small / prime / composite / change.
            val page = open(QLCActivity6::class.java)
            assertEquals("1 1 2 3 10 20 29 30 5 29 ${". ".repeat(23)}29 奇 . 大 . 质 . 0", row(page, 0))
            assertEquals("4 7 8 9 15 16 23 24 1 17 ${". ".repeat(11)}17 ${". ".repeat(12)}奇 . . 小 质 . 10", row(page, 3))
            assertEquals("5 2 3 17 18 19 25 26 4 24 ${". ".repeat(18)}24 . . . . . . 偶 大 . . 合 7", row(page, 4))
            // Spans 29 29 27 17 24: the twelve most and twelve least frequent spans, lower first on a tie.
            assertEquals("热 1 2 3 10 20 29 30 5 . 6 7 8 9 10 11 12 13 . . . 17 . . . . . . 24 . . 27 . 29 . . . . . . .", row(page, -2))
            assertEquals("冷 7 2 3 10 20 29 28 5 . . . . . . . . . 14 15 16 . 18 19 20 21 22 23 . 25 26 . 28 . . . . . . . .", row(page, -1))
        }
    }
}
