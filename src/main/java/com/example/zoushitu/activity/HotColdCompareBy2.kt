/*
 * Orders integer indices ascending by the value each has in sumFreq.
 */
package com.example.zoushitu.activity

private class HotColdCompareBy2<T>(private val sumFreq: IntArray) : Comparator<Int>{
    override fun compare(a: Int, b: Int) = compareValues(sumFreq[a], sumFreq[b])
}
