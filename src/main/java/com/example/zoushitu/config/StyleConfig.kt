/*
 * Holds a fixed table from lottery keys to their numbered style pages. Each entry is built by
 * lottery(), which turns (number, page class) pairs into StyleItems in the order given. The table
 * then drops entries with no styles and indexes the rest by key. Callers reach it only through
 * get(), then use defaultStyle, hasMultiStyle or the styles list. Because a style's number comes
 * from its pair and not from its position, skipped numbers leave gaps. For example, "ssq" has
 * ssq_1 and then ssq_4, with no ssq_2 or ssq_3.
 */
package com.example.zoushitu.config

import android.app.Activity
import com.example.zoushitu.activity.SSQActivity
import com.example.zoushitu.activity.SSQStyle4Activity
import com.example.zoushitu.activity.SSQStyle5Activity
import com.example.zoushitu.activity.SSQStyle6Activity
import com.example.zoushitu.activity.SSQStyle7Activity
import com.example.zoushitu.activity.SSQStyle8Activity
import com.example.zoushitu.activity.Pl5Activity
import com.example.zoushitu.activity.Pl5Activity2
import com.example.zoushitu.activity.Pl5Activity3
import com.example.zoushitu.activity.Pl5Activity4
import com.example.zoushitu.activity.Pl5Activity5
import com.example.zoushitu.activity.Pl3Activity
import com.example.zoushitu.activity.Pl3Activity2
import com.example.zoushitu.activity.Pl3Style3Activity
import com.example.zoushitu.activity.Pl3Style4Activity
import com.example.zoushitu.activity.Pl3Style5Activity
import com.example.zoushitu.activity.Pl35Activity
import com.example.zoushitu.activity.Pl35Activity2
import com.example.zoushitu.activity.Pl35Style3Activity
import com.example.zoushitu.activity.Pl35Style4Activity
import com.example.zoushitu.activity.Pl35Style5Activity
import com.example.zoushitu.activity.Pl35Style6Activity
import com.example.zoushitu.activity.Pl35Style7Activity
import com.example.zoushitu.activity.FC3DActivity
import com.example.zoushitu.activity.FC3DStyle2Activity
import com.example.zoushitu.activity.FC3DStyle3Activity
import com.example.zoushitu.activity.FC3DStyle4Activity
import com.example.zoushitu.activity.FC3DStyle5Activity
import com.example.zoushitu.activity.QLCActivity
import com.example.zoushitu.activity.QLCActivity2
import com.example.zoushitu.activity.QLCActivity4
import com.example.zoushitu.activity.QLCActivity5
import com.example.zoushitu.activity.QLCActivity6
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
import com.example.zoushitu.activity.QxcActivity
import com.example.zoushitu.activity.QxcActivity2
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.activity.QxcStyle5Activity
import com.example.zoushitu.activity.QxcStyle6Activity
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.activity.KL8Activity4
import com.example.zoushitu.activity.KL8Activity5
import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.WorldCupTournamentActivity

/**
 * 彩种 → 样式页面表。主界面卡片、加载页直达、二维码配置都按 lotteryKey / styleId 查这里。
 * styleId 为 "<key>_<N>"，N 为页面上显示的“样式N”。
 */
object StyleConfig {

    /**
     * styleId is the "<key>_<N>" lookup id, styleName is the label shown for the style, and
     * activity is the Activity class that shows that style.
     */
    data class StyleItem(val styleId: String, val styleName: String, val activity: Class<out Activity>)

    /**
     * styles keeps the order in which the pairs were passed to lottery(), so both the default
     * style and any list of styles follow that order.
     */
    data class LotteryConfig(val key: String, val name: String, val icon: String, val styles: List<StyleItem>) {
        /**
         * first() throws on an empty list. Configs without styles are filtered out of the table,
         * so every config returned by get() has at least one style. For "ssq", this gives the item
         * with id ssq_1.
         */
        val defaultStyle: StyleItem get() = styles.first()
        /**
         * True for two or more styles. For example, "football" has one page and gives false, while
         * "dlt" has ten and gives true.
         */
        val hasMultiStyle: Boolean get() = styles.size > 1
    }

