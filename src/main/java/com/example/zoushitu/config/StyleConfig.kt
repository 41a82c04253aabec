package com.example.zoushitu.config

import android.app.Activity
import com.example.zoushitu.activity.QxcActivity
import com.example.zoushitu.activity.QxcActivity2
import com.example.zoushitu.activity.QxcStyle3Activity
import com.example.zoushitu.activity.QxcStyle4Activity
import com.example.zoushitu.activity.QxcStyle5Activity
import com.example.zoushitu.activity.QxcStyle6Activity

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
            1 to QxcActivity::class.java,
            2 to QxcActivity2::class.java,
            3 to QxcStyle3Activity::class.java,
            4 to QxcStyle4Activity::class.java,
            5 to QxcStyle5Activity::class.java,
            6 to QxcStyle6Activity::class.java,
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
        ),
        lottery(
            "basketball", "竞彩篮球", "🏀",
        ),
        lottery(
            "goals", "进球数", "🥅",
        ),
        lottery(
            "worldcup_tournament", "世界杯", "🏆",
        ),
    ).filter { it.styles.isNotEmpty() }.associateBy { it.key }

    /** 未知彩种（或尚无页面）返回 null。 */
    fun get(key: String): LotteryConfig? = configs[key]
}
