/*
 * Builds on a previous index comparator, and only when it reports a tie orders indices ascending
 * by their lastAppear[tmp] value.
 */
package com.example.zoushitu.activity

private class HotColdThenBy1<T>(private val previous: Comparator<Int>, private val lastAppear: Array<IntArray>, private val tmp: Int) : Comparator<Int>  {
    override fun compare(a: Int, b: Int): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r else {
            compareValues(lastAppear[tmp][a], lastAppear[tmp][b])
        }
    }
}
