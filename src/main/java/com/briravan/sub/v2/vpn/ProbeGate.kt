package com.briravan.sub.v2.vpn

import android.os.SystemClock
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Очередь сетевых проверок. У каждого адреса своя очередь: на одном и том же
// черёд общий, а разные идут разом. Между двумя запросами к одному адресу
// выжидается пауза.
object ProbeGate {

    class Slot {
        val mutex = Mutex()
        @Volatile var freeAt = 0L
    }

    private val slots = ConcurrentHashMap<String, Slot>()

    // Выполняет block в очереди адреса: ждёт паузу после прошлой проверки
    // и разрешение лимитера.
    private suspend fun <T> inTurn(key: String, port: Int, urgent: Boolean, block: suspend () -> T): T {
        // Racing callers for one key end up with the same Slot, so they share one mutex and one
        // freeAt.
        val slot = slots.getOrPut(key) { Slot() }
        slot.mutex.withLock {
            val wait = slot.freeAt - now()
            if (wait > 0) delay(wait)
            // The limiter is asked again here because the gap wait above may have changed what it
            // allows.
            val hold = limiter.holdBefore(key, port, urgent)
            if (hold > 0) delay(hold)
            limiter.started(key, port, urgent)
            return try {
                block()
            } finally {
                // Set in finally, so a thrown or failed block still spaces the next call: a block
                // ending at 10 000 ms lets the next one on this key start at 12 000 ms or later.
                slot.freeAt = now() + GAP_MS
            }
        }
    }

    class Cached<T>(val value: T, val at: Long)

    // Кэши замеров: пока срок не вышел, в сеть лишний раз не лезем.
    private const val PING_TTL_MS = 5 * 60_000L
    private const val DNS_TTL_MS = 10 * 60_000L
    private val pings = ConcurrentHashMap<String, Cached<Int>>()        // адрес:порт → пинг
    private val groupPings = ConcurrentHashMap<String, Cached<Int>>()   // группа серверов
    private val ips = ConcurrentHashMap<String, Cached<String>>()       // домен → адрес

    // Пауза между проверками одного адреса.
    const val GAP_MS = 2_000L

    // Адрес, который не ответил на пинг, какое-то время не проверяем.
    const val COOLDOWN_MS = 120_000L
    private val cooling = ConcurrentHashMap<String, Long>()

    const val DIRECT = "прямые"

    private val limiter = AddressLimiter({ now() })

    // Возвращает заранее разрешённый адрес или сам host — без сетевых
    // обращений и ожиданий.
    fun knownAddress(host: String): String = ips[host]?.value ?: host

    // Резолв домена в IP с кэшем; если не вышло — возвращает сам host.
    suspend fun address(host: String): String {
        if (host.isBlank()) return "-"
        ips[host]?.takeIf { now() - it.at < DNS_TTL_MS }?.let { return it.value }
        val addr = withContext(Dispatchers.IO) {
            runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
        } ?: return host
        ips[host] = Cached(addr, now())
        return addr
    }

    private fun now() = SystemClock.elapsedRealtime()

    fun failed(address: String, port: Int) { cooling["$address:$port"] = now() + COOLDOWN_MS }
    fun answered(address: String, port: Int) { cooling.remove("$address:$port") }

    // Есть ли адреса, которые ещё остывают.
    fun anyCooling(): Boolean = now().let { now -> cooling.values.any { it > now } }

    // Сколько ещё остывать адресу, мс; 0 — не остывает.
    fun waitLeft(address: String, port: Int): Long =
        (cooling["$address:$port"] ?: 0L).let { (it - now()).coerceAtLeast(0) }

    // Сбрасывает кэши, остывание и лимитер.
    fun forget() {
        pings.clear()
        groupPings.clear()
        ips.clear()
        cooling.clear()
        limiter.clear()
    }

    // Резервирует место у лимитера, ждёт его и выполняет block в очереди адреса.
    suspend fun <T> paced(key: String, port: Int = 0, urgent: Boolean = false, block: suspend () -> T): T {
        val wait = limiter.reserve(key, port, urgent)
        // This wait happens before the per-address mutex, so waiting on the limiter does not hold
        // up the queue of that address.
        if (wait > 0) delay(wait)
        return inTurn(key, port, urgent, block)
    }

    // То же, но null, если лимитер не даёт места в пределах within.
    suspend fun <T> pacedSoon(key: String, port: Int, within: Long, block: suspend () -> T): T? {
        val wait = limiter.reserve(key, port, false, within)
        // A negative wait means the limiter has no room within `within` ms.
        if (wait < 0) return null
        if (wait > 0) delay(wait)
        return inTurn(key, port, false, block)
    }

    // Пинг группы: не больше двух разных адресов, порт 443 в последнюю очередь.
    // null — нечего мерить или замер больше не нужен; -1 — все адреса остывают
    // или не ответили.
    suspend fun pingGroup(
        group: String,
        targets: List<Pair<String, Int>>,
        force: Boolean,
        urgent: Boolean,
        stillNeeded: () -> Boolean,
    ): Int? {
        if (targets.isEmpty() || !stillNeeded()) return null
        if (!force) {
            groupPings[group]?.takeIf { now() - it.at < PING_TTL_MS }?.let { return it.value }
        }
        val seen = HashSet<String>()
        // Duplicate host:port pairs are dropped and the first one is kept. sortedBy is stable, so
        // non-443 targets keep their order ahead of 443 ones before take(2).
        val unique = targets.filter { seen.add("${it.first}:${it.second}") }
        var skipped = 0
        var result: Int? = null
        for ((host, port) in unique.sortedBy { if (it.second == 443) 1 else 0 }.take(2)) {
            if (!stillNeeded()) return null
            val ip = address(host)
            // Cooling is keyed by the resolved address, not the host name. force ignores cooling.
            if (!force && waitLeft(ip, port) > 0) {
                skipped++
                continue
            }
            val ms = tcpMs(host, port, 3500, force, urgent)
            if (!stillNeeded()) return null
            result = ms
            if (ms >= 0) {
                answered(ip, port)
                break
            }
            failed(ip, port)
        }
        // If the first target fails and the second answers in 80 ms, the result is 80. If both
        // fail or both are cooling, it is -1, and that -1 is cached for the group too.
        val value = result ?: if (skipped > 0) -1 else null
        if (value != null) groupPings[group] = Cached(value, now())
        return value
    }

    // Время TCP-соединения с host:port в мс (не меньше 1), -1 — не удалось.
    suspend fun tcpMs(host: String, port: Int, timeoutMs: Int, force: Boolean = false, urgent: Boolean = false): Int {
        if (host.isBlank() || port <= 0) return -1
        val key = "$host:$port"
        fun cached(key: String): Int? = pings[key]?.takeIf { now() - it.at < PING_TTL_MS }?.value
        if (!force) cached(key)?.let { return it }
        val ip = address(host)
        return paced(ip, port, urgent) {
            // Checked again inside the queue, because a caller ahead on the same address may have
            // filled the cache meanwhile.
            val hit = if (!force) cached(key) else null
            if (hit != null) {
                hit
            } else {
                val ms = withContext(Dispatchers.IO) {
                    runCatching {
                        ConnStats.own(DIRECT)
                        val start = System.nanoTime()
                        Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }
                        ((System.nanoTime() - start) / 1_000_000L).toInt().coerceAtLeast(1)
                    }.getOrDefault(-1)
                }
                // Failures (-1) are cached as well, so without force they are returned until
                // PING_TTL_MS passes.
                pings[key] = Cached(ms, now())
                ms
            }
        }
    }
}
