/*
 * Groups tournament and pool fields with their match items; the list defaults to empty.
 */
package com.example.zoushitu.data

data class WorldCupTournamentValue(
    val cnName: String?,
    val tournamentId: Long?,
    val poolId: Long?,
    val poolCode: String?,
    val poolCloseDatetime: String?,
    val list: List<WorldCupTournamentItem> = emptyList()
)
