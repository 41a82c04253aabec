/*
 * Builds on a previous index comparator, and only when it reports a tie orders indices descending
 * by lastAppear[tmp], comparing b's value first.
 */
package com.example.zoushitu.activity

private class HotColdThenByDescending1<T>(private val previous: Comparator<Int>, private val lastAppear: Array<IntArray>, private val tmp: Int) : Comparator<Int>  {
    override fun compare(a: Int, b: Int): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r else {
            compareValues(lastAppear[tmp][b], lastAppear[tmp][a])
        }
    }
}
