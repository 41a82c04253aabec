/*
 * Orders Int indices ascending by their sumFreq entries; ties return zero.
 */
package com.example.zoushitu.activity

class SumFreqComparator(private val sumFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = sumFreq[o1].compareTo(sumFreq[o2])
}
