/*
 * Builds a plain-text diagnostic report for the VPN session and streams it to a caller while it is
 * being built. run first adds a tunnel summary from tunnelInfo. It then starts a provider lookup
 * through ispInfo, in parallel with server checks on keys chosen by pickKeys, each timed by
 * measureViaLocalPort or the tcp fallback. Report lines live in one list shared by coroutines and
 * guarded by that list's monitor. The cancelled flag is reset at the start of each run; once set,
 * measurements that have not started yet are skipped.
 */
package com.briravan.sub.v2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager

import com.briravan.sub.data.api.MagicDns
import com.briravan.sub.v2.vpn.MvVpnService
import com.briravan.sub.v2.vpn.Outbound
import com.briravan.sub.v2.vpn.checkUserFor
import com.briravan.sub.v2.vpn.dataHttp
import com.briravan.sub.v2.vpn.VpnState
import com.briravan.sub.v2.vpn.isMoscow
import com.briravan.sub.v2.vpn.isUdp

import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Диагностический отчёт: тоннель, провайдер и проверка серверов.
 */
object Diag {

    const val BOT_URL = "https://t.me/example_support_bot"

    /** Адреса провайдера (ipwho.is) и внешнего IP (ipify); тесты ставят сюда локальный сервер. */
    internal var ISP_URL = "https://ipwho.is/"
    internal var IP_URL = "https://api.ipify.org"

    /**
     * Volatile so a cancel() from another thread is seen by the measuring coroutines. It is only
     * checked before a measurement starts, so checks already running finish normally.
     */
    @JvmField
    @Volatile
    internal var cancelled = false
    fun cancel() { cancelled = true }

    /**
     * Returns the finished report, or only the tunnel block if cancelled right after it. Every
     * line() call passes the whole text so far to progress.
     */
    suspend fun run(
        context: Context,
        settings: JSONObject,
        progress: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        // Reset here so that a cancel from an earlier run does not stop this one.
        cancelled = false
        val lines = mutableListOf<String>()
        // Every new line sends the whole report so far to progress, not just the new line. The
        // provider line comes from another coroutine, so lines change only under their lock.
        fun line(s: String) = synchronized(lines) { lines += s; progress(lines.joinToString("\n")); lines.size - 1 }

        // 1. Тоннель и его настройки — из снимка сессии (сразу)
        line(tunnelInfo(context, settings)); if (cancelled) return@withContext lines.joinToString("\n")

        // 2. Провайдер — параллельно с проверкой серверов
        val ispOut = AtomicReference<String?>(null)
        // Any exception from ispInfo becomes the fallback text. A report with success=false yields
        // an empty line. Because slot is a fixed index and lines are only appended, this line
        // arriving later never moves the server block.
        val ispJob = async(Dispatchers.IO) {
            ispOut.set(runCatching { ispInfo() }.getOrDefault("не определено"))
            line(ispOut.get() ?: "")
        }

        // 3. Серверы — по ключу на тип и транспорт (см. pickKeys)
        val retries = settings.optInt("httpFallback", 0)
        val plain = settings.optBoolean("plainServers", false)
        // count is at least the number of keys passed in, and pickKeys never returns more than
        // that, so take(count) does not trim here.
        val keys = pickKeys(SubFetch.lastAllKeys, retries, Seeds.keys().size + SubFetch.lastAllKeys.size)
        line("\n— Серверы (${keys.size}, как при подключении) —")
        // Reserves one line that draw rewrites in place with all rows joined.
        val slot = line("")
        // тест в 4 потока; пинги встают на свои места по готовности
        val lock = lines
        // Each row starts as a pending marker with its tag and keeps its index, so rows stay in
        // key order whatever order the checks finish in.
        val rows = MutableList(keys.size) { "·· ${keys[it].tag}" }
        // draw only rewrites the list under the lock. Progress receives the updated rows on the
        // next line() call.
        fun draw() = synchronized(lock) { lines[slot] = rows.filter { it.isNotEmpty() }.joinToString("\n") }
        coroutineScope {
            // At most four measurements run at once.
            val sem = Semaphore(4)
            keys.mapIndexed { i, ob -> async(Dispatchers.IO) {
                sem.withPermit {
                    // A cancelled run records -1, which is shown as a failed check.
                    val rtt = if (cancelled) -1 else measureViaLocalPort(ob, portOf(ob), plain, SubFetch.TEST_URL)
                    val icon = if (rtt >= 0) "✓" else "✗"
                    val tail = if (rtt >= 0) "${rtt}мс" else "не прошёл"
                    synchronized(lock) { rows[i] = "$icon $tail  ${ob.tag}" }
                    draw()
                }
            } }.awaitAll()
        }
        // Waits for the provider line so it is in the list before the summary lines.
        ispJob.await()

        // 4. Вывод
        val greenAt = VpnState.greenAt
        // greenAt is in milliseconds; if it was 90 000 ms ago, s is 90. The transport name gets
        // its first letter uppercased.
        line(if (greenAt > 0) {
            val s = (System.currentTimeMillis() - greenAt) / 1000
            val ksOn = Store.getBool(context, "kill_switch_armed", false)
            "\n✅ Связь была подтверждена $s с назад " +
                    "(моста ${VpnState.greenTransport.replaceFirstChar { it.uppercase() }}, " +
                    "кill-switch ${if (ksOn) "включён" else "выключен"})"
        } else "\n⚠️ Связь в этой сессии не подтверждалась — проблема подключения")
        line("Сообщи текст выше в боте $BOT_URL")
        lines.joinToString("\n")
    }

