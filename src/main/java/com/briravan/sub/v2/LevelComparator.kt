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
    override fun compare(o: Any?, o2: Any?): Int =
        compareValues(
            order[(o as JSONObject).optString("level")] ?: 4,
            order[(o2 as JSONObject).optString("level")] ?: 4,
        )
}
