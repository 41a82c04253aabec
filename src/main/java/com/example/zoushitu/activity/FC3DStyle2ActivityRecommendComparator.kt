package com.example.zoushitu.activity

// 按 Pair 的 second 从大到小排序
class FC3DStyle2ActivityRecommendComparator<T> : Comparator<Pair<T, Int>> {
    /**
     * Example: (x, 3) and (y, 7) sort as y, then x.
     */
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int = compareValues(b.second, a.second) // 大的在前
}
