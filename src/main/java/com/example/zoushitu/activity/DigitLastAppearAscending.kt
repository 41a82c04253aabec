/*
 * Wraps a base comparator; lastAppear decides the order only when the base returns 0.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 各位升序：基础排序相同时按 lastAppear 升序
class DigitLastAppearAscending(
    private val base: Comparator<Int>,
    private val lastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // An index outside lastAppear throws, so the array must cover every index being sorted.
        return compareValues(lastAppear[o1], lastAppear[o2])
    }
}
