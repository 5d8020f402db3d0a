/*
 * Switches to tag, relaunching the tunnel if that fails while connected.
 */
package com.briravan.sub.v2.vpn

internal fun switchTo(service: MvVpnService, tag: String) {
    val ok = service.switchNow(tag)
    if (!ok && VpnState.status == "connected") service.main.post { service.launch(service.req) }
}
