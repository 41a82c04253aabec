/*
 * Wraps a base comparator; lastAppear, largest first, decides the order only when the base returns
 * 0.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 各位降序：基础排序相同时按 lastAppear 降序
class DigitLastAppearDescending(
    private val base: Comparator<Int>,
    private val lastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // When the base ties, lastAppear 8 sorts ahead of lastAppear 3.
        return compareValues(lastAppear[o2], lastAppear[o1])
    }
}
