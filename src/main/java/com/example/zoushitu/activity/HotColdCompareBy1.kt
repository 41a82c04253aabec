/*
 * Orders integer indices ascending by their value in row tmp of freq.
 */
package com.example.zoushitu.activity

private class HotColdCompareBy1<T>(private val freq: Array<IntArray>, private val tmp: Int) : Comparator<Int>{
    override fun compare(a: Int, b: Int) = compareValues(freq[tmp][a], freq[tmp][b])
}
