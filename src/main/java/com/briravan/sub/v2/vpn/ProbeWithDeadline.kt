package com.briravan.sub.v2.vpn

import android.os.SystemClock
import kotlin.math.max

// Проба на остаток времени до дедлайна, но не меньше 5 с.
suspend fun probeWithDeadline(svc: MvVpnService, deadline: Long): Boolean {
    // The 5000 ms floor still applies after the deadline: a remainder of -200 ms becomes 5000.
    val remaining = max(deadline - SystemClock.elapsedRealtime(), 5_000L)
    return svc.probeNow(remaining)
}
