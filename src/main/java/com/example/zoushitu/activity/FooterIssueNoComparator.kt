/*
 * Sorts QLCData records by issueNo, largest first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCData

import java.util.Comparator

import kotlin.comparisons.compareValues

class FooterIssueNoComparator<T> : Comparator<QLCData> {
    /**
     * Comparing o2 before o1 reverses the natural order, so issue 9 sorts ahead of issue 3.
     */
    override fun compare(o1: QLCData, o2: QLCData): Int = compareValues(o2.issueNo, o1.issueNo)
}
