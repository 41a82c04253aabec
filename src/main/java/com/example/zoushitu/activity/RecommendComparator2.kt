/*
 * Orders Pair entries by their second value, largest first; equal second values compare as 0.
 */
package com.example.zoushitu.activity

/**
 * 推荐比较器2（按频率降序）
 * 用于对Pair<Int, Int>列表按频率降序排序（频率越高越靠前）
 */
class RecommendComparator2 : Comparator<Pair<Int, Int>> {
    override fun compare(o1: Pair<Int, Int>, o2: Pair<Int, Int>): Int = 
        o2.second.compareTo(o1.second)  // 按频率降序
}
