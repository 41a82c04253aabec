/*
 * Holds one match entry: home and away team names, ids and pictures, plus odds and status numbers.
 * Every field is nullable, defaulting to an empty string or zero.
 */
package com.example.zoushitu.data

data class WorldCupTournamentItem(
    val awayTeamCnName: String? = "",
    val awayTeamEnName: String? = "",
    val awayTeamId: Int? = 0,
    val awayTeamPic: String? = "",
    val homeTeamCnName: String? = "",
    val homeTeamEnName: String? = "",
    val homeTeamId: Int? = 0,
    val homeTeamPic: String? = "",
    val odds: String? = "",
    val saleStatus: Int? = 0,
    val selectionNum: Int? = 0,
    val status: Int? = 0,
    val taxDateNo: String? = ""
)
