/*
 * Orders FC3DData by issueNo descending, so issue 2 sorts before 1.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

class FC3DStyle2ActivityIssueNoComparator<T> : Comparator<FC3DData> {
    override fun compare(a: FC3DData, b: FC3DData): Int = compareValues(b.issueNo, a.issueNo) // 降序：最新期优先
}
