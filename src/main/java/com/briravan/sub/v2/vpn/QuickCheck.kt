package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay

/**
 * Быстрая проверка связи: проба после короткой паузы и повторная проба,
 * прежде чем восстанавливаться или подозревать текущий ключ.
 */
suspend fun MvVpnService.quickCheckAfterDelay(myGen: Int, reason: String) {
    delay(600L)
    // A newer generation or an unready service makes this check stale, so it only recovers when
    // not connected.
    if (myGen != gen || !ready) {
        if (VpnState.status != "connected") recover(reason, true)
        return
    }
    // Московский ключ при установленном соединении не проверяем.
    if (VpnState.status == "connected") {
        val current = currentKeyObj()
        if (current != null && current.isMoscow()) return
    }
    clearIfFlowing()
    // Once a warning has been raised, nudge instead of probing again.
    if (warned) {
        nudge(reason)
        return
    }
    if (probe()) {
        if (VpnState.status != "connected" && myGen == gen) setConnected()
        return
    }
    delay(1200L)
    if (myGen != gen || !ready) return
    if (!probe()) {
        if (VpnState.status != "connected") {
            recover(reason, true)
        } else if (uplinkOk()) {
            val key = currentKey()
            if (key != null) suspect(key, MvVpnService.Origin.PROBE)
            if (VpnState.active == Warp.TAG) warpFailing()
        }
    }
}
