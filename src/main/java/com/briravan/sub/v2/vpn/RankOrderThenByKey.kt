/*
 * Last tie-break in the okAt and msOr chain: keys that still compare equal are ordered by string
 * value, which keeps the order fixed.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

/**
 * Falls back to the key itself when the first comparator ties.
 */
class RankOrderThenByKey(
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
