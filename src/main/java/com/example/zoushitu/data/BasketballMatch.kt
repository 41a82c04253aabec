package com.example.zoushitu.data

// 综合数据类
data class BasketballMatch(
    val matchId: Long,
    val matchNum: Int,
    val matchNumStr: String,
    val matchNumDate: String,
    val leagueAbbName: String,
    val leagueAllName: String,
    val leagueId: String,
    val homeTeamAbbName: String,
    val homeTeamAllName: String,
    val homeTeamId: Int,
    val awayTeamAbbName: String,
    val awayTeamAllName: String,
    val awayTeamId: Int,
    val matchDate: String,      // 比赛日期
    val matchTime: String,      // 比赛时间
    val matchStatus: String,    // 比赛状态码
    val sellStatus: String,     // 售卖状态码
    val backColor: String?,     // 赛事卡颜色
    val weekday: String,        // 星期名称
    val oddsList: List<BasketballOdds>,   // 赔率列表
    val poolList: List<BasketballPool>,   // 奖池列表
    val oddsChangeMap: Map<String, BasketballOddsChange> = emptyMap()  // 赔率变化
)
