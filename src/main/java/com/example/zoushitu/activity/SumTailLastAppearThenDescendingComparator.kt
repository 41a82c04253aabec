/*
 * Wraps baseComparator and breaks only its ties by descending sumTailLastAppear; a nonzero base
 * result passes through unchanged.
 */
package com.example.zoushitu.activity

class SumTailLastAppearThenDescendingComparator(
    private val baseComparator: Comparator<Int>,
    private val sumTailLastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val direct = baseComparator.compare(o1, o2)
        if (direct != 0) return direct
        return sumTailLastAppear[o2].compareTo(sumTailLastAppear[o1])
    }
}
