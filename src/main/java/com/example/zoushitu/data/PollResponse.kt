/*
 * Holds a poll reply with status, lottery and style keys, optional display settings and update
 * fields. toDisplayConfig turns the display block into a DisplayConfig and replaces missing or
 * unknown values with defaults.
 */
package com.example.zoushitu.data

data class PollResponse(
    val code: Int,
    val status: String?,
    val lottery_key: String?,
    val style_id: String?,
    val display: PollDisplayConfig?,
    val message: String? = null,
    val apk_url: String? = null,
    val version_name: String? = null,
    val version_code: Long? = null
) {
    /**
     * 转换为 DisplayConfig 对象
     */
    fun toDisplayConfig(): DisplayConfig {
        val showRec = display?.showRecommend ?: true
        val showMiss = display?.showMissCount ?: false
        // A string outside the allowed set falls back to the default just like a missing one, so
        // "FULL" gives "full".
        val mode = display?.screenMode?.takeIf { it in setOf("full", "half") } ?: "full"
        // The row count is clamped, so 80 gives 50, -3 gives 0, and a missing value gives 0.
        val rows = display?.displayRows?.coerceIn(0, 50) ?: 0
        val style = display?.titleStyle?.takeIf { it in setOf("default", "fancy", "none") } ?: "default"
        val rotation = display?.rotationMode?.takeIf { it in setOf("clockwise", "counterclockwise") } ?: "clockwise"
        return DisplayConfig(
            showRec,
            showMiss,
            mode,
            rows,
            style,
            rotation
        )
    }
}
