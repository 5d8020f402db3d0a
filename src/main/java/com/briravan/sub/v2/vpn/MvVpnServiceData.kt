package com.briravan.sub.v2.vpn

import android.net.TrafficStats
import android.os.Process
import android.os.SystemClock
import com.briravan.sub.MagicLog
import com.briravan.sub.v2.Store
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Проверки данными: через ключ скачивается [DATA_BYTES] байт с [DATA_URL].
// Всё пришло — «ок»; ни байта — «мёртв»; обрыв после 1–32 КБ — «обрыв» (блокировка хостинга);
// больше, но не всё — «слишком медленно». Заснувший телефон или молчащий прокси проверки —
// проверка не состоялась.

/** Адрес проверки данными (64 КБ). */
internal var DATA_URL = "https://speed.cloudflare.com/__down?bytes=65536"
internal const val DATA_BYTES = 65_536L
/** Обрыв до стольких байт — признак «обрыв после 16 КБ». */
private const val CUT_MAX = 32_768L
/** Срок одной проверки и пауза чтения, после которой поток считается вставшим. */
internal var DATA_CAP_MS = 15_000L
private const val DATA_STALL_MS = 5_000L
/** Сколько ждать места в очереди проверок адреса. */
private const val DATA_PACE_MS = 10_000L
/** Бюджет проверок по умолчанию. */
private const val DATA_BUDGET_MS = 60_000L

/** Пользователь прокси проверки, которому ядро отдаёт ключ [tag]; для текущего — общий. */
internal fun MvVpnService.checkUserFor(tag: String): String =
    if (tag == currentKey()) VpnState.checkUser else VpnState.checkUser + "-" + keys.indexOfFirst { it.tag == tag }

/** Клиент одной проверки: прокси проверки с логином [user], общий срок [capMs]. */
fun MvVpnService.dataHttp(user: String, capMs: Long): OkHttpClient {
    val auth = Credentials.basic(user, VpnState.checkPass)
    val step = minOf(capMs, DATA_STALL_MS)
    return OkHttpClient.Builder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", VpnState.checkPort)))
        .proxyAuthenticator { _, response ->
            if (response.request.header("Proxy-Authorization") != null) null
            else response.request.newBuilder().header("Proxy-Authorization", auth).build()
        }
        .addInterceptor { chain ->
            val r = chain.request()
            chain.proceed(if (r.url.isHttps) r else r.newBuilder().header("Proxy-Authorization", auth).build())
        }
        .connectTimeout(step, TimeUnit.MILLISECONDS)
        .readTimeout(step, TimeUnit.MILLISECONDS)
        .callTimeout(capMs, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .connectionPool(ConnectionPool(0, 1L, TimeUnit.MILLISECONDS))
        .build()
}

/** Скачивает до [DATA_BYTES] байт; null — прокси проверки недоступен или не пустил. */
fun MvVpnService.fetchData(c: OkHttpClient, url: String): MvVpnService.Fetch? {
    val t0 = SystemClock.elapsedRealtime()
    var bytes = 0L
    try {
        c.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build()).execute().use { r ->
            if (r.code == 407) return null
            if (!r.isSuccessful) return MvVpnService.Fetch(0L, SystemClock.elapsedRealtime() - t0, "HTTP ${r.code}")
            val input = r.body?.byteStream() ?: return MvVpnService.Fetch(0L, 0L, "пустой ответ")
            val buf = ByteArray(8192)
            while (bytes < DATA_BYTES) {
                val n = input.read(buf)
                if (n < 0) break
                bytes += n
            }
        }
    } catch (e: java.net.ConnectException) {
        if (bytes == 0L && e.message.orEmpty().contains("127.0.0.1")) return null
        return MvVpnService.Fetch(bytes, SystemClock.elapsedRealtime() - t0, e.toString())
    } catch (e: Exception) {
        return MvVpnService.Fetch(bytes, SystemClock.elapsedRealtime() - t0, e.toString())
    }
    return MvVpnService.Fetch(bytes, SystemClock.elapsedRealtime() - t0, "")
}

/** Вердикт по скачиванию. */
internal fun dataVerdict(f: MvVpnService.Fetch?, slept: Boolean): MvVpnService.DataCheck = when {
    slept -> MvVpnService.DataCheck(err = "проверка не состоялась: телефон засыпал")
    f == null -> MvVpnService.DataCheck(err = "проверка не состоялась: прокси проверки не ответил")
    f.bytes >= DATA_BYTES -> MvVpnService.DataCheck(ok = true, bytes = f.bytes, ms = f.ms)
    f.bytes == 0L -> MvVpnService.DataCheck(bad = true, dead = true, err = f.err.ifEmpty { "пустой ответ" }, ms = f.ms)
    f.err.isNotEmpty() && f.bytes <= CUT_MAX -> MvVpnService.DataCheck(bad = true, cut = true, err = f.err, bytes = f.bytes, ms = f.ms)
    else -> MvVpnService.DataCheck(bad = true, err = f.err.ifEmpty { "ответ короче ожидаемого" }, bytes = f.bytes, ms = f.ms)
}

