package com.briravan.sub.v2

import com.briravan.sub.v2.vpn.ProbeGate
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque

// Воркер: пока current() истинно, берёт адрес из общей очереди и
// кладёт результат ProbeGate.address в addrMap.
internal suspend fun resolveAddresses(
    current: () -> Boolean,
    sq: ArrayDeque<String>,
    addrMap: ConcurrentHashMap<String, String?>,
) {
    while (current()) {
        // Check and removal share one lock, so parallel workers never take the same address; an
        // empty queue ends the worker.
        val server = synchronized(sq) { sq.takeIf { it.isNotEmpty() }?.removeFirst() } ?: break
        addrMap[server] = ProbeGate.address(server)
    }
}
