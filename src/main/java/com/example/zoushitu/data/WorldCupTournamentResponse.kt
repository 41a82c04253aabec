/*
 * Wraps one result: a success flag, error code and message, and a nullable value.
 */
package com.example.zoushitu.data

data class WorldCupTournamentResponse(
    val success: Boolean,
    val errorCode: String,
    val errorMessage: String,
    val value: WorldCupTournamentValue?
)
