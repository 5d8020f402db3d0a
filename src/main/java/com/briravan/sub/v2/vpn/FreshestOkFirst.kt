/*
 * Comparator that orders map keys by their entry's "okAt" value, largest first, with a missing
 * value read as 0.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

import org.json.JSONObject

/**
 * Orders keys by the "okAt" value of their entry, newest first.
 */
class FreshestOkFirst(
    private val other: HashMap<String, JSONObject>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // getValue throws NoSuchElementException if a key is not in other; okAt 300 against 100
        // returns -1, so the 300 entry leads.
        return compareValues(this.other.getValue(b).optLong("okAt"), this.other.getValue(a).optLong("okAt"))
    }
}
