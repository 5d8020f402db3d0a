/*
 * Second-level comparator that, when the wrapped comparator ties, orders keys by the nested "okAt"
 * value ascending, with a missing value read as 0.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

import org.json.JSONObject

/**
 * Falls back to the "okAt" value of the entries when the first comparator ties.
 */
class ThenLongestSilent(
    private val first: Comparator<String>,
    private val list: JSONObject,
) : Comparator<String> {
    /**
     * For example, with equal fails and okAt 100 against 300, this returns -1 and the entry with
     * 100 goes first; a key without a nested object makes getJSONObject throw.
     */
    override fun compare(a: String, b: String): Int {
        val comparison: Int = this.first.compare(a, b)
        if (comparison != 0) {
            return comparison
        }
        // then by okAt, oldest first
        return compareValues(this.list.getJSONObject(a).optLong("okAt"), this.list.getJSONObject(b).optLong("okAt"))
    }
}