/** Проверка данными одного ключа; null — ключа нет. Без [force] ключ в паузе после отказа пропускается. */
suspend fun MvVpnService.checkTag(tag: String, why: String, force: Boolean): MvVpnService.DataCheck? {
    val o = keys.firstOrNull { it.tag == tag } ?: return null
    val addr = addressOf(o)
    val port = portOf(o)
    if (!force && ProbeGate.waitLeft(addr, port) > 0L) return MvVpnService.DataCheck(skipped = true)
    val slept = Ref.BooleanRef()
    val f = ProbeGate.pacedSoon(addr, port, DATA_PACE_MS) {
        ConnStats.own(addr)
        dataCheckRunOne(checkUserFor(tag), DATA_CAP_MS, DATA_URL, slept)
    }
    val dc = if (f == null && !slept.element) MvVpnService.DataCheck(skipped = true, err = "очередь проверок занята")
        else dataVerdict(f, slept.element)
    if (dc.ok) ProbeGate.answered(addr, port) else if (dc.bad) ProbeGate.failed(addr, port)
    if (dc.ok || dc.bad) recordKey(o, dc.ok, if (dc.ok) dc.ms else 0L, dc.cut)
    if (!dc.skipped) health.data[tag] = System.currentTimeMillis() to dc
    MagicLog.i("vpn", "данные ($why) «${NodeNames.title(tag)}»: ${dataRow(dc)}")
    return dc
}

internal fun dataRow(dc: MvVpnService.DataCheck): String = when {
    dc.skipped -> "не проверялся"
    dc.ok -> "идут, ${dc.bytes / 1024} КБ за ${dc.ms} мс"
    dc.cut -> "обрыв после ${maxOf(1L, dc.bytes / 1024)} КБ (${dc.err})"
    dc.dead -> "ни одного байта (${dc.err})"
    else -> dc.err
}

/** Проверки ключей [tags] в пределах [budgetMs]; не дошедшие до проверки — «пропущен». */
internal suspend fun MvVpnService.dataChecks(
    tags: List<String>, budgetMs: Long, why: String, publish: Boolean, cancelled: () -> Boolean,
): Map<String, MvVpnService.DataCheck> {
    val got = dataCheckKeys(budgetMs, tags, cancelled, why, false)
    val out = LinkedHashMap<String, MvVpnService.DataCheck>()
    for (t in tags) {
        val dc = got[t]
        if (dc != null) out[t] = dc
        else if (t !in got && keys.any { it.tag == t }) out[t] = MvVpnService.DataCheck(skipped = true, err = "не хватило времени")
    }
    if (publish) publishData(out)
    return out
}

/** Итоги проверок — в VpnState: таблица, журнал, признаки обрыва (и в Store «cut_state»). */
internal fun MvVpnService.publishData(res: Map<String, MvVpnService.DataCheck>) {
    val real = res.filterValues { !it.skipped && (it.ok || it.bad) }
    for ((t, dc) in res) VpnState.dataResult(NodeNames.title(t), dataRow(dc))
    if (real.isEmpty()) return
    val cut = real.count { it.value.cut }
    val dead = real.count { it.value.dead }
    val ok = real.count { it.value.ok }
    VpnState.cutReal = cut > 0
    VpnState.cutAll = dead == real.size
    VpnState.cutInfo = "данные идут: $ok из ${real.size}" +
        (if (cut > 0) ", обрыв: $cut" else "") + (if (dead > 0) ", ни байта: $dead" else "")
    Store.putString(this, "cut_state", JSONObject().put("info", VpnState.cutInfo)
        .put("real", VpnState.cutReal).put("all", VpnState.cutAll).toString())
}

/** Проверка данными текущего ключа; плохой исход при живом интернете — подозрение на ключ. */
suspend fun MvVpnService.dataNow(why: String) {
    val tag = currentKey() ?: return
    if (!ready) return
    lastDataAt = System.currentTimeMillis()
    val dc = dataChecks(listOf(tag), DATA_BUDGET_MS, why, true) { false }[tag] ?: return
    if (dc.ok && warned && VpnState.status == "connected") setConnected()
    else if (dc.bad && VpnState.status == "connected" && uplinkOk()) suspect(tag, MvVpnService.Origin.DATA)
}

/** Проверка данными через 3 с (после восстановления связи). */
fun MvVpnService.dataSoon(why: String) {
    val my = gen
    scope.launch { dataSoon(my, why) }
}

/** Проверка ключа [tag] не старше [maxAgeMs]. */
internal fun MvVpnService.recentCheck(tag: String, maxAgeMs: Long): MvVpnService.DataCheck? =
    health.data[tag]?.takeIf { System.currentTimeMillis() - it.first <= maxAgeMs }?.second

