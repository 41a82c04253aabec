/*
 * Sorts map entries by a base comparator and breaks its ties by each key's lastAppear value,
 * largest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class ValueLastAppearDescending<K, V>(
    private val base: Comparator<Map.Entry<K, V>>,
    private val lastAppear: Map<K, Int>
) : Comparator<Map.Entry<K, V>> {
    override fun compare(e1: Map.Entry<K, V>, e2: Map.Entry<K, V>): Int {
        val primary = base.compare(e1, e2)
        if (primary != 0) return primary
        // Missing keys count as 0, which places them after keys with positive lastAppear values.
        val last1 = lastAppear[e1.key] ?: 0
        val last2 = lastAppear[e2.key] ?: 0
        // The arguments are swapped, so a tied entry with lastAppear 6 comes before one with 2.
        return compareValues(last2, last1)
    }
}
