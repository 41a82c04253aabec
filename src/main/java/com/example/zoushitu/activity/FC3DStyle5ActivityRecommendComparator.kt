/*
 * Sorts pairs by their Int second value, largest first; the first element is never compared.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class FC3DStyle5ActivityRecommendComparator<T> : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int {
        return compareValues(b.second, a.second)
    }
}
