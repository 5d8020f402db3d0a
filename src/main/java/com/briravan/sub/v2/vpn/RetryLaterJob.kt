package com.briravan.sub.v2.vpn

import kotlinx.coroutines.delay

/** After [wait], reconnects if this generation is still current; without a network it waits for one. */
internal class RetryLaterJob(
    private val wait: Long,
    private val my: Int,
    private val service: MvVpnService,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        delay(wait)
        // A newer generation or a user stop replaces this retry, so reconnecting now would undo
        // it.
        if (my != service.gen || service.userStop) return
        if (service.physicalNetwork() != null) {
            service.launch(service.req)
        } else {
            service.main.post { service.waitNet("Нет сети — подключимся, как только она появится") }
        }
    }
}
