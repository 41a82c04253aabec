/*
 * Sorts indices by the supplied comparator, then breaks its remaining ties so the index with
 * larger distLast comes first.
 */
package com.example.zoushitu.activity

class AllHotColdDistLastDesc(
    private val thenByDescending: Comparator<Int>,
    private val distLast: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val result = thenByDescending.compare(o1, o2)
        return if (result != 0) result else compareValues(distLast[o2], distLast[o1])
    }
}
