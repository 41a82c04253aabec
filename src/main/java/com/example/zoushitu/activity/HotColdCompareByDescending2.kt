/*
 * Orders indices descending by sumFreq value, because the compared arguments are swapped.
 */
package com.example.zoushitu.activity

private class HotColdCompareByDescending2<T>(private val sumFreq: IntArray) : Comparator<Int>{
    override fun compare(a: Int, b: Int) = compareValues(sumFreq[b], sumFreq[a])
}
