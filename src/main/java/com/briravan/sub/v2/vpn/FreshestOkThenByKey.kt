/*
 * Breaks ties left by the wrapped comparator using natural string order, so no two distinct keys
 * compare equal.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

/**
 * Falls back to the key itself when the first comparator ties.
 */
class FreshestOkThenByKey(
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