    /**
     * Gathers its data from ConnectivityManager, the stored gVisor marker, the session snapshot in
     * VpnState and the settings JSON. Lookups that fail fall back to fixed texts instead of
     * throwing.
     */
    fun tunnelInfo(context: Context, settings: JSONObject): String {
        // Any non-empty stored value counts as having been switched to gVisor.
        val gv = Store.getString(context, "tun_gvisor_for", "").isNotEmpty()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // настоящий интернет-канал: с доступом в интернет и не VPN-транспорт
        fun physical(net: Network): Boolean {
            val caps = cm.getNetworkCapabilities(net) ?: return false
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // оператор из TelephonyManager; ошибка не мешает отчёту
        val operator = runCatching {
            context.getSystemService(Context.TELEPHONY_SERVICE).let { it as TelephonyManager }
                .networkOperatorName.orEmpty()
        }.getOrDefault("")
        // Prefers the active network if it is physical, otherwise the first physical one. An
        // exception gives null, which shows as "нет сети" with Private DNS "неизвестно".
        val net = runCatching {
            cm.activeNetwork?.takeIf { physical(it) }
                ?: cm.allNetworks.firstOrNull { physical(it) }
        }.getOrNull()
        val link = net?.let { cm.getNetworkCapabilities(it) }?.let {
            when {
                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "мобильная"
                it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "другая"
            }
        } ?: "нет сети"
        val lp = net?.let { cm.getLinkProperties(it) }
        // Private DNS fields exist only from API 28; older versions get a fixed text.
        val priv = when {
            lp == null -> "неизвестно"
            Build.VERSION.SDK_INT >= 28 && lp.isPrivateDnsActive ->
                "включён (${lp.privateDnsServerName ?: "автоматически"})"
            Build.VERSION.SDK_INT >= 28 -> "выключен"
            else -> "нет (Android 8)"   // до API 28 Private DNS нет
        }
        // есть ли в сети глобальный (не link-local) IPv6
        val ipv6 = lp?.linkAddresses?.any {
            val a = it.address
            a is Inet6Address && !a.isLinkLocalAddress
        } == true
        val compat = settings.optBoolean("compat", false)
        // реальный стек сессии важнее настройки
        val tunStack = settings.optString("tunStack", "auto")
        // When the session reports no stack, compat forces gvisor. Known values pass through, and
        // "auto" or anything else becomes gvisor.
        val stack = VpnState.stack.ifBlank {
            when {
                compat -> "gvisor"
                tunStack in setOf("system", "gvisor", "mixed") -> tunStack
                else -> "gvisor"
            }
        }
        // Session MTU wins, then 1360 for compat, then the stored value with 8000 mapped to 4064.
        // For example, tunMtu 1500 stays 1500.
        val mtu = when {
            VpnState.mtu > 0 -> VpnState.mtu
            compat -> 1360
            else -> settings.optInt("tunMtu", 4064).let { if (it == 8000) 4064 else it }
        }
        // In include mode only includedApps is counted. Otherwise excludedApps is counted, and the
        // bypass shows "да" only if both flags are true (both default to true).
        val appRule = if (settings.optString("appMode", "exclude") == "include") {
            val n = settings.optJSONArray("includedApps")?.length() ?: 0
            "только выбранные ($n)"
        } else {
            val n = settings.optJSONArray("excludedApps")?.length() ?: 0
            val ru = settings.optBoolean("russianBypass", true) && settings.optBoolean("ruApps", true)
            "все, кроме выбранных ($n); российские мимо VPN: ${if (ru) "да" else "нет"}"
        }
        val lastTcp = if (VpnState.tunTcpAt > 0) "${(System.currentTimeMillis() - VpnState.tunTcpAt) / 1000} с назад" else "не было"
        return buildString {
            appendLine("\n— Туннель —")
            appendLine("Стек: $stack (настройка: $tunStack${if (compat) ", совместимость" else ""}${if (gv) ", переведён на gVisor после отказа TCP" else ""}), MTU $mtu")
            appendLine("FakeIP: ${if (settings.optBoolean("fakeIp", false)) "да" else "нет"}; IPv6 в сети: ${if (ipv6) "есть" else "нет"}; без IPv6-серверов: ${if (settings.optBoolean("noIpv6Servers", false)) "да" else "нет"}")
            appendLine("Приложения в VPN: $appRule; локальная сеть напрямую: ${if (settings.optBoolean("lanDirect", true)) "да" else "нет"}; блокировка без VPN: ${if (settings.optBoolean("killSwitch", false)) "да" else "нет"}")
            appendLine("Частный DNS Android: $priv; сеть: $link${if (operator.isNotBlank()) ", оператор: $operator" else ""}")
            appendLine("Через TUN с запуска: TCP ${VpnState.tunTcp} (последнее $lastTcp), UDP ${VpnState.tunUdp}, DNS ${VpnState.tunDns}")
            // The data-check line is added only when the session recorded one.
            if (VpnState.cutInfo.isNotBlank())
                appendLine("Проверки данными: ${VpnState.cutInfo}" +
                    if (VpnState.cutReal) " (были обрывы после 1–32 КБ)"
                    else " (обрыва после 16 КБ не было: ни одного байта)")
        }
    }

    /**
     * Network errors propagate to the caller. A non-2xx reply parses an empty string, which
     * org.json rejects with an exception, so run shows its fallback text.
     */
    internal fun ispInfo(): String {
        val c = OkHttpClient.Builder().dns(MagicDns)
            .connectTimeout(4, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(7, TimeUnit.SECONDS).build()
        val r = c.newCall(
            Request.Builder().url(ISP_URL).header("User-Agent", "MAGIC-Android/2.0").build()
        ).execute()
        val j = r.use { JSONObject(if (it.isSuccessful) it.body?.string().orEmpty() else "") }
        // A missing success field counts as true; only an explicit false gives "".
        if (!j.optBoolean("success", true)) return ""
        val conn = j.optJSONObject("connection")
        var isp = conn?.optString("isp").orEmpty()
        // Falls back to the organisation name when no ISP name is given.
        if (isp.isBlank()) isp = conn?.optString("org").orEmpty()
        val asn = conn?.optInt("asn", 0) ?: 0
        val where = listOf(j.optString("city"), j.optString("country"))
            .filter { it.isNotBlank() }.joinToString(", ")
        // Example: isp "Net", blank city, country "DE", asn 123 gives "Net, DE (AS123)". The
        // result is capped at 160 characters.
        val line = listOf(isp.ifBlank { "не определён" }, where).filter { it.isNotBlank() }
            .joinToString(", ") + if (asn > 0) " (AS$asn)" else ""
        return line.take(160)
    }

    /** Провайдер мимо VPN одной строкой, "" — не определён. */
    suspend fun isp(): String = withContext(Dispatchers.IO) { fetchIspInfo() }

    /** Внешний IP, видимый через [client] (прокси проверки ядра), "" — не получен. */
    suspend fun exitIp(client: OkHttpClient): String = fetchIp(client)

    // по одному ключу на тип и транспорт: сначала нужный по UDP и рекомендуемые, московский — в конце
    internal fun pickKeys(all: List<Outbound>, retries: Int, count: Int): List<Outbound> {
        // Odd retries mean keys with matching UDP use are sorted first.
        val udp = (retries % 2) == 1
        // Moscow keys are set aside. The rest sort with matching UDP first, then tags containing
        // the word (case-insensitive). distinctBy keeps the first key of each type plus transport
        // pair, so the best-sorted one survives. At most one Moscow key is added last.
        val pl = (all.filter { !it.isMoscow() }).sortedWith(
            compareBy({ it.isUdp() != udp }, { !it.tag.contains("рекомендуем", true) })
        ).distinctBy { it.type + (it.json.optJSONObject("transport")?.optString("type") ?: "") }
        val moscow = all.firstOrNull { it.isMoscow() }
        return (pl + listOfNotNull(moscow)).take(count)
    }

    /**
     * The hop's server_port is used if positive; otherwise the key's own port.
     */
    internal fun portOf(outbound: Outbound): Int =
        outbound.hop?.optInt("server_port", 0)?.takeIf { it > 0 } ?: outbound.port

    /**
     * Время загрузки [testUrl] через ключ [ob] в мс, -1 — не прошёл. Идёт через локальный порт
     * проверки работающего ядра от имени этого ключа; без ядра, для незнакомого ему ключа или с
     * настройкой [plain] («plainServers») — только TCP до сервера ключа (хопа цепочки) на [port].
     */
    internal suspend fun measureViaLocalPort(ob: Outbound, port: Int, plain: Boolean, testUrl: String): Int =
        withContext(Dispatchers.IO) {
            // Falls back to a plain TCP connect when plain is set, the core is missing or not
            // ready, there is no check port, or the core does not know this tag.
            val svc = MvVpnService.instance
            if (plain || svc == null || !svc.coreReady || VpnState.checkPort <= 0 || svc.keys.none { it.tag == ob.tag })
                // The hop's server is used if non-blank; otherwise the key's server.
                return@withContext tcp(ob.hop?.optString("server")?.ifBlank { null } ?: ob.server, port, 4000)
            val t0 = System.nanoTime()
            runCatching {
                svc.dataHttp(svc.checkUserFor(ob.tag), 8000L).newCall(Request.Builder().url(testUrl).build()).execute().use {
                    // Status 200–399 counts as success. The time runs to the response headers and
                    // is at least 1 ms, so a success is never 0.
                    if (it.code in 200..399) maxOf(1, ((System.nanoTime() - t0) / 1_000_000L).toInt()) else -1
                }
            }.getOrDefault(-1)
        }

    /**
     * Measures only the TCP connect and closes the socket at once. The result is at least 1 ms;
     * any exception, including a timeout, gives -1.
     */
    internal fun tcp(host: String, port: Int, timeoutMs: Int): Int = runCatching {
        val t0 = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        ((System.nanoTime() - t0) / 1_000_000L).toInt().let { if (it < 1) 1 else it }
    }.getOrDefault(-1)

}
