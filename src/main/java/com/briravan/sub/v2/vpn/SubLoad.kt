package com.briravan.sub.v2.vpn

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The subscription load policy; the outside world is reached only through
 * [Net].
 *
 * With the tunnel up, the direct attempts go first and the routes through
 * the tunnel (and a pinned address) join in if the direct ones are slow or
 * fail; the first success wins. Without the tunnel the attempts run one
 * after another.
 *
 * A subscription on one of [ALT_HOSTS] is also tried on the other host.
 */
object SubLoad {

    /** per-attempt timeouts: direct and through the tunnel. */
    @Volatile var DIRECT_MS = 10_000L
    @Volatile var VIA_MS = 10_000L
    /** how long the direct attempts run alone before the tunnel routes
     *  join in. */
    @Volatile var HEAD_MS = 1_200L
    /** an attempt gets this much on top of its own time out. */
    @Volatile var HARD_PAD_MS = 2_500L
    /** past this, a chain of attempts starts no further steps. */
    @Volatile var TRIES_MS = 16_000L
    /** when to give up waiting for the race entirely. */
    @Volatile var RACE_MAX_MS = 45_000L

    class Result(val body: String, val via: Via, val alt: Boolean,
                 val directErr: String, val ms: Long) {
        val title get() = when (via) {
            Via.DIRECT -> "напрямую"
            Via.CORE -> "через VPN"
            Via.PIN -> "через адрес Cloudflare"
        } + (if (alt) " (запасной адрес)" else "")
    }

    class Hit(val body: String, val url: String, val via: Via)

    /**
     * The one seam to the outside world.
     */
    interface Net {
        /** whether the tunnel is up now. */
        fun tunnelUp(): Boolean
        /** whether the url can also be fetched through a pinned address. */
        fun pinnable(url: String): Boolean
        /** get the body by url; timeoutMs — how much this attempt is owed. */
        @Throws(DeviceLimitException::class)
        fun fetch(url: String, via: Via, timeoutMs: Long): String
        /** the body is really a subscription, not "200 with a stub". */
        fun accept(body: String): Boolean
        /** an error after which no further attempt is worth making. */
        fun isFinal(e: Throwable): Boolean
    }

    /**
     * All candidate hosts of one subscription: a URL on one of [ALT_HOSTS]
     * with "/sub/" in its path also gets the same path on the other host.
     * Any other URL — only itself.
     */
    fun hosts(url: String): List<String> {
        // The trimmed url is matched, but an unmatched url is returned as given. A port stays in
        // the last group, since the host group stops at ':'.
        val m = HOST.matchEntire(url.trim()) ?: return listOf(url)
        val i = ALT_HOSTS.indexOf(m.groupValues[2].lowercase())
        if (i < 0 || "/sub/" !in m.groupValues[3]) return listOf(url)
        // 1 - i picks the other entry, which needs ALT_HOSTS to hold exactly two hosts.
        val alt = ALT_HOSTS[1 - i]
        return listOf(url, m.groupValues[1] + alt + m.groupValues[3])
    }

