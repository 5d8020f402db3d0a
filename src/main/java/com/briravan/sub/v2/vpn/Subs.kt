/*
 * Fetches subscription text for a URL, keeps a saved copy per URL in Store and records the outcome
 * of the latest load. body returns inline content unchanged. It serves the saved copy while the
 * copy is fresh or a recent load has failed, and otherwise calls load, bounded by a timeout on a
 * background thread when a copy exists to fall back on. load merges concurrent requests for the
 * same URL through flights and gives SubLoad a Net that fetches directly, with Cloudflare-resolved
 * addresses, or through the local proxy port. It then saves the body and sets last, which line
 * turns into a readable summary.
 */
package com.briravan.sub.v2.vpn

import android.content.Context
import com.briravan.sub.MagicLog
import com.briravan.sub.data.DeviceId
import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.Store
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.Dns
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object Subs {

    /**
     * Ten minutes; body returns a saved copy younger than this without touching the network,
     * unless fresh is set.
     */
    const val FRESH_MS = 10 * 60 * 1000L

    fun line(ctx: Context, url: String): String {
        val u = SubParser.normalizeUrl(url)
        // The volatile field is read once, so every branch below sees the same Status.
        val last = last
        val c = if (u.isBlank()) null else copy(ctx, u)
        val copyAge = c?.let {
            // Whole minutes, with hours integer-divided: a copy 125 minutes old shows as "2 ч".
            val mins = it.age / 60000
            if (mins < 60) "$mins мин" else "${mins / 60} ч"
        }
        return when {
            // No load has finished since the process started, so only the saved copy can be
            // described.
            last == null ->
                if (copyAge != null)
                    "в этом запуске не загружалась; сохранённая копия, ей $copyAge"
                else "в этом запуске не загружалась; копии нет"
            last.ok ->
                "скачана ${(System.currentTimeMillis() - last.at) / 1000} с назад " +
                "${last.via}, за ${last.ms} мс, ключей ${last.keys}" +
                if (last.directErr.isNotBlank()) " (напрямую не прошла: ${last.directErr})" else ""
            else ->
                "не обновилась: ${last.err} " +
                "(${(System.currentTimeMillis() - last.at) / 1000} с назад)" +
                if (copyAge != null) "; список из копии, ей $copyAge" else "; копии нет"
        }
    }

    /**
     * Loads are keyed by URL hash, so parallel callers for one URL share one download.
     */
    private val flights = SubLoad.Flights<String>()
    /**
     * Daemon threads, used for timed loads in body and also passed to SubLoad.load.
     */
    private val fetchers: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "mv-sub").apply { isDaemon = true }
    }

    /**
     * Time of the last fall-back to a saved copy. For 120 s after it, body keeps serving the copy
     * even when it is older than FRESH_MS, so repeated calls do not hit a failing server. load
     * resets it to 0 on success.
     */
    @Volatile private var failedAt = 0L

    class Status(
        val ok: Boolean,
        val at: Long,
        val via: String,
        val directErr: String,
        val err: String,
        val ms: Long,
        val keys: Int,
    )

    /**
     * Outcome of the latest load attempt in this process; null until one finishes, and written
     * only by load.
     */
    @Volatile var last: Status? = null
        private set

    fun body(
        ctx: Context, url: String,
        fresh: Boolean = false, timeoutMs: Long = 0,
        onError: ((String) -> Unit)? = null,
    ): String {
        val u = SubParser.normalizeUrl(url)
        if (SubParser.looksInline(u)) return u
        val copy = copy(ctx, u)
        // Example: a copy 15 minutes old with a failure 60 s ago is returned without a network
        // attempt.
        if (!fresh && copy != null && (copy.age < FRESH_MS ||
                System.currentTimeMillis() - failedAt < 120_000L)) return copy.body
        return try {
            // The timeout applies only when a copy exists; without one, load runs on the caller's
            // thread.
            if (copy != null && timeoutMs > 0) {
                val future = fetchers.submit(Callable { load(ctx, u) })
                // 1.5 s is added to timeoutMs: 8000 waits 9500 ms and the message says 9 s. The
                // future is not cancelled on timeout, so the load keeps running and can still save
                // a new copy and set last.
                val wait = timeoutMs + 1500
                try {
                    future.get(wait, TimeUnit.MILLISECONDS)
                } catch (e: TimeoutException) {
                    throw InterruptedIOException("нет ответа за ${wait / 1000} с")
                } catch (e: ExecutionException) {
                    // наружу отдаём исходную ошибку загрузки
                    throw e.cause ?: e
                }
            } else load(ctx, u)
        } catch (e: DeviceLimitException) {
            // A device-limit error reaches the caller even when a saved copy exists.
            throw e
        } catch (e: Throwable) {
            // With no copy to fall back on, the error propagates unchanged; onError is called only
            // when the copy is returned.
            if (copy == null) throw e
            failedAt = System.currentTimeMillis()
            MagicLog.e("sub", "подписка не скачалась, берём сохранённую " +
                "(${copy.age / 60000} мин): ${e.message}")
            onError?.invoke(e.message ?: "")
            copy.body
        }
    }

    class Copy(val body: String, val at: Long) {
        val age get() = System.currentTimeMillis() - at
    }

    /**
     * Thirty days; copy treats any older saved entry as absent.
     */
    private const val EMERGENCY_MS = 30L * 24 * 3600_000

    /**
     * Looks up "sub_" plus the hash of the normalized URL. It returns null when the entry is
     * missing, its body is blank or it is older than EMERGENCY_MS; a missing "at" reads as 0, so
     * such an entry is always discarded.
     */
    fun copy(ctx: Context, url: String): Copy? {
        val c = Store.getJson(ctx, "sub_" + sha(SubParser.normalizeUrl(url))) ?: return null
        return Copy(c.optString("body"), c.optLong("at"))
            .takeIf { it.body.isNotBlank() && it.age < EMERGENCY_MS }
    }

    /**
     * SHA-256 of the string's bytes in lowercase hex, cut to 32 characters (the first 16 bytes);
     * used both for the Store key and the flights key.
     */
    fun sha(s: String): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    /**
     * True only when the VPN is "connected", a check port is set and the service core reports
     * ready; decides whether the proxy route can be tried.
     */
    internal fun tunnelUp(): Boolean {
        val port = VpnState.checkPort
        return VpnState.status == "connected" && port > 0 &&
            MvVpnService.instance?.coreReady == true
    }

    private fun load(ctx: Context, url: String): String {
        val key = sha(url)
        return flights.once(key, 70_000L) {
            val t0 = System.currentTimeMillis()
            // Sampled before the download; it only selects the wording of the failure log.
            val viaVpn = tunnelUp()
            try {
                val r = SubLoad.load(netFor(ctx), url, fetchers)
                // Stored with the current time, so this becomes the copy that copy and body
                // return.
                Store.putJson(ctx, "sub_$key", JSONObject()
                    .put("body", r.body).put("at", System.currentTimeMillis()))
                val keys = SubParser.parse(r.body).size
                last = Status(true, System.currentTimeMillis(), r.title, r.directErr, "",
                    r.ms, keys)
                MagicLog.i("sub", "подписка скачана за ${r.ms} мс ${r.title}" +
                    ", ключей $keys" +
                    if (r.directErr.isBlank()) "" else "; напрямую не прошла: ${r.directErr}")
                // Clears the failure window, so the next body call goes back to the FRESH_MS rule.
                failedAt = 0
                r.body
            } catch (e: DeviceLimitException) {
                throw e
            } catch (e: Throwable) {
                // Capped at 200 characters; the class name is used when the exception has no
                // message.
                val err = (e.message ?: e.javaClass.simpleName).take(200)
                last = Status(false, System.currentTimeMillis(), "", "", err,
                    System.currentTimeMillis() - t0, 0)
                MagicLog.e("sub", "подписка не скачалась за " +
                    "${System.currentTimeMillis() - t0} мс (" +
                    (if (viaVpn) "напрямую, через VPN и Cloudflare"
                     else "напрямую, с запасного адреса, через Cloudflare") +
                    "): $err")
                throw e
            }
        }
    }

    /**
     * Names resolve only through MagicDns.cloudflare, and an empty result fails with
     * UnknownHostException. The pool keeps zero idle connections, so no connection is reused
     * between fetches.
     */
    private fun OkHttpClient.Builder.configureDns() {
        dns(object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                val ips = MagicDns.cloudflare(hostname)
                if (ips.isEmpty()) throw UnknownHostException("у имени нет адреса Cloudflare")
                return ips
            }
        })
        connectionPool(ConnectionPool(0, 1L, TimeUnit.MILLISECONDS))
    }

    private fun OkHttpClient.Builder.configureProxy() {
        proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", VpnState.checkPort)))
        // Adds basic credentials on the first proxy challenge and returns null if the request
        // already carried them, which stops further retries.
        proxyAuthenticator { _, response ->
            if (response.request.header("Proxy-Authorization") != null) null
            else response.request.newBuilder()
                .header("Proxy-Authorization", Credentials.basic(
                    VpnState.checkUser, VpnState.checkPass)).build()
        }
        addInterceptor(CheckAuth)
        connectionPool(ConnectionPool(0, 1L, TimeUnit.MILLISECONDS))
    }

    /**
     * pinnable is true only when the Cloudflare lookup of the host returns addresses, and any
     * exception, such as a malformed URI, gives false. accept rejects bodies starting with "<" and
     * bodies that parse to no entries. All three routes send the DeviceId headers and differ only
     * in client setup.
     */
    private fun netFor(ctx: Context): SubLoad.Net = object : SubLoad.Net {
        override fun pinnable(url: String): Boolean =
            try {
                MagicDns.cloudflare(URI(url).host.orEmpty()).isNotEmpty()
            } catch (_: Throwable) {
                false
            }
        override fun isFinal(e: Throwable) = e is DeviceLimitException
        override fun tunnelUp() = Subs.tunnelUp()
        override fun accept(body: String): Boolean =
            !body.trimStart().startsWith("<") && SubParser.parse(body).isNotEmpty()
        override fun fetch(url: String, via: SubLoad.Via, timeoutMs: Long): String {
            val headers = DeviceId.headers(ctx)
            return when (via) {
                SubLoad.Via.DIRECT -> SubParser.fetch(url, headers, timeoutMs)
                SubLoad.Via.PIN ->
                    SubParser.fetch(url, headers, timeoutMs) { it.configureDns() }
                SubLoad.Via.CORE ->
                    SubParser.fetch(url, headers, timeoutMs) { it.configureProxy() }
            }
        }
    }
}
