package com.briravan.sub.v2

import org.json.JSONObject

// Один воркер пинга: разбирает общую очередь групп, пока current() даёт true.
@Suppress("UNCHECKED_CAST")
suspend fun runPingWorker(
    current: () -> Any,
    qq: ArrayDeque<MutableMap.MutableEntry<String, MutableList<Bridge.PingItem>>>,
    force: Boolean,
    bridge: Bridge,
    out: JSONObject,
): Any {
    // The queue is only read (under its lock), so handing it on as read-only entries is safe.
    pingNodesGroups({ current() == true }, qq as ArrayDeque<Map.Entry<String, List<Bridge.PingItem>>>, force, bridge, out)
    return Unit
}
