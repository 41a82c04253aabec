/*
 * Sorts indices by the supplied comparator, falling back to descending lastAppear value when that
 * comparator reports a tie.
 */
package com.example.zoushitu.activity

class DigitLastAppearDesc(
    private val thenByDescending: Comparator<Int>,
    private val lastAppear: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val result = thenByDescending.compare(o1, o2)
        return if (result != 0) result else compareValues(lastAppear[o2], lastAppear[o1])
    }
}
