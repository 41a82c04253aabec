/*
 * Wraps baseComparator and breaks only its ties by ascending sumLastAppear; a nonzero base result
 * passes through unchanged.
 */
package com.example.zoushitu.activity

class SumLastAppearThenComparator(
    private val baseComparator: Comparator<Int>,
    private val sumLastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val direct = baseComparator.compare(o1, o2)
        if (direct != 0) return direct
        return sumLastAppear[o1].compareTo(sumLastAppear[o2])
    }
}
