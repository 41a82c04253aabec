/*
 * Orders indices descending by their freq[tmp] value, because b's value is compared first.
 */
package com.example.zoushitu.activity

private class HotColdCompareByDescending1<T>(private val freq: Array<IntArray>, private val tmp: Int) : Comparator<Int>{
    override fun compare(a: Int, b: Int) = compareValues(freq[tmp][b], freq[tmp][a])
}
