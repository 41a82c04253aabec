/*
 * Orders QLCItem entries by ascending issue through compareValues, so the smallest issue comes
 * first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCItem

import java.util.Comparator

/**
 * 期号比较器：按期号从小到大排序
 */
internal class IssueComparator : Comparator<QLCItem> {
    override fun compare(a: QLCItem, b: QLCItem): Int {
        return compareValues(a.issue, b.issue)
    }
}
