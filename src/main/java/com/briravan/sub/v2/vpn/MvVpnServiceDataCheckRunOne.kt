/*
 * Runs one data fetch on the IO dispatcher and reports through the shared ref when the device
 * likely slept during it.
 */
package com.briravan.sub.v2.vpn

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MvVpnService.dataCheckRunOne(user: String, capMs: Long, url: String, slept: Ref.BooleanRef): MvVpnService.Fetch? = withContext(Dispatchers.IO) {
    val t0 = SystemClock.elapsedRealtime()
    val up0 = SystemClock.uptimeMillis()
    val result = fetchData(dataHttp(user, capMs), url)
    val wall = SystemClock.elapsedRealtime() - t0
    val slept0 = SystemClock.uptimeMillis() - up0
    // elapsedRealtime counts deep sleep but uptimeMillis does not, so a gap over 3000 ms means
    // sleep; the flag is only ever set, never cleared.
    if (wall - slept0 > 3000) slept.element = true
    result
}
