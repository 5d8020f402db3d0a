/*
 * Takes groups one at a time from a possibly shared queue, splits each into MSK and other nodes,
 * probes their TCP endpoints via ProbeGate and hands results to Bridge.pingNodesGive.
 */
package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.ProbeGate
import kotlin.collections.ArrayDeque
import org.json.JSONObject

internal suspend fun pingNodesGroups(
    current: () -> Boolean,
    gq: ArrayDeque<Map.Entry<String, List<Bridge.PingItem>>>,
    force: Boolean,
    bridge: Bridge,
    out: JSONObject,
) {
    // Обычные узлы группы пингуются с флагом force; MSK-узлы — отдельной
    // группой «<group>#msk» и только при force. UDP-узлы в пинг не идут.
    while (current()) {
        // Only the take is locked; an empty queue yields null and ends the loop.
        val (group, items) = synchronized(gq) { gq.takeIf { it.isNotEmpty() }?.removeFirst() } ?: break
        val mskItems = items.filter { bridge.isMskTag(it.tag) }
        val nonMsk = items.filter { !bridge.isMskTag(it.tag) }
        if (nonMsk.isNotEmpty()) {
            val tcpNm = nonMsk.filterNot { bridge.isUdpKey(it.proto, it.transport) }.map { Pair(it.server, it.port) }
            val result = ProbeGate.pingGroup(group, tcpNm, force, false, current)
            // The full list, UDP items included, is handed on, though only TCP pairs were probed.
            if (result != null) Bridge.pingNodesGive(current, out, bridge, nonMsk, result)
        }
        // current() is rechecked so a stopped run skips the MSK probe.
        if (mskItems.isNotEmpty() && force && current()) {
            val tcpMsk = mskItems.filterNot { bridge.isUdpKey(it.proto, it.transport) }.map { Pair(it.server, it.port) }
            val result = ProbeGate.pingGroup("$group#msk", tcpMsk, true, true, current)
            if (result != null) Bridge.pingNodesGive(current, out, bridge, mskItems, result)
        }
    }
}
