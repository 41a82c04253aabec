/*
 * Orders integer indices ascending by the value each has in spanFreq.
 */
package com.example.zoushitu.activity

private class HotColdCompareBy3<T>(private val spanFreq: IntArray) : Comparator<Int>{
    override fun compare(a: Int, b: Int) = compareValues(spanFreq[a], spanFreq[b])
}
