package com.example.zoushitu.data

/** One 福彩3D draw as the pages show it. */
data class FC3DItem(val issue: String, val nums: List<Int>)

/** One 快乐8 draw: 20 numbers of 1..80, sorted. */
data class KL8Item(val issue: String, val nums: List<Int>)

/** One 七乐彩 draw: openNums sorted, basicNums the seven basic balls then the special one. */
data class QLCItem(val issueNo: String, val openNums: List<Int>, val basicNums: List<Int>, val specialNum: Int) {
    val issue: String get() = issueNo
    val nums: List<Int> get() = openNums
    val rawBalls: List<Int> get() = basicNums
    val specialBall: Int get() = specialNum
}

/** One 双色球 draw. */
data class SSQItem(val issueNo: String, val redNums: List<Int>, val blueNums: List<Int>) {
    val issue: String get() = issueNo
    val red: List<Int> get() = redNums
    val blue: List<Int> get() = blueNums
}

/** One day of 足彩进球数: date yyMMdd, per match a goal index 0..7 (7 = 7+) and its start time. */
data class GoalsData(
    val date: String? = null,
    val goals: List<Int> = emptyList(),
    val matchTimes: List<String> = emptyList()
)
