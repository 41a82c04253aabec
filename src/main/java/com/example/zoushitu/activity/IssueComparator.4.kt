package com.example.zoushitu.activity

import com.example.zoushitu.data.SSQItem
import kotlin.comparisons.compareValues

// 按期号升序
class IssueComparator<T> : Comparator<SSQItem> {
    /**
     * T is unused, and only issue is compared.
     */
    override fun compare(p0: SSQItem, p1: SSQItem): Int =
        compareValues(p0.issue, p1.issue)
}
