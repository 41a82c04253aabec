/*
 * Sorts QLCData records by issueNo in reverse natural order by passing the two records' issue
 * numbers to compareValues in swapped order.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData
import kotlin.comparisons.compareValues

/**
 * 期号降序比较器
 * 用于按期号从大到小排序（最新期号在最前）
 */
class QlcIssueNoDescendingComparator : Comparator<QLCData> {
    /**
     * For example, with issue numbers 5 and 7 (first, second), compareValues(7, 5) is positive, so
     * 7 sorts before 5.
     */
    override fun compare(first: QLCData, second: QLCData): Int {
        // 降序排列：以 second 的期号与 first 的期号比较
        return compareValues(second.issueNo, first.issueNo)
    }
}
