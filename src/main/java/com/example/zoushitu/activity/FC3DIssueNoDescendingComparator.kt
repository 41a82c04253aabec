/*
 * Orders FC3DData by issueNo in descending order: comparing b against a puts higher issue numbers
 * first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

class FC3DIssueNoDescendingComparator<T> : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData): Int {
        return compareValues(b.issueNo, a.issueNo)
    }
}
