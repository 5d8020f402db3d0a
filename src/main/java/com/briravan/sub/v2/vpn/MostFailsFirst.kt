/*
 * Comparator that sorts JSONObject keys by their nested "fails" count, largest first; a missing
 * count reads as 0.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

import org.json.JSONObject

/**
 * Orders keys by the "fails" value of their entry, highest first.
 */
class MostFailsFirst(
    private val list: JSONObject,
) : Comparator<String> {
    /**
     * b's value is passed first, which reverses the order: for fails 5 against 2 it computes
     * compareValues(2, 5) = -1, so the entry with 5 comes first.
     */
    override fun compare(a: String, b: String): Int {
        // sortedByDescending { fails }
        return compareValues(this.list.getJSONObject(b).optInt("fails"), this.list.getJSONObject(a).optInt("fails"))
    }
}
