package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

/**
 * Sorts by the Int score, highest first, because p1 is compared before p0.
 */
class RecommendScoreComparator2<T> : Comparator<Pair<T, Int>> {
    override fun compare(p0: Pair<T, Int>, p1: Pair<T, Int>): Int =
        compareValues(p1.second, p0.second)
}
