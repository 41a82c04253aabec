/*
 * Orders PlData records ascending by issueNo, for any sort taking a Comparator.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.PlData

class PlIssueNoComparator : Comparator<PlData> {
    override fun compare(o1: PlData, o2: PlData): Int = compareValues(o1.issueNo, o2.issueNo)
}
