/*
 * Waits three seconds, then calls dataNow only if still the same generation and connected.
 */
package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay

internal suspend fun MvVpnService.dataSoon(my: Int, why: String) {
    delay(3_000)
    if (my == gen && VpnState.status == "connected") dataNow(why)
}
