/*
 * Comparator for the keys of a JSONObject whose values are objects, putting the smallest "at"
 * first.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

import org.json.JSONObject

/**
 * Orders keys by the "at" value of their entry.
 */
class LongestUncheckedFirst(
    private val list: JSONObject,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // getJSONObject throws JSONException if a key is missing or does not map to an object; a
        // missing "at" reads as 0, so that entry sorts first.
        return compareValues(this.list.getJSONObject(a).optLong("at"), this.list.getJSONObject(b).optLong("at"))
    }
}
