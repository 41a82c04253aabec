package com.example.zoushitu.data

/** The `display` object of a poll answer; PollResponse.toDisplayConfig fills what is missing. */
data class PollDisplayConfig(
    val showRecommend: Boolean? = null,
    val showMissCount: Boolean? = null,
    val screenMode: String? = null,
    val displayRows: Int? = null,
    val titleStyle: String? = null,
    val rotationMode: String? = null
)
