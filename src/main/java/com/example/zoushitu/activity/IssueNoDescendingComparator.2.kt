/*
 * Sorts FC3DData by issueNo in descending order: compareValues gets b before a, so larger values
 * come first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

import java.util.Comparator

internal class IssueNoDescendingComparator<T> : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData) = compareValues(b.issueNo, a.issueNo)
}
