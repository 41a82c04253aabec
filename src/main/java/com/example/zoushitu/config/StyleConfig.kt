package com.example.zoushitu.config

import android.app.Activity
import com.example.zoushitu.activity.KL8Activity
import com.example.zoushitu.activity.KL8Activity2
import com.example.zoushitu.activity.KL8Activity3
import com.example.zoushitu.activity.KL8Activity4
import com.example.zoushitu.activity.KL8Activity5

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
            1 to KL8Activity::class.java,
            2 to KL8Activity2::class.java,
            3 to KL8Activity3::class.java,
            4 to KL8Activity4::class.java,
            5 to KL8Activity5::class.java,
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
