package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay

private suspend fun warpFinishSoon(service: MvVpnService) {
    delay(4000)
    try {
        val f = Warp.finishMode(service)
        if (f.switched) Warp.autoPick(service) { json ->
            VpnState.event("warpScan", json)
        }
    } catch (_: Throwable) {
    }
}
