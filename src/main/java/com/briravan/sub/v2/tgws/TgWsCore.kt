/*
 * Runs a loopback-only proxy that accepts clients, checks each client's fixed-length handshake
 * against the secret, and relays its traffic to a Telegram DC, decrypting and re-encrypting both
 * ways. For each client, handle() tries the routes in order: a pooled Ws, a fresh direct Ws, a
 * Cloudflare host, then plain TCP to the DC. The first route that opens carries the session
 * through bridgeWs or bridgeTcp. Per-key pool contents and backoff live in maps guarded by
 * poolLock, TCP backoff is guarded by tcpFail, and the Cloudflare state sits in concurrent maps.
 * start() launches the accept loop and a 10-second housekeeping loop, while stop() closes
 * everything and leaves the instance ready for another start().
 */
package com.briravan.sub.v2.tgws

import com.briravan.sub.v2.BridgeTask
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.collections.ArrayDeque

/**
 * Локальный прокси к Telegram через WebSocket: принимает клиентов с секретом на 127.0.0.1,
 * перешифровывает трафик и пересылает его в DC Telegram по WebSocket. Запасные пути —
 * Cloudflare и прямой TCP (см. [connectCf]/[tcpFallback]). Прокси только пересылает
 * данные и ведёт счётчики.
 */
