/*
 * Persists per-lottery user choices in one private SharedPreferences file, plus one global key for
 * the last lottery entered. Each per-lottery key is a fixed prefix with the lottery key appended.
 * Writes use apply(), so they are queued asynchronously, while reads go straight to the
 * preferences object. getDisplayConfig rebuilds a DisplayConfig from the six keys that
 * saveDisplayConfig writes, using defaults for values that are missing or not recognised.
 */
package com.example.zoushitu.util

import android.content.Context
import android.os.Build
import android.util.Log
import com.example.zoushitu.data.DisplayConfig

object StylePrefs {

    private const val PREF_FILE = "user_style_prefs"
    /**
     * Keys are this prefix plus the lottery key, so lottery key "abc" gives "style_pref_abc" and
     * each lottery gets its own entry in the shared file.
     */
    private const val KEY_PREFIX = "style_pref_"
    /**
     * Stored without a lottery suffix, so only one last entry exists and each save overwrites it.
     */
    private const val KEY_LAST_ENTRY = "last_lottery_key"
    private const val D_RECOMMEND = "display_showRecommend_"
    private const val D_MISS      = "display_showMissCount_"
    private const val D_SCREEN    = "display_screenMode_"
    private const val D_ROWS      = "display_displayRows_"
    private const val D_TITLE     = "display_titleStyle_"
    private const val D_ROTATION  = "display_rotationMode_"

    /** 保存用户选择的样式 ID */
    fun saveStyle(context: Context, lotteryKey: String, styleId: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_PREFIX + lotteryKey, styleId)
            .apply()
    }

    /** 获取用户上次选择的样式 ID，未设置返回 null */
    fun getStyle(context: Context, lotteryKey: String): String? {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + lotteryKey, null)
    }

    /** 记录最后一次进入的彩种 key */
    fun saveLastEntry(context: Context, lotteryKey: String) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_ENTRY, lotteryKey)
            .apply()
    }

    /** 获取最后一次进入的彩种 key，未记录返回 null */
    fun getLastEntry(context: Context): String? {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .getString(KEY_LAST_ENTRY, null)
    }

    /** 保存展示配置 */
    fun saveDisplayConfig(context: Context, lotteryKey: String, config: DisplayConfig) {
        // All six values go through one editor and one apply(), so they are committed together
        // under the same lottery suffix that getDisplayConfig reads.
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit()
            .putBoolean(D_RECOMMEND + lotteryKey, config.showRecommend)
            .putBoolean(D_MISS + lotteryKey,      config.showMissCount)
            .putString(D_SCREEN + lotteryKey,     config.screenMode)
            .putInt(D_ROWS + lotteryKey,          config.displayRows)
            .putString(D_TITLE + lotteryKey,      config.titleStyle)
            .putString(D_ROTATION + lotteryKey,   config.rotationMode)
            .apply()

            Log.d("旋转写入--",config.rotationMode)
    }

    /** 读取展示配置，无保存或值非法时使用默认值 */
    fun getDisplayConfig(context: Context, lotteryKey: String): DisplayConfig {
        val p = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // A missing row count reads as 0, a saved 80 becomes 50 and a negative value becomes 0.
        val rawRows = p.getInt(D_ROWS + lotteryKey, 0).coerceIn(0, 50)
        // Android 4.4 及以下强制全展开（displayRows = 0）
        val displayRows = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) 0 else rawRows

        // Each string falls back to its default both when absent and when the saved value is
        // outside its allowed set; for example, a saved screen mode "wide" becomes "full".
        return DisplayConfig(
            showRecommend = p.getBoolean(D_RECOMMEND + lotteryKey, true),
            showMissCount = p.getBoolean(D_MISS + lotteryKey, false),
            screenMode    = p.getString(D_SCREEN + lotteryKey, "full")
                                ?.takeIf { it in setOf("full", "half") } ?: "full",
            displayRows   = displayRows,
            titleStyle    = p.getString(D_TITLE + lotteryKey, "default")
                                ?.takeIf { it in setOf("default", "fancy", "none") } ?: "default",
            rotationMode = p.getString(D_ROTATION + lotteryKey, "clockwise")
                                ?.takeIf { it in setOf("clockwise", "counterclockwise", "none") } ?: "clockwise"
        )
    }

    /** 清除指定彩种保存的样式 */
    fun clearStyle(context: Context, lotteryKey: String) {
        // Only the style entry is removed, and the display settings and last entry stay as they
        // are.
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PREFIX + lotteryKey)
            .apply()
    }
}
