/*
 * Orders Int indices ascending by their sumTailFreq entries; ties return zero.
 */
package com.example.zoushitu.activity

class SumTailFreqComparator(private val sumTailFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = sumTailFreq[o1].compareTo(sumTailFreq[o2])
}
