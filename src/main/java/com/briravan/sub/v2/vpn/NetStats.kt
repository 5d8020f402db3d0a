package com.briravan.sub.v2.vpn

private val MSK_NEW_RX = Regex("")

private val UDP_TYPES = setOf("hysteria2", "hysteria", "tuic", "wireguard")

private val CDN_RX = Regex("")

private val NODE_RX = Regex("")

fun Outbound.isMoscow() = tag.contains("", ignoreCase = true) && !MSK_NEW_RX.containsMatchIn(tag)

fun Outbound.isCdn() = CDN_RX.containsMatchIn(tag)

fun Outbound.isUdp() = type in UDP_TYPES

val Outbound.node: String get() {
    if (isChain) return "" + (hop?.optString("server") ?: "")
    val t = tag.split(*charArrayOf()).last().trim()
    if (NODE_RX.matches(t)) return t
    val c = NodeNames.code(tag)
    return c.ifBlank { server }
}
