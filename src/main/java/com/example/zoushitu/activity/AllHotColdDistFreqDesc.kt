/*
 * Orders integer indices so that larger distFreq values come first.
 */
package com.example.zoushitu.activity

class AllHotColdDistFreqDesc(private val distFreq: IntArray) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int = compareValues(distFreq[o2], distFreq[o1])
}
