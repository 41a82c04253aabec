/*
 * Orders FC3DData records by issueNo, from highest to lowest.
 */
package com.example.zoushitu.activity

import com.example.zoushitu.data.FC3DData

private class FC3DIssueNoComparator<T> : java.util.Comparator<Any> {
    override fun compare(left: Any?, right: Any?): Int {
        // Passing right before left reverses the natural order; non-FC3DData arguments fail the
        // cast.
        return compareValues((right as FC3DData).issueNo, (left as FC3DData).issueNo)
    }
}
