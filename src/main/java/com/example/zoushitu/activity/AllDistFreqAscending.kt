/*
 * Orders integer indices by their distFreq entries, smallest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 全局按 distFreq 升序
class AllDistFreqAscending(private val distFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val d1 = distFreq[o1]
        val d2 = distFreq[o2]
        // Equal entries give 0, so a wrapping comparator such as AllDistLastAscending can break
        // the tie.
        return compareValues(d1, d2)
    }
}
