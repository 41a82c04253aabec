/*
 * Orders QLCData by issueNo, largest first, putting null issue numbers last.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData

/**
 * 按 IssueNo 降序比较的 Comparator（null 视为最小）
 */
class IssueNoDescendingComparator<T> : Comparator<QLCData> {
    override fun compare(o1: QLCData, o2: QLCData): Int {
        // Passing o2 first reverses compareValues, which ranks null lowest.
        return compareValues(o2.issueNo, o1.issueNo)
    }
}
