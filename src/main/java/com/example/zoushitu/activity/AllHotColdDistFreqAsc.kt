/*
 * Orders integer indices by ascending value in the distFreq array.
 */
package com.example.zoushitu.activity

class AllHotColdDistFreqAsc(private val distFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = compareValues(distFreq[o1], distFreq[o2])
}
