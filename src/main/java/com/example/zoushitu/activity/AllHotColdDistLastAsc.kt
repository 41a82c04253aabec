/*
 * Sorts indices by the supplied comparator first, then breaks its ties by ascending distLast value
 * at each index.
 */
package com.example.zoushitu.activity

class AllHotColdDistLastAsc(
    private val thenBy: Comparator<Int>,
    private val distLast: IntArray
) : Comparator<Int> {
    override fun compare(o1: Int, o2: Int): Int {
        val result = thenBy.compare(o1, o2)
        return if (result != 0) result else compareValues(distLast[o1], distLast[o2])
    }
}
