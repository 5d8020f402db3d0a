/*
 * Polls the uplink every five seconds, up to 18 times (about 90 s), while the generation and pick
 * counters stay unchanged. Only if the uplink came up and nothing changed or stopped does it call
 * Warp.failedNow and Warp.recover, then emit warpFound and call warpAgain, or else emit warpHint.
 */
package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun warpSeek(service: MvVpnService, my: Int, chosen: Int) {
    var tries = 0
    var ok = service.uplinkOk()
    while (!ok && tries < 18 && my == service.gen && chosen == service.picks) {
        tries++
        delay(5000)
        ok = service.uplinkOk()
    }
    if (!ok || my != service.gen || chosen != service.picks || service.userStop) return
    Warp.failedNow(service)
    val res = Warp.recover(service, true, false) { found ->
        VpnState.event("warpScan", JSONObject().put("results", Warp.foundJson(listOf(found))))
    }
    if (my != service.gen || chosen != service.picks || service.userStop) return
    if (res.optBoolean("")) {
        VpnState.event("warpFound", res)
        service.warpAgain(my)
    } else {
        val why = res.optString("why")
        if (why !in listOf("cancelled", "busy", "changed", "noprofile")) {
            VpnState.event("warpHint", res)
        }
    }
}
