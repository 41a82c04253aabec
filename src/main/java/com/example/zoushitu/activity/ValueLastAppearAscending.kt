/*
 * Sorts map entries by a base comparator and breaks its ties by each key's lastAppear value,
 * smallest first.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class ValueLastAppearAscending<K, V>(
    private val base: Comparator<Map.Entry<K, V>>,
    private val lastAppear: Map<K, Int>
) : Comparator<Map.Entry<K, V>> {
    override fun compare(e1: Map.Entry<K, V>, e2: Map.Entry<K, V>): Int {
        val primary = base.compare(e1, e2)
        if (primary != 0) return primary
        // A key missing from lastAppear counts as 0, so on a tie it sorts before any key with a
        // positive value.
        val last1 = lastAppear[e1.key] ?: 0
        val last2 = lastAppear[e2.key] ?: 0
        return compareValues(last1, last2)
    }
}