class TgWsCore(
    private val port: Int,
    secretHex: String,
    private val opts: Opts = Opts(),
    private val log: (String) -> Unit = {},
) {

    // dcRedirects decides which DCs may use the pool and the direct path, because poolGet and
    // directWs both return null for a DC missing from the map. A poolSize of 0 or less disables
    // pooling. wsPort and wsSecure are passed straight to Ws.connect, and masking is only
    // requested when wsSecure is true.
    class Opts(
        val dcRedirects: Map<Int, String> = mapOf(2 to "149.154.167.220", 4 to "149.154.167.220"),
        val poolSize: Int = 2,
        val cf: Boolean = true,
        val cfDomains: List<String> = TgProto.defaultCfDomains(),
        val tcpFallback: Boolean = true,
        /** Предел исходящих попыток соединения; 0 = без предела. */
        val maxOutbound: Int = 0,
        val wsPort: Int = 0,
        val wsSecure: Boolean = true,
    )

    // Each of the 16 bytes comes from two hex characters, so "0a" gives 10. secretHex must hold at
    // least 32 hex characters, or construction throws. Any characters after the first 32 are
    // ignored.
    private val secret = ByteArray(16) { secretHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private var server: ServerSocket? = null
    // stopped starts as true so that the first start() goes ahead. It is volatile because the
    // accept, housekeeping, refill and handler threads all poll it without a lock.
    @Volatile private var stopped = true

    val stats = TgStats()
    // Worker threads are daemons, so they do not keep the process alive after the caller exits.
    private val threads = ThreadFactory { r -> Thread(r, "tgws").apply { isDaemon = true } }
    // stop() shuts the executor down, so start() makes a new one.
    private var executor = Executors.newCachedThreadPool(threads)
    // live holds every client socket, Ws and TCP remote in use, so that stop() can close them and
    // unblock threads stuck in reads.
    private val live = ConcurrentHashMap.newKeySet<Closeable>()
    /** Счётчик исходящих попыток соединения (предел — opts.maxOutbound). */
    val outbound = AtomicInteger()

    // ── пул WS (per dc:media:test) + бэкофф на ключ ──
    data class Key(val dc: Int, val media: Boolean, val test: Boolean)
    // at is the creation time in milliseconds, compared against POOL_MAX_AGE when an entry is
    // taken or swept.
    class Pooled(val ws: Ws, val at: Long)

    // poolLock guards pool, refilling, failures and retryAfter. lastUse is a concurrent map and is
    // written outside the lock.
    private val poolLock = Any()
    private val pool = HashMap<Key, ArrayDeque<Pooled>>()
    // refilling holds each key that has a refill task queued or running, which keeps background
    // refills to at most one per key.
    private val refilling = HashSet<Key>()
    private val failures = HashMap<Key, Int>()      // подряд неудач → экспоненциальная пауза
    // Values here are absolute epoch milliseconds, and a missing entry counts as 0, meaning no
    // wait.
    private val retryAfter = HashMap<Key, Long>()   // до какого времени не ходить в сеть
    private val lastUse = ConcurrentHashMap<Key, Long>()
    // frontingFirst is shared by every connectOne call and records which phase last succeeded, so
    // later attempts start with that phase.
    @Volatile private var frontingFirst = false   // выбор порядка маскировки в connectOne

    // ── Cloudflare ──
    private val cfCurrent = ConcurrentHashMap<Int, String>() // последний живой CF-домен на DC
    // Keys have the form "domain|true" or "domain|false", so TLS and non-TLS attempts to the same
    // domain cool down separately.
    private val cfCooldown = ConcurrentHashMap<String, Long>() // домен|tls -> не ходить до
    // connectCf compares this counter with cfNoTls to choose the first mode. A tie favours TLS, so
    // the very first call uses TLS.
    private val cfTls = AtomicInteger()   // сколько раз подключение с TLS оказалось успешным
    private val cfNoTls = AtomicInteger()

    // ── TCP-fallback + бэкофф ──
    private val tcpFail = HashMap<String, Int>()
    private val tcpRetry = HashMap<String, Long>()
    // A second client that reaches an address while a connect to it is still running gets skipped,
    // not queued.
    private val tcpBusy = HashSet<String>()

    // Returns 0 before the first start(). With a requested port of 0 it reports the port the
    // system picked.
    val boundPort: Int get() = (server?.localPort ?: 0)
    val running: Boolean get() = !stopped && server?.isClosed == false

    @Synchronized
    fun start(): Int {
        if (!stopped) return boundPort
        val ss = ServerSocket()
        ss.reuseAddress = true
        try { ss.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64) } catch (e: IOException) { ss.close(); throw e }
        server = ss
        stopped = false
        if (executor.isShutdown) executor = Executors.newCachedThreadPool(threads)
        executor.execute { acceptLoop(ss) }
        executor.execute { housekeeping() }
        log("прокси слушает 127.0.0.1:${ss.localPort}")
        return ss.localPort
    }

    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        try { server?.close() } catch (_: Throwable) {}
        val sockets = live.toList(); live.clear()
        val pooled: List<Ws>
        synchronized(poolLock) {
            pooled = pool.values.flatMap { it.map { p -> p.ws } }
            pool.clear(); refilling.clear()
        }
        executor.shutdownNow()
        Thread(BridgeTask(sockets, ArrayList(pooled), this, 2), "tgws-stop").apply { isDaemon = true }.start()
        log("прокси остановлен: " + stats.summary())
    }

    private fun acceptLoop(ss: ServerSocket) {
        // On an accept error the loop exits quietly if stopped. Otherwise it logs, waits 500 ms,
        // and exits only if the server socket is closed.
        while (!stopped) {
            val sock = try { ss.accept() } catch (e: IOException) {
                if (stopped) return; log("accept: ${e.message}")
                try { Thread.sleep(500) } catch (_: Throwable) {}
                if (ss.isClosed) return; continue
            }
            // active counts handlers that have already started, so a client arriving while 128 are
            // active is closed at once.
            if (stats.active.get() >= MAX_CLIENTS) { try { sock.close() } catch (_: Throwable) {}; continue }
            // Once the executor has been shut down, execute throws, and the accepted socket is
            // closed here.
            try { executor.execute { handle(sock) } } catch (_: Exception) { try { sock.close() } catch (_: Throwable) {} }
        }
    }

    private fun handle(client: Socket) {
        // total and active are counted before anything can fail, and the finally block always
        // undoes active and live.
        stats.total.incrementAndGet(); stats.active.incrementAndGet(); live.add(client)
        val tag = client.port.toString()
        try {
            client.tcpNoDelay = true
            // The 10-second timeout covers only the handshake read. Setting it to 0 afterwards
            // lets an idle relay stay open indefinitely.
            client.soTimeout = 10_000
            val handshake = ByteArray(TgProto.HANDSHAKE_LEN)
            readFully(client.getInputStream(), handshake)
            client.soTimeout = 0

            val hs = TgProto.tryHandshake(handshake, secret)
            if (hs == null) { stats.bad.incrementAndGet(); log("[$tag] неверное начало потока (чужой секрет или не тот протокол)"); return }

            val protoTag = hs.protoTag
            var dc = hs.dc; val isMedia = hs.isMedia
            var isTest = false
            // DC numbers of 10000 and above mark the test environment, so 10002 becomes dc 2 with
            // isTest set.
            if (dc >= 10_000) { dc -= 10_000; isTest = true }
            // Any tag other than abridged or intermediate is treated as padded.
            val clientProto = when {
                protoTag.contentEquals(TgProto.TAG_ABRIDGED) -> TgProto.PROTO_ABRIDGED
                protoTag.contentEquals(TgProto.TAG_INTERMEDIATE) -> TgProto.PROTO_INTERMEDIATE
                else -> TgProto.PROTO_PADDED
            }
            // Media connections pass the DC as a negative number, so media on DC 4 sends -4.
            val relayInit = TgProto.generateRelayInit(protoTag, if (isMedia) -dc else dc)
            val ci = TgProto.buildCryptoCtx(hs.decPrekeyIv, secret, relayInit)
            // The tag used in log lines, for example "DC4m" for media on DC 4.
            val dcTag = "DC$dc" + (if (isMedia) "m" else "")

            // 1) пул → 2) direct WS → 3) Cloudflare → 4) TCP-fallback.
            val ws = poolGet(dc, isMedia, isTest) ?: directWs(dc, isMedia, isTest)
            // A pooled Ws and a freshly opened one are both counted under stats.ws. relayInit goes
            // out before any client bytes are relayed.
            if (ws != null) {
                stats.ws.incrementAndGet(); stats.lastPath = "напрямую"; stats.lastError = ""
                log("[$tag] $dcTag → WebSocket")
                live.add(ws)
                try { ws.sendInit(relayInit); bridgeWs(client, ws, ci, MsgSplitter(clientProto), tag, dcTag) }
                finally { live.remove(ws) }
                return
            }
            log("[$tag] $dcTag: WebSocket недоступен → запасные пути")
            // fallback returns false only when neither Cloudflare nor TCP opened a connection.
            if (!fallback(client, relayInit, ci, dc, isTest, isMedia, clientProto, tag, dcTag)) {
                stats.lastError = "нет пути к серверам Telegram"
                log("[$tag] $dcTag: ни один путь не открылся")
            }
        } catch (e: Exception) {
            // Exceptions thrown after stop() mostly come from stop() closing the sockets, so they
            // are not logged.
            if (!stopped) log("[$tag] ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            stats.active.decrementAndGet(); live.remove(client); try { client.close() } catch (_: Throwable) {}
        }
    }

    private fun directWs(dc: Int, isMedia: Boolean, isTest: Boolean): Ws? {
        // Returns null when the DC has no redirect or the key is still in backoff. lastUse is
        // updated even in backoff, so housekeeping keeps treating the key as hot.
        val ip = opts.dcRedirects[dc] ?: return null
        val key = Key(dc, isMedia, isTest)
        lastUse[key] = System.currentTimeMillis()
        if (System.currentTimeMillis() < synchronized(poolLock) { retryAfter[key] ?: 0L }) return null
        val ws = connectOne(ip, TgProto.wsDomains(dc, isMedia), path(isTest))
        if (ws == null) noteFailure(key) else noteSuccess(key)
        // A successful direct connection also starts filling the pool for that key, ready for
        // later clients.
        if (ws != null) scheduleRefill(key, ip)
        return ws
    }

    /** Cloudflare → TCP-fallback. true, если соединение обработано (даже если оборвалось). */
    private fun fallback(client: Socket, relayInit: ByteArray, ci: CryptoCtx, dc: Int, isTest: Boolean,
                         isMedia: Boolean, clientProto: Int, tag: String, dcTag: String): Boolean {
        // Cloudflare is never tried for test DCs. A test or production DC missing from its IP
        // table gets no TCP attempt either.
        if (opts.cf && !isTest && opts.cfDomains.isNotEmpty()) {
            val cf = connectCf(dc, tag)
            if (cf != null) {
                val (ws, domain) = cf
                stats.cf.incrementAndGet(); stats.lastPath = "через Cloudflare"; stats.lastError = ""
                log("[$tag] $dcTag → Cloudflare ($domain)")
                live.add(ws)
                try { ws.sendInit(relayInit); bridgeWs(client, ws, ci, MsgSplitter(clientProto), tag, dcTag) }
                finally { live.remove(ws) }
                return true
            }
        }
        val table = if (isTest) TgProto.DC_TEST_IPS else TgProto.DC_DEFAULT_IPS
        val dstIp = table[dc]
        if (opts.tcpFallback && dstIp != null && tcpFallback(client, dstIp, relayInit, ci, tag, dcTag)) return true
        return false
    }

    /** Двунаправленная пересылка WS↔сокет с перешифровкой. */
    private fun bridgeWs(client: Socket, ws: Ws, ci: CryptoCtx, splitter: MsgSplitter?,
                         tag: String, dcTag: String) {
        // The downlink runs as an executor task and the uplink runs on the calling thread. Each
        // side passes every chunk once through its two crypto contexts, in arrival order.
        val start = System.currentTimeMillis()
        var reason = "клиент закрыл"
        val dn = executor.submit {
            try {
                val out = client.getOutputStream()
                while (true) {
                    // A null from recv() ends the downlink normally, and the task then closes the
                    // client and aborts ws.
                    val p = ws.recv() ?: run { reason = "сервер закрыл"; break }
                    stats.down.addAndGet(p.size.toLong())
                    out.write(ci.cltEnc.update(ci.tgDec.update(p))); out.flush()
                }
            } catch (e: Exception) { if (!stopped) reason = "сервер: ${e.javaClass.simpleName}" }
            finally { try { client.close() } catch (_: Throwable) {}; ws.abort() }   // закрытие сокета останавливает и uplink
        }
        try {
            val cin = client.getInputStream(); val buf = ByteArray(65536)
            while (true) {
                // A read of 0 or -1 ends the uplink. Before that, the first part returned by the
                // splitter's flush is sent.
                val n = cin.read(buf); if (n <= 0) { splitter?.flush()?.firstOrNull()?.let { ws.send(it) }; break }
                stats.up.addAndGet(n.toLong())
                // copyOf(n) trims the buffer so that only the bytes actually read reach the
                // contexts. The splitter receives both the re-encrypted bytes and the decrypted
                // plaintext.
                val rc = ci.cltDec.update(buf.copyOf(n)); val fwd = ci.tgEnc.update(rc)
                if (splitter != null) { val parts = splitter.split(fwd, rc); if (parts.isNotEmpty()) ws.sendBatch(parts) }
                else ws.send(fwd)
            }
        } catch (e: Exception) { if (!stopped) reason = "клиент: ${e.javaClass.simpleName}" }
        finally { ws.close(); try { client.close() } catch (_: Throwable) {}; try { dn.get(3, TimeUnit.SECONDS) } catch (_: Throwable) {} }
        // Milliseconds are truncated to tenths of a second, so 12345 ms gives 123 and then 12.3.
        val secs = (System.currentTimeMillis() - start) / 100 / 10.0
        log("[$tag] $dcTag закрыто ($reason) за ${secs} с")
    }

    /** Двунаправленная пересылка между клиентом и TCP-соединением с DC. */
    private fun bridgeTcp(client: Socket, remote: Socket, ci: CryptoCtx) {
        // This has the same two-direction layout as bridgeWs, but over raw sockets with no
        // splitter. Any exception silently ends that direction. relayInit has already been written
        // by tcpFallback.
        val dn = executor.submit {
            try {
                val cin = remote.getInputStream(); val out = client.getOutputStream()
                val buf = ByteArray(65536); var n: Int
                while (cin.read(buf).also { n = it } > 0) { stats.down.addAndGet(n.toLong()); out.write(ci.cltEnc.update(ci.tgDec.update(buf.copyOf(n)))); out.flush() }
            } catch (_: Exception) {} finally { try { client.close() } catch (_: Throwable) {}; try { remote.close() } catch (_: Throwable) {} }
        }
        try {
            val cin = client.getInputStream(); val out = remote.getOutputStream()
            val buf = ByteArray(65536); var n: Int
            while (cin.read(buf).also { n = it } > 0) { stats.up.addAndGet(n.toLong()); out.write(ci.tgEnc.update(ci.cltDec.update(buf.copyOf(n)))); out.flush() }
        } catch (_: Exception) {} finally { try { remote.close() } catch (_: Throwable) {}; try { client.close() } catch (_: Throwable) {}; try { dn.get(3, TimeUnit.SECONDS) } catch (_: Throwable) {} }
    }

    private fun path(isTest: Boolean) = if (isTest) TgProto.WS_PATH_TEST else TgProto.WS_PATH

    // ══════════════════════════════════════════════════════════════════
    // Пул: заранее открытые WS, по одному фоновому refill на ключ;
    // бэкофф на ключ.
    // ══════════════════════════════════════════════════════════════════

    private fun poolGet(dc: Int, isMedia: Boolean, isTest: Boolean): Ws? {
        // Returns null if the DC has no redirect or pooling is disabled.
        val targetIp = opts.dcRedirects[dc] ?: return null
        if (opts.poolSize <= 0) return null
        val key = Key(dc, isMedia, isTest)
        lastUse[key] = System.currentTimeMillis()
        var result: Ws? = null
        synchronized(poolLock) {
            val dq = pool[key]
            // Entries are taken from the front. Any entry that is not usable, or is at least 120 s
            // old, is aborted and skipped. For example, an entry created 130 s ago is dropped and
            // the next one is tried.
            while (dq != null && dq.isNotEmpty()) {
                val item = dq.removeFirst()
                if (item.ws.usable && System.currentTimeMillis() - item.at < POOL_MAX_AGE) { result = item.ws; break }
                item.ws.abort()   // устарел/мёртв — не переиспользуем
            }
        }
        // Taking a connection leaves the pool one short, so a refill is scheduled straight away.
        if (result != null) scheduleRefill(key, targetIp)
        return result
    }

    private fun scheduleRefill(key: Key, targetIp: String) {
        // All checks and the refilling mark happen under one lock, so two callers cannot both
        // start a refill for the same key.
        if (opts.poolSize <= 0 || stopped) return
        synchronized(poolLock) {
            if (key in refilling) return
            if (System.currentTimeMillis() < (retryAfter[key] ?: 0L)) return
            val dq = pool[key]
            val have = dq?.size ?: 0
            if (have >= opts.poolSize) return
            refilling.add(key)
        }
        // If the executor rejects the task, the mark is removed so that a later call can try
        // again.
        try { executor.execute(BridgeTask(this, targetIp, key, 1)) } catch (_: Exception) { synchronized(poolLock) { refilling.remove(key) } }
    }

    private fun refillPool(targetIp: String, key: Key) {
        try {
            while (!stopped) {
                // needed is recomputed on every pass because poolGet may take entries while the
                // connect runs outside the lock.
                val needed = synchronized(poolLock) { opts.poolSize - (pool[key]?.size ?: 0) }
                if (needed <= 0) return
                val ws = connectOne(targetIp, TgProto.wsDomains(key.dc, key.media), path(key.test))
                // One failed connect ends this refill and starts the key's backoff, so
                // scheduleRefill declines until retryAfter has passed.
                if (ws == null) { noteFailure(key); return }     // бэкофф
                noteSuccess(key)
                synchronized(poolLock) { pool.getOrPut(key) { ArrayDeque() }.addLast(Pooled(ws, System.currentTimeMillis())) }
                try { Thread.sleep(REFILL_GAP_MS) } catch (_: Throwable) {}
            }
        } finally { synchronized(poolLock) { refilling.remove(key) } }
    }

    /**
     * Фоновый housekeeping (каждые 10 с):
     *  1) выкидывает мёртвые/устаревшие соединения из пула;
     *  2) забывает DC, не использованные дольше HOT_MS;
     *  3) для остальных DC дозаполняет пул.
     */
    private fun housekeeping() {
        while (!stopped) {
            try { Thread.sleep(10_000) } catch (_: Throwable) {}
            if (stopped) break
            val now = System.currentTimeMillis()
            val dead = ArrayList<Ws>()
            synchronized(poolLock) {
                for ((_, dq) in pool) {
                    val iter = dq.iterator()
                    // Dead entries are only collected under the lock and are aborted after it is
                    // released, so slow aborts do not hold up poolGet.
                    while (iter.hasNext()) { val p = iter.next(); if (!p.ws.usable || now - p.at >= POOL_MAX_AGE) { iter.remove(); dead.add(p.ws) } }
                }
            }
            dead.forEach { it.abort() }
            // горячие DC: держим пул тёплым (scheduleRefill сам уважает бэкофф/размер)
            for ((key, mark) in lastUse) {
                // Removing entries while iterating is allowed for ConcurrentHashMap. Keys with no
                // redirect simply age out here.
                if (now - mark > HOT_MS) { lastUse.remove(key); continue }
                opts.dcRedirects[key.dc]?.let { scheduleRefill(key, it) }
            }
        }
    }

    // ── бэкофф на ключ ──
    //   пауза: min(1000 * 2^min(n, 12), 3600000) мс, n — число неудач до этой;  ok → сброс.
    private fun noteFailure(key: Key) = synchronized(poolLock) {
        // A first failure waits 1 s and a fifth waits 16 s. From the thirteenth failure on, the
        // shift gives 4,096,000 ms, which is capped at 3,600,000, or one hour. The trailing Unit
        // makes the function return Unit, not the value from the map write.
        val fails = (failures[key] ?: 0) + 1
        failures[key] = fails
        retryAfter[key] = System.currentTimeMillis() + minOf(1000L shl minOf(fails - 1, 12), 3_600_000L)
        Unit
    }
    private fun noteSuccess(key: Key) = synchronized(poolLock) { failures.remove(key); retryAfter.remove(key) }

    // Loops until the buffer is full, because a single read may return fewer bytes. End of stream
    // before that throws EOFException.
    private fun readFully(st: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = st.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException()
            off += n
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // TCP-fallback
    // ══════════════════════════════════════════════════════════════════

    private fun tcpFallback(client: Socket, dstIp: String, relayInit: ByteArray, ci: CryptoCtx,
                            tag: String, dcTag: String): Boolean {
        // The port is always 443.
        val dstAddr = "$dstIp:443"
        synchronized(tcpFail) {
            // The busy mark is set under the same lock as the check, so only one connect per
            // address is in flight. The mark is released right after the connect attempt, so
            // sessions already bridged to that address do not block new ones.
            if (dstAddr in tcpBusy || System.currentTimeMillis() < (tcpRetry[dstAddr] ?: 0L)) {
                log("[$tag] TCP к $dstAddr пропущен (пауза после неудачи)"); return false
            }
            tcpBusy.add(dstAddr)
        }
        val remote = Socket()
        try {
            budget()
            // budget() counts this attempt. relayInit is written as soon as the socket connects,
            // before any client data.
            remote.tcpNoDelay = true; remote.connect(InetSocketAddress(dstIp, 443), 10_000); remote.getOutputStream().write(relayInit); remote.getOutputStream().flush()
        } catch (e: Exception) {
            val fails = synchronized(tcpFail) { (tcpFail[dstAddr] ?: 0) + 1 }
            // The wait doubles from 30 s: the first failure waits 30 s and the fourth 240 s. From
            // the eighth on, 30 s × 128 = 3840 s is capped at 3600 s.
            val backoffMs = minOf(30_000L * (1L shl minOf(fails - 1, 7)), 3_600_000L)
            synchronized(tcpFail) { tcpFail[dstAddr] = fails; tcpRetry[dstAddr] = System.currentTimeMillis() + backoffMs }
            log("[$tag] TCP к $dstAddr не вышло: ${e.javaClass.simpleName}: ${e.message}; пауза ${backoffMs/1000} с")
            try { remote.close() } catch (_: Throwable) {}
            return false
        } finally { synchronized(tcpFail) { tcpBusy.remove(dstAddr) } }

        // A successful connect clears this address's failure count and wait.
        synchronized(tcpFail) { tcpFail.remove(dstAddr); tcpRetry.remove(dstAddr) }
        stats.tcp.incrementAndGet(); stats.lastPath = "по TCP"; stats.lastError = ""
        log("[$tag] $dcTag → TCP $dstAddr")
        live.add(remote)
        try { bridgeTcp(client, remote, ci) } finally { live.remove(remote); try { remote.close() } catch (_: Throwable) {} }
        return true
    }

    private fun budget() {
        // Every outbound attempt is counted, whether pool, direct, Cloudflare or TCP. With
        // maxOutbound 0 the count is only kept. With maxOutbound 3, the fourth call throws.
        val used = outbound.incrementAndGet()
        if (opts.maxOutbound > 0 && used > opts.maxOutbound) {
            // connectOne and connectCf stop trying when an exception message starts with this
            // text.
            throw IOException("предел проверочных соединений (${opts.maxOutbound})")
        }
    }

    /** Пробует исходящее WebSocket через [ip] среди доменов [domains]. */
    private fun connectOne(ip: String, domains: List<String>, path: String): Ws? {
        // Each domain gets two phases, masked and unmasked, with the phase that last worked going
        // first. In the worst case that makes two attempts per domain. Masked attempts wait 7 s
        // and plain ones 8 s.
        for (domain in domains) {
            val phases = if (frontingFirst) listOf(true, false) else listOf(false, true)
            for (masked in phases) {
                if (stopped) return null
                try {
                    budget()
                    val timeout = if (masked) 7000 else 8000
                    // When wsSecure is false, both phases pass a null mask and differ only in
                    // timeout.
                    val maskSni = if (masked && opts.wsSecure) "sprinthost.ru" else null
                    val ws = Ws.connect(ip, domain, timeout, path, maskSni, opts.wsSecure, opts.wsPort)
                    frontingFirst = masked
                    return ws
                } catch (e: Exception) {
                    stats.wsErrors.incrementAndGet()
                    log("WS $domain через $ip (маскировка=$masked): ${e.javaClass.simpleName}: ${e.message}")
                    // Достигнут потолок — дальше пробовать бессмысленно.
                    if (e.message?.startsWith("предел проверочных") == true) return null
                }
            }
        }
        return null
    }

    /**
     * WebSocket через Cloudflare: хост kws{dc}.домен. Сначала последний удачный домен,
     * затем остальные в случайном порядке; после каждого таймаута TLS и без TLS чередуются.
     */
    private fun connectCf(dc: Int, tag: String): Pair<Ws, String>? {
        // The first domain for a DC is picked at random and kept until another domain succeeds.
        // cfDomains must not be empty here, which fallback checks.
        val start = cfCurrent.getOrPut(dc) { opts.cfDomains.random() }
        val order = listOf(start) + (opts.cfDomains.filter { it != start }.toMutableList().also { it.shuffle() })
        // attempt indexes this array, and the loop stops when attempt reaches 5, so the index
        // stays within 0..4.
        val timeouts = longArrayOf(3000, 3000, 5000, 5000, 10000)
        val preferTls = cfTls.get() >= cfNoTls.get()
        var attempt = 0
        outer@ for (domain in order) {
            if (stopped) break
            // The first attempt uses TLS when preferTls is true, and each timeout flips the mode.
            // Other errors do not advance attempt, so the next domain keeps the same mode and
            // timeout.
            val useTls = (attempt % 2 == 1) != preferTls
            val cooldownKey = "$domain|$useTls"
            // A domain and mode still cooling down is skipped without using up an attempt.
            if (System.currentTimeMillis() < (cfCooldown[cooldownKey] ?: 0L)) continue
            val host = "kws$dc.$domain"
            try {
                budget()
                // The same kws host is given both as the address to connect to and as the domain.
                val ws = Ws.connect(host, host, timeouts[attempt].toInt(),
                    portOverride = if (opts.wsPort > 0) opts.wsPort else 0, tls = useTls)
                // The counter for the mode that worked is incremented, which steers preferTls on
                // later calls.
                cfCooldown.remove(cooldownKey); (if (useTls) cfTls else cfNoTls).incrementAndGet()
                if (cfCurrent[dc] != domain) cfCurrent[dc] = domain   // запоминаем последний живой
                return ws to domain
            } catch (_: SocketTimeoutException) {
                // Only timeouts start a 30-second cooldown for that domain and mode and move to
                // the next mode and timeout.
                cfCooldown[cooldownKey] = System.currentTimeMillis() + 30_000
                log("[$tag] Cloudflare $host не ответил вовремя (TLS=$useTls)")
                attempt++
                if (attempt >= 5) break@outer
            } catch (e: Exception) {
                log("[$tag] Cloudflare $host: ${e.javaClass.simpleName}: ${e.message}")
                if (e.message?.startsWith("предел проверочных") == true) break@outer
            }
        }
        return null
    }

    fun dropPool() {
        // Clears every backoff and cooldown and empties the pool, so the next clients try every
        // route fresh. cfCurrent, frontingFirst, lastUse and refilling are kept.
        synchronized(tcpFail) { tcpFail.clear(); tcpRetry.clear() }
        cfCooldown.clear()
        val all = ArrayList<Ws>()
        synchronized(poolLock) {
            failures.clear(); retryAfter.clear()
            for ((_, dq) in pool) all.addAll(dq.map { it.ws })
            pool.clear()
        }
        // Aborts run on a separate daemon thread, so the caller does not wait for them.
        if (all.isNotEmpty()) Thread({ all.forEach { try { it.abort() } catch (_: Throwable) {} } }, "tgws-drop").apply { isDaemon = true }.start()
    }

    companion object {
        /**
         * HOT_MS is 3 minutes and POOL_MAX_AGE is 2 minutes, so an idle DC keeps its pool topped
         * up for up to about 3 minutes after its last use.
         */
        const val HOT_MS = 180_000L          // DC горячий, пока с последнего использования прошло меньше
        const val MAX_CLIENTS = 128
        const val POOL_MAX_AGE = 120_000L    // дольше соединение в пуле не держим
        const val REFILL_GAP_MS = 400L       // пауза между WS-коннектами пула

        /** Задача пула: дозаполнить пул [key] соединениями через [targetIp]. */
        fun refillPool(core: TgWsCore, targetIp: String, key: Key) = core.refillPool(targetIp, key)

        /** Задача остановки: закрыть сокеты клиентов и оборвать соединения из пула. */
        @Suppress("UNUSED_PARAMETER")
        fun closeAll(sockets: List<*>, pooled: ArrayList<*>, core: TgWsCore) {
            // An element that is not Closeable, or not a Ws in the pooled list, throws during the
            // cast. The catch skips that element and continues with the rest.
            sockets.forEach { try { (it as Closeable).close() } catch (_: Throwable) {} }
            pooled.forEach { try { (it as Ws).abort() } catch (_: Throwable) {} }
        }
    }

}
