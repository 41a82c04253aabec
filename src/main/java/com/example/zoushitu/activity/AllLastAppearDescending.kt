/*
 * Sorts indices by the base comparator, then breaks ties by lastAppear, largest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class AllLastAppearDescending(
    private val base: Comparator<Int>,
    private val lastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // The arguments are swapped, so on a tie lastAppear 12 sorts ahead of lastAppear 5.
        return compareValues(lastAppear[o2], lastAppear[o1])
    }
}
