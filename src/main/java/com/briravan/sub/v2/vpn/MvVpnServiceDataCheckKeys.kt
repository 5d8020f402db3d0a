/*
 * Checks tags in list order within a time budget, keeping each result under its tag in that order.
 */
package com.briravan.sub.v2.vpn

import android.os.SystemClock

internal suspend fun MvVpnService.dataCheckKeys(budgetMs: Long, tags: List<String>, cancelled: () -> Boolean, why: String, force: Boolean): Map<String, MvVpnService.DataCheck?> {
    val map = linkedMapOf<String, MvVpnService.DataCheck?>()
    val deadline = SystemClock.elapsedRealtime() + budgetMs
    for (t in tags) {
        // Once any condition fails, the loop ends and all later tags stay absent.
        if (ready && !cancelled() && SystemClock.elapsedRealtime() <= deadline) map[t] = checkTag(t, why, force)
        else break
    }
    return map
}