// ---- Трафик ----

/**
 * Соединение из событий ядра: счётчики TUN (TCP, UDP, DNS), учёт новых соединений по узлам
 * и поток приложений. [inbound] — тег входа ядра, [outbound] — ключ или direct/dns/block.
 */
internal fun MvVpnService.connOpened(
    id: String, inbound: String, outbound: String, network: String, port: Int, bytes: Long, preBatch: Boolean, failed: Boolean,
) {
    if (inbound == ConfigBuilder.CHECK_IN) ConnStats.markCheck(id)
    else if (!preBatch) {
        when {
            port == 53 || outbound == "dns" -> VpnState.tunDns++
            network == "udp" -> VpnState.tunUdp++
            else -> { VpnState.tunTcp++; VpnState.tunTcpAt = System.currentTimeMillis() }
        }
    }
    val node = keys.firstOrNull { it.tag == outbound }?.let { addressOf(it) } ?: ProbeGate.DIRECT
    ConnStats.core(node, outbound, id)
    health.flow.opened(id, inbound, outbound, bytes, preBatch, failed)
}

/** Пачка событий ядра; [full] — полный список соединений (учтённые забываются). */
internal fun MvVpnService.connBatch(full: Boolean) = health.flow.batch(full)

/** События соединений от командного клиента ядра: открытие, трафик, закрытие. */
internal fun MvVpnService.connEvents(events: ConnectionEvents) {
    connBatch(events.reset)
    for (e in events) when (e.type) {
        Libbox.ConnectionEventNew -> connOpened(e.id, e.inbound, e.outbound, e.network, e.port, e.bytes, events.reset, e.failed)
        Libbox.ConnectionEventUpdate -> connTraffic(e.id, e.bytes)
        Libbox.ConnectionEventClosed -> connClosed(e.id, e.bytes)
    }
}

internal fun MvVpnService.connTraffic(id: String, delta: Long) = health.flow.traffic(id, delta)

internal fun MvVpnService.connClosed(id: String, bytes: Long) = health.flow.closed(id, bytes)

/** Трафик приложений через TUN одной строкой. */
internal fun MvVpnService.trafficSummary(): String {
    val (c1, b1) = health.flow.within(60_000L)
    val (c3, b3) = health.flow.within(180_000L)
    return (if (health.flow.live) "за минуту $c1 соед., ${b1 / 1024} КБ; за 3 мин $c3 соед., ${b3 / 1024} КБ; "
        else "событий соединений от ядра нет; ") +
        "с запуска TCP ${VpnState.tunTcp}, UDP ${VpnState.tunUdp}, DNS ${VpnState.tunDns}"
}

/** Идёт ли трафик приложений через туннель (за последнюю минуту). */
fun MvVpnService.appFlowing(): Boolean {
    val (c, b) = health.flow.within(60_000L)
    return c > 0 && b >= 8_192L
}

/** Трафик приложений идёт — снимает счёт неудач и предупреждение. */
fun MvVpnService.clearIfFlowing() {
    if (!appFlowing()) return
    failures = 0
    if (warned && VpnState.status == "connected") setConnected()
}

/**
 * Замер трафика службы (сокеты ядра к серверам): скорость с прошлого замера идёт в StallWatch,
 * его заметки — в журнал; раз в минуту — сводка новых соединений по узлам.
 */
fun MvVpnService.sampleTraffic() {
    val now = SystemClock.elapsedRealtime()
    val tx = TrafficStats.getUidTxBytes(Process.myUid())
    val rx = TrafficStats.getUidRxBytes(Process.myUid())
    val h = health
    if (tx >= 0 && rx >= 0 && h.sampleAt > 0 && now > h.sampleAt) {
        val secs = (now - h.sampleAt) / 1000.0
        val up = ((tx - h.sampleTx) / secs).toLong()
        val dn = ((rx - h.sampleRx) / secs).toLong()
        VpnState.stall.feed(System.currentTimeMillis(), up, dn)?.let { MagicLog.i("vpn", it) }
    }
    h.sampleAt = now; h.sampleTx = tx; h.sampleRx = rx
    if (now - h.tickAt >= 60_000L) {
        h.tickAt = now
        ConnStats.tick()?.let { MagicLog.i("vpn", it) }
    }
}

/** Посекундный замер трафика, пока экран включён и VPN подключён (для StallWatch). */
internal fun MvVpnService.watchTraffic() {
    health.trafficJob?.cancel()
    val my = gen
    health.flow.reset()
    VpnState.stall.reset()
    health.trafficJob = scope.launch {
        while (my == gen) {
            delay(1_000L)
            if (VpnState.status == "connected" && power.isInteractive) sampleTraffic()
        }
    }
}
