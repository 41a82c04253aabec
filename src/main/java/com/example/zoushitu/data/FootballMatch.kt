/*
 * Immutable record of one football match: its numbering, league and team names, date and time,
 * sale status, colour, and odds and pool lists. oddsChangeMap defaults to empty, so callers may
 * leave it out.
 */
package com.example.zoushitu.data

data class FootballMatch(
    val matchNumStr: String,
    val matchNum: String,
    val leagueAbbName: String,
    val homeTeamAbbName: String,
    val awayTeamAbbName: String,
    val matchDate: String,
    val matchTime: String,
    val sellStatus: String,
    val backColor: String,
    val oddsList: List<Odds>,
    val poolList: List<Pool>,
    val oddsChangeMap: Map<String, OddsChange> = emptyMap()
)
