/*
 * After the wait, relaunches on the main handler with retries reset, but only if still this
 * generation, in error, not user-stopped, with a physical network.
 */
package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay

internal suspend fun MvVpnService.failDelayed(wait: Long, my: Int) {
    delay(wait)
    main.post {
        if (my == gen && !userStop && VpnState.status == "error" && physicalNetwork() != null) {
            retries = 0
            launch(req, "Пробуем подключиться снова")
        }
    }
}
