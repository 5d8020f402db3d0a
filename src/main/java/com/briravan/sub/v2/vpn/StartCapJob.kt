package com.briravan.sub.v2.vpn

import android.os.SystemClock
import kotlinx.coroutines.delay

/** Gives up on connecting once the elapsed-realtime deadline [until] has passed. */
internal class StartCapJob(
    private val until: Long,
    private val service: MvVpnService,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Poll the elapsed clock once a second until the deadline is crossed.
        while (SystemClock.elapsedRealtime() < until) delay(1000)
        // This line runs only after the deadline. Cancelling the job during delay ends the loop
        // and skips giveUp.
        service.giveUp()
    }
}
