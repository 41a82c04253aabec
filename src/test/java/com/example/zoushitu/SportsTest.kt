/*
 * Drives the sports pages under Robolectric against a StubServer started on a temporary data
 * directory that each test fills with JSON files. A test writes the files, opens a page, rewrites
 * them and then moves the main looper's clock forward so the page loads again. The helpers build
 * the football, basketball, goals and tournament JSON. row and text read views from RecyclerView
 * rows by adapter position, so a row must be laid out before it is read. The checks cover odds
 * marks against the previous load, a reload after a match starts, goal statistics with their
 * settings, and the world cup page failing as a whole when one market's file is gone.
 */
package com.example.zoushitu

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.WorldCupTournamentActivity
import com.example.zoushitu.data.DisplayConfig
import com.example.zoushitu.util.StylePrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The sports pages' rules: odds change marks, the match-time refresh, goals per match, the world cup markets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SportsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own empty directory and its
     * files never leak into another test.
     */
    private val data: File = Files.createTempDirectory("sports").toFile()
    /**
     * The text colour a cell is expected to take when its odd rose since the previous load; down
     * is the colour for a fall.
     */
    private val up = Color.parseColor("#69F0AE")
    private val down = Color.parseColor("#FF5252")

    /**
     * Builds one football match whose HAD and HHAD entries take the raw h/d/a JSON fragments in
     * had and hhad, so a test can change a single odd between loads. matchNum is the last four
     * characters of num.
     */
    private fun football(num: String, date: String, time: String, had: String, hhad: String) =
        """{"matchNumStr":"$num","matchNum":"${num.takeLast(4)}","leagueAbbName":"英超","homeTeamAbbName":"主$num",
        "awayTeamAbbName":"客$num","matchDate":"$date","matchTime":"$time","sellStatus":"1","backColor":"#000000",
        "oddsList":[{"poolCode":"HAD",$had,"goalLine":""},{"poolCode":"HHAD",$hhad,"goalLine":"-1"}],
        "poolList":[{"poolCode":"HAD","cbtSingle":1},{"poolCode":"HHAD","cbtSingle":0}]}"""

    /**
     * Overwrites football.json with all given matches in one subMatchList. Rewriting the file is
     * how a test changes what the page's next load returns.
     */
    private fun footballFile(vararg matches: String) =
        File(data, "football.json").writeText("""[{"subMatchList":[${matches.joinToString(",")}]}]""")

    /**
     * Always writes the same single match 301. Only its oddsList changes, and poolList stays
     * empty.
     */
    private fun basketballFile(vararg odds: String) = File(data, "basketball.json").writeText(
        """[{"subMatchList":[{"matchId":1,"matchNum":301,"matchNumStr":"周三301","matchNumDate":"2027-01-06",
        "leagueAbbName":"NBA","leagueAllName":"NBA","leagueId":"1","homeTeamAbbName":"湖人","homeTeamAllName":"湖人",
        "homeTeamId":1,"awayTeamAbbName":"勇士","awayTeamAllName":"勇士","awayTeamId":2,"matchDate":"2027-01-06",
        "matchTime":"08:00:00","matchStatus":"Selling","sellStatus":"1","backColor":"#000000","weekday":"周三",
        "oddsList":[${odds.joinToString(",")}],"poolList":[]}]}]"""
    )

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, and the !! then
     * fails the test instead of reading a wrong row.
     */
    private fun row(page: Activity, position: Int, rv: Int = R.id.recyclerView): View =
        page.findViewById<RecyclerView>(rv).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Looks up the view id inside the row, so the same id can be read from different rows.
     */
    private fun text(page: Activity, position: Int, id: Int, rv: Int = R.id.recyclerView): TextView =
        row(page, position, rv).findViewById(id)

    /** Lets the page's own five-minute odds polling reload, and waits until [done]. */
    private fun pollUntil(done: () -> Boolean) {
        // Moves the paused main looper five minutes ahead, so the page's scheduled odds refresh
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // The reload finishes asynchronously, so the condition is polled through AppRunner up to
        // its 10_000 limit rather than checked once.
        assertTrue(AppRunner.idleUntil(10_000, done))
    }

    @Test
    fun footballMarksEachOddRiseAndFallAgainstTheLastLoadOnly() {
        // First load: HAD 2.00/3.00/4.00 and HHAD 1.50/3.50/5.00.
        footballFile(football("周五001", "2027-01-08", "20:00:00", """"h":"2.00","d":"3.00","a":"4.00"""", """"h":"1.50","d":"3.50","a":"5.00""""))
        StubServer(data).use {
            val page = Pages.open(FootballActivity::class.java)
            // The first load has nothing earlier to compare with, so the cell shows the bare odd
            // with no arrow.
            assertEquals("2.00", text(page, 0, R.id.tvHadH).text.toString())
            // Second load: HAD h 2.00→2.10 rises, d 3.00→2.90 falls, a stays at 4.00. HHAD a
            // 5.00→4.50 falls. Match 002 is new.
            footballFile(
                football("周五001", "2027-01-08", "20:00:00", """"h":"2.10","d":"2.90","a":"4.00"""", """"h":"1.50","d":"3.50","a":"4.50""""),
                football("周五002", "2027-01-08", "22:00:00", """"h":"9.00","d":"9.00","a":"9.00"""", """"h":"9.00","d":"9.00","a":"9.00"""")
            )
            // The new second row shows that the reload has been applied.
            pollUntil { Pages.rows(page) == 2 }
            val had = listOf(R.id.tvHadH, R.id.tvHadD, R.id.tvHadA, R.id.tvHhadH, R.id.tvHhadD, R.id.tvHhadA)
            // Only changed odds carry an arrow, and unchanged ones such as 4.00 and 1.50 stay
            // bare.
            assertEquals(listOf("2.10 ↑", "2.90 ↓", "4.00", "1.50", "3.50", "4.50 ↓"), had.map { text(page, 0, it).text.toString() })
            assertEquals(listOf(up, down), listOf(R.id.tvHadH, R.id.tvHadD).map { text(page, 0, it).currentTextColor })
            // A match not seen before has nothing to compare with.
            assertEquals("9.00", text(page, 1, R.id.tvHadH).text.toString())
            // The next load compares with these odds, not with the first ones.
            pollUntil { text(page, 0, R.id.tvHadH).text.toString() == "2.10" }
            // Had this been compared with the first load (5.00), it would still read 4.50 ↓.
            // Against the second load it is unchanged and bare.
            assertEquals("4.50", text(page, 0, R.id.tvHhadA).text.toString())
        }
    }

    @Test
    fun basketballMarksEachOddRiseAndFallAgainstTheLastLoad() {
        // First load: HDC 1.75/1.75, MNL 1.72/2.17, HILO 1.70/1.80.
        basketballFile(
            """{"poolCode":"HDC","h":"1.75","a":"1.75","goalLine":"+5.5"}""",
            """{"poolCode":"MNL","h":"1.72","a":"2.17","goalLine":""}""",
            """{"poolCode":"HILO","h":"1.70","a":"1.80","goalLine":"211.5"}"""
        )
        StubServer(data).use {
            val page = Pages.open(BasketballActivity::class.java)
            assertEquals("1.75", text(page, 0, R.id.tvHdcH).text.toString())
            // HDC h 1.75→1.80 rises and a 1.75→1.70 falls. MNL is unchanged. HILO a 1.80→1.95
            // rises while h stays at 1.70.
            basketballFile(
                """{"poolCode":"HDC","h":"1.80","a":"1.70","goalLine":"+5.5"}""",
                """{"poolCode":"MNL","h":"1.72","a":"2.17","goalLine":""}""",
                """{"poolCode":"HILO","h":"1.70","a":"1.95","goalLine":"211.5"}"""
            )
            // Waits on any change of the HDC home cell, since an arrow or a new value both mean
            // the reload arrived.
            pollUntil { text(page, 0, R.id.tvHdcH).text.toString() != "1.75" }
            val cells = listOf(R.id.tvHdcH, R.id.tvHdcA, R.id.tvMnlH, R.id.tvMnlA, R.id.tvHiloH, R.id.tvHiloA)
            assertEquals(listOf("1.80 ↑", "1.70 ↓", "1.72", "2.17", "1.70", "1.95 ↑"), cells.map { text(page, 0, it).text.toString() })
            assertEquals(listOf(up, down), listOf(R.id.tvHdcH, R.id.tvHdcA).map { text(page, 0, it).currentTextColor })
        }
    }

    @Test
    fun footballReloadsHalfAMinuteAfterAShownMatchStarts() {
        // The kick-off is formatted in the Asia/Shanghai zone, so the test expects the page to
        // read matchDate and matchTime in that zone whatever the machine's zone is.
        val beijing = TimeZone.getTimeZone("Asia/Shanghai")
        // The match starts one minute after the test begins, so the page should reload at about 60
        // + 30 = 90 seconds.
        val start = Date(System.currentTimeMillis() + 60_000)
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { timeZone = beijing }.format(start)
        val time = SimpleDateFormat("HH:mm:ss", Locale.CHINA).apply { timeZone = beijing }.format(start)
        // Only the home odd varies, so a single cell shows whether a reload happened.
        val odds = { h: String -> """"h":"$h","d":"3.00","a":"4.00"""" }
        // Match 002 keeps a fixed date, so only match 001's start can trigger the early reload.
        footballFile(football("周五001", date, time, odds("2.00"), odds("2.00")), football("周五002", "2027-01-08", "20:00:00", odds("2.00"), odds("2.00")))
        StubServer(data).use {
            val page = Pages.open(FootballActivity::class.java)
            // Only HAD h of match 001 changes, 2.00→2.20. A reload would show 2.20 ↑.
            footballFile(football("周五001", date, time, odds("2.20"), odds("2.00")), football("周五002", "2027-01-08", "20:00:00", odds("2.00"), odds("2.00")))
            // At 55 seconds the match has not started yet, and the half minute after it has not
            // passed either.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55))
            AppRunner.idle(1_500)
            // Nothing has reloaded yet, so the first load's 2.00 is still shown.
            assertEquals("2.00", text(page, 0, R.id.tvHadH).text.toString())
            // Under five minutes, so the odds polling has not come yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
            // 55 + 40 = 95 seconds is past the 90-second point but below the 300 seconds of the
            // odds polling, so the 2.20 ↑ can only come from the start-time reload.
            assertTrue(AppRunner.idleUntil(10_000) { text(page, 0, R.id.tvHadH).text.toString() == "2.20 ↑" })
        }
    }

    /**
     * The file's date uses this pattern, and the page shows its last four characters (month and
     * day). Both formats use the default time zone.
     */
    private val day = SimpleDateFormat("yyMMdd", Locale.CHINA)
    private val clock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /** Four days of goals, the last one today: its third match starts in an hour, the first two have started. */
    private fun goalsFile() {
        val now = System.currentTimeMillis()
        // One list per day with one goal count per match. Read down the days: match 1 is 0,0,0,1,
        // match 2 is 1,1,2,2, match 3 is 7,7,6,5, match 4 is 2,2,2,2, match 5 is 5,5,5,4, match 6
        // is 6,6,6,0 and match 7 is 3,4,3,4.
        val goals = listOf(listOf(0, 1, 7, 2, 5, 6, 3), listOf(0, 1, 7, 2, 5, 6, 4), listOf(0, 2, 6, 2, 5, 6, 3), listOf(1, 2, 5, 2, 4, 0, 4))
        // 3 downTo 0 puts the oldest day first and today last.
        val days = (3 downTo 0).map { day.format(Date(now - it * 86_400_000L)) }
        // The same seven kick-offs, as offsets in seconds from now, are written for every day. The
        // first two have already started, and the third (+3600) drives the countdown.
        val times = listOf(-7200, -3600, 3600, 7200, 7300, 7400, 7500).joinToString(",") { "\"${clock.format(Date(now + it * 1000L))}\"" }
        File(data, "goals.json").writeText(goals.indices.joinToString(",", "[", "]") { i ->
            """{"date":"${days[i]}","goals":${goals[i]},"matchTimes":[$times]}"""
        })
    }

    /** The eight cell texts of [match] (0..6) in the goals row at [position]. */
    private fun goalCells(page: Activity, position: Int, match: Int): List<String> {
        // Each match has its own LinearLayout in the row, picked by index, and its children are
        // the goal-count cells.
        val group = row(page, position).findViewById<LinearLayout>(
            listOf(R.id.layout1, R.id.layout2, R.id.layout3, R.id.layout4, R.id.layout5, R.id.layout6, R.id.layout7)[match]
        )
        return (0 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun goalsShowEachMatchPerDayWithFrequencyMissRecommendAndCountdown() {
        goalsFile()
        StubServer(data).use {
            val page = Pages.open(GoalsActivity::class.java)
            // Four day rows, then three statistics rows: frequency, miss and recommendation.
            assertEquals(4 + 3, Pages.rows(page))
            assertEquals(day.format(Date()).takeLast(4), text(page, 3, R.id.tvDate).text.toString())
            // Each day row fills only the cell of that day's count: match 1 on day one scored 0,
            // so only cell 0 holds text.
            assertEquals(listOf("0", "", "", "", "", "", "", ""), goalCells(page, 0, 0))
            // 7 goals land in the last cell, shown as 7+.
            assertEquals(listOf("", "", "", "", "", "", "", "7+"), goalCells(page, 0, 2))
            assertEquals(listOf("", "", "", "", "", "5", "", ""), goalCells(page, 3, 2))
            // Three 0s in a row for match 1 are a streak; the 1 after them is not.
            assertEquals(Color.parseColor("#BF360C"), (row(page, 2).findViewById<LinearLayout>(R.id.layout1).getChildAt(0) as TextView).currentTextColor)
            // The single 1 on day four keeps match 1's ordinary colour.
            assertEquals(GoalsActivity.MATCH_COLORS[0], (row(page, 3).findViewById<LinearLayout>(R.id.layout1).getChildAt(1) as TextView).currentTextColor)
            assertEquals(listOf("频", "漏", "荐"), (4..6).map { text(page, it, R.id.tvDate).text.toString() })
            // Match 1 scored 0 three times and 1 once. Counts that never came show "·".
            assertEquals(listOf("3", "1", "·", "·", "·", "·", "·", "·"), goalCells(page, 4, 0))
            assertEquals(listOf("·", "2", "2", "·", "·", "·", "·", "·"), goalCells(page, 4, 1))
            // Days since each goal count was last seen; never seen counts all four days.
            assertEquals(listOf("1", "·", "4", "4", "4", "4", "4", "4"), goalCells(page, 5, 0))
            // Match 3 had 5 today (·), 6 one day back and 7 two days back. The other counts never
            // came, so they show 4.
            assertEquals(listOf("4", "4", "4", "4", "4", "·", "1", "2"), goalCells(page, 5, 2))
            // The commonest count, the lower one on a tie (match 2: 1 and 2; match 7: 3 and 4).
            assertEquals(listOf("", "1", "", "", "", "", "", ""), goalCells(page, 6, 1))
            val balls = page.findViewById<LinearLayout>(R.id.llRecommendBalls)
            // Each ball is the match number and its recommended count. Match 3 gives 7+ because 7
            // came twice.
            assertEquals(listOf("001:0", "002:1", "003:7+", "004:2", "005:5", "006:6", "007:3"),
                (0 until balls.childCount).map { (balls.getChildAt(it) as TextView).text.toString() })
            // The trend lists the goals of the first three matches over the four days, oldest
            // first.
            assertEquals("'001:[0,0,0,1]  '002:[1,1,2,2]  '003:[7+,7+,6,5]", page.findViewById<TextView>(R.id.tvRecentTrend).text.toString())
            // The next match to start is the third, one hour ahead, so the countdown reads 00:59
            // and some seconds.
            assertTrue(page.findViewById<TextView>(R.id.tvCountdown).text.startsWith("'003 开赛倒计时  00:59:"))
            // With default settings the plain title bar shows and the fancy one is hidden.
            assertEquals(View.VISIBLE to View.GONE, page.findViewById<View>(R.id.titleBar).visibility to page.findViewById<View>(R.id.fancyTitleBar).visibility)
        }
    }

    @Test
    fun goalsHonourMissCountRecommendAndTitleSettings() {
        goalsFile()
        // Saved before the page opens, so the page reads these settings when it is created.
        StylePrefs.saveDisplayConfig(RuntimeEnvironment.getApplication(), "goals",
            DisplayConfig(showRecommend = false, showMissCount = true, titleStyle = "fancy"))
        StubServer(data).use {
            val page = Pages.open(GoalsActivity::class.java)
            // Without the recommendation the table has only the frequency and miss rows after the
            // four days.
            assertEquals(4 + 2, Pages.rows(page))
            assertEquals(View.GONE, page.findViewById<View>(R.id.recommendRow).visibility)
            assertEquals(View.GONE to View.VISIBLE, page.findViewById<View>(R.id.titleBar).visibility to page.findViewById<View>(R.id.fancyTitleBar).visibility)
            // Misses since each count last came, within the days shown.
            assertEquals(listOf("0", "1", "1", "1", "1", "1", "1", "1"), goalCells(page, 0, 0))
            // Match 1 on day four: count 0 missed one day, the hit cell keeps its own text 1, and
            // counts never seen read 4.
            assertEquals(listOf("1", "1", "4", "4", "4", "4", "4", "4"), goalCells(page, 3, 0))
            // Match 3 on day four: 5 is the hit, 6 missed one day, 7 missed two, and the rest read
            // 4.
            assertEquals(listOf("4", "4", "4", "4", "4", "5", "1", "2"), goalCells(page, 3, 2))
        }
    }

    /**
     * Writes one market's file, named after its pool code, with the given selections in list.
     */
    private fun tournament(code: String, close: String, vararg rows: String) = File(data, "tournament_$code.json").writeText(
        """{"cnName":"$code","tournamentId":1,"poolId":1,"poolCode":"$code","poolCloseDatetime":"$close","list":[${rows.joinToString(",")}]}"""
    )

    /**
     * A selection with an empty away name gets awayTeamId 0. Otherwise the away id is num + 100,
     * so it differs from the home id.
     */
    private fun selection(num: Int, home: String, away: String, odds: String, sale: Int) =
        """{"homeTeamCnName":"$home","homeTeamEnName":"","homeTeamId":$num,"homeTeamPic":"","awayTeamCnName":"$away",
        "awayTeamEnName":"","awayTeamId":${if (away.isEmpty()) 0 else num + 100},"awayTeamPic":"","odds":"$odds",
        "saleStatus":$sale,"selectionNum":$num,"status":1,"taxDateNo":""}"""

    @Test
    fun worldCupShowsBothMarketsOrNeitherWhenOneFails() {
        // Two champion entries: one with saleStatus 1 and one with saleStatus 0.
        tournament("CHP", "2026-07-19 20:00:00", selection(1, "巴西", "", "5.00", 1), selection(2, "德国", "", "8.50", 0))
        tournament("FNL", "2026-07-18 22:00:00", selection(1, "巴西", "法国", "15.00", 1))
        StubServer(data).use {
            val page = Pages.open(WorldCupTournamentActivity::class.java)
            val champion = R.id.recyclerChampion
            val final = R.id.recyclerFinal
            // Each market's close time comes from its own file's poolCloseDatetime.
            assertEquals("冠军截止：2026-07-19 20:00:00", page.findViewById<TextView>(R.id.tvChampionCloseTime).text.toString())
            assertEquals("冠亚军截止：2026-07-18 22:00:00", page.findViewById<TextView>(R.id.tvFinalCloseTime).text.toString())
            assertEquals(listOf("巴西", "5.00", "在售"), listOf(R.id.tvHomeTeam, R.id.tvOdds, R.id.tvStatus).map { text(page, 0, it, champion).text.toString() })
            // saleStatus 0 shows as 停售 and 1 as 在售.
            assertEquals(listOf("德国", "8.50", "停售"), listOf(R.id.tvHomeTeam, R.id.tvOdds, R.id.tvStatus).map { text(page, 1, it, champion).text.toString() })
            // A champion entry has no away team, so its away group is hidden, unlike the final
            // entry below.
            assertEquals(View.GONE, row(page, 0, champion).findViewById<View>(R.id.awayGroup).visibility)
            assertEquals(listOf("巴西", "法国", "15.00"), listOf(R.id.tvHomeTeam, R.id.tvAwayTeam, R.id.tvOdds).map { text(page, 0, it, final).text.toString() })
            assertEquals(View.VISIBLE, row(page, 0, final).findViewById<View>(R.id.awayGroup).visibility)
        }
        // With the FNL file gone only that market fails, and the test expects the page to show
        // neither market.
        File(data, "tournament_FNL.json").delete()
        StubServer(data).use {
            // The page is started straight through AppRunner, so the licence is granted first.
            Pages.licensed()
            val page = AppRunner.start(WorldCupTournamentActivity::class.java).get()
            assertTrue(AppRunner.idleUntil(20_000) { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("世界杯赔率加载失败") })
            // The toast names the failed market and includes the server's error text for it.
            assertTrue(ShadowToast.getTextOfLatestToast().contains("冠亚军[no data for poolCode FNL]"))
            // The champion market loaded fine, yet its list stays empty because one failure drops
            // both.
            assertEquals(0, Pages.rows(page))
        }
    }
}
