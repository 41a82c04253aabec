package com.example.zoushitu.data

/** Display settings of a lottery page, saved per lottery by StylePrefs. */
data class DisplayConfig(
    val showRecommend: Boolean = true,
    val showMissCount: Boolean = false,
    val screenMode: String = "full",        // full | half
    val displayRows: Int = 0,               // 0 = auto, else 1..50
    val titleStyle: String = "default",     // default | fancy | none
    val rotationMode: String = "clockwise"  // clockwise | counterclockwise | none
)
