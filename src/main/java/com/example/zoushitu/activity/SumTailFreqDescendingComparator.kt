/*
 * Orders Int indices descending by sumTailFreq through swapped operands; ties return zero.
 */
package com.example.zoushitu.activity

class SumTailFreqDescendingComparator(private val sumTailFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = sumTailFreq[o2].compareTo(sumTailFreq[o1])
}
