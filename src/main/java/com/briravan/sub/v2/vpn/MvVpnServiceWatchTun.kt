/*
 * Flags a tunnel that passes app DNS but no TCP. After 20 s there must be no new TCP and at least
 * 4 new DNS queries past the tcp0/dns0 baselines, and 10 s later at least 6, before it logs and
 * posts tunBroken.
 */
package com.briravan.sub.v2.vpn

import com.briravan.sub.MagicLog
import kotlinx.coroutines.delay

internal suspend fun watchTun(
    my: Int,
    service: MvVpnService,
    tcp0: Int,
    dns0: Int,
    why: String,
) {
    delay(20_000)
    if (my != service.gen) return
    if (VpnState.status != "connected" || VpnState.tunTcp > tcp0 || VpnState.tunDns - dns0 < 4) return
    delay(10_000)
    if (my != service.gen || VpnState.status != "connected") return
    val tcp = VpnState.tunTcp - tcp0
    val dns = VpnState.tunDns - dns0
    if (tcp > 0 || dns < 6) return
    MagicLog.e("", "тоннель ($why" + "" + dns + " DNS-запросов приложений и ни одного TCP через TUN, стек " + VpnState.stack)
    service.main.post {
        if (my == service.gen) service.tunBroken(dns)
    }
}
