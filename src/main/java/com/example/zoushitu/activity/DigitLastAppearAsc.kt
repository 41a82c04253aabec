/*
 * Sorts indices by the supplied comparator, falling back to ascending lastAppear value when that
 * comparator reports a tie.
 */
package com.example.zoushitu.activity

class DigitLastAppearAsc(
    private val thenBy: Comparator<Int>,
    private val lastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val result = thenBy.compare(o1, o2)
        return if (result != 0) result else compareValues(lastAppear[o1], lastAppear[o2])
    }
}
