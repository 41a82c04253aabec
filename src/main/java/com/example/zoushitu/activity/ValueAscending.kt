/*
 * Orders map entries by value, smallest first, and ignores keys; equal values compare as 0.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// 按 Map.Entry 的 value 升序
class ValueAscending<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(e1: Map.Entry<K, V>, e2: Map.Entry<K, V>): Int {
        return compareValues(e1.value, e2.value)
    }
}
