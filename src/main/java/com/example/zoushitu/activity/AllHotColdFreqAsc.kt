/*
 * Orders integer indices by ascending count in the freq array.
 */
package com.example.zoushitu.activity

class AllHotColdFreqAsc(private val freq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = compareValues(freq[o1], freq[o2])
}
