/*
 * Orders Int indices ascending by their value in freq[tmp]; ties return zero.
 */
package com.example.zoushitu.activity

class FreqRowComparator(
    private val freq: Array<IntArray>,
    private val tmp: Int
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = freq[tmp][o1].compareTo(freq[tmp][o2])
}
