/*
 * Ranks JSON entries by looking up their level in a map, defaulting to 4.
 */
package com.briravan.sub.v2

import org.json.JSONObject

/** Orders entries by their "level"; levels missing from [order] sort as 4. */
internal class LevelComparator(private val order: Map<String, Int>) : Comparator<Any?> {
    /**
     * Both elements must be non-null JSONObjects, else the casts throw.
     */
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            order[(a as JSONObject).optString("level")] ?: 4,
            order[(b as JSONObject).optString("level")] ?: 4,
        )
}
