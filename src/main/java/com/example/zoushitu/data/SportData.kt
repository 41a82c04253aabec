/*
 * Plain data records for the football and basketball match answers: a response carries success and
 * error fields around a value, the value holds groups, and each group holds its list of matches.
 * Odds, pools and per-outcome change markers are separate records keyed by poolCode.
 */
package com.example.zoushitu.data

// 竞彩足球/篮球接口的数据类

data class FootballResponse(
    val success: Boolean,
    val errorCode: String? = null,
    val errorMessage: String?,
    val value: FootballValue
)

data class FootballValue(val matchInfoList: List<FootballMatchGroup>)

data class FootballMatchGroup(val subMatchList: List<FootballMatch>)

/** h/d/a are decimal strings; goalLine only for HHAD. */
data class Odds(val poolCode: String, val h: String?, val d: String?, val a: String?, val goalLine: String?)

data class Pool(val poolCode: String, val cbtSingle: Int)

/** -1 down, 0 same, 1 up, per outcome. */
data class OddsChange(val h: Int, val d: Int, val a: Int)

data class BasketballMatchGroup(val subMatchList: List<BasketballMatch>)

data class BasketballOdds(val poolCode: String, val h: String?, val a: String?, val goalLine: String?)

data class BasketballPool(val poolCode: String, val cbtSingle: Int)

/**
 * Uses the same -1/0/1 scale as OddsChange, but has no d field.
 */
data class BasketballOddsChange(val h: Int, val a: Int)
