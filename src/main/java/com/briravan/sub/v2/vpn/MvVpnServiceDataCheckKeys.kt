package com.briravan.sub.v2.vpn

import android.os.SystemClock

internal suspend fun MvVpnService.dataCheckKeys(budgetMs: Long, tags: List<String>, stop: () -> Boolean, why: String, force: Boolean): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val dl = SystemClock.elapsedRealtime() + budgetMs
    for (t in tags) {
        // The first tag past the deadline, stop request or not-ready state ends the loop, and
        // later tags stay absent.
        if (ready && !stop() && SystemClock.elapsedRealtime() <= dl) map[t] = checkTag(t, why, force)
        else break
    }
    return map
}
