/*
 * Waits four seconds, calls Warp.finishMode and, when it reports switched, runs Warp.autoPick,
 * posting each find as a warpScan event; any Throwable is ignored.
 */
package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun warpFinishSoon(service: MvVpnService) {
    delay(4000)
    try {
        val f = Warp.finishMode(service)
        if (f.switched) Warp.autoPick(service) { found ->
            VpnState.event("warpScan", JSONObject().put("results", Warp.foundJson(listOf(found))))
        }
    } catch (_: Throwable) {
    }
}
