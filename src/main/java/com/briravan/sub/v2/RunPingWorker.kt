package com.briravan.sub.v2

import org.json.JSONObject

// Один воркер пинга: разбирает общую очередь групп, пока current() даёт true.
suspend fun runPingWorker(
    current: () -> Boolean,
    groupQueue: ArrayDeque<Map.Entry<String, List<Bridge.PingItem>>>,
    force: Boolean,
    bridge: Bridge,
    out: JSONObject,
) {
    pingNodesGroups(current, groupQueue, force, bridge, out)
}
