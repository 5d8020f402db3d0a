/*
 * Wraps a comparator and breaks its ties by natural string order, so two distinct keys never
 * compare equal and the sorted result does not depend on input order.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

/**
 * Falls back to the key itself when the first comparator ties.
 */
class LongestUncheckedThenByKey(
    private val first: Comparator<String>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val comparison: Int = this.first.compare(a, b)
        if (comparison != 0) {
            return comparison
        }
        return compareValues(a, b)
    }
}
