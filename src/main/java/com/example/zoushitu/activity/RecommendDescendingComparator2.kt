/*
 * Orders pairs by their Int second value in descending order.
 */
package com.example.zoushitu.activity

internal class RecommendDescendingComparator2<T> : Comparator<Pair<*, Int>> {
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int {
        return compareValues(b.second, a.second)
    }
}
