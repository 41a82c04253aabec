/*
 * Orders number indices so that those with a higher count in rangeFreq come first.
 */
package com.example.zoushitu.activity

/**
 * 热号频次比较器（按频次降序）
 */
class HotFreqComparator(private val rangeFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int =
        rangeFreq[o2].compareTo(rangeFreq[o1])  // 降序
}
