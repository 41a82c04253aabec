package com.example.zoushitu.activity

/**
 * Orders indices descending by spanFreq value, because the compared arguments are swapped.
 */
private class HotColdCompareByDescending3<T>(private val spanFreq: IntArray) : Comparator<Int>{
    override fun compare(a: Int, b: Int) = compareValues(spanFreq[b], spanFreq[a])
}
