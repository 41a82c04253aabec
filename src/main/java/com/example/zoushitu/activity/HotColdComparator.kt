/*
 * Sorts indices by their spanFreq count, highest first; equal counts tie, and out-of-range indices
 * throw.
 */
package com.example.zoushitu.activity

import java.util.Comparator

/**
 * 冷热遗漏排序比较器
 * 出现次数越多（热号）排在前面，出现次数越少（冷号）排在后面
 */
internal class HotColdComparator(private val spanFreq: IntArray) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // 热号（频率高）排在前面
        return spanFreq[b].compareTo(spanFreq[a])
    }
}
