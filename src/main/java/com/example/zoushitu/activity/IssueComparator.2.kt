/*
 * Orders QLCItem entries by ascending issue using compareValues, so earlier issues come first.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.QLCItem

/**
 * 期号比较器
 * 用于对QLCItem列表按期号升序排序
 */
class IssueComparator : Comparator<QLCItem> {
    override fun compare(left: QLCItem, right: QLCItem): Int = 
        compareValues(left.issue, right.issue)
}
