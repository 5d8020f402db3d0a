/*
 * Adds a final tie-break by plain string order to the wrapped comparator, so distinct keys always
 * end up in a fixed order.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

/**
 * Falls back to the key itself when the first comparator ties.
 */
class StaleNetsThenByKey(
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
