/*
 * Orders integer indices by their distFreq entries, largest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 全局按 distFreq 降序
class AllDistFreqDescending(private val distFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val d1 = distFreq[o1]
        val d2 = distFreq[o2]
        // The arguments are swapped, so an index with entry 7 sorts before one with entry 3.
        return compareValues(d2, d1)
    }
}
