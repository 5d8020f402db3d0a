/*
 * Pings node groups in parallel by copying the map's entries into one deque and handing that same
 * deque, with the flags, bridge and output object, to every worker.
 */
package com.briravan.sub.v2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject

// Starts up to three workers that drain the shared group queue concurrently.
suspend fun pingNodesWorkers(scope: CoroutineScope, groups: LinkedHashMap<String, MutableList<Bridge.PingItem>>, current: () -> Boolean, force: Boolean, bridge: Bridge, out: JSONObject): List<Unit> {
    val groupQueue = ArrayDeque<Map.Entry<String, List<Bridge.PingItem>>>(groups.entries)
    // With an empty map the range is 1..0, so no worker starts and awaitAll returns an empty list;
    // with five groups, three start.
    val workers = (1..minOf(3, groupQueue.size)).map {
        scope.async { runPingWorker(current, groupQueue, force, bridge, out) }
    }
    return workers.awaitAll()
}
