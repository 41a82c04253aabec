/*
 * Orders FC3DItem by issue in ascending order, smallest issue first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DItem

class FC3DItemIssueComparator<T> : Comparator<FC3DItem> {
    override fun compare(a: FC3DItem, b: FC3DItem): Int {
        return compareValues(a.issue, b.issue)
    }
}
