package com.briravan.sub.v2.vpn

/**
 * Учёт трафика через прокси: кеш открытых соединений с уже учтёнными байтами
 * и окно посекундных срезов (не старше [keepMs]) для «за …».
 */
class ProxyFlow(
    private val clock: () -> Long,
    private val checkInbound: String,
    private val keepMs: Long = 180_000L,
) {
    /** Был ли батч после последнего [reset]. */
    @Volatile var live = false
        private set

    /** Срез длиной до 1 с: новые соединения и байты. */
    class Slice(val at: Long) { var conns = 0; var bytes = 0L }

    private val slices = ArrayDeque<Slice>()
    private val counted = HashMap<String, Long>()

    private fun slice(): Slice {
        val now = clock()
        while (slices.isNotEmpty() && now - slices.first().at > keepMs) slices.removeFirst()
        return slices.lastOrNull()?.takeIf { now - it.at < 1_000 } ?: Slice(now).also { slices.addLast(it) }
    }

    /** Один батч; при [full] кеш учтённых соединений сбрасывается. */
    @Synchronized fun batch(full: Boolean) {
        if (full) counted.clear()
        live = true
    }

    @Synchronized fun reset() { counted.clear(); slices.clear(); live = false }

    /** Закрытие соединения: в срез идут только байты сверх уже учтённых. */
    @Synchronized fun closed(connId: String, bytes: Long) {
        val entry = counted.remove(connId) ?: return
        if (bytes > entry) slice().bytes += bytes - entry
    }

    @Synchronized fun opened(connId: String, inbound: String, outbound: String, bytes: Long, preBatch: Boolean, failed: Boolean) {
        // Соединения проверки и не-VPN исходящие не учитываем
        if (preBatch || inbound == checkInbound || outbound.lowercase() in NOT_VPN) return
        if (counted.size >= MAX_OPEN) counted.clear()
        counted[connId] = bytes
        if (!failed) slice().let { it.conns++; it.bytes += bytes }
    }

    @Synchronized fun traffic(connId: String, delta: Long) {
        val base = counted[connId] ?: return
        if (delta <= 0L) return
        counted[connId] = base + delta
        slice().let { it.bytes += delta }
    }

    /** Соединения и байты срезов не старше [windowMs]. */
    @Synchronized fun within(windowMs: Long): Pair<Int, Long> {
        val now = clock()
        var c = 0; var b = 0L
        for (s in slices) if (now - s.at <= windowMs) { c += s.conns; b += s.bytes }
        return c to b
    }

    private companion object {
        const val MAX_OPEN = 4000   // защита от утечки при залипших сокетах
        val NOT_VPN = setOf("direct", "block", "dns", "reject")
    }
}
