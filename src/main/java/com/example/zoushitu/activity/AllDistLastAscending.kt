/*
 * Sorts indices by a base comparator and breaks its ties by distLast, smallest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class AllDistLastAscending(
    private val base: Comparator<Int>,
    private val distLast: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val primary = base.compare(o1, o2)
        // A nonzero base result is returned as is, so distLast is read only on ties.
        if (primary != 0) return primary
        return compareValues(distLast[o1], distLast[o2])
    }
}
