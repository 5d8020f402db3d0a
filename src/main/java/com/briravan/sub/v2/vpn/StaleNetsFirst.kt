/*
 * Comparator for the keys of the JSONObject all, putting the smallest nested "at" first.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

import org.json.JSONObject

/**
 * Orders keys by the "at" value of their entry.
 */
class StaleNetsFirst(
    private val all: JSONObject,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // A key without a nested object makes getJSONObject throw; a missing "at" counts as 0, so
        // 0 versus 50 returns -1.
        return compareValues(this.all.getJSONObject(a).optLong("at"), this.all.getJSONObject(b).optLong("at"))
    }
}
