/*
 * Waits wait ms, then refreshes the subscription again with retry + 1 unless Subs.last exists and
 * is ok.
 */
package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.Subs
import kotlinx.coroutines.delay

suspend fun refreshSubAfterDelay(wait: Long, bridge: Bridge, url: String, retry: Int) {
    delay(wait)
    if (Subs.last?.ok != true) bridge.refreshSub(url, retry + 1)
}
