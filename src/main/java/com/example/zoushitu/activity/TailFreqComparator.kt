/*
 * Orders indices by their count in tailFreq, highest first; indices outside the array throw.
 */
package com.example.zoushitu.activity

/**
 * 尾号频次比较器（按频次降序）
 */
class TailFreqComparator(private val tailFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int =
        tailFreq[o2].compareTo(tailFreq[o1])
}
