/*
 * Orders map entries by value, largest first; keys play no part in the order.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class ValueDescending<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(e1: Map.Entry<K, V>, e2: Map.Entry<K, V>): Int {
        return compareValues(e2.value, e1.value)
    }
}
