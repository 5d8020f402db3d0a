/*
 * Resolves names for the libbox local resolver through the device's physical network instead of
 * the tunnel. Raw DNS messages are not handled: exchange always answers code 3, while lookup
 * returns matching addresses joined by newlines.
 */
package com.briravan.sub.v2.vpn

import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.Inet4Address
import java.net.Inet6Address

/** Handler "local"-резолвера libbox: имена разрешаются через физическую сеть устройства. */
class LocalDnsTransport(private val svc: MvVpnService) : LocalDNSTransport {
    override fun raw(): Boolean = false
    // Сырые DNS-сообщения не обрабатываются: отвечаем кодом 3 (NXDOMAIN).
    override fun exchange(ctx: ExchangeContext, message: ByteArray) { ctx.errorCode(3) }
    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        val physical = svc.physicalNetwork()
        // With no physical network there is nothing to resolve through, so the answer is code 3.
        if (physical == null) { ctx.errorCode(3); return }
        // A resolution exception becomes an empty list, which ends below as code 3.
        val all = runCatching { physical.getAllByName(domain).toList() }.getOrElse { emptyList() }
        // "…4" / "…6" ограничивают семейство адресов, иначе годится любой.
        val want = all.filter {
            // For example, a network value ending in "4" keeps only IPv4 addresses.
            when {
                network.endsWith("4") -> it is Inet4Address
                network.endsWith("6") -> it is Inet6Address
                else -> true
            }
        }
        if (want.isEmpty()) ctx.errorCode(3)
        else ctx.success(want.joinToString("\n") { it.hostAddress ?: "" })
    }
}
