/*
 * Delegates to StylePrefs.getDisplayConfig, so every page reads the settings stored for its
 * lottery key.
 */
package com.example.zoushitu.util

import android.content.Context
import com.example.zoushitu.data.DisplayConfig

/** 页面读取展示配置的入口，与 StylePrefs 共用同一份存储。 */
object DisplayPrefs {
    fun load(context: Context, lotteryKey: String): DisplayConfig = StylePrefs.getDisplayConfig(context, lotteryKey)
}
