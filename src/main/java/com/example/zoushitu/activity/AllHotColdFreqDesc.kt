/*
 * Orders integer indices so that higher freq counts sort first.
 */
package com.example.zoushitu.activity

class AllHotColdFreqDesc(private val freq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = compareValues(freq[o2], freq[o1])
}
