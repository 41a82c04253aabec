/*
 * Sorts QLCData records by issueNo, highest first, using compareValues.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData

internal class FooterIssueDescendingComparator<T> : Comparator<QLCData> {
    override fun compare(a: QLCData, b: QLCData): Int {
        return compareValues(b.issueNo, a.issueNo)
    }
}
