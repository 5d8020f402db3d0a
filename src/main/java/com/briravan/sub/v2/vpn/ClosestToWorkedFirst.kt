/*
 * Sorts strings ascending by the WarpCore.widenListScore of each one against the held pref; the
 * score is computed again on every comparison.
 */
package com.briravan.sub.v2.vpn

import java.util.Comparator

class ClosestToWorkedFirst(
    private val pref: WarpCore.Pref,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        // sortedBy { score }
        return compareValues(WarpCore.widenListScore(this.pref, a), WarpCore.widenListScore(this.pref, b))
    }
}
