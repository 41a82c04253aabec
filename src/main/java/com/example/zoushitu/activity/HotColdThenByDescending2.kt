/*
 * Builds on a previous index comparator, and only when it reports a tie orders indices descending
 * by sumLastAppear, comparing b's value first.
 */
package com.example.zoushitu.activity

private class HotColdThenByDescending2<T>(private val previous: Comparator<Int>, private val sumLastAppear: IntArray) : Comparator<Int>  {
    override fun compare(a: Int, b: Int): Int {
        val r = previous.compare(a, b)
        return if (r != 0) r else {
            compareValues(sumLastAppear[b], sumLastAppear[a])
        }
    }
}
