/*
 * Orders Pair entries by their second value, largest first; the first value is not compared.
 */
package com.example.zoushitu.activity

/**
 * 推荐比较器3（按频率降序）
 * 用于对Pair<Int, Int>列表按频率降序排序（频率越高越靠前）
 */
class RecommendComparator3 : Comparator<Pair<Int, Int>> {
    override fun compare(o1: Pair<Int, Int>, o2: Pair<Int, Int>): Int = 
        o2.second.compareTo(o1.second)  // 按频率降序
}
