/*
 * Orders FC3DItem values by issue, lowest first, using the natural ordering of the issue value.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DItem
import kotlin.comparisons.compareValues

class FC3DIssueComparator<T> : Comparator<FC3DItem> {
    override fun compare(left: FC3DItem, right: FC3DItem): Int = compareValues(left.issue, right.issue)
}
