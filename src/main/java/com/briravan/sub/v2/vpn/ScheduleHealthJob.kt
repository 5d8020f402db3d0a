package com.briravan.sub.v2.vpn

import com.briravan.sub.MagicLog
import kotlinx.coroutines.delay

/** Periodic health check of the live tunnel; marks the current key suspect when the probe fails. */
internal class ScheduleHealthJob(
    private val my: Int,
    private val service: MvVpnService,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        while (true) {
        if (my != service.gen) return
        // The check runs every 60 s while the device is interactive and every 300 s otherwise.
        delay(if (service.power.isInteractive()) 60_000L else 300_000L)
            // The generation may change during the delay, so it is checked again before the tunnel
            // is touched.
            if (my != service.gen) return
            if (VpnState.status != "connected") continue
            if (service.searching) continue
            service.refreshGroups(true)
            service.sampleTraffic()
            service.clearIfFlowing()
            // Moscow nodes skip the probe and the health check entirely.
            val liveOutbound = service.currentKeyObj()
            if (liveOutbound != null && liveOutbound.isMoscow()) continue
            // Wait until the probe gate no longer holds this host back.
            if (liveOutbound != null && ProbeGate.waitLeft(service.addressOf(liveOutbound), service.portOf(liveOutbound)) > 0L) continue
            val ok = service.probe() || service.probe()   // path is good if either probe answers
            if (ok) {
                if (liveOutbound != null) ProbeGate.answered(service.addressOf(liveOutbound), service.portOf(liveOutbound))
                // Good health is reported only when recovering from failures, not after every
                // successful probe.
                if (service.failures > 0) VpnState.health(true)
                service.failures = 0
                // While interactive, dataNow runs if no data has been seen for more than 300,000
                // ms (5 minutes).
                if (service.power.isInteractive() && System.currentTimeMillis() - service.lastDataAt > 300_000L) service.dataNow("проверка")
                continue
            }
            if (!service.uplinkOk()) { service.awaitUplink(my); continue }    // no uplink — wait for it
            // The uplink works, so the key itself failed: count it and mark it suspect.
            service.failures++
            VpnState.health(false, "сервер не отвечает")
            MagicLog.e("vpn", "проверка через туннель не прошла (${service.failures}); трафик приложений " + if (service.appFlowing()) "идёт" else "не идёт")
            if (liveOutbound != null) ProbeGate.failed(service.addressOf(liveOutbound), service.portOf(liveOutbound))
            // Only the probe-failure path reaches here, so the key is marked suspect with origin
            // PROBE.
            service.currentKey()?.let { service.suspect(it, MvVpnService.Origin.PROBE) }
            if (VpnState.active == Warp.TAG) service.warpFailing()
        }
    }
}
