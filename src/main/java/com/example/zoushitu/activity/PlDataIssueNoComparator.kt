/*
 * Sorts PlData by ascending issueNo via compareValues, which puts a null value before any non-null
 * one.
 */
package com.example.zoushitu.activity

import kotlin.comparisons.compareValues

class PlDataIssueNoComparator : Comparator<com.example.zoushitu.data.PlData> {
    override fun compare(o1: com.example.zoushitu.data.PlData, o2: com.example.zoushitu.data.PlData): Int = compareValues(o1.issueNo, o2.issueNo)
}
