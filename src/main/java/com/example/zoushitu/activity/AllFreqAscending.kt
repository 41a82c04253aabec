/*
 * Orders integer indices by their freq entry, lowest first; every index must lie within freq.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 全局基础排序（频次）
class AllFreqAscending(private val freq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val f1 = freq[o1]
        val f2 = freq[o2]
        return compareValues(f1, f2) // 频次升序
    }
}
