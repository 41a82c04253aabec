/*
 * Pairs sort by descending second value alone; the first value is never compared.
 */
package com.example.zoushitu.activity

import java.util.Comparator

/**
 * 推荐比较器2：按出现次数从多到少排序
 */
internal class RecommendComparator2 : Comparator<Pair<Int, Int>> {
    override fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int {
        return b.second.compareTo(a.second)
    }
}
