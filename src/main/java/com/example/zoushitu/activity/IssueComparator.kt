/*
 * Sorts QLCItem objects by issue, smallest first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCItem
import kotlin.comparisons.compareValues

class QlcIssueCastComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A null or non-QLCItem element fails this cast and aborts the whole sort.
        val aIssue = (a as QLCItem).issue
        val bIssue = (b as QLCItem).issue
        return compareValues(aIssue, bIssue) // 升序
    }
}
