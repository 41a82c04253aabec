/*
 * Orders Int indices descending by freq[tmp] by swapping the operands; ties return zero.
 */
package com.example.zoushitu.activity

class FreqRowDescendingComparator(
    private val freq: Array<IntArray>,
    private val tmp: Int
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = freq[tmp][o2].compareTo(freq[tmp][o1])
}
