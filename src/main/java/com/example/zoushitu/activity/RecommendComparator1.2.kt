/*
 * Orders pairs by second value, largest first; the first value never affects the result.
 */
package com.example.zoushitu.activity

import java.util.Comparator

/**
 * 推荐比较器1：按出现次数从多到少排序
 */
internal class RecommendComparator1 : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        return b.second.compareTo(a.second)  // 出现次数多排在前面
    }
}
