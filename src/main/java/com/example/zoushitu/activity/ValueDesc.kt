package com.example.zoushitu.activity

/**
 * Orders map entries by value descending, so null values sort last.
 */
class ValueDesc : Comparator<Map.Entry<*, *>> {
    override fun compare(o1: Map.Entry<*, *>, o2: Map.Entry<*, *>): Int {
        val v1 = o1.value as Comparable<Any>?
        val v2 = o2.value as Comparable<Any>?
        return compareValues(v2, v1)
    }
}
