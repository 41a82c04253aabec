/*
 * Orders FC3DData values by issueNo, highest first, because passing right before left to
 * compareValues reverses the ascending order.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData
import kotlin.comparisons.compareValues

class IssueNoDescendingComparator<T> : Comparator<FC3DData> {
    override fun compare(left: FC3DData, right: FC3DData): Int = compareValues(right.issueNo, left.issueNo)
}
