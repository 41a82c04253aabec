package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

/**
 * Sorts by the Int score, highest first, because b is compared before a.
 */
class RecommendScoreComparator4<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int =
        compareValues(b.second, a.second)
}
