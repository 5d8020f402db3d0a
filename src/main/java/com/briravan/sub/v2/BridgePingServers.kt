package com.briravan.sub.v2

import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// До четырёх воркеров берут по адресу за прогон (sq.removeFirst() под lock)
// из общей очереди.
internal suspend fun resolveServers(
    scope: CoroutineScope,
    servers: List<String>,
    current: () -> Boolean,
    addrMap: ConcurrentHashMap<String, String?>,
): List<Unit> {
    val sq = ArrayDeque(servers)
    // Worker count is min(4, size): 10 servers give 4 workers, 2 give 2, and an empty list gives
    // none and an empty result.
    val workers = (1..minOf(4, sq.size)).map {
        scope.async { resolveAddresses(current, sq, addrMap) }
    }
    return workers.awaitAll()
}
