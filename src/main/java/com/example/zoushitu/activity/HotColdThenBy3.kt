/*
 * Builds on a previous index comparator, and only when it reports a tie orders indices ascending
 * by their spanLastAppear value.
 */
package com.example.zoushitu.activity

private class HotColdThenBy3<T>(private val previous: Comparator<Int>, private val spanLastAppear: IntArray) : Comparator<Int>  {
    override fun compare(a: Int, b: Int): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r else {
            compareValues(spanLastAppear[a], spanLastAppear[b])
        }
    }
}
