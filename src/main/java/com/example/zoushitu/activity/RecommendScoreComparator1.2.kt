/*
 * Orders Pair<Int, Int> values by their second component, highest score first.
 */
package com.example.zoushitu.activity

import kotlin.Pair
import kotlin.comparisons.compareValues

class RecommendScoreCastComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Only the second value counts, so pairs with equal scores compare as equal whatever their
        // first values.
        val aScore = (a as Pair<Int, Int>).second
        val bScore = (b as Pair<Int, Int>).second
        return compareValues(bScore, aScore) // 降序
    }
}
