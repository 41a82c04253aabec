package com.example.zoushitu.activity

import com.example.zoushitu.data.SSQData

class IssueNoDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // b 在前 a 在后 = 降序
        val ia = (a as SSQData).issueNo
        val ib = (b as SSQData).issueNo
        return compareValues(ib, ia)  // 注意顺序：b 在前
    }
}
