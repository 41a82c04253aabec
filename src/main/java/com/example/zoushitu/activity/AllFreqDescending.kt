/*
 * Orders integer indices by their freq entry, highest first; equal entries give 0 for a wrapping
 * tie-breaker.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class AllFreqDescending(private val freq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val f1 = freq[o1]
        val f2 = freq[o2]
        return compareValues(f2, f1) // 频次降序
    }
}
