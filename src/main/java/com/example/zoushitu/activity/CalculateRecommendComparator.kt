package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

// Orders pairs by their second value, highest first
class CalculateRecommendComparator<T> : Comparator<Pair<*, Int>> {
    /**
     * Right is compared with left, so larger second values sort first.
     */
    override fun compare(left: Pair<*, Int>, right: Pair<*, Int>): Int = compareValues(right.second, left.second)
}
