/*
 * Sorts indices by the base comparator, then breaks ties by lastAppear, smallest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class AllLastAppearAscending(
    private val base: Comparator<Int>,
    private val lastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val primary = base.compare(o1, o2)
        // Only equal base results reach the lastAppear check, so lastAppear cannot override the
        // base order.
        if (primary != 0) return primary
        return compareValues(lastAppear[o1], lastAppear[o2]) // 按 lastAppear 升序
    }
}
