/*
 * Wraps baseComparator and, only when it reports a tie, orders indices descending by
 * lastAppear[tmp] through swapped operands; a nonzero base result passes through unchanged.
 */
package com.example.zoushitu.activity

class FreqRowThenDescendingComparator(
    private val baseComparator: Comparator<Int>,
    private val lastAppear: Array<IntArray>,
    private val tmp: Int
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val direct = baseComparator.compare(o1, o2)
        if (direct != 0) return direct
        return lastAppear[tmp][o2].compareTo(lastAppear[tmp][o1])
    }
}
