/*
 * Sorts indices by a base comparator and breaks its ties by distLast, largest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class AllDistLastDescending(
    private val base: Comparator<Int>,
    private val distLast: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val primary = base.compare(o1, o2)
        if (primary != 0) return primary
        // The order is swapped, so on a tie distLast 9 comes before distLast 2.
        return compareValues(distLast[o2], distLast[o1])
    }
}