    /**
     * Each pair becomes one StyleItem. For example, key "qlc" with the pair 4 to QLCActivity4
     * gives StyleItem("qlc_4", "样式4", QLCActivity4). No check is made that the numbers are in
     * order or contiguous.
     */
    private fun lottery(key: String, name: String, icon: String, vararg pages: Pair<Int, Class<out Activity>>) =
        LotteryConfig(key, name, icon, pages.map { (n, page) -> StyleItem("${key}_$n", "样式$n", page) })

    /**
     * The filter keeps the rule that defaultStyle relies on, so no stored config has an empty
     * styles list. associateBy builds a map that keeps the list order. If two entries share a key,
     * the later one replaces the earlier one, so each key must appear only once.
     */
    private val configs: Map<String, LotteryConfig> = listOf(
        lottery(
            "dlt", "大乐透", "🎱",
            1 to DltActivity::class.java,
            2 to DltActivity2::class.java,
            3 to DltActivity3::class.java,
            4 to DltActivity4::class.java,
            5 to DltActivity5::class.java,
            6 to DltActivity6::class.java,
            7 to DltActivity7::class.java,
            8 to DltActivity8::class.java,
            9 to DltActivity9::class.java,
            10 to DltActivity10::class.java,
        ),
        lottery(
            "pl", "排列3/5", "🔢",
            1 to Pl35Activity::class.java,
            2 to Pl35Activity2::class.java,
            3 to Pl35Style3Activity::class.java,
            4 to Pl35Style4Activity::class.java,
            5 to Pl35Style5Activity::class.java,
            6 to Pl35Style6Activity::class.java,
            7 to Pl35Style7Activity::class.java,
        ),
        lottery(
            "pl3", "排列三", "3️⃣",
            1 to Pl3Activity::class.java,
            2 to Pl3Activity2::class.java,
            3 to Pl3Style3Activity::class.java,
            4 to Pl3Style4Activity::class.java,
            5 to Pl3Style5Activity::class.java,
        ),
        lottery(
            "pl5", "排列五", "5️⃣",
            1 to Pl5Activity::class.java,
            2 to Pl5Activity2::class.java,
            3 to Pl5Activity3::class.java,
            4 to Pl5Activity4::class.java,
            5 to Pl5Activity5::class.java,
        ),
        lottery(
            "qxc", "七星彩", "⭐",
            1 to QxcActivity::class.java,
            2 to QxcActivity2::class.java,
            3 to QxcStyle3Activity::class.java,
            4 to QxcStyle4Activity::class.java,
            5 to QxcStyle5Activity::class.java,
            6 to QxcStyle6Activity::class.java,
        ),
        lottery(
            "ssq", "双色球", "🔴",
            1 to SSQActivity::class.java,
            4 to SSQStyle4Activity::class.java,
            5 to SSQStyle5Activity::class.java,
            6 to SSQStyle6Activity::class.java,
            7 to SSQStyle7Activity::class.java,
            8 to SSQStyle8Activity::class.java,
        ),
        lottery(
            "fc3d", "福彩3D", "🎲",
            1 to FC3DActivity::class.java,
            2 to FC3DStyle2Activity::class.java,
            3 to FC3DStyle3Activity::class.java,
            4 to FC3DStyle4Activity::class.java,
            5 to FC3DStyle5Activity::class.java,
        ),
        lottery(
            "qlc", "七乐彩", "🍀",
            1 to QLCActivity::class.java,
            2 to QLCActivity2::class.java,
            4 to QLCActivity4::class.java,
            5 to QLCActivity5::class.java,
            6 to QLCActivity6::class.java,
        ),
        lottery(
            "kl8", "快乐8", "🎯",
            1 to KL8Activity::class.java,
            2 to KL8Activity2::class.java,
            3 to KL8Activity3::class.java,
            4 to KL8Activity4::class.java,
            5 to KL8Activity5::class.java,
        ),
        lottery(
            "football", "竞彩足球", "⚽",
            1 to FootballActivity::class.java,
        ),
        lottery(
            "basketball", "竞彩篮球", "🏀",
            1 to BasketballActivity::class.java,
        ),
        lottery(
            "goals", "进球数", "🥅",
            1 to GoalsActivity::class.java,
        ),
        lottery(
            "worldcup_tournament", "世界杯", "🏆",
            1 to WorldCupTournamentActivity::class.java,
        ),
    ).filter { it.styles.isNotEmpty() }.associateBy { it.key }

    /** 未知彩种（或尚无页面）返回 null。 */
    fun get(key: String): LotteryConfig? = configs[key]
}
