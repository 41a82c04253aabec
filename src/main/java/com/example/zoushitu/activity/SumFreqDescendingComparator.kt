/*
 * Orders Int indices descending by sumFreq through swapped operands; ties return zero.
 */
package com.example.zoushitu.activity

class SumFreqDescendingComparator(private val sumFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = sumFreq[o2].compareTo(sumFreq[o1])
}
