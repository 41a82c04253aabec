package com.example.zoushitu.activity

/**
 * Sorts map entries by the supplied comparator, then breaks ties so keys with larger lastAppear
 * come first; keys absent from lastAppear count as 0.
 */
class ValueLastAppearDesc(
    private val thenByDescending: Comparator<Map.Entry<*, *>>,
    private val lastAppear: Map<Any, Int>
) : Comparator<Map.Entry<*, *>> {
    override fun compare(o1: Map.Entry<*, *>, o2: Map.Entry<*, *>): Int {
        val result = thenByDescending.compare(o1, o2)
        return if (result != 0) result else compareValues(lastAppear[o2.key] ?: 0, lastAppear[o1.key] ?: 0)
    }
}
