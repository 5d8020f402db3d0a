/*
 * Tie-break step that, only when the wrapped comparator returns 0, orders keys ascending by the
 * value WarpCore.msOr returns for each key's entry.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

import org.json.JSONObject

/**
 * Falls back to [WarpCore.msOr] of the entries when the first comparator ties.
 */
class ThenFastest(
    private val first: Comparator<String>,
    private val other: HashMap<String, JSONObject>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val comparison: Int = this.first.compare(a, b)
        if (comparison != 0) {
            return comparison
        }
        // getValue throws NoSuchElementException if either key is missing from other, so every key
        // being sorted must have an entry.
        return compareValues(WarpCore.msOr(this.other.getValue(a)), WarpCore.msOr(this.other.getValue(b)))
    }
}