    /** With the tunnel up: direct first; after [HEAD_MS] without an answer,
     *  or when the direct routes fail, the tunnel routes join in. */
    private fun race(net: Net, pool: ExecutorService, url: String,
                     t0: Long): Result {
        // Without a second host, alt equals url and the second step repeats the first.
        val alt = hosts(url).getOrElse(1) { url }
        val front = CompletableFuture<Result>()
        val lock = Any()
        var fails = 0
        var directErr: Throwable? = null
        var otherErr: Throwable? = null
        var core = false
        lateinit var startVia: () -> Unit

        fun spawn(direct: Boolean, steps: List<Pair<String, Via>>,
                  onFail: () -> Unit) {
            // Counted before the task runs, so fails reaches 0 only when every spawned chain has
            // failed.
            synchronized(lock) { fails++ }
            pool.execute {
                try {
                    val h = runSteps(net, pool, steps, t0)
                    // when the answer didn't come directly, tell why the
                    // direct route lost
                    val why = if (h.via == Via.DIRECT) ""
                        else directErr?.message
                            ?: "ответ не пришёл за ${HEAD_MS / 100 / 10.0} с"
                    // Only the first complete counts, and later wins are dropped. alt is true when
                    // the winning step used the other host.
                    front.complete(Result(h.body, h.via, h.url != url, why,
                        System.currentTimeMillis() - t0))
                } catch (e: Throwable) {
                    synchronized(lock) {
                        if (direct) { if (directErr == null) directErr = e }
                        else if (otherErr == null) otherErr = e
                        fails--
                        if (net.isFinal(e)) { front.completeExceptionally(e); return@synchronized }
                        // The lock is reentrant. The tunnel chains started here raise fails before
                        // the check below, so a failed direct chain doesn't fail the race while
                        // they still run.
                        if (direct) onFail()
                        if (fails <= 0)
                            // The direct error is preferred over a tunnel one.
                            front.completeExceptionally(directErr ?: otherErr ?: e)
                    }
                }
            }
        }

        // starts the tunnel routes once, whoever asks first
        startVia = {
            val first = synchronized(lock) {
                if (core) false else { core = true; true }
            }
            if (first) {
                spawn(false, listOf(url to Via.CORE, alt to Via.CORE), startVia)
                if (net.pinnable(url))
                    spawn(false, listOf(url to Via.PIN), startVia)
            }
        }

        spawn(true, listOf(url to Via.DIRECT, alt to Via.DIRECT), startVia)
        try {
            // A timeout here only means HEAD_MS passed. The race is then waited on for up to
            // RACE_MAX_MS more.
            return front.get(HEAD_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            startVia()
            try {
                return front.get(RACE_MAX_MS, TimeUnit.MILLISECONDS)
            } catch (e: ExecutionException) { throw e.cause ?: e
            } catch (e: TimeoutException) {
                throw directErr ?: IOException(
                    "нет ответа за ${RACE_MAX_MS / 1000} с")
            }
        } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    /** Steps in series; if all fail, the first error is thrown. */
    private fun runSteps(net: Net, pool: ExecutorService,
                         steps: List<Pair<String, Via>>, t0: Long): Hit {
        var last: Throwable? = null
        var n = 0
        for ((url, via) in steps) {
            // past TRIES_MS since t0 no step after the first is started
            val slow = n > 0 && System.currentTimeMillis() - t0 > TRIES_MS
            n++
            if (slow) break
            // InterruptedException is rethrown as is, so a cancelled attempt isn't taken as a
            // failed step and the next step isn't started.
            try { return Hit(attempt(net, pool, url, via), url, via) }
            catch (e: InterruptedException) { throw e
            } catch (e: Throwable) {
                // a final error ends all attempts
                if (net.isFinal(e)) throw e
                if (last == null) last = e
            }
        }
        // An empty list of steps gives "нет попыток".
        throw last ?: IOException("нет попыток")
    }

    /** Without the tunnel: the steps one after another, no race. */
    private fun sequential(net: Net, pool: ExecutorService, url: String,
                           t0: Long): Result {
        val alt = hosts(url).getOrElse(1) { url }
        // With a pinned address the order is direct, pinned, then the other host. Without one, the
        // main URL is tried directly again last, so with no other host it is tried three times.
        val steps = if (net.pinnable(url))
            listOf(url to Via.DIRECT, url to Via.PIN, alt to Via.DIRECT)
        else listOf(url to Via.DIRECT, alt to Via.DIRECT, url to Via.DIRECT)
        val h = runSteps(net, pool, steps, t0)
        return Result(h.body, h.via, h.url != url, "",
            System.currentTimeMillis() - t0)
    }

    fun load(net: Net, url: String, pool: ExecutorService): Result {
        val t0 = System.currentTimeMillis()
        return if (net.tunnelUp()) race(net, pool, url, t0)
            else sequential(net, pool, url, t0)
    }

    /** One fetch on one route, with a hard timeout. */
    private fun attempt(net: Net, pool: ExecutorService, url: String,
                        via: Via): String {
        // PIN uses the direct timeout. Only CORE uses VIA_MS.
        val ms = when (via) { Via.CORE -> VIA_MS; else -> DIRECT_MS }
        // run on the pool so that a hung fetch can be cancelled on timeout
        val fut = pool.submit<String?> {
            val body = net.fetch(url, via, ms)
            if (net.accept(body)) body
            else throw IOException("в ответе нет ни одного ключа")
        }
        try {
            // The hard limit is fetch's own timeout plus HARD_PAD_MS: 10 000 + 2 500 ms, reported
            // as 12 s.
            return fut.get(ms + HARD_PAD_MS, TimeUnit.MILLISECONDS)!!
        } catch (e: TimeoutException) {
            fut.cancel(true)
            throw IOException("нет ответа за ${(ms + HARD_PAD_MS) / 1000} с")
        } catch (e: ExecutionException) { throw e.cause ?: e }
    }

    /**
     * At most one run per key: a caller that finds one running waits for
     * its result instead of starting another.
     */
    class Flights<T> {
        private val map = ConcurrentHashMap<String, FutureTask<T>>()

        /** @param timeoutMs how long a joining caller waits for the
         *  running one. */
        fun once(key: String, timeoutMs: Long, action: () -> T): T {
            val mine = FutureTask<T> { action() }
            // Only the caller whose task went into the map runs it. The others wait on that task.
            val other = map.putIfAbsent(key, mine)
            if (other != null) {
                // A joining caller that times out leaves the running task alone.
                try { return other.get(timeoutMs, TimeUnit.MILLISECONDS) }
                catch (e: ExecutionException) { throw e.cause ?: e }
                catch (e: TimeoutException) {
                    throw IOException("нет ответа за ${timeoutMs / 1000} с")
                }
            }
            // The entry is removed when the run ends, success or not, so no result is kept and the
            // next caller starts a new run. remove(key, mine) drops only this task.
            try {
                mine.run()
                // run() keeps the error in the task — it is thrown back here
                try { return mine.get() }
                catch (e: ExecutionException) { throw e.cause ?: e }
            } finally { map.remove(key, mine) }
        }
    }

    enum class Via { DIRECT, CORE, PIN }

    /** scheme, host and the rest of the URL. */
    private val HOST = Regex("^(https?://)([^/:?#]+)(.*)$")

    val ALT_HOSTS = listOf("sub-a.example", "sub-b.example")
}
