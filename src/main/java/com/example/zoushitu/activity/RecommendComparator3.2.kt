/*
 * Ranks pairs by second value, highest first; a stable sort keeps tied pairs' order.
 */
package com.example.zoushitu.activity

import java.util.Comparator

/**
 * 推荐比较器3：按出现次数从多到少排序
 */
internal class RecommendComparator3 : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        return b.second.compareTo(a.second)
    }
}
