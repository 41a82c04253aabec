/*
 * Sorts QLCData objects by issueNo, largest first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData
import kotlin.comparisons.compareValues

class QlcIssueNoDescendingCastComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aIssue = (a as QLCData).issueNo
        val bIssue = (b as QLCData).issueNo
        // The arguments are swapped to reverse natural order: with a=3 and b=5 the result is
        // positive, so 5 sorts before 3.
        return compareValues(bIssue, aIssue) // 降序
    }
}
