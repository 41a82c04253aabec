/*
 * Orders integer indices by their freq entry, highest first; equal entries compare as 0.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 各位降序：先按频次
class DigitFreqDescending(private val freq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        return compareValues(freq[o2], freq[o1])
    }
}
