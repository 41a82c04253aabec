/*
 * Orders Pair<String, Int> values by their Int second, largest first, because compareValues gets b
 * before a.
 */
package com.example.zoushitu.activity

import java.util.Comparator

internal class RecommendPairComparator<T> : Comparator<Pair<String, Int>> {
    override fun compare(a: Pair<String, Int>, b: Pair<String, Int>) = compareValues(b.second, a.second)
}
