package com.example.zoushitu.activity

/**
 * Sorts map entries by the supplied comparator, then breaks ties by ascending lastAppear of each
 * key, counting keys absent from lastAppear as 0.
 */
class ValueLastAppearAsc(
    private val thenBy: Comparator<Map.Entry<*, *>>,
    private val lastAppear: Map<Any, Int>
) : Comparator<Map.Entry<*, *>> {
    override fun compare(o1: Map.Entry<*, *>, o2: Map.Entry<*, *>): Int {
        val result = thenBy.compare(o1, o2)
        return if (result != 0) result else compareValues(lastAppear[o1.key] ?: 0, lastAppear[o2.key] ?: 0)
    }
}
