package com.example.zoushitu.config

import android.app.Activity
import com.example.zoushitu.activity.BasketballActivity
import com.example.zoushitu.activity.FootballActivity
import com.example.zoushitu.activity.GoalsActivity
import com.example.zoushitu.activity.WorldCupTournamentActivity

/**
 * 彩种 → 样式页面表。主界面卡片、加载页直达、二维码配置都按 lotteryKey / styleId 查这里。
 * styleId 为 "<key>_<N>"，N 为页面上显示的“样式N”。
 */
object StyleConfig {

    data class StyleItem(val styleId: String, val styleName: String, val activity: Class<out Activity>)

    data class LotteryConfig(val key: String, val name: String, val icon: String, val styles: List<StyleItem>) {
        val defaultStyle: StyleItem get() = styles.first()
        val hasMultiStyle: Boolean get() = styles.size > 1
    }

    private fun lottery(key: String, name: String, icon: String, vararg pages: Pair<Int, Class<out Activity>>) =
        LotteryConfig(key, name, icon, pages.map { (n, page) -> StyleItem("${key}_$n", "样式$n", page) })

    private val configs: Map<String, LotteryConfig> = listOf(
        lottery(
            "dlt", "大乐透", "🎱",
        ),
        lottery(
            "pl", "排列3/5", "🔢",
        ),
        lottery(
            "pl3", "排列三", "3️⃣",
        ),
        lottery(
            "pl5", "排列五", "5️⃣",
        ),
        lottery(
            "qxc", "七星彩", "⭐",
        ),
        lottery(
            "ssq", "双色球", "🔴",
        ),
        lottery(
            "fc3d", "福彩3D", "🎲",
        ),
        lottery(
            "qlc", "七乐彩", "🍀",
        ),
        lottery(
            "kl8", "快乐8", "🎯",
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
