/*
 * Orders pairs by their Int second value in descending order; the first component plays no part.
 */
package com.example.zoushitu.activity

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

class RecommendScoreComparator2<T> : Comparator<Pair<*, Int>> {
    /**
     * With o2 compared first, scores 7, 2 and 5 sort as 7, 5, 2.
     */
    override fun compare(o1: Pair<*, Int>, o2: Pair<*, Int>): Int = compareValues(o2.second, o1.second)
}
