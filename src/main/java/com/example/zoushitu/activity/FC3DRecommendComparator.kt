/*
 * Sorts Int pairs by their second value, largest first, because the arguments are swapped.
 */
package com.example.zoushitu.activity

import kotlin.Pair

private class FC3DRecommendComparator<T> : java.util.Comparator<Any> {
    override fun compare(left: Any?, right: Any?): Int = compareValues((right as Pair<Int, Int>).second, (left as Pair<Int, Int>).second)
}
